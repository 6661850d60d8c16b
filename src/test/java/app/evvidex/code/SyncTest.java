/*
 * Drives MainActivity through starts and restarts and checks two things: the request bodies the
 * shared test backend recorded for each endpoint, and the values the app keeps in shared
 * preferences. It covers the install create and update, the push token, the Google and broadcast
 * referrer reports, deep-link clicks, the JWT and logout, and campaign attribution. Most tests
 * begin with start, which waits for the init-data flag; key() then reads the device key the
 * backend assigned. Bodies are picked out with sent, referrerSent and clicks. Because the app
 * sends in the background, counts are taken only after runUntil or settle.
 */
package app.evvidex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import app.evvidex.code.jsInterfaces.JavaScriptInterface;
import app.evvidex.code.persistence.DeepLinkClickModel;
import app.evvidex.code.persistence.NotificationModel;
import app.evvidex.code.services.MyFirebaseMessagingService;
import app.evvidex.code.services.ReferrerReceiver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.metrix.AttributionData;
import ir.metrix.AttributionStatus;
import ir.metrix.Metrix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class SyncTest extends AppTestBase {
    /**
     * Endpoint names are recorded as the path after the API prefix, so INSTALL + "Create" names
     * the create endpoint's body list.
     */
    private static final String INSTALL = "ApplicationInstall/";
    /**
     * Preference key holding the device key; after a start it equals a key of backend.installs().
     */
    private static final String KEY = "device-unique-identifier-key";
    /**
     * Preference key of the JSON snapshot of install data the app last reported; tests rewrite it
     * to make the app see a changed version.
     */
    private static final String SNAPSHOT = "application-install-data-key";

    /**
     * A restart with an unchanged snapshot sends nothing. A snapshot with an older version code
     * makes the next start send exactly one Update and store the current code again.
     */
    @Test
    public void firstStartCreatesInstallAndLaterStartsUpdateOnlyChangedVersions() throws Exception {
        // Counted before launch, because the static backend keeps creates from earlier tests.
        int created = backend.requests(INSTALL + "Create").size();
        ActivityController<MainActivity> controller = start(main());
        String key = key();
        assertEquals(created + 1, backend.requests(INSTALL + "Create").size());
        JsonObject install = backend.installs().get(key);
        JsonObject snapshot = snapshot();
        assertEquals(install.get("ApkVersionCode"), snapshot.get("ApkVersionCode"));
        assertEquals(install.get("ApkVersionName"), snapshot.get("ApkVersionName"));

        // The reassigned controller is the new activity's; the old one was destroyed inside
        // restart.
        controller = restart(controller);
        settle();
        assertEquals(created + 1, backend.requests(INSTALL + "Create").size());
        assertEquals(0, sent(INSTALL + "Update", "DeviceUniqueKey", key).size());

        // deepCopy keeps snapshot holding the current values, which the later assertions compare
        // against.
        JsonObject old = snapshot.deepCopy();
        old.addProperty("ApkVersionCode", 1);
        // commit writes synchronously, so the edited snapshot is stored before the next launch
        // reads it.
        preferences().edit().putString(SNAPSHOT, old.toString()).commit();
        restart(controller);
        assertTrue(runUntil(() -> sent(INSTALL + "Update", "DeviceUniqueKey", key).size() == 1));
        assertEquals(snapshot.get("ApkVersionCode"), backend.installs().get(key).get("ApkVersionCode"));
        // The snapshot is rewritten asynchronously after the Update, so it is polled rather than
        // read once.
        assertTrue(runUntil(() -> snapshot().get("ApkVersionCode").equals(snapshot.get("ApkVersionCode"))));
    }

    /**
     * The snapshot keeps the current version code throughout, so only the name can differ. With
     * the name missing, no Update is sent; with "0.1" stored, both sides are known and differ, and
     * one Update follows.
     */
    @Test
    public void versionNameCountsAsChangedOnlyWhenBothSidesAreKnown() throws Exception {
        ActivityController<MainActivity> controller = start(main());
        String key = key();
        JsonObject snapshot = snapshot();
        snapshot.remove("ApkVersionName");
        preferences().edit().putString(SNAPSHOT, snapshot.toString()).commit();
        controller = restart(controller);
        settle();
        assertEquals(0, sent(INSTALL + "Update", "DeviceUniqueKey", key).size());

        snapshot.addProperty("ApkVersionName", "0.1");
        preferences().edit().putString(SNAPSHOT, snapshot.toString()).commit();
        restart(controller);
        assertTrue(runUntil(() -> sent(INSTALL + "Update", "DeviceUniqueKey", key).size() == 1));
    }

    /**
     * The service is built directly, so onNewToken runs without a real messaging backend. The
     * token body uses lowercase field names, "token" and "deviceUniqueKey".
     */
    @Test
    public void pushTokenFromServiceIsSentAtStartThenOncePerNewToken() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String early = "early-" + UUID.randomUUID();
        service.onNewToken(early); // no install yet: only stored, unsent
        assertEquals(early, preferences().getString(MainActivity.FirebaseTokenKey, ""));
        start(main());
        String key = key();
        // The sent flag is the signal that the stored early token has gone out with the newly
        // assigned key.
        assertTrue(runUntil(() -> preferences().getBoolean(MainActivity.FirebaseTokenSentToServerKey, false)));
        assertEquals(key, sent(INSTALL + "UpdateFirebaseToken", "token", early).get(0).get("deviceUniqueKey").getAsString());

        String token = "new-" + UUID.randomUUID();
        service.onNewToken(token);
        assertTrue(runUntil(() -> sent(INSTALL + "UpdateFirebaseToken", "token", token).size() == 1));
        // The same token a second time must not produce a second request; settle gives it time to
        // show up if it did.
        service.onNewToken(token);
        settle();
        assertEquals(1, sent(INSTALL + "UpdateFirebaseToken", "token", token).size());
        // The backend keeps the latest body of this endpoint under its name on the install record.
        assertEquals(token, backend.installs().get(key).getAsJsonObject("UpdateFirebaseToken").get("token").getAsString());
    }

    /**
     * With no Play Store package installed, the report says not supported, service available and
     * empty Data. After a Play Store whose referrer service cannot be bound is installed, the next
     * start's report says supported but unavailable.
     */
    @Test
    public void googleReferrerStateIsSentAsNotSupportedOrServiceUnavailable() throws Exception {
        ActivityController<MainActivity> controller = start(main());
        String key = key();
        // The synced flag is set once the first report has been accepted.
        assertTrue(runUntil(() -> preferences().getBoolean(MainActivity.GoogleReferralDataSyncedKey, false)));
        JsonObject body = sent(INSTALL + "UpdateGoogleReferrerData", "DeviceUniqueKey", key).get(0);
        assertFalse(body.get("IsSupported").getAsBoolean());
        assertTrue(body.get("IsServiceAvailable").getAsBoolean());
        assertEquals("", body.get("Data").getAsString());

        // a Play Store that can't be bound: the client answers SERVICE_UNAVAILABLE
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        ServiceInfo referrer = new ServiceInfo();
        referrer.packageName = store.packageName;
        referrer.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        store.services = new ServiceInfo[]{referrer};
        shadowOf(context.getPackageManager()).installPackage(store);
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(store.packageName, referrer.name));
        restart(controller);
        // The report is sent again at each start; the second body belongs to the restart.
        assertTrue(runUntil(() -> sent(INSTALL + "UpdateGoogleReferrerData", "DeviceUniqueKey", key).size() == 2));
        body = sent(INSTALL + "UpdateGoogleReferrerData", "DeviceUniqueKey", key).get(1);
        assertTrue(body.get("IsSupported").getAsBoolean());
        assertFalse(body.get("IsServiceAvailable").getAsBoolean());
        // Lets work still queued after the last report finish before the test ends.
        settle();
    }

    /**
     * Referrer content stored but not synced before a start is sent at that start. A received
     * broadcast is stored as JSON with its action and referrer extra and sent once. New content
     * resets the synced flag and is sent again.
     */
    @Test
    public void broadcastReferrerIsSentOncePerContentAndUnsyncedDataAtStart() throws Exception {
        String unsynced = "{\"referrer\":\"" + UUID.randomUUID() + "\"}";
        preferences().edit().putString(ReferrerReceiver.BroadCastReceiverKey, unsynced).commit();
        start(main());
        assertTrue(runUntil(() -> sent(INSTALL + "UpdateBroadcastReferrerData", "Data", unsynced).size() == 1));

        String id = UUID.randomUUID().toString();
        // The explicit component makes the broadcast reach the app's receiver under Robolectric.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setComponent(new ComponentName(context, ReferrerReceiver.class)).putExtra("referrer", "utm_source=" + id);
        context.sendBroadcast(intent);
        assertTrue(runUntil(() -> referrerSent(id).size() == 1));
        JsonObject body = referrerSent(id).get(0);
        assertEquals(key(), body.get("DeviceUniqueKey").getAsString());
        // Data is the very string the receiver stored, so it is compared as stored and then
        // parsed.
        assertEquals(preferences().getString(ReferrerReceiver.BroadCastReceiverKey, ""), body.get("Data").getAsString());
        JsonObject data = JsonParser.parseString(body.get("Data").getAsString()).getAsJsonObject();
        assertEquals("com.android.vending.INSTALL_REFERRER", data.get("action").getAsString());
        assertEquals("utm_source=" + id, data.get("referrer").getAsString());
        assertTrue(runUntil(() -> preferences().getBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, false)));
        // Identical content after a successful sync must not be sent again.
        context.sendBroadcast(intent);
        settle();
        assertEquals(1, referrerSent(id).size());

        // new content counts as unsynced until the server takes it, so a later start sends it
        new ReferrerReceiver().onReceive(context, new Intent(intent).putExtra("referrer", "utm_source=new-" + id));
        // Default true here means an absent key would fail too: the receiver must have written
        // false.
        assertFalse(preferences().getBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, true));
        assertTrue(runUntil(() -> referrerSent("new-" + id).size() == 1));
    }

    /**
     * A VIEW link is recorded locally, sent once, deleted from the table and loaded in the web
     * view. For an evvidex link, the web view loads the decoded callback while the click carries
     * the whole evvidex link. Two clicks that fail while the backend is unreachable arrive once
     * each after it returns.
     */
    @Test
    public void deepLinkClickIsStoredSentOnceDeletedAndLoaded() throws Exception {
        String link = "https://code.demoapp.example/x" + UUID.randomUUID();
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Both conditions are needed: the click reached the backend and the local row was removed
        // after success.
        assertTrue(runUntil(() -> clicks(link) == 1 && db(() -> AppDatabase.getDatabase(context).deepLinkClicks().list().isEmpty())));
        settle();
        assertEquals(1, clicks(link));
        assertEquals(link, shadowOf(controller.get().webViewFragment.webView).getLastLoadedUrl());

        String callback = "https://code.demoapp.example/cb" + UUID.randomUUID();
        // Uri.encode keeps the callback's own "://" and "/" from being read as part of the outer
        // link.
        String other = "evvidex://open?callback=" + Uri.encode(callback);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
        assertTrue(runUntil(() -> callback.equals(shadowOf(controller.get().webViewFragment.webView).getLastLoadedUrl())));
        assertTrue(runUntil(() -> clicks(other) == 1 && db(() -> AppDatabase.getDatabase(context).deepLinkClicks().list().isEmpty())));

        // clicks that fail while the backend is out of reach are sent again each alone, so each arrives once
        backendReachable(false);
        String[] links = {link + "/a", link + "/b"};
        // Each row gets its own ClientId, since the backend keeps only the first click per
        // ClientId.
        db(() -> {
            for (String failing : links) {
                DeepLinkClickModel click = new DeepLinkClickModel();
                click.ClientId = UUID.randomUUID().toString();
                click.Link = failing;
                AppDatabase.getDatabase(context).deepLinkClicks().insert(click);
            }
            return null;
        });
        // Sync is triggered directly while the backend cannot be reached, so both sends fail and
        // the rows stay.
        controller.get().splashFragment.syncDeepLinkClicks();
        runSeconds(3);
        backendReachable(true);
        assertTrue(runUntil(() -> db(() -> AppDatabase.getDatabase(context).deepLinkClicks().list().isEmpty())));
        settle();
        assertEquals(1, clicks(links[0]));
        assertEquals(1, clicks(links[1]));
    }

    /**
     * setJwtToken stores the token only after the user update has been accepted, and the backend
     * records it as User. Logout blanks the JWT, drops the device key, snapshot and init flag, and
     * empties both local tables.
     */
    @Test
    public void jwtIsStoredAfterUserUpdateAndLogoutClearsState() throws Exception {
        MainActivity activity = start(main()).get();
        String key = key();
        // The page's bridge object is taken from the web view by its JavaScript name, as the page
        // would call it.
        JavaScriptInterface page = (JavaScriptInterface) shadowOf(activity.webViewFragment.webView).getJavascriptInterface("JSInterface");
        String jwt = "jwt-" + UUID.randomUUID();
        page.setJwtToken(jwt);
        // Right after the call the token is not stored yet, which shows the storage waits for the
        // server's answer.
        assertEquals("", preferences().getString(MainActivity.JwtTokenKey, ""));
        assertTrue(runUntil(() -> jwt.equals(preferences().getString(MainActivity.JwtTokenKey, ""))));
        assertEquals(jwt, backend.installs().get(key).get("User").getAsString());

        // the start's own work (last: the referrer report) is done before the user logs out
        assertTrue(runUntil(() -> preferences().getBoolean(MainActivity.GoogleReferralDataSyncedKey, false)));
        // One row in each table gives logout something visible to clear.
        db(() -> {
            AppDatabase.getDatabase(context).deepLinkClicks().insert(new DeepLinkClickModel());
            AppDatabase.getDatabase(context).notifications().insert(new NotificationModel());
            return null;
        });
        page.logout();
        // A null default tells an empty stored value apart from a removed key: the JWT must be
        // stored as "".
        assertEquals("", preferences().getString(MainActivity.JwtTokenKey, null));
        assertFalse(preferences().contains(KEY) || preferences().contains(SNAPSHOT) || preferences().contains(MainActivity.InitDataSentKey));
        assertTrue(runUntil(() -> db(() -> AppDatabase.getDatabase(context).deepLinkClicks().list().isEmpty()
                && AppDatabase.getDatabase(context).notifications().listAll().isEmpty())));
    }

    /**
     * The Metrix class here only forwards to the listener the app registered. The campaign is
     * stored at once, before any request, and is sent once with the device key and the status
     * name.
     */
    @Test
    public void attributionIsStoredAndSentWithDeviceKey() throws Exception {
        start(main());
        String campaign = "campaign-" + UUID.randomUUID();
        Metrix.attributionChanged(new AttributionData("ad", "set", campaign, "src", "sub", "tracker", AttributionStatus.ATTRIBUTED));
        // Checked without waiting, so storing happens inside the listener call itself.
        assertTrue(preferences().getString("campaign-data-key", "").contains(campaign));
        assertTrue(runUntil(() -> preferences().getBoolean("campaign-data-synced-key", false)));
        List<JsonObject> bodies = sent(INSTALL + "UpdateCampaign", "campaign", campaign);
        assertEquals(1, bodies.size());
        assertEquals(key(), bodies.get(0).get("deviceUniqueKey").getAsString());
        assertEquals("ATTRIBUTED", bodies.get(0).get("attributionStatusName").getAsString());
    }

    private static Intent main() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /**
     * Waiting for the init-data flag means the install was created, so key() returns the assigned
     * key afterwards.
     */
    private ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = launch(intent);
        assertTrue(runUntil(() -> preferences().getBoolean(MainActivity.InitDataSentKey, false)));
        return controller;
    }

    /** Ends a start that ran its course (its splash's first syncs at 1 s included) and starts again. */
    private ActivityController<MainActivity> restart(ActivityController<MainActivity> controller) {
        // The old activity is taken through pause, stop and destroy before a new one is launched,
        // so two instances never run at once; callers must use the returned controller.
        run(Duration.ofSeconds(2));
        controller.pause().stop().destroy();
        return launch(main());
    }

    /**
     * Gives "" before any install key is stored.
     */
    private String key() {
        return preferences().getString(KEY, "");
    }

    /**
     * Only valid once a snapshot is stored: an empty value parses to JSON null, and
     * getAsJsonObject then throws.
     */
    private JsonObject snapshot() {
        return JsonParser.parseString(preferences().getString(SNAPSHOT, "")).getAsJsonObject();
    }

    /**
     * Keeps bodies whose field is present, not JSON null, and whose string equals value. Field
     * names are case-sensitive, so "deviceUniqueKey" does not match "DeviceUniqueKey".
     */
    private static List<JsonObject> sent(String endpoint, String field, String value) {
        return backend.requests(endpoint).stream()
                .filter(b -> b.has(field) && !b.get(field).isJsonNull() && b.get(field).getAsString().equals(value))
                .collect(Collectors.toList());
    }

    /**
     * Matches by substring of Data, so a search for an id also matches a body with "new-" plus
     * that id.
     */
    private static List<JsonObject> referrerSent(String referrer) {
        return backend.requests(INSTALL + "UpdateBroadcastReferrerData").stream()
                .filter(b -> b.get("Data").getAsString().contains(referrer)).collect(Collectors.toList());
    }

    /**
     * Counts exact Link matches among all DeepLinkClick/Sync bodies, so a resent click counts
     * twice.
     */
    private static long clicks(String link) {
        return backend.requests("DeepLinkClick/Sync").stream().filter(c -> c.get("Link").getAsString().equals(link)).count();
    }

    /** Room work off the main thread, as the app does it. */
    private static <T> T db(Callable<T> work) {
        try {
            // get blocks until the work ends; a failure inside comes wrapped and is rethrown
            // unchecked.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets about a second of real time (and several of the clock) pass for anything still to be sent. */
    private static void settle() throws InterruptedException {
        // runUntil's result is ignored; the condition only ends the wait after one second of real
        // time.
        long end = System.nanoTime() + 1_000_000_000L;
        runUntil(() -> System.nanoTime() > end);
    }
}
