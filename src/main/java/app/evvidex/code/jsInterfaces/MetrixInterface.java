/*
 * Forwards page-script calls one to one to MetrixBridge's default instance, passing the arguments
 * unchanged, for events, revenue, the push token, user attributes and teardown. Each method
 * fetches the default instance anew and wraps the forward in a try/catch that records any
 * exception with Crashlytics, so failures never reach the script and nothing is returned. The
 * constructor keeps no reference to the activity; it only obtains the two SDK handles.
 */
package app.evvidex.code.jsInterfaces;

import android.webkit.JavascriptInterface;

import app.evvidex.code.MainActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ir.metrix.webbridge.MetrixBridge;

public class MetrixInterface {

    /**
     * Obtained in the constructor next to the Crashlytics handle, which every method uses as its
     * only error sink.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    FirebaseCrashlytics mFirebaseCrashlytics;

    public MetrixInterface(MainActivity context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
    }

    @JavascriptInterface
    public void newEvent(String eventSlug) {
        try {
            MetrixBridge.getDefaultInstance().newEvent(eventSlug);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Overload that also forwards a data string with the slug, as given and unparsed here.
     */
    @JavascriptInterface
    public void newEvent(String eventSlug, String data) {
        try {
            MetrixBridge.getDefaultInstance().newEvent(eventSlug, data);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void newRevenueCurrency(String eventSlug, int amount, String currency) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueCurrency(eventSlug, amount, currency);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void newRevenueSimple(String eventSlug, int amount) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueSimple(eventSlug, amount);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void newRevenueOrderId(String eventSlug, int amount, String orderId) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueOrderId(eventSlug, amount, orderId);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void newRevenueFull(String eventSlug, int amount, String currency, String orderId) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueFull(eventSlug, amount, currency, orderId);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void setPushToken(String token) {
        try {
            MetrixBridge.getDefaultInstance().setPushToken(token);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void addUserAttributes(String userAttributesJson) {
        try {
            // The JSON string is forwarded unparsed, so this class does not check its shape.
            MetrixBridge.getDefaultInstance().addUserAttributes(userAttributesJson);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void teardown() {
        try {
            // Forwards teardown; every method here, including this one, looks up
            // getDefaultInstance at call time rather than holding an instance.
            MetrixBridge.getDefaultInstance().teardown();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }
}
