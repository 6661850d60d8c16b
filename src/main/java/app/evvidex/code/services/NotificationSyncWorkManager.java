/*
 * Runs as a WorkManager job that stores one incoming notification record and then uploads the
 * stored records that are due for sync to the server. doWork first calls logNotification, which
 * builds a row from the job's input strings and may insert it, then syncNotifications, which reads
 * the device key from preferences and, on a new thread, loads the table, keeps the rows whose
 * shouldSync is true and hands them to sendNotificationsToServer. On a successful response the
 * sent rows get a SyncedAt time and are then deleted or updated; an unsuccessful response or a
 * failed call resends the same request after a growing delay, counted by the retries field.
 */
package app.evvidex.code.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.evvidex.code.AppDatabase;
import app.evvidex.code.network.LyanApiService;
import app.evvidex.code.network.models.SyncNotificationRequestModel;
import app.evvidex.code.network.models.SyncNotificationResponseModel;
import app.evvidex.code.persistence.NotificationModel;
import app.evvidex.code.persistence.NotificationRepository;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationSyncWorkManager extends Worker {

    private final NotificationRepository notificationRepository;
    private static final String TAG = "NotificationSyncWorkManager";
    // Failed uploads are sent again at most this many times, after 1, 2, 4, 8 and 16 s; rows that
    // are still unsent stay stored for the app's next sync.
    private static final int MAX_RETRIES = 5;
    /**
     * Counts resends for this worker instance and starts at 0; both callbacks read it and
     * post-increment it, so an unsuccessful response and a failed call draw on the same budget.
     */
    private int retries;

    public NotificationSyncWorkManager(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        // The repository is taken from the database built on the application context, so the
        // worker holds no reference to the context it was given.
        notificationRepository = AppDatabase.getDatabase(this.getApplicationContext()).notifications();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Success only means both steps were started; the upload runs on its own thread, so its
        // failures never reach this result.
        try {

            logNotification();
            syncNotifications();

            return Result.success();
        } catch (Exception ex) {
            // Any exception from storing the row or starting the sync is recorded and turns this
            // run into a failure.
            FirebaseCrashlytics.getInstance().recordException(ex);
            return Result.failure();
        }
    }

    /**
     * All values arrive as strings in the job's input data, and the receive time is taken when
     * this method runs.
     */
    private void logNotification() {
        NotificationModel notificationModel = new NotificationModel();
        notificationModel.NotificationId = getIntValue("notificationId");
        notificationModel.NotificationSummaryId = getIntValue("notificationSummaryId");
        notificationModel.HeaderId = getIntValue("headerId");
        notificationModel.Topic = getInputData().getString("topic");
        notificationModel.AnalyticsLabel = getInputData().getString("analyticsLabel");
        notificationModel.ReceivedAt = System.currentTimeMillis();

        // Because && binds tighter than ||, the topic test is a single term; a row with only an
        // AnalyticsLabel and every id at 0 is not stored.
        if (notificationModel.NotificationId > 0 ||
                notificationModel.Topic != null && !notificationModel.Topic.isEmpty() ||
                notificationModel.HeaderId > 0 ||
                notificationModel.NotificationSummaryId > 0) {

            // doWork already runs off the main thread; inserting here, before syncNotifications
            // reads the table, puts this row in the batch.
            notificationRepository.insert(notificationModel);
        }
    }

    /**
     * Returns 0 when the key is missing, empty or not an int, for example "12a" or "3000000000",
     * which overflows; the parse exception is recorded.
     */
    private int getIntValue(String key) {
        String value = getInputData().getString(key);
        int valueNumber = 0;
        if (value != null && !value.isEmpty()) {
            try {
                valueNumber = Integer.parseInt(value);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return valueNumber;
    }

    private void syncNotifications() {
        Log.d(TAG, "syncing all notifications");

        // Without a stored device key nothing is uploaded on this run.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String deviceKey = pref.getString("device-unique-identifier-key", null);
        if (deviceKey == null) {
            return;
        }

        // do this in another thread because of long-running operation
        new Thread(() -> {
            // The row stored by logNotification is already in the table.
            List<NotificationModel> notifications = notificationRepository.listAll();

            // remove those that should not be synced
            // after this point, notifications will contain only notifications to sync
            notifications.removeIf(model -> !model.shouldSync());

            Log.d(TAG, "count: " + notifications.size());
            if (notifications.isEmpty()) {
                return;
            }
            SyncNotificationRequestModel model = new SyncNotificationRequestModel();
            // The same filtered list goes into the request and to the callback, so only the rows
            // that were sent are marked afterwards.
            model.Notifications = notifications;
            model.DeviceUniqueKey = deviceKey;

            sendNotificationsToServer(model, notifications);
        }).start();
    }

    private void sendNotificationsToServer(SyncNotificationRequestModel model, List<NotificationModel> models) {
        // enqueue returns at once, and the response arrives later in one of the callbacks.
        LyanApiService.getInstance().syncNotifications(model).enqueue(new Callback<SyncNotificationResponseModel>() {
            @Override
            public void onResponse(@NonNull Call<SyncNotificationResponseModel> call, @NonNull Response<SyncNotificationResponseModel> response) {
                Log.d(TAG, "response is: " + response.isSuccessful());
                if (response.isSuccessful()) {
                    for (int i = 0; i < models.size(); i++) {
                        // Every sent row gets the same kind of timestamp before it is stored,
                        // which is what the later isSynced check sees.
                        models.get(i).SyncedAt = System.currentTimeMillis();
                    }

                    // Database writes are moved to a new thread rather than done inside the
                    // callback.
                    new Thread(() -> {
                        for (int i = 0; i < models.size(); i++) {
                            // Rows that isSynced reports as synced are deleted; the others are
                            // written back with their new SyncedAt.
                            if (models.get(i).isSynced()) {
                                notificationRepository.remove(models.get(i));
                            } else {
                                notificationRepository.update(models.get(i));
                            }
                        }
                    }).start();
                } else if (retries < MAX_RETRIES) {
                    // retry after a delay
                    new Handler().postDelayed(() -> sendNotificationsToServer(model, models), 1000L << retries++);
                }
            }

            // Called when no HTTP response was received; the request is resent only while retries
            // is below MAX_RETRIES.
            @Override
            public void onFailure(@NonNull Call<SyncNotificationResponseModel> call, @NonNull Throwable t) {
                Log.d(TAG, "failed");
                // retry after a delay
                if (retries < MAX_RETRIES)
                    new Handler().postDelayed(() -> sendNotificationsToServer(model, models), 1000L << retries++);
            }

        });
    }
}
