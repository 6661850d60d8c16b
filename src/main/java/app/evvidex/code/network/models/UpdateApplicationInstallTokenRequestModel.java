/*
 * Request body pairing an install's device key with a new token.
 */
package app.evvidex.code.network.models;

public class UpdateApplicationInstallTokenRequestModel {
    public String deviceUniqueKey;
    public String token;
}
