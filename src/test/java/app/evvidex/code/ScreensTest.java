/*
 * Robolectric tests that drive the app's screens through their views and callbacks. They cover the
 * intro pager, the offline screen and its retry, the web view's bridges, link routing and file
 * chooser, the key row above the soft keyboard, back handling and the app URL check. start
 * launches the activity and waits until the intro or the web view fragment is visible, skipping
 * the intro by writing its preference first. Network changes are faked by setting the shadow
 * ConnectivityManager's active info and calling its registered callbacks, and the keyboard by
 * shrinking the display and dispatching a global layout. Several screen switches happen after
 * delays, so tests wait with run and poll with runUntil.
 */
package app.evvidex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.evvidex.code.fragments.IntroductionFragment;
import app.evvidex.code.fragments.WebViewFragment;
import app.evvidex.code.jsInterfaces.JavaScriptInterface;
import app.evvidex.code.jsInterfaces.MetrixInterface;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

public class ScreensTest extends AppTestBase {
    /**
     * Preference key that decides whether the intro is shown; false means the app goes straight to
     * the web view.
     */
    private static final String INTRO = IntroductionFragment.ShouldShowIntroductionFragmentKey;

    /** Launches the app and lets the splash pass to the intro (first start) or the web view. */
    private MainActivity start(boolean firstStart) throws Exception {
        // The preference must be written before launch, because the splash reads it to choose the
        // next screen.
        if (!firstStart)
            preferences().edit().putBoolean(INTRO, false).commit();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        String next = firstStart ? MainActivity.IntroductionFragmentTagKey : MainActivity.WebViewFragmentTagKey;
        assertTrue(runUntil(() -> shown(activity, next)));
        return activity;
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean shown(MainActivity activity, String tag) {
        Fragment fragment = fragment(activity, tag);
        // A fragment counts as shown only when it exists under its tag and is visible, since
        // hidden fragments stay in the manager.
        return fragment != null && fragment.isVisible();
    }

    private static String toast() {
        // The app's toasts use a custom layout, so the text is read from its toast_text view
        // rather than from the toast's message.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        return text.getText().toString();
    }

    private static void network(MainActivity activity, NetworkInfo active, boolean available) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // The active info is set before the callbacks fire, so the app's checks inside the
        // callbacks see the new state.
        shadowOf(manager).setActiveNetworkInfo(active);
        Network network = ShadowNetwork.newInstance(1);
        // The callbacks are copied so the loop is not disturbed if a callback registers or
        // unregisters while it is being called.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            if (available)
                callback.onAvailable(network);
            else
                callback.onLost(network);
        }
    }

    /** The soft keyboard takes half of the window's visible frame, or gives it back. */
    private static void keyboard(MainActivity activity, boolean open) {
        int height = activity.getWindow().getDecorView().getHeight();
        // Halving the default display's height mimics the keyboard covering the lower half, and
        // restoring it mimics closing.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(open ? height / 2 : height);
        // The fragment checks the keyboard in a global layout listener, so a layout pass is
        // dispatched by hand.
        activity.webViewFragment.requireView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void introShowsThreeSlidesAndLetsGoOpensWebViewAndSendsTimeSpent() throws Exception {
        long launched = System.currentTimeMillis();
        MainActivity activity = start(true);
        long shown = System.currentTimeMillis();
        Fragment intro = fragment(activity, MainActivity.IntroductionFragmentTagKey);
        ViewPager2 pager = intro.requireView().findViewById(R.id.viewPager);
        RecyclerView.Adapter adapter = pager.getAdapter();
        assertEquals(3, adapter.getItemCount());
        String[] titles = {"Coding with your phone", "Everything you need", "Join our community"};
        for (int i = 0; i < titles.length; i++) {
            // Each slide is created and bound by hand through the adapter, so titles are checked
            // for all three positions, not only the one on screen.
            RecyclerView.ViewHolder slide = adapter.createViewHolder((ViewGroup) pager.getChildAt(0), 0);
            adapter.bindViewHolder(slide, i);
            assertEquals(titles[i], ((TextView) slide.itemView.findViewById(R.id.titleTextView)).getText().toString());
        }

        // The intro duration is measured with wall-clock time, so the test waits at least 200 real
        // milliseconds before pressing the button.
        assertTrue(runUntil(() -> System.currentTimeMillis() - shown >= 200)); // the app measures real time
        intro.requireView().findViewById(R.id.lets_go_button).performClick();
        long spentAtMost = System.currentTimeMillis() - launched;
        // Pressing "let's go" stores false under the intro key, so the intro is not shown on the
        // next start.
        assertFalse(preferences().getBoolean(INTRO, true));
        assertTrue(runUntil(() -> shown(activity, MainActivity.WebViewFragmentTagKey)));
        assertFalse(intro.isVisible());
        JsonObject[] install = new JsonObject[1];
        assertTrue(runUntil(() -> {
            // The install record is looked up by the id stored under device-unique-identifier-key,
            // and the test waits until it carries UpdateIntroductionData.
            install[0] = backend.installs().get(preferences().getString("device-unique-identifier-key", ""));
            return install[0] != null && install[0].has("UpdateIntroductionData");
        }));
        long spent = install[0].getAsJsonObject("UpdateIntroductionData").get("duration").getAsLong();
        // The reported duration must be at least the 200 ms waited and at most the time since
        // launch.
        assertTrue(spent + " of " + spentAtMost, spent >= 200 && spent <= spentAtMost);
    }

    @Test
    public void offlineScreenRetriesUntilTheNetworkIsBack() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        assertTrue(runUntil(() -> shown(activity, MainActivity.IntroductionFragmentTagKey)));
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline when the intro finishes.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fragment(activity, MainActivity.IntroductionFragmentTagKey).requireView().findViewById(R.id.lets_go_button).performClick();
        run(Duration.ofMillis(100));
        assertTrue(shown(activity, MainActivity.NetworkErrorFragmentTagKey));
        assertFalse(shown(activity, MainActivity.WebViewFragmentTagKey));

        View retry = fragment(activity, MainActivity.NetworkErrorFragmentTagKey).requireView().findViewById(R.id.retry_button);
        retry.performClick();
        // Retry while still offline keeps the error screen and shows this toast.
        assertEquals("please check your network connection and try again.", toast());
        run(Duration.ofSeconds(2));
        assertTrue(shown(activity, MainActivity.NetworkErrorFragmentTagKey));

        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        ShadowWebView page = shadowOf(activity.webViewFragment.webView);
        int reloads = page.getReloadInvocations();
        retry.performClick();
        // Retry while online reloads the web view once at once.
        assertEquals(reloads + 1, page.getReloadInvocations());
        run(Duration.ofMillis(900));
        // The switch back waits longer than 900 ms, so the error screen is still shown here.
        assertTrue(shown(activity, MainActivity.NetworkErrorFragmentTagKey));
        // the app goes to the background before the switch: it takes place, and shows on return
        controller.pause().stop();
        // Stopping the activity clears WebViewFragment.isFragmentVisible.
        assertFalse(WebViewFragment.isFragmentVisible);
        run(Duration.ofMillis(200));
        controller.restart().resume();
        // The switch due while the app was stopped has taken place, so the web view is shown on
        // return.
        assertTrue(shown(activity, MainActivity.WebViewFragmentTagKey));
        assertFalse(shown(activity, MainActivity.NetworkErrorFragmentTagKey));
    }

    @Test
    public void keyRowShowsOrderedButtonsWhileTheKeyboardIsOpen() throws Exception {
        MainActivity activity = start(false);
        WebView webView = activity.webViewFragment.webView;
        JavaScriptInterface page = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
        // Shared style suffix that closes each button object: 14sp red text on black.
        String key = ",'textSize':14,'textColor':'#ff0000','backgroundColor':'#000000'}";
        page.setKeyboardModel(("{'backgroundColor':'#eeeeee','rows':[{'order':2,'buttons':[{'id':'c','text':'C','order':1" + key
                + "]},{'order':1,'buttons':[{'id':'b','text':'B','order':2" + key + ",{'id':'a','text':'A','order':1" + key + "]}]}")
                .replace('\'', '"'));
        ViewGroup keys = activity.findViewById(R.id.buttons_container);
        StringBuilder texts = new StringBuilder();
        for (int r = 0; r < keys.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) ((ViewGroup) keys.getChildAt(r)).getChildAt(0);
            for (int b = 0; b < row.getChildCount(); b++)
                texts.append(((TextView) row.getChildAt(b)).getText());
            texts.append('|');
        }
        // Rows and buttons are sorted by their order fields, not by position: row 1 holds B (order
        // 2) and A (order 1), giving "AB", then row 2 gives "C".
        assertEquals("AB|C|", texts.toString());
        TextView first = (TextView) ((ViewGroup) ((ViewGroup) keys.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // "#ff0000" is parsed as opaque red, 0xffff0000.
        assertEquals(0xffff0000, first.getCurrentTextColor());

        page.showKeyboard(false);
        keyboard(activity, true);
        // With showKeyboard(false), the row stays hidden even while the keyboard is open.
        assertEquals(View.GONE, keys.getVisibility());
        keyboard(activity, false);
        page.showKeyboard(true);
        // showKeyboard(true) alone does not show the row; it appears only once the keyboard is
        // also open.
        assertEquals(View.GONE, keys.getVisibility());
        keyboard(activity, true);
        assertEquals(View.VISIBLE, keys.getVisibility());
        first.performClick();
        // The first button is A, so clicking it passes its id 'a' to softKeyboardButtonClick.
        assertEquals("try{window.softKeyboardButtonClick('a')}catch(error){}", shadowOf(webView).getLastEvaluatedJavascript());
        keyboard(activity, false);
        assertEquals(View.GONE, keys.getVisibility());
    }

    @Test
    public void losingTheNetworkShowsOfflineScreenAndItsReturnReloads() throws Exception {
        MainActivity activity = start(false);
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        ShadowWebView page = shadowOf(activity.webViewFragment.webView);
        // The lost callback fires while an active network is still reported, so the app stays on
        // the web view.
        network(activity, online, false); // another network is still up
        run(Duration.ofMillis(600));
        assertTrue(shown(activity, MainActivity.WebViewFragmentTagKey));
        int reloads = page.getReloadInvocations();
        network(activity, online, true);
        // A network that becomes available again reloads the page once.
        assertEquals(reloads + 1, page.getReloadInvocations());

        network(activity, null, false);
        run(Duration.ofMillis(400));
        // With no active network, the error screen does not appear after 400 ms, only by 600 ms.
        assertTrue(shown(activity, MainActivity.WebViewFragmentTagKey));
        run(Duration.ofMillis(200));
        assertTrue(shown(activity, MainActivity.NetworkErrorFragmentTagKey));
        assertFalse(shown(activity, MainActivity.WebViewFragmentTagKey));
        network(activity, online, true);
        // Coming back online from the error screen reloads once more.
        assertEquals(reloads + 2, page.getReloadInvocations());
    }

    private static void back(MainActivity activity, String... answers) {
        activity.onBackPressed();
        ShadowWebView page = shadowOf(activity.webViewFragment.webView);
        for (String answer : answers)
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test
    public void backOnTheFirstPageAsksAgainAndASecondPressWithinTwoSecondsExits() throws Exception {
        MainActivity activity = start(false);
        System.setSecurityManager(new SecurityManager() { // System.exit would end the test JVM
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            // The page reports that it handled back itself, so no toast appears.
            back(activity, "true", "true"); // the page went back itself
            assertEquals(0, ShadowToast.shownToastCount());
            // The page could not go back, so the app asks for a second press.
            back(activity, "false");
            assertEquals("press back again to exit", toast());
            // 2100 ms is past the two-second window, so the next press asks again instead of
            // exiting.
            run(Duration.ofMillis(2100));
            back(activity, "false");
            assertEquals(2, ShadowToast.shownToastCount());
            assertFalse(activity.isFinishing());
            // A press within two seconds of the prompt finishes the activity and calls
            // System.exit(0).
            back(activity, "false");
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("System.exit(0)", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The activity is marked finishing before exit is called.
        assertTrue(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void webViewLoadsEditorWithBridgesAndKeepsOutsideLinksOutside() throws Exception {
        MainActivity activity = start(false);
        WebView webView = activity.webViewFragment.webView;
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://editor.example", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("JSInterface") instanceof JavaScriptInterface);
        assertTrue(page.getJavascriptInterface("MetrixInterface") instanceof MetrixInterface);
        assertTrue(webView.getSettings().getUserAgentString().endsWith("(android-web-view)"));

        WebViewClient client = page.getWebViewClient();
        for (String outside : new String[]{"https://other.example/a", "https://notgoogle.com/"}) {
            // Any host outside the app domain is handled by the app and opened with ACTION_VIEW;
            // "notgoogle.com" is not treated as a Google host.
            assertTrue(outside, client.shouldOverrideUrlLoading(webView, outside));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }
        // The app domain and Google sign-in pages load inside the web view, and no activity is
        // started for them.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://code.demoapp.example/course/1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/signin"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // with a camera app, the chooser also offers a photo, written through this app's file provider
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs(); // in external storage, as on a device
        // External storage is pointed at the folder above Pictures, so the photo file is created
        // in the shadow's external storage.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        Uri[][] picked = new Uri[1][];
        // Returning true means the app takes over the chooser and will call the callback with the
        // picked URIs.
        assertTrue(page.getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The app starts the chooser with 232323 as its request code, which the result must match.
        assertEquals(232323, chooser.requestCode);
        Intent photo = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera intent's output is a content URI from the app's file provider, not a file
        // path.
        assertEquals("content", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // A result with data passes that data URI to the web page's callback.
        assertEquals(file, picked[0][0]);
    }

    @Test
    public void onlyTheAppDomainAndItsPathsAreValidUrls() {
        launch(new Intent(Intent.ACTION_MAIN)); // the app registers its domain
        // The app base URL with nothing, a path, a query, a fragment or a port after it is valid.
        for (String rest : new String[]{"", "/", "/course?id=1", "?q=1", "#top", ":443/a"})
            assertTrue(rest, MainActivity.isUrlValid(MainActivity.AppBaseUrl + rest));
        // Lookalike hosts, plain http, the domain placed inside a path, and the domain used as
        // user info before @ are all rejected.
        for (String url : new String[]{"https://code.demoapp.example.evil.com", "https://code.demoapp.examples/",
                "http://code.demoapp.example/", "https://evil.example/https://code.demoapp.example", "https://code.demoapp.example@evil.com"})
            assertFalse(url, MainActivity.isUrlValid(url));
    }
}
