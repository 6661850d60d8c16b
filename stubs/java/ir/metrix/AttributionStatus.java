// Stand-in for the Metrix SDK's attribution status (the SDK is not served here).
package ir.metrix;

public enum AttributionStatus {
    ATTRIBUTED,
    NOT_ATTRIBUTED_YET,
    ATTRIBUTION_NOT_NEEDED,
    UNKNOWN
}
