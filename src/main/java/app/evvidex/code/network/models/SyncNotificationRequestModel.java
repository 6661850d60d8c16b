/*
 * Request body sending a device's stored notification rows in one call.
 */
package app.evvidex.code.network.models;

import app.evvidex.code.persistence.NotificationModel;

import java.util.List;

public class SyncNotificationRequestModel {
    public String DeviceUniqueKey;
    public List<NotificationModel> Notifications;
}
