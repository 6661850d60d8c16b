/*
 * Retrofit interface declaring the backend calls for an app install: creating and updating it,
 * setting its Firebase token, user, referrer, introduction and campaign data, and syncing
 * notifications and deep-link clicks. Each method returns an unexecuted Call that the caller must
 * run with execute or enqueue, and bodies are turned into JSON by the converter on the Retrofit
 * instance that created the proxy. Every path starts with a slash, so Retrofit resolves it against
 * the host of the base URL and drops any path segment the base URL carries.
 */
package app.evvidex.code.network;

import app.evvidex.code.helpers.models.CampaignDataModel;
import app.evvidex.code.network.models.CreateApplicationInstallRequestModel;
import app.evvidex.code.network.models.CreateApplicationInstallResponseModel;
import app.evvidex.code.network.models.SyncDeepLinkClickRequestModel;
import app.evvidex.code.network.models.SyncNotificationRequestModel;
import app.evvidex.code.network.models.SyncNotificationResponseModel;
import app.evvidex.code.network.models.UpdateApplicationInstallIntroductionDataRequestModel;
import app.evvidex.code.network.models.UpdateApplicationInstallTokenRequestModel;
import app.evvidex.code.network.models.UpdateApplicationInstallUserRequestModel;
import app.evvidex.code.network.models.UpdateBroadcastReferrerDataRequestModel;
import app.evvidex.code.network.models.UpdateGoogleReferrerDataRequestModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface ILyanApiService {
    /**
     * Returns a response body holding only a deviceUniqueKey string.
     */
    @POST("/api/v1/Children/ApplicationInstall/Create")
    Call<CreateApplicationInstallResponseModel> createApplicationInstall(@Body CreateApplicationInstallRequestModel model);
    /**
     * Reuses the create request model, but with PUT; Call<Void> here and below means any response
     * body is discarded and only the HTTP status reaches the caller.
     */
    @PUT("/api/v1/Children/ApplicationInstall/Update")
    Call<Void> updateApplicationInstall(@Body CreateApplicationInstallRequestModel model);
    @POST("/api/v1/Children/Notification/Sync")
    Call<SyncNotificationResponseModel> syncNotifications(@Body SyncNotificationRequestModel requestModel);
    @POST("/api/v1/Children/DeepLinkClick/Sync")
    Call<Void> syncDeepLinkClicks(@Body SyncDeepLinkClickRequestModel requestModel);
    @PUT("/api/v1/Children/ApplicationInstall/UpdateFirebaseToken")
    Call<Void> updateApplicationInstallToken(@Body UpdateApplicationInstallTokenRequestModel requestModel);
    @PUT("/api/v1/Children/ApplicationInstall/UpdateUser")
    Call<Void> updateApplicationInstallUser(@Body UpdateApplicationInstallUserRequestModel requestModel);
    @PUT("/api/v1/Children/ApplicationInstall/UpdateGoogleReferrerData")
    Call<Void> updateGoogleReferrerData(@Body UpdateGoogleReferrerDataRequestModel requestModel);
    @PUT("/api/v1/Children/ApplicationInstall/UpdateBroadcastReferrerData")
    Call<Void> updateBroadcastReferrerData(@Body UpdateBroadcastReferrerDataRequestModel requestModel);
    @PUT("/api/v1/Children/ApplicationInstall/UpdateIntroductionData")
    Call<Void> updateApplicationInstallIntroductionData(@Body UpdateApplicationInstallIntroductionDataRequestModel requestModel);
    /**
     * Unlike the other updates, this sends a CampaignDataModel as the body directly, with no
     * request model of its own.
     */
    @PUT("/api/v1/Children/ApplicationInstall/UpdateCampaign")
    Call<Void> updateCampaignData(@Body CampaignDataModel model);
}
