/*
 * Robolectric tests that call the bridge objects on the main activity's web view the way page
 * script would, then check the effects. The effects checked are device and app answers,
 * preferences, started intents, window colours, Crashlytics and FirebaseMessaging files on disk,
 * the script the web view evaluated, and log output. Most tests start the activity through launch
 * and take a bridge object from the web view's shadow. A few build JavaScriptInterface directly or
 * reach a private method by reflection. Asynchronous effects are awaited with runUntil, which
 * repeats its condition until it holds, while the disk helpers give an empty string until files
 * exist.
 */
package app.evvidex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.evvidex.code.fragments.BaseFragment;
import app.evvidex.code.jsInterfaces.JavaScriptInterface;
import app.evvidex.code.jsInterfaces.MetrixInterface;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** JSInterface and MetrixInterface called as the page calls them. */
public class PageBridgeTest extends AppTestBase {

    private MainActivity start() {
        // Uses a plain MAIN intent, so the activity starts with no shortcut URL or other extras.
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    private static JavaScriptInterface page(MainActivity activity) {
        // Returns the object the activity registered under the name "JSInterface", which is the
        // name page script uses to reach it.
        return (JavaScriptInterface) shadowOf(activity.webViewFragment.webView).getJavascriptInterface("JSInterface");
    }

    /** The text of the files of that name (keys, userlog) in Crashlytics' session folders. */
    private static String crashlytics(String name) {
        // Crashlytics keeps its session files under ".crashlytics.v3" in the app's files
        // directory, and Files.walk visits every subfolder below it.
        File dir = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), ".crashlytics.v3");
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Every session file whose path ends with the given name is read and concatenated, so
            // a key written in any session is found.
            return paths.filter(p -> p.endsWith(name)).map(PageBridgeTest::read).collect(Collectors.joining());
        } catch (Exception e) {
            // A missing folder, which is normal before Crashlytics first writes, yields "" so that
            // runUntil keeps polling instead of failing.
            return "";
        }
    }

    /** FirebaseMessaging's stored queue of pending topic operations (S!topic, U!topic), read from disk. */
    private static String topicQueue() {
        // The pending queue lives in this shared-preferences XML file, so subscribe and
        // unsubscribe requests can be checked without any network round trip.
        return read(new File(FirebaseApp.getInstance().getApplicationContext().getDataDir(),
                "shared_prefs/com.google.android.gms.appid.xml").toPath());
    }

    private static String read(Path path) {
        try {
            // ISO-8859-1 maps each byte to one char, so decoding never fails on arbitrary bytes
            // and ASCII text such as topic names stays searchable.
            return new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void pageQueriesAnswerFromDeviceAppAndStore() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        JavaScriptInterface js = page(start());
        // The default configuration is not night mode; adding the "+night" qualifier flips what
        // isDarkMode reports, with no new activity needed.
        assertFalse(js.isDarkMode());
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(js.isDarkMode());
        assertEquals("1.8.9", js.getVersionName());
        assertEquals(18, js.getVersionCode());
        // The device name capitalises the manufacturer and places it in front of the model: "acme"
        // plus "X1" gives "Acme X1".
        assertEquals("Acme X1", js.getDeviceName());
        ShadowBuild.setModel("acme X2");
        // When the model already starts with the manufacturer, it is not repeated: model "acme X2"
        // becomes "Acme X2", not "Acme acme X2".
        assertEquals("Acme X2", js.getDeviceName());
        assertTrue(js.getWebViewUserAgent().endsWith("(android-web-view)"));
        assertEquals("googlePlay", js.getStoreName());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.1";
        // 5000000000 is above Integer.MAX_VALUE, so this checks that the long version code comes
        // back through the bridge without being cut to an int.
        webView.setLongVersionCode(5000000000L);
        shadowOf(context.getPackageManager()).installPackage(webView);
        assertEquals("120.0.1", js.getSystemWebViewVersionName());
        assertEquals(5000000000L, js.getSystemWebViewVersionCode());
        // For a package that is not installed, the bridge answers 0 and an empty name rather than
        // throwing.
        assertEquals(0, js.getCustomPackageVersionCode("com.android.chrome"));
        assertEquals("", js.getCustomPackageVersionName("com.android.chrome"));
        // Store-backed getters read these preference keys directly; commit() writes synchronously
        // so the following reads see the values.
        preferences().edit().putString(MainActivity.FirebaseTokenKey, "fcm-1").putString(MainActivity.FirebaseAuthTokenKey, "fis-1")
                .putString("campaign-data-key", "{\"campaign\":\"c\"}").putString(MainActivity.GoogleReferralDataKey, "{\"g\":1}").commit();
        assertEquals("fcm-1", js.getToken());
        assertEquals("fis-1", js.getAuthToken());
        assertEquals("{\"campaign\":\"c\"}", js.getCampaignData());
        assertEquals("{\"g\":1}", js.getGoogleCampaignData());
    }

    @Test
    public void pageActionsColourStartShareCopyAndStore() throws Exception {
        MainActivity activity = start();
        JavaScriptInterface js = page(activity);
        // the page calls the bridge on a thread of its own
        Thread bridge = new Thread(() -> {
            js.setStatusBarColor(1, 2, 3);
            js.setNavigationBarColor(4, 5, 6);
            js.setNavigationBarDividerColor(7, 8, 9);
        });
        bridge.start();
        bridge.join();
        Window window = activity.getWindow();
        // Right after join the status bar is unchanged, because the colour is applied by a task
        // posted to the main thread; run(Duration.ZERO) then runs that task.
        assertNotEquals(Color.rgb(1, 2, 3), window.getStatusBarColor()); // views change on the UI thread alone
        run(Duration.ZERO);
        assertEquals(Color.rgb(1, 2, 3), window.getStatusBarColor());
        assertEquals(Color.rgb(4, 5, 6), window.getNavigationBarColor());
        assertEquals(Color.rgb(7, 8, 9), window.getNavigationBarDividerColor());

        ShadowActivity shadow = shadowOf(activity);
        // rate opens the store page for the app's own package through a market: URI.
        js.rate();
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=app.evvidex.code", started.getDataString());
        // sendIntent takes the data URI, the action and a target package, and each is checked on
        // the intent that was started.
        js.sendIntent("tel:123", Intent.ACTION_DIAL, "com.example.dialer");
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:123", started.getDataString());
        assertEquals("com.example.dialer", started.getPackage());
        // share wraps an ACTION_SEND intent in a chooser, while shareText below starts the
        // ACTION_SEND intent directly.
        js.share("look");
        Intent chooser = shadow.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        js.shareText("read");
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("read", started.getStringExtra(Intent.EXTRA_TEXT));

        js.copyToClipboard("code", "copied text");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The comma-separated list is split into the static portraitUrls list, and the raw string
        // is also stored under PortraitUrlsKey.
        js.setPortraitUrls("https://a.example,https://b.example");
        assertEquals(Arrays.asList("https://a.example", "https://b.example"), MainActivity.portraitUrls);
        assertEquals("https://a.example,https://b.example", preferences().getString(MainActivity.PortraitUrlsKey, null));
        js.setUserId("user-7");
        assertEquals("user-7", preferences().getString(MainActivity.UserIdKey, null));
    }

    @Test
    public void pagePropertiesAndErrorsReachCrashlytics() throws Exception {
        JavaScriptInterface js = page(start());
        // nanoTime makes the value unique, so text left in Crashlytics files by other tests cannot
        // satisfy the checks below.
        String value = "gold-" + System.nanoTime();
        js.setAnalyticsProperty("plan", value);
        js.logError("page failed " + value);
        // Crashlytics writes keys and log lines to disk asynchronously, hence the polling.
        assertTrue(runUntil(() -> crashlytics("keys").contains("\"plan\":\"" + value + "\"")));
        assertTrue(runUntil(() -> crashlytics("userlog").contains("page failed " + value)));
    }

    @Test
    public void eventParamsBecomeABundleAndBundlesBecomeJson() throws Exception {
        // The activity is only built, not created, so bundleFromJson is tested apart from the
        // activity lifecycle.
        JavaScriptInterface js = new JavaScriptInterface(Robolectric.buildActivity(MainActivity.class).get());
        // bundleFromJson is private, so reflection is used to reach it.
        Method toBundle = JavaScriptInterface.class.getDeclaredMethod("bundleFromJson", String.class);
        toBundle.setAccessible(true);
        Bundle params = (Bundle) toBundle.invoke(js, "{\"s\":\"x\",\"i\":3,\"t\":1700000000000,\"d\":1.5,\"b\":true}");
        assertEquals("x", params.getString("s"));
        // Whole numbers are stored by size: 3 fits an int and comes back as Integer, while
        // 1700000000000 is over the int range and comes back as Long.
        assertEquals(3, params.get("i"));
        assertEquals(1700000000000L, params.get("t"));
        assertEquals(1.5, params.get("d"));
        // Truncated JSON and an empty string both give an empty Bundle instead of an exception.
        assertTrue(((Bundle) toBundle.invoke(js, "{\"s\":")).isEmpty());
        assertTrue(((Bundle) toBundle.invoke(js, "")).isEmpty());

        Bundle inner = new Bundle();
        inner.putInt("n", 1);
        Bundle outer = new Bundle();
        outer.putBundle("in", inner);
        outer.putString("s", "v");
        outer.putString("z", null);
        // Nested bundles become nested JSON objects, and null values are kept as JSON null rather
        // than being dropped.
        JSONObject json = new JSONObject(MainActivity.bundleToJsonString(outer));
        assertEquals(1, json.getJSONObject("in").getInt("n"));
        assertEquals("v", json.getString("s"));
        assertTrue(json.has("z") && json.isNull("z"));
        // A null bundle converts to an empty JSON object.
        assertEquals("{}", MainActivity.bundleToJsonString(null));
    }

    @Test
    public void uniqueIdPrefersStoredThenAndroidIdThenBuildFields() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseFragment fragment = new BaseFragment();
        // A fragment that is not attached has no stored id to read, so two calls give different
        // values.
        assertNotEquals(fragment.getUniqueId(), fragment.getUniqueId());
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        String key = BaseFragment.DeviceUniqueIdentifierKey;
        // JavaScriptInterface and BaseFragment are run through the same steps, so both must pick
        // ids in the same order and store them under the same key.
        for (Supplier<String> id : Arrays.<Supplier<String>>asList(new JavaScriptInterface(activity)::getUniqueId, fragment::getUniqueId)) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
            preferences().edit().putString(key, "stored-id").commit();
            // An id already stored wins over ANDROID_ID.
            assertEquals("stored-id", id.get());
            preferences().edit().remove(key).commit();
            assertEquals("android-id", id.get());
            // An id taken from ANDROID_ID is saved, so later calls return it even if ANDROID_ID
            // changes.
            assertEquals("android-id", preferences().getString(key, null));
            preferences().edit().remove(key).commit();
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
            // With ANDROID_ID empty, the id joins the four build fields that are cleared below
            // with hyphens; Robolectric reports "robolectric" for each of them.
            assertEquals("robolectric-robolectric-robolectric-robolectric", id.get());
            preferences().edit().remove(key).commit();
            ShadowBuild.setManufacturer("");
            ShadowBuild.setModel("");
            ShadowBuild.setProduct("");
            ShadowBuild.setBoard("");
            String random = id.get();
            // With every build field empty, a random UUID is produced; parsing and printing it
            // back checks that it is in canonical form.
            assertEquals(random, UUID.fromString(random).toString());
            // The random id was stored, so a second call returns the same value.
            assertEquals(random, id.get());
            preferences().edit().remove(key).commit();
            // ShadowBuild is reset so the next supplier in the loop starts from Robolectric's
            // default build fields.
            ShadowBuild.reset();
        }
    }

    @Test
    public void inAppPurchaseWithoutStoreTellsThePageItFailed() {
        MainActivity activity = start();
        JavaScriptInterface js = page(activity);
        // Under Robolectric no store billing service is present, so hasInAppPurchase is false.
        assertFalse(js.hasInAppPurchase());
        js.payWithInAppPurchase(7, "payload");
        run(Duration.ofMillis(200));
        // Payment without a store reports failure code -1 through onInAppPurchaseFailed, wrapped
        // in try/catch so a page without that function raises nothing.
        assertEquals("try{window.onInAppPurchaseFailed(-1)}catch(error){}",
                shadowOf(activity.webViewFragment.webView).getLastEvaluatedJavascript());
        js.consumePurchase("purchase-token");
        // The purchase token is kept in a preference set under ShouldConsumePaymentsKey.
        assertEquals(Collections.singleton("purchase-token"), preferences().getStringSet(MainActivity.ShouldConsumePaymentsKey, null));
    }

    @Test
    public void topicsAreSubscribedAtStartAndFollowThePage() throws Exception {
        String all = "S!" + MainActivity.FirebaseAllTopicKey + ",";
        // Counting pieces from split with limit -1 counts every occurrence, even a trailing one:
        // "S!x,S!x," splits into 3 pieces, meaning 2 entries.
        int before = topicQueue().split(all, -1).length;
        JavaScriptInterface js = page(start());
        // Starting the app adds another subscription to the all-devices topic, so the count must
        // grow past the one taken before.
        assertTrue(runUntil(() -> topicQueue().split(all, -1).length > before));
        String topic = "topic-" + System.nanoTime();
        js.registerToTopic(topic);
        // Subscriptions are queued with an S! prefix and unsubscriptions with a U! prefix, each
        // entry ending in a comma.
        assertTrue(runUntil(() -> topicQueue().contains("S!" + topic + ",")));
        js.unRegisterFromTopic(topic);
        assertTrue(runUntil(() -> topicQueue().contains("U!" + topic + ",")));
    }

    @Test
    public void notificationChannelNeedsPermission() {
        MainActivity activity = start();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        String channel = activity.getString(R.string.default_notification_channel_id);
        // The argument is the toast text shown if the permission is refused.
        page(activity).initNotificationChannel("notifications are off");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // A refusal shows the toast and creates no channel.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("notifications are off", ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotificationChannel(channel));
        // A grant answers the same request code and creates the default channel.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(notifications.getNotificationChannel(channel));
    }

    @Test
    public void googleLoginHandsTheCredentialToThePage() throws Exception {
        MainActivity activity = start();
        WebView web = activity.webViewFragment.webView;
        page(activity).initGoogleLogin();
        // Sign-in completes asynchronously and hands the credential to the page through
        // setGoogleData.
        assertTrue(runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("try{window.setGoogleData(")));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Index 25 is the length of "try{window.setGoogleData(", so the substring is the JSON
        // string literal; JSONTokener decodes it back to the credential text.
        String data = (String) new JSONTokener(script.substring(25, script.lastIndexOf(")}catch"))).nextValue();
        JSONObject credential = new JSONObject(data);
        String prefix = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_";
        assertEquals("user@app.evvidex.code", credential.getString(prefix + "ID"));
        assertTrue(credential.getString(prefix + "ID_TOKEN").startsWith("eyJ"));
    }

    @Test
    public void shortcutCarriesItsUrlAndOpensIt() throws Exception {
        // A local HTTP server supplies the icon picture that createShortcut downloads.
        HttpServer server = pictureServer();
        try {
            MainActivity activity = start();
            ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
            String url = "https://code.demoapp.example/lesson/" + System.nanoTime();
            String icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            page(activity).createShortcut("Lesson", "Lesson 1", "lesson-1", icon, url);
            // The icon is fetched before pinning, so the test waits until a pinned shortcut
            // appears.
            assertTrue(runUntil(() -> !shortcuts.getPinnedShortcuts().isEmpty()));
            Intent intent = shortcuts.getPinnedShortcuts().get(0).getIntent();
            // The shortcut's intent carries the page URL in its webviewUrl extra.
            assertEquals(url, intent.getStringExtra("webviewUrl"));
            // Launching a new activity with that intent loads the URL in its web view.
            WebView opened = launch(intent).get().webViewFragment.webView;
            assertTrue(runUntil(() -> url.equals(shadowOf(opened).getLastLoadedUrl())));

            // a shortcut URL outside the app's domain opens nothing, at start or in a new intent
            Intent outside = new Intent(intent).putExtra("webviewUrl", "https://other.example/");
            ActivityController<MainActivity> controller = launch(outside);
            // newIntent sends the same outside URL to the running activity, so both the launch
            // path and the new-intent path are checked.
            controller.newIntent(outside);
            run(Duration.ofSeconds(1));
            assertNotEquals("https://other.example/", shadowOf(controller.get().webViewFragment.webView).getLastLoadedUrl());
        } finally {
            // The server is stopped even when an assertion fails, so its port is released.
            server.stop(0);
        }
    }

    @Test
    public void metrixEventsReachMetrixBridge() {
        MainActivity activity = start();
        // Metrix events go through a second object registered under "MetrixInterface".
        MetrixInterface metrix = (MetrixInterface) shadowOf(activity.webViewFragment.webView).getJavascriptInterface("MetrixInterface");
        metrix.newEvent("signup", "{\"plan\":\"pro\"}");
        metrix.newRevenueFull("purchase", 1200, "IRR", "order-9");
        List<String> logs = ShadowLog.getLogsForTag("MetrixBridge").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logs.contains("event signup {\"plan\":\"pro\"}"));
        // The amount is a double, so 1200 is logged as "1200.0".
        assertTrue(logs.contains("revenue purchase 1200.0 IRR order order-9"));
    }

    @Test
    public void networkStateCrashKeyFollowsConnectivity() throws Exception {
        start();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The app registers its network callbacks after start, so the test waits for more than one
        // before faking the change.
        assertTrue(runUntil(() -> shadowOf(connectivity).getNetworkCallbacks().size() > 1));
        Network network = connectivity.getActiveNetwork();
        // Every registered callback is told the active network was lost, which should set the
        // network_state crash key to disconnected.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(network);
        assertTrue(runUntil(() -> crashlytics("keys").contains("\"network_state\":\"disconnected\"")));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(network);
        assertTrue(runUntil(() -> crashlytics("keys").contains("\"network_state\":\"connected\"")));
    }
}
