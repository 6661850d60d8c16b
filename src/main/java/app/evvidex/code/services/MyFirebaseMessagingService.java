/*
 * Handles Firebase Cloud Messaging events: incoming messages and new registration tokens. For a
 * message, the data map is copied into a Bundle, the message is dropped if its IsHidden value
 * parses above 0, and otherwise a notification is shown, a row is stored through
 * NotificationRepository, and stored rows that still need syncing are uploaded on a background
 * thread. After an upload succeeds, each row is stamped with SyncedAt and then deleted or updated;
 * a failed upload is retried with a growing delay. A new token is saved in the "MyPref"
 * preferences and sent to the server, retried every second until it succeeds. The repository field
 * is set in onMessageReceived and read by later threads, so the sync path only works after a
 * message has been received.
 */
package app.evvidex.code.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;

import app.evvidex.code.AppDatabase;
import app.evvidex.code.MainActivity;
import app.evvidex.code.R;
import app.evvidex.code.network.LyanApiService;
import app.evvidex.code.network.models.SyncNotificationRequestModel;
import app.evvidex.code.network.models.SyncNotificationResponseModel;
import app.evvidex.code.network.models.UpdateApplicationInstallTokenRequestModel;
import app.evvidex.code.persistence.NotificationModel;
import app.evvidex.code.persistence.NotificationRepository;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Reassigned on every message, then read by the upload thread and the response callback.
     */
    private NotificationRepository notificationRepository;
    /**
     * Created when the service object is constructed, so token retries are posted to that thread's
     * looper.
     */
    private final Handler sendToServerHandler = new Handler();
    private final static String IsHiddenKey = "IsHidden";
    private static final String TAG = "NOTIFICATION_TAG222";
    // Failed uploads are sent again at most this many times, after 1, 2, 4, 8 and 16 s; rows that
    // are still unsent stay stored for the app's next sync.
    private static final int MAX_RETRIES = 5;
    /**
     * One counter for the whole service instance, raised by each scheduled upload retry and shared
     * by every upload it starts.
     */
    private int retries;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppDatabase db = AppDatabase.getDatabase(getApplicationContext());
        notificationRepository = db.notifications();

        Data.Builder notificationData = new Data.Builder();

        Bundle bundle = new Bundle();
        // Each data entry is copied into both containers under the same key; with no data both
        // stay empty.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            Object[] dataObjectArray = data.keySet().toArray();
            for (int i = 0; i < data.size(); i++) {
                String key = dataObjectArray[i].toString();
                String value = data.get(key);
                bundle.putString(key, value);
                notificationData.putString(key, value);
            }
        }

        try {
            // For example IsHidden "1" returns early with no notification, row or sync, while "0",
            // an empty value or a non-number parses to 0 and the message is handled.
            if (bundle.containsKey(IsHiddenKey)) {
                // Data values are stored as strings, so parse the flag
                int isHidden = getIntValue(bundle, IsHiddenKey);
                if (isHidden > 0) {
                    return;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // A hidden message never reaches these three steps.
        sendNotification(remoteMessage);
        logNotification(bundle);
        syncNotifications();
    }

    private void logNotification(Bundle bundle) {
        // Id stays 0, so the insert lets the table assign the key.
        NotificationModel model = new NotificationModel();

        // A missing, empty or non-numeric key gives 0 here, which fails the > 0 tests below.
        model.NotificationId = getIntValue(bundle, "notificationId");
        model.NotificationSummaryId = getIntValue(bundle, "notificationSummaryId");
        model.HeaderId = getIntValue(bundle, "headerId");
        model.Topic = bundle.getString("topic", null);
        model.AnalyticsLabel = bundle.getString("analyticsLabel", null);
        model.ReceivedAt = System.currentTimeMillis();

        if (model.NotificationId > 0 || (model.Topic != null && !model.Topic.isEmpty()) || model.HeaderId > 0 || model.NotificationSummaryId > 0) {
            // Stored before syncNotifications reads the table, so this message's row is in the
            // batch. FCM calls onMessageReceived off the main thread, where insert may block.
            notificationRepository.insert(model);
        }
    }

    /**
     * Returns 0 for a missing or empty key, and also for text that does not parse, after reporting
     * it. For example "12" gives 12, "-3" gives -3 and "abc" gives 0.
     */
    private int getIntValue(Bundle bundle, String key) {
        try {
            String stringValue = bundle.getString(key, null);
            if (stringValue == null || stringValue.isEmpty())
                return 0;

            return Integer.parseInt(stringValue);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return 0;
        }
    }

    private void syncNotifications() {
        Log.d(TAG, "syncing all notifications");
        Context appContext = getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String deviceUniqueKey = sharedPreferences.getString("device-unique-identifier-key", null);
        String jwtToken = sharedPreferences.getString("jwt-token-key", null);
        // Without a device key nothing is uploaded; stored rows remain for a later call.
        if (deviceUniqueKey == null)
            return;

        if (jwtToken != null && !jwtToken.isEmpty())
            LyanApiService.setToken(jwtToken);

        // The table read and the network call start on a new thread so this method returns at
        // once.
        Thread thread = new Thread(() -> {
            List<NotificationModel> notifications = notificationRepository.listAll();
            // Keeps only the rows whose shouldSync() returns true; listAll returns an ArrayList,
            // so in-place removal works.
            notifications.removeIf(value -> !value.shouldSync());
            Log.d(TAG, "count: " + notifications.size());
            if (notifications.isEmpty())
                return;

            SyncNotificationRequestModel model = new SyncNotificationRequestModel();
            // The same model objects go into the request and to the callback, so the SyncedAt
            // stamp later on is applied to the objects that were sent.
            model.Notifications = notifications;
            model.DeviceUniqueKey = deviceUniqueKey;

            sendNotificationsToServer(model, notifications);
        });

        thread.start();
    }

    /**
     * Sends one batch asynchronously. On success every row gets a SyncedAt and is then deleted or
     * written back; on an unsuccessful response or a network failure the same batch is scheduled
     * again while retries is below MAX_RETRIES.
     */
    private void sendNotificationsToServer(final SyncNotificationRequestModel model, final List<NotificationModel> syncedNotifications) {
        Call<SyncNotificationResponseModel> updateApiCall = LyanApiService.getInstance().syncNotifications(model);
        updateApiCall.enqueue(new Callback<SyncNotificationResponseModel>() {
            @Override
            public void onResponse(Call<SyncNotificationResponseModel> call, Response<SyncNotificationResponseModel> response) {
                Log.d(TAG, "response is: " + response.isSuccessful());
                if (response.isSuccessful()) {
                    for (int i = 0; i < syncedNotifications.size(); i++) {
                        // Each item reads the clock separately, so the stamps can differ by a few
                        // milliseconds.
                        syncedNotifications.get(i).SyncedAt = System.currentTimeMillis();
                    }

                    // The database writes happen on their own thread rather than on the callback's
                    // thread.
                    Thread thread = new Thread(() -> {
                        for (int i = 0; i < syncedNotifications.size(); i++) {
                            // Rows for which isSynced() returns true after the stamp are deleted;
                            // the rest are saved with the new SyncedAt.
                            if (syncedNotifications.get(i).isSynced())
                                notificationRepository.remove(syncedNotifications.get(i));
                            else
                                notificationRepository.update(syncedNotifications.get(i));
                        }
                    });
                    thread.start();
                } else if (retries < MAX_RETRIES) {
                    //call it again after a growing delay
                    new Handler().postDelayed(() -> sendNotificationsToServer(model, syncedNotifications), 1000L << retries++);
                }
            }

            @Override
            public void onFailure(Call<SyncNotificationResponseModel> call, Throwable t) {
                // Failures share the same retry budget as unsuccessful responses.
                Log.d(TAG, "failed");
                //call it again after a growing delay
                if (retries < MAX_RETRIES)
                    new Handler().postDelayed(() -> sendNotificationsToServer(model, syncedNotifications), 1000L << retries++);
            }
        });
    }

    /**
     * Called when a new FCM registration token is generated; stores it and sends it to the server.
     */
    @Override
    public void onNewToken(String token) {

        try {
            Context appContext = getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            // Compares against the token saved under "Token" below, so an unchanged token is not
            // sent again.
            if (token.equals(sharedPreferences.getString("Token", null)))
                return;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Token", token);
            // Marks the newly saved token as not yet delivered.
            editor.putBoolean("TokenSentToServer", false);
            editor.apply();

            final UpdateApplicationInstallTokenRequestModel model = new UpdateApplicationInstallTokenRequestModel();
            model.deviceUniqueKey = sharedPreferences.getString("device-unique-identifier-key", "");

            // The token is already saved at this point, so a later call with the same token
            // returns at the equality check above without sending it.
            if (model.deviceUniqueKey.isEmpty())
                return;

            final String jwtToken = sharedPreferences.getString("jwt-token-key", "");

            if (!jwtToken.isEmpty()) {
                LyanApiService.setToken(jwtToken);
            }

            model.token = token;

            sendTokenToServer(model);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Retries every second after an unsuccessful response or a failure, with no retry limit, and
     * gives up only after a successful response.
     */
    private void sendTokenToServer(final UpdateApplicationInstallTokenRequestModel model) {
        Call<Void> updateApiCall = LyanApiService.getInstance().updateApplicationInstallToken(model);
        updateApiCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    sendToServerHandler.postDelayed(() -> sendTokenToServer(model), 1000);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                //call it again
                sendToServerHandler.postDelayed(() -> sendTokenToServer(model), 1000);
            }
        });
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        String title;
        String messageBody;
        String imageUrl = "";

        // A notification payload supplies title, body and optional image; without one, the "title"
        // and "body" data keys are used, and a missing key gives null text.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            messageBody = notification.getBody();

            if (notification.getImageUrl() != null)
                imageUrl = notification.getImageUrl().toString();
        } else {
            try {
                title = remoteMessage.getData().get("title");
                messageBody = remoteMessage.getData().get("body");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        }

        // SINGLE_TOP reuses MainActivity if it is already on top, and the message's data keys
        // travel as string extras.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //Loop through all available keys
        Bundle bundle = new Bundle();
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            Object[] dataObjectArray = data.keySet().toArray();
            for (int i = 0; i < data.size(); i++) {
                String key = dataObjectArray[i].toString();
                bundle.putString(key, data.get(key));
            }
        }
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer message
        // replaces the extras of an earlier one; FLAG_IMMUTABLE stops the receiver from changing
        // them.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notif_icon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setColor(getColor(R.color.notif_color))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        //Loading the large bitmap
        Bitmap bitmap = getBitmap(imageUrl);

        //Check if image is loaded successfully
        if (bitmap != null) {
            // The same image serves as the expanded picture and the large icon; without it the
            // notification shows only text.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(bitmap));
            notificationBuilder.setLargeIcon(bitmap);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one already shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Downloads the image on the calling thread before the notification is posted. An empty or
     * missing URL returns null without opening a connection, and an IOException is reported and
     * also gives null.
     */
    private Bitmap getBitmap(String imageUrl) {
        Bitmap bitmap = null;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                // The connection is wrapped for Firebase Performance monitoring before it is
                // opened.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(imageUrl).openConnection());
                InputStream inputStream = connection.getInputStream();
                // decodeStream returns null for data that is not an image. Only IOException is
                // caught.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return bitmap;
    }
}
