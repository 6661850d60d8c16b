// Stand-in for the Metrix SDK's web-view bridge (the SDK is not served here): it logs each
// event, revenue, token and attribute it is given under the tag "MetrixBridge".
package ir.metrix.webbridge;

import android.util.Log;
import android.webkit.WebView;

/**
 * Every method in this stub only writes a log line, unlike the Metrix SDK bridge, which reports
 * these events, revenues and the push token to Metrix.
 */
public class MetrixBridge {
    private static final String TAG = "MetrixBridge";
    private static MetrixBridge defaultInstance;

    public static MetrixBridge registerAndGetInstance(WebView webView) {
        defaultInstance = new MetrixBridge();
        Log.i(TAG, "registered");
        return defaultInstance;
    }

    public static void unregister() {
        defaultInstance = null;
        Log.i(TAG, "unregistered");
    }

    public static MetrixBridge getDefaultInstance() {
        if (defaultInstance == null)
            defaultInstance = new MetrixBridge();
        return defaultInstance;
    }

    public void newEvent(String slug) {
        Log.i(TAG, "event " + slug);
    }

    public void newEvent(String slug, String data) {
        Log.i(TAG, "event " + slug + " " + data);
    }

    public void newRevenueCurrency(String slug, double amount, String currency) {
        Log.i(TAG, "revenue " + slug + " " + amount + " " + currency);
    }

    public void newRevenueSimple(String slug, double amount) {
        Log.i(TAG, "revenue " + slug + " " + amount);
    }

    public void newRevenueOrderId(String slug, double amount, String orderId) {
        Log.i(TAG, "revenue " + slug + " " + amount + " order " + orderId);
    }

    public void newRevenueFull(String slug, double amount, String currency, String orderId) {
        Log.i(TAG, "revenue " + slug + " " + amount + " " + currency + " order " + orderId);
    }

    public void setPushToken(String token) {
        Log.i(TAG, "push token " + token);
    }

    public void addUserAttributes(String attributesJson) {
        Log.i(TAG, "user attributes " + attributesJson);
    }

    public void teardown() {
        Log.i(TAG, "teardown");
    }
}
