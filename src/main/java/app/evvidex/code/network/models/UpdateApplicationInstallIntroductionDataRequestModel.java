/*
 * Request body reporting an introduction duration for the install with this key.
 */
package app.evvidex.code.network.models;

public class UpdateApplicationInstallIntroductionDataRequestModel {
    public String deviceUniqueKey;
    public long duration;
}
