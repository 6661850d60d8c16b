/*
 * Request body with Google referrer data, its support and service-availability flags, and the
 * device key.
 */
package app.evvidex.code.network.models;

public class UpdateGoogleReferrerDataRequestModel {
    public String Data;
    public String DeviceUniqueKey;
    public boolean IsSupported;
    public boolean IsServiceAvailable;
}
