/*
 * Connects the activity to Google Play Billing and reports each outcome to the page by running
 * JavaScript. pay looks up one in-app product and launches the buy flow, whose result arrives in
 * onPurchasesUpdated. Purchases whose tokens are stored in shared preferences are consumed and
 * their tokens dropped; the rest are handed to the page as their JSON. onResume opens the
 * connection or rechecks purchases, setup success checks them too, and onDestroy ends the
 * connection.
 */
package app.evvidex.code.payment;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.evvidex.code.MainActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * In-app purchases through Google Play Billing; results reach the page through
 * window.onInAppPurchase(purchaseJson), window.onInAppPurchaseFailed(responseCode) and
 * window.onInAppPurchaseConsumed(purchaseToken).
 */
public class GoogleInAppPurchase implements PurchasesUpdatedListener, BillingClientStateListener {
    private final MainActivity activity;
    /**
     * Built with this object as listener, so purchase results come back through
     * onPurchasesUpdated.
     */
    private final BillingClient billingClient;

    public GoogleInAppPurchase(MainActivity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public boolean hasInAppPurchase() {
        return billingClient.isReady();
    }

    public void pay(String sku, String payload) {
        if (!billingClient.isReady()) {
            // Without a connection the page is told at once, with the SERVICE_DISCONNECTED code,
            // instead of the request waiting.
            notifyPage("onInAppPurchaseFailed", String.valueOf(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (result, productDetails) -> {
            // An OK answer with no product (an unknown id) is also reported as a failure, carrying
            // the OK code 0.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetails.isEmpty()) {
                notifyPage("onInAppPurchaseFailed", String.valueOf(result.getResponseCode()));
                return;
            }
            ProductDetails details = productDetails.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)
                            .build()))
                    .setObfuscatedAccountId(payload)
                    .build();
            // launchBillingFlow needs the UI thread, and the query's callback thread is not relied
            // on.
            activity.runOnUiThread(() -> {
                BillingResult flowResult = billingClient.launchBillingFlow(activity, flowParams);
                if (flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    notifyPage("onInAppPurchaseFailed", String.valueOf(flowResult.getResponseCode()));
            });
        });
    }

    public void addShouldConsumePurchaseIds(String purchaseToken) {
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> tokens = new HashSet<>(shouldConsumeTokens());
        tokens.add(purchaseToken);
        preferences().edit().putStringSet(MainActivity.ShouldConsumePaymentsKey, tokens).apply();
        // Checks at once, so a purchase with this token that is already owned gets consumed now.
        checkPayments();
    }

    public void checkPayments() {
        if (!billingClient.isReady())
            return;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // A failed query is dropped silently; the next onResume or setup tries again.
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                handlePurchases(purchases);
        });
    }

    public void onResume() {
        // Only a DISCONNECTED client reconnects; while it is still connecting, checkPayments
        // returns early because the client is not ready.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED)
            billingClient.startConnection(this);
        else
            checkPayments();
    }

    public void onPause() {
    }

    public void onDestroy() {
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            checkPayments();
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null purchase list, and any other code such as a user cancel, reach
        // the page as a failure with that code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            handlePurchases(purchases);
        else
            notifyPage("onInAppPurchaseFailed", String.valueOf(billingResult.getResponseCode()));
    }

    private void handlePurchases(List<Purchase> purchases) {
        Set<String> shouldConsume = shouldConsumeTokens();
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped here and handled once a later query sees them as
            // PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            String token = purchase.getPurchaseToken();
            if (!shouldConsume.contains(token)) {
                // Unmarked purchases are reported on each query, so the page can see the same
                // purchase more than once.
                notifyPage("onInAppPurchase", purchase.getOriginalJson());
                continue;
            }
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            billingClient.consumeAsync(consumeParams, (result, consumedToken) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                // Reads the preferences again instead of reusing shouldConsume, so tokens added
                // meanwhile are kept.
                Set<String> tokens = new HashSet<>(shouldConsumeTokens());
                tokens.remove(consumedToken);
                preferences().edit().putStringSet(MainActivity.ShouldConsumePaymentsKey, tokens).apply();
                // quote turns the token into a JavaScript string literal for the call.
                notifyPage("onInAppPurchaseConsumed", JSONObject.quote(consumedToken));
            });
        }
    }

    private Set<String> shouldConsumeTokens() {
        // Returns an empty set when nothing has been stored yet.
        return preferences().getStringSet(MainActivity.ShouldConsumePaymentsKey, new HashSet<>());
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    private void notifyPage(String function, String argument) {
        // The argument is pasted into the script as is: callers pass a number, JSON or a quoted
        // string. The try and catch make a page without the function harmless.
        activity.runOnUiThread(() ->
                activity.evaluateJavaScript("try{window." + function + "(" + argument + ")}catch(error){}"));
    }
}
