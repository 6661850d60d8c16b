package app.evvidex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.evvidex.code.persistence.NotificationModel;
import app.evvidex.code.services.MyFirebaseMessagingService;
import app.evvidex.code.services.NotificationSyncWorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

public class NotificationsTest extends AppTestBase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void pushShowsNotificationStoresAndSyncsUnlessHidden() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String key = launchedInstall();
        HttpServer images = pictureServer();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager manager = shadowOf(context.getSystemService(NotificationManager.class));
        // A push with IsHidden set to "1" must post no notification; later asserts show it is
        // neither stored nor sent.
        service.onMessageReceived(push("Hidden", null, "IsHidden", "1", "notificationId", "74"));
        assertEquals(0, manager.size());
        try {
            // The image URL points at the local picture server so the large icon can be fetched;
            // the server stops in finally even if receiving throws.
            service.onMessageReceived(push("Sale", "http://127.0.0.1:" + images.getAddress().getPort() + "/p.png",
                    "headerId", "71", "notificationId", "72", "notificationSummaryId", "73"));
        } finally {
            images.stop(0);
        }
        Notification shown = manager.getAllNotifications().get(0);
        assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(shown.getLargeIcon());
        assertTrue(runUntil(() -> synced(key, 72) != null));
        assertEquals(71, synced(key, 72).get("HeaderId").getAsInt());
        assertEquals(73, synced(key, 72).get("NotificationSummaryId").getAsInt());
        // One row after both pushes, so the hidden push left none.
        assertEquals(1, AppDatabase.getDatabase(context).notifications().listAll().size());
        assertEquals(null, synced(key, 74));

        // with the backend out of reach, the service gives up after its last retry; the row stays stored
        givesUpWhileBackendIsOut(key, 76, () -> service.onMessageReceived(push("Later", null, "notificationId", "76")));
    }

    @Test
    public void notificationClickMarksRowClickedSyncsAndLoadsUrl() throws Exception {
        NotificationModel row = new NotificationModel();
        row.HeaderId = 81;
        row.NotificationId = 82;
        row.NotificationSummaryId = 83;
        // A row received now and never synced, so the launch syncs it first.
        row.ReceivedAt = System.currentTimeMillis();
        AppDatabase.getDatabase(context).notifications().insert(row);
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        String key = launchedInstall();
        // the start syncs the received row first
        assertTrue(runUntil(() -> synced(key, 82) != null
                && AppDatabase.getDatabase(context).notifications().listAll().get(0).SyncedAt > 0));
        // Looked up by header, notification and summary ids, in that order.
        assertEquals(82, AppDatabase.getDatabase(context).notifications().get(81, 82, 83).NotificationId);

        String url = "https://code.demoapp.example/offers/9";
        // A tap on a notification arrives as a new intent carrying the URL and the ids as strings.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("url", url)
                .putExtra("headerId", "81").putExtra("notificationId", "82").putExtra("notificationSummaryId", "83"));
        assertEquals(url, shadowOf(controller.get().webViewFragment.webView).getLastLoadedUrl());
        assertTrue(runUntil(() -> synced(key, 82) != null && synced(key, 82).get("ClickedAt").getAsLong() > 0));
        assertEquals(83, synced(key, 82).get("NotificationSummaryId").getAsInt());
    }

    @Test
    public void workerStoresNotificationAndSyncs() throws Exception {
        // nanoTime keeps the key unique, so records from earlier tests never match.
        String key = "worker-device-" + System.nanoTime();
        preferences().edit().putString("device-unique-identifier-key", key).commit();
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(NotificationSyncWorkManager.class)
                .setInputData(new Data.Builder().putString("notificationId", "91").putString("headerId", "92")
                        .putString("notificationSummaryId", "x").putString("topic", "offers").build()).build());
        assertTrue(runUntil(() -> synced(key, 91) != null));
        JsonObject row = synced(key, 91);
        assertEquals(92, row.get("HeaderId").getAsInt());
        assertEquals(0, row.get("NotificationSummaryId").getAsInt());
        assertEquals("offers", row.get("Topic").getAsString());
        assertEquals(1, AppDatabase.getDatabase(context).notifications().listAll().size());

        // with the backend out of reach, the worker gives up after its last retry; the row stays stored
        givesUpWhileBackendIsOut(key, 95, () -> WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(NotificationSyncWorkManager.class)
                .setInputData(new Data.Builder().putString("notificationId", "95").build()).build()));
    }

    @Test
    public void syncRules() {
        long now = System.currentTimeMillis();
        // row(clickedAt, syncedAt), always received seven days ago: clicked 1 s before its last
        // sync, so it counts as synced and is not due.
        NotificationModel clickedThenSynced = row(now - 1000, now);
        assertTrue(clickedThenSynced.isSynced());
        assertFalse(clickedThenSynced.shouldSync());
        // Never clicked and synced 6 days ago counts as synced; synced 4 days ago, the next case,
        // counts as neither synced nor due.
        NotificationModel receivedSyncedLongAgo = row(0, now - 6 * DAY);
        assertTrue(receivedSyncedLongAgo.isSynced());
        assertFalse(receivedSyncedLongAgo.shouldSync());
        NotificationModel receivedSyncedRecently = row(0, now - 4 * DAY);
        assertFalse(receivedSyncedRecently.isSynced());
        assertFalse(receivedSyncedRecently.shouldSync());
        NotificationModel neverSynced = row(0, 0);
        assertFalse(neverSynced.isSynced());
        assertTrue(neverSynced.shouldSync());
        // A click 1 s after the last sync makes the row unsynced and due again.
        NotificationModel clickedAfterSync = row(now, now - 1000);
        assertFalse(clickedAfterSync.isSynced());
        assertTrue(clickedAfterSync.shouldSync());
    }

    /** Waits for the install key, then past the splash's own notification sync. */
    private String launchedInstall() throws Exception {
        // init-data-sent-key shows the install was reported; the extra 2 s let the splash's sync
        // finish before the test goes on.
        assertTrue(runUntil(() -> preferences().getBoolean("init-data-sent-key", false)));
        run(Duration.ofSeconds(2));
        return preferences().getString("device-unique-identifier-key", null);
    }

    /** Receives a notification while the backend is out of reach for 40 s: it is still unsent 5 s after the backend is back, and stays stored as the second row. */
    private void givesUpWhileBackendIsOut(String key, int notificationId, Runnable receive) throws Exception {
        backendReachable(false);
        receive.run();
        // Forty seconds of looper time pass while every backend call fails, using up the sender's
        // retries.
        runSeconds(40);
        backendReachable(true);
        runSeconds(5);
        // Five seconds after the backend is back, no record exists, so nothing retried once it was
        // reachable.
        assertNull(synced(key, notificationId));
        assertEquals(2, AppDatabase.getDatabase(context).notifications().listAll().size());
    }

    private static JsonObject synced(String key, int notificationId) {
        // Scans the backend's records for this key and returns the first match, or null when there
        // is none.
        for (JsonObject notification : backend.notifications(key))
            if (notification.get("NotificationId").getAsInt() == notificationId)
                return notification;
        return null;
    }

    private static RemoteMessage push(String title, String image, String... data) {
        Bundle bundle = new Bundle();
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so getNotification()
        // returns one.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", title + " body");
        bundle.putString("gcm.n.image", image);
        // data is read as key, value pairs; an odd length would throw on the last key.
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static NotificationModel row(long clickedAt, long syncedAt) {
        NotificationModel model = new NotificationModel();
        // ReceivedAt is fixed at seven days ago so only ClickedAt and SyncedAt decide each case.
        model.ReceivedAt = System.currentTimeMillis() - 7 * DAY;
        model.ClickedAt = clickedAt;
        model.SyncedAt = syncedAt;
        return model;
    }
}
