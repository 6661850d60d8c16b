/*
 * Request body for the install user update, carrying only the device key.
 */
package app.evvidex.code.network.models;

public class UpdateApplicationInstallUserRequestModel {
    public String deviceUniqueKey;
}
