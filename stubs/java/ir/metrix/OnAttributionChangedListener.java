// Stand-in for the Metrix SDK's attribution listener (the SDK is not served here).
package ir.metrix;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AttributionData data);
}
