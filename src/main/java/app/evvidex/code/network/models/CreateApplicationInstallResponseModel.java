/*
 * Response body of install creation, holding the device key the server returns.
 */
package app.evvidex.code.network.models;

public class CreateApplicationInstallResponseModel {
    public String deviceUniqueKey;
}
