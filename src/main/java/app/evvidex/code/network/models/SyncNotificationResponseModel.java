/*
 * Empty response type for notification sync; Gson skips any fields the server returns.
 */
package app.evvidex.code.network.models;

public class SyncNotificationResponseModel {
}
