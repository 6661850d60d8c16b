/*
 * Request body carrying broadcast referrer data as a string, plus the device key.
 */
package app.evvidex.code.network.models;

public class UpdateBroadcastReferrerDataRequestModel {
    public String Data;
    public String DeviceUniqueKey;
}
