/*
 * Bridges page script running in a WebView to the host MainActivity. Each @JavascriptInterface
 * method either answers a query (theme, package versions, device name, stored preference values)
 * or triggers work in the activity, its webViewFragment or its inAppPurchase helper. WebView
 * invokes these methods on a background thread rather than the UI thread, so window and cache
 * changes are posted with runOnUiThread. Many methods catch exceptions, record them with
 * Crashlytics and return 0, false or an empty string, so the script gets a value instead of an
 * error. Several methods share the private "MyPref" preferences file, and setPortraitUrls also
 * updates MainActivity's static portraitUrls.
 */
package app.evvidex.code.jsInterfaces;

import static android.content.Context.MODE_PRIVATE;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.evvidex.code.MainActivity;
import app.evvidex.code.fragments.WebViewFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    /**
     * All delegation goes through this activity; its webViewFragment and inAppPurchase fields are
     * read fresh on each call, so a call made before they are assigned sees null and, where a
     * catch exists, ends in the empty or zero fallback.
     */
    private final MainActivity activity;
    /**
     * Both SDK handles are fetched once in the constructor and shared by every method; the
     * Crashlytics one is the common sink for caught exceptions.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    FirebaseCrashlytics mFirebaseCrashlytics;

    public JavaScriptInterface(MainActivity context) {
        activity = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
    }

    @JavascriptInterface
    public void setStatusBarColor(int r, int g, int b) {
        try {
            // The lambda captures r, g and b and runs later on the UI thread, so this catch only
            // sees failures from posting it; Color.rgb builds an opaque color, e.g. (255, 128, 0)
            // becomes 0xFFFF8000.
            activity.runOnUiThread(() -> activity.getWindow().setStatusBarColor(Color.rgb(r, g, b)));
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void setNavigationBarDividerColor(int r, int g, int b) {
        // The divider color API exists only from Android 9 (API 28), so on older devices the call
        // is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                activity.runOnUiThread(() -> activity.getWindow().setNavigationBarDividerColor(Color.rgb(r, g, b)));
            } catch (Exception ex) {
                mFirebaseCrashlytics.recordException(ex);
            }
        }
    }

    @JavascriptInterface
    public void setNavigationBarColor(int r, int g, int b) {
        try {
            activity.runOnUiThread(() -> activity.getWindow().setNavigationBarColor(Color.rgb(r, g, b)));
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        try {
            // Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES counts, so NO or
            // UNDEFINED, like any exception, yields false.
            boolean isDarkThemeOn = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (isDarkThemeOn) {
                return true;
            }
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
        return false;
    }

    @JavascriptInterface
    public long getSystemWebViewVersionCode() {
        try {
            // When the system WebView package is not installed, getPackageInfo throws
            // NameNotFoundException and the method returns 0.
            PackageInfo webViewPackageInfo = activity.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            // From API 28 the long version code is used, which also carries the major version in
            // its upper 32 bits; older releases only offer the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return webViewPackageInfo.getLongVersionCode();
            } else {
                return webViewPackageInfo.versionCode;
            }
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return 0;
        }
    }

    @JavascriptInterface
    public String getSystemWebViewVersionName() {
        try {
            return activity.getPackageManager().getPackageInfo("com.google.android.webview", 0).versionName;
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public long getCustomPackageVersionCode(String packageName) {
        try {
            // Works for any package name passed from the script; an unknown or null name lands in
            // the catch and yields 0.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return 0;
        }
    }

    @JavascriptInterface
    public String getCustomPackageVersionName(String packageName) {
        try {
            return activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public String getWebViewUserAgent() {
        try {
            // A null webViewFragment throws inside the try and yields an empty string.
            return activity.webViewFragment.getUserAgentString();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public void rate() {
        // Has no try/catch, so an exception from rateMe reaches the bridge thread uncaught.
        activity.rateMe();
    }

    @JavascriptInterface
    public void sendIntent(String url, String action, String packageName) {
        activity.sendIntent(url, action, packageName);
    }

    @JavascriptInterface
    public void clearCache() {
        // The try sits inside run, so exceptions thrown by clearCache itself on the UI thread are
        // recorded, unlike the lambdas used for the bar colors.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.clearCache();
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void clearSoftCache() {
        // Same pattern as clearCache, calling the activity's clearSoftCache instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.clearSoftCache();
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            }
        });
    }

    @JavascriptInterface
    public String getStoreName() {
        try {
            PackageManager packageManager = activity.getPackageManager();
            // GET_META_DATA is needed for applicationInfo.metaData to be filled from the
            // manifest's meta-data entries.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object o = applicationInfo.metaData.get("metrix_storeName");
            // An absent key gives null here and falls through to the empty-string result.
            if (o != null) {
                return o.toString();
            }
        } catch (PackageManager.NameNotFoundException ex) {
            mFirebaseCrashlytics.recordException(ex);

        }
        return "";
    }

    @JavascriptInterface
    public void copyToClipboard(String label, String text) {
        // Runs directly on the calling bridge thread and replaces whatever the primary clip was.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void share(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        // Wraps the send intent in a system chooser with no title, so the user picks a target each
        // time; shareText instead starts the send intent without a chooser.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        activity.startActivity(shareIntent);
    }

    @JavascriptInterface
    public void setPortraitUrls(String urlsStr) {
        try {
            // split drops trailing empty pieces but keeps inner ones: "a,b,,c" gives [a, b, "", c]
            // and "a,b," gives [a, b]; the list is fixed-size, and a null argument throws before
            // anything is stored.
            MainActivity.portraitUrls = Arrays.asList(urlsStr.split(","));

            SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The raw comma-separated string is persisted rather than the list, so a reader must
            // split it the same way; apply writes asynchronously.
            editor.putString("PortraitUrlsKey", urlsStr);
            editor.apply();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public int getAndroidSdkVersion() {
        try {
            return android.os.Build.VERSION.SDK_INT;
        } catch (Exception ex) {
            return 0;
        }
    }

    @JavascriptInterface
    public String getVersionName() {
        // Starts as an empty string so a failed lookup of this app's own package returns "".
        String appVersionName = "";
        try {
            appVersionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
        return appVersionName;
    }

    @JavascriptInterface
    public int getVersionCode() {
        int appVersionCode = 0;
        try {
            // Uses the int versionCode on every API level, unlike getCustomPackageVersionCode, and
            // returns 0 if the lookup fails.
            appVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
        return appVersionCode;
    }

    @JavascriptInterface
    public String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The case-insensitive prefix check avoids repeating the maker: manufacturer "abc"
            // with model "abc Z1" gives "Abc Z1", while "Abc" with "Z1" gives "Abc Z1" too.
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is, e.g. "xyz phone" becomes "Xyz
     * phone"; null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @JavascriptInterface
    public String getToken() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                "MyPref", MODE_PRIVATE);

        // A missing "Token" entry comes back as null and is turned into an empty string, so the
        // script never receives null.
        String token = prefs.getString("Token", null);
        if (token == null)
            token = "";

        return token;
    }

    @JavascriptInterface
    public String getAuthToken() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                "MyPref", MODE_PRIVATE);

        // Same null-to-empty handling as getToken, for the "AuthToken" entry.
        String authToken = prefs.getString("AuthToken", null);
        if (authToken == null)
            authToken = "";

        return authToken;
    }


    @JavascriptInterface
    public void setUserId(String userId) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                "MyPref", MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Per the SharedPreferences contract, putting a null value removes the "UserId" entry
        // instead of storing null.
        editor.putString("UserId", userId);
        editor.apply();
    }

    @JavascriptInterface
    public void setAnalyticsProperty(@NonNull String name, @Nullable String value) {
        // The same name and value go both to an analytics user property and to a Crashlytics
        // custom key; there is no catch, so an exception from either reaches the bridge thread.
        mFirebaseAnalytics.setUserProperty(name, value);

        mFirebaseCrashlytics.setCustomKey(name, value);
    }

    /**
     * Only adds the text as a Crashlytics log message; no exception is recorded.
     */
    @JavascriptInterface
    public void logError(String errorText) {
        // Add some custom logs
        mFirebaseCrashlytics.log(errorText);
    }

    @JavascriptInterface
    public void logEvent(@NonNull String eventName, @NonNull String jsonParams) {
        try {
            // bundleFromJson handles its own JSON errors, so this catch covers the analytics call
            // and other runtime failures.
            Bundle bundle = bundleFromJson(jsonParams);

            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Converts a flat JSON object to a Bundle, keeping only string and numeric values:
     * {"a":"x","n":3,"big":5000000000,"f":1.5,"ok":true} gives a String, an int, a long and a
     * double, while booleans, nulls, arrays and nested objects are dropped without notice.
     * org.json parses whole numbers that fit in 32 bits as Integer and larger ones as Long.
     */
    private Bundle bundleFromJson(String jsonParams) {
        // Null or empty input returns an empty bundle without touching the parser.
        if (TextUtils.isEmpty(jsonParams)) {
            return new Bundle();
        }

        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(jsonParams);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = json.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (int) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (long) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (double) value);
                }
            }
        } catch (JSONException e) {
            mFirebaseCrashlytics.recordException(e);

            // A malformed string is recorded and then yields an empty bundle, so logEvent still
            // logs the event, just without parameters.
            bundle = new Bundle();
        }
        return bundle;
    }

    @JavascriptInterface
    public boolean hasInAppPurchase() {
        // Reports false while the activity has no purchase helper, instead of throwing.
        if (activity.inAppPurchase == null)
            return false;
        return activity.inAppPurchase.hasInAppPurchase();
    }

    @JavascriptInterface
    public void payWithInAppPurchase(int sku, String payload) {
        // The numeric sku is passed on as its decimal string, e.g. 42 becomes "42"; there is no
        // catch here.
        activity.inAppPurchase.pay(String.valueOf(sku), payload);
    }

    @JavascriptInterface
    public void shareText(String textToShare) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            sendIntent.setType("text/plain");

            activity.startActivity(sendIntent);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void consumePurchase(String purchaseToken) {
        try {
            // A null inAppPurchase or a failure while adding the token is recorded and otherwise
            // ignored.
            activity.inAppPurchase.addShouldConsumePurchaseIds(purchaseToken);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void checkPayments() {
        try {
            activity.inAppPurchase.checkPayments();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void setKeyboardModel(String keyboardModelStr) {
        try {
            // Passes the raw string on for the fragment to interpret; a null fragment lands in the
            // catch.
            activity.webViewFragment.setKeyboardModel(keyboardModelStr);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void showKeyboard(boolean shouldShow) {
        try {
            // Calls a static method on WebViewFragment, so this works even when the activity's
            // webViewFragment field is null.
            WebViewFragment.shouldShowKeyboard(shouldShow);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void registerToTopic(String topic) {
        try {
            activity.registerToTopic(topic);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void unRegisterFromTopic(String topic) {
        try {
            activity.unRegisterFromTopic(topic);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public String getCampaignData() {
        try {
            // Failures in the activity's lookup give an empty string, the same fallback as
            // getUniqueId and getGoogleCampaignData.
            return activity.getCampaignData();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public String getUniqueId() {
        try {
            return activity.getUniqueId();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public void setJwtToken(String jwtToken) {
        try {
            activity.setJwtToken(jwtToken);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void logout() {
        try {
            activity.logout();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void initNotificationChannel(String notAllowMessage) {
        // No catch, so exceptions from the activity reach the bridge thread.
        activity.initNotificationChannel(notAllowMessage);
    }

    @JavascriptInterface
    public String getGoogleCampaignData() {
        try {
            return activity.getGoogleCampaignData();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public void initGoogleLogin() {
        try {
            activity.initGoogleLogin();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public boolean canCreateShortcut() {
        // Shortcut support is reported from Android 8.0 (API 26) on; createShortcut itself does
        // not repeat this check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @JavascriptInterface
    public void createShortcut(String shortcutName, String labelName, String shortcutId, String iconUrl, String webviewUrl) {
        activity.createShortcut(shortcutName, labelName, shortcutId, iconUrl, webviewUrl);
    }

    @JavascriptInterface
    public boolean canRunOnServer() {
        // Both this and isFromApplication return a constant true with no other logic.
        return true;
    }

    @JavascriptInterface
    public boolean isFromApplication() {
        return true;
    }
}
