/*
 * Request body syncing one deep-link click along with a device key.
 */
package app.evvidex.code.network.models;

public class SyncDeepLinkClickRequestModel {
    public String ClientId;
    public String Link;
    public long ClickedAt;
    public String DeviceUniqueKey;
}
