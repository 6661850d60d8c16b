/*
 * Request body used for both creating and updating an app install, giving Android, app, Chrome and
 * WebView versions, VPN use, install source and device details.
 */
package app.evvidex.code.network.models;

public class CreateApplicationInstallRequestModel {
    public int AndroidVersion;
    public int ApkVersionCode;
    public boolean IsUsingVpn;
    public long ChromeVersionCode;
    public long WebviewVersionCode;
    public String InstallSource;
    public String ApkVersionName;
    public String DeviceUniqueKey;
    public String DeviceName;
    public String ChromeVersionName;
    public String WebviewVersionName;
}
