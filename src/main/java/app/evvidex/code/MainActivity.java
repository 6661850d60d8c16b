/*
 * Hosts the app's single screen: a web view fragment sits hidden beneath a splash fragment, and
 * URLs that arrive through deep links, notification extras or home-screen shortcuts are passed to
 * the web view only after they pass the domain allowlist in isUrlValid. Background single-thread
 * executors fetch the messaging token, the Play install referrer and Metrix attribution data, keep
 * them in one SharedPreferences file and pass them to the splash fragment or the API service. Many
 * steps wait for the network or for the splash fragment and retry on a Handler delay of 500 or
 * 1000 ms. onCreate must run first, because nearly every method uses the two fragment fields it
 * assigns.
 */
package app.evvidex.code;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.evvidex.code.fragments.SplashFragment;
import app.evvidex.code.fragments.WebViewFragment;
import app.evvidex.code.helpers.CustomKeySamples;
import app.evvidex.code.helpers.models.CampaignDataModel;
import app.evvidex.code.jsInterfaces.JavaScriptInterface;
import app.evvidex.code.jsInterfaces.MetrixInterface;
import app.evvidex.code.network.ILyanApiService;
import app.evvidex.code.network.LyanApiService;
import app.evvidex.code.network.models.UpdateGoogleReferrerDataRequestModel;
import app.evvidex.code.payment.GoogleInAppPurchase;
import app.evvidex.code.persistence.DeepLinkClickModel;
import app.evvidex.code.persistence.DeepLinkClickRepository;
import app.evvidex.code.persistence.NotificationModel;
import app.evvidex.code.persistence.NotificationRepository;
import app.evvidex.code.services.ReferrerReceiver;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import ir.metrix.AttributionStatus;
import ir.metrix.Metrix;
import ir.metrix.webbridge.MetrixBridge;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Appended to validDomains in onCreate, so URLs under this prefix are the ones isUrlValid
     * accepts.
     */
    public final static String AppBaseUrl = "https://code.demoapp.example";
    public final static String ApiBaseUrl = "https://api.demoapp.example";
    public static List<String> portraitUrls = new ArrayList<>();
    /**
     * Allowlist of URL prefixes that isUrlValid checks. It is static, so it outlives the activity
     * and gets one more append each time onCreate runs.
     */
    public static List<String> validDomains = new ArrayList<>();
    public static final String UserIdKey = "UserId";
    public static final String FirebaseTokenKey = "Token";
    public static final String FirebaseAuthTokenKey = "AuthToken";
    public static final String PortraitUrlsKey = "PortraitUrlsKey";
    public static final String FirebaseTokenSentToServerKey = "TokenSentToServer";
    public static final String FirebaseAllTopicKey = "all-text-coding";
    /**
     * Name of the single private preferences file that every read and write in this class uses, so
     * all keys below share one namespace.
     */
    public static final String SharedPreferencesKey = "MyPref";
    public static final String ShouldConsumePaymentsKey = "ShouldConsumePaymentsKey";
    public static final String JwtTokenKey = "jwt-token-key";
    /**
     * Removed by logout and clearVersion14Bug so that the initial data is sent again after a
     * reset.
     */
    public static final String InitDataSentKey = "init-data-sent-key";
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code that onRequestPermissionsResult uses to tell the notification prompt apart from
     * the multi-permission prompt, which uses REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private final int notificationPermissionCode = 12222; // Unique code
    /**
     * Set by initNotificationChannel and shown as a toast if notification permission is denied.
     * When it is empty, a denial shows nothing.
     */
    private static String notificationNotAllowMessage = "";
    /**
     * Extras key that createShortcut writes into the shortcut intent and that onCreate and
     * onNewIntent read back to pick the page to open.
     */
    private final String shortcutWebviewUrl = "webviewUrl";
    public FirebaseAnalytics mFirebaseAnalytics;
    public FirebaseCrashlytics mCrashlytics;
    public static String NetworkErrorFragmentTagKey = "NetworkErrorFragmentKey";
    public static String SplashFragmentTagKey = "SplashFragmentKey";
    public static String WebViewFragmentTagKey = "WebViewFragmentKey";
    public static String IntroductionFragmentTagKey = "IntroductionFragmentKey";
    public static String GoogleReferralDataKey = "GoogleReferralDataKey";
    public static String GoogleReferralDataSyncedKey = "GoogleReferralDataSyncedKey";
    public GoogleInAppPurchase inAppPurchase;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private InstallReferrerClient referrerClient;
    /**
     * Last connectivity value that onNetworkChanged acted on. Callbacks that report the same value
     * are ignored.
     */
    private boolean lastNetworkState = false;
    public SplashFragment splashFragment;
    public WebViewFragment webViewFragment;
    /**
     * True for 2000 ms after the first back press that could not navigate inside the page. A
     * second press in that window exits.
     */
    private boolean firstBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the transaction below, because the fragments are added to
        // R.id.fragment_container, which lives in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before any identifier or token is read, so that a stored device id that no longer
        // matches the device is wiped before later code uses it.
        clearVersion14Bug();

        mCrashlytics = FirebaseCrashlytics.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // The same bridge instances are shared by both fragments, so state held in them is common
        // to the splash and web views.
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        MetrixInterface metrixInterface = new MetrixInterface(this);
        // Registered early so that attribution results arriving during startup are not missed.
        // Delivery waits in onNewCampaignData until the splash fragment is attached.
        subscribeToCampaignData();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        splashFragment = new SplashFragment();
        splashFragment.jsInterface = jsInterface;
        splashFragment.metrixInterface = metrixInterface;
        webViewFragment = new WebViewFragment();

        webViewFragment.jsInterface = jsInterface;
        webViewFragment.metrixInterface = metrixInterface;
        // The web view is added first and hidden, then the splash is added on top. The web view
        // can load a URL in the background while the splash shows.
        fragmentTransaction.add(R.id.fragment_container, webViewFragment, WebViewFragmentTagKey);
        fragmentTransaction.hide(webViewFragment);
        fragmentTransaction.add(R.id.fragment_container, splashFragment, SplashFragmentTagKey);

        fragmentTransaction.commit();
        validDomains.add(AppBaseUrl);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Window window = this.getWindow();
        window.setStatusBarColor(Color.rgb(234, 238, 241));

        inAppPurchase = new GoogleInAppPurchase(this);

        //region initial notification url
        Intent intent = getIntent();
        // Routes the launch intent. A data URI is a deep link; an extras "url" comes from a
        // notification; the shortcut key comes from createShortcut. Only allowlisted URLs reach
        // the web view.
        if (intent != null) {
            if (intent.getData() != null) {
                String uri = intent.getData().toString();
                // Every incoming data URI is recorded as a deep-link click, even one that fails
                // the allowlist and is not opened.
                deepLinkClicked(uri);
                if (!uri.isEmpty() && isUrlValid(uri))
                    webViewFragment.onNewUrl(uri);
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                String url = extras.getString("url");
                if (url != null && !url.isEmpty() && isUrlValid(url)) {
                    // The 1 ms delay moves notification logging off the current call, so the URL
                    // is handed to the web view first.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        logNotification(extras, this);
                    }, 1);
                    webViewFragment.onNewUrl(url);
                } else {
                    // Only reached when no notification url is present, so a notification url
                    // takes priority over a shortcut url in the same extras.
                    String webviewUrl = extras.getString(shortcutWebviewUrl);
                    if (webviewUrl != null && !webviewUrl.isEmpty() && isUrlValid(webviewUrl)) {
                        webViewFragment.onNewUrl(webviewUrl);
                        //region create analytics
                        mFirebaseAnalytics.logEvent("shortcut_opened", extras);
                        //endregion
                    }
                }
            }
        }
        //endregion

        initInternetRequiredStuff();

        // Assigned here, after initInternetRequiredStuff, and used by registerNetworkCallback and
        // by onDestroy for unregistering.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        registerNetworkCallback();
    }

    /**
     * Polls every 500 ms until the splash fragment exists and is attached, then forwards the
     * attribution model. A fragment that never attaches keeps the poll going.
     */
    public void onNewCampaignData(CampaignDataModel campaignDataModel) {
        if (splashFragment == null || !splashFragment.isAdded()) {
            Handler handler = new Handler();
            handler.postDelayed(() -> onNewCampaignData(campaignDataModel), 500);
        } else {
            splashFragment.sendCampaignData(campaignDataModel);
        }
    }

    private void registerNetworkCallback() {
        // Seeds the state before callbacks arrive. Otherwise the first onAvailable on an already
        // connected device would be seen as a change and reload the web view.
        lastNetworkState = isNetworkAvailable();
        // The callback is registered only on API 26 and above. onDestroy checks the same version
        // before unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    onNetworkChanged(true);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    onNetworkChanged(false);
                }
            };

            // Asks for any network with internet capability, so onAvailable and onLost fire for
            // Wi-Fi and cellular alike, once per network.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Ignores repeats of the last state. On connect it reloads the page; on loss it shows the
     * error only if connectivity is still absent 500 ms later.
     */
    private void onNetworkChanged(boolean wifiConnected) {
        if (lastNetworkState == wifiConnected)
            return; // no change happened

        if (wifiConnected) {
            // lastNetworkState is updated only when the fragment is attached. If it is not, the
            // state stays false and the next onAvailable tries the reload again.
            if (webViewFragment != null && webViewFragment.isAdded()) {
                lastNetworkState = wifiConnected;
                webViewFragment.reload();
            }
        } else {
            lastNetworkState = wifiConnected;
            // onLost fires for each network that drops. If another network is still active,
            // isNetworkAvailable returns true after the delay and no error is shown.
            new Handler().postDelayed(() -> {
                // we need to check current state
                boolean currentlyConnected = isNetworkAvailable();
                if (!currentlyConnected) {
                    webViewFragment.showNetworkError();
                }
            }, 500);
        }
    }

    /**
     * Runs on a throwaway single-thread executor. It re-sends a stored messaging token not yet
     * marked as sent, refreshes the token, sets Crashlytics keys and queries the Play install
     * referrer.
     */
    private void initInternetRequiredStuff() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Gives the worker thread a Looper, because creating a Handler on a thread without one
            // throws.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
            boolean tokenSent = sharedPreferences.getBoolean(MainActivity.FirebaseTokenSentToServerKey, false);
            // A token saved earlier but not marked as sent is handed to the splash fragment again
            // before the fresh token request finishes.
            if (!tokenSent) {
                String token = sharedPreferences.getString(MainActivity.FirebaseTokenKey, "");
                if (!token.isEmpty())
                    splashFragment.sendFirebaseToken(token);
            }

            getFirebaseToken();

            CustomKeySamples customKeySamples = new CustomKeySamples(getApplicationContext());
            customKeySamples.setSampleCustomKeys();
            customKeySamples.updateAndTrackNetworkState();

            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Each outcome is reported once through updateGoogleReferrerData. The two
                    // failure codes report only while no referrer JSON has been stored, so they
                    // never overwrite real data.
                    switch (responseCode) {

                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("referrerUrl", response.getInstallReferrer());
                                jsonObject.addProperty("googlePlayInstantParam", response.getGooglePlayInstantParam());
                                jsonObject.addProperty("installVersion", response.getInstallVersion());
                                jsonObject.addProperty("referrerClickTimestampSeconds", response.getReferrerClickTimestampSeconds());
                                jsonObject.addProperty("referrerClickTimestampServerSeconds", response.getReferrerClickTimestampServerSeconds());
                                jsonObject.addProperty("installBeginTimestampSeconds", response.getInstallBeginTimestampSeconds());
                                jsonObject.addProperty("installBeginTimestampServerSeconds", response.getInstallBeginTimestampServerSeconds());
                                // Serialises the referrer details into one JSON string. This
                                // string is both the stored value and the payload, so equality
                                // with the stored copy detects a change.
                                String nativeData = new Gson().toJson(jsonObject);
                                SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                                String prevData = sharedPreferences.getString(GoogleReferralDataKey, "");
                                boolean sent = sharedPreferences.getBoolean(GoogleReferralDataSyncedKey, false);
                                // Skips the upload only when the last send succeeded and the
                                // details are unchanged. Changed details, or a send that never
                                // succeeded, are uploaded again.
                                if (sent && prevData.equals(nativeData))
                                    break;

                                if (nativeData == null || nativeData.isEmpty()) {
                                    break;
                                }

                                // save it
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Saved before the upload starts, so getGoogleCampaignData returns
                                // the data even while the request is still retrying.
                                editor.putString(GoogleReferralDataKey, nativeData);
                                editor.apply();
                                UpdateGoogleReferrerDataRequestModel model = new UpdateGoogleReferrerDataRequestModel();
                                model.IsServiceAvailable = true;
                                model.IsSupported = true;
                                model.DeviceUniqueKey = getUniqueId();
                                model.Data = nativeData;
                                updateGoogleReferrerData(model);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Declared in this case but visible in the next one, because all case
                            // labels of a switch share one block scope. The next case reassigns
                            // these variables instead of declaring them again.
                            SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                            String prevData = sharedPreferences.getString(GoogleReferralDataKey, "");
                            if (!prevData.isEmpty())
                                break;
                            UpdateGoogleReferrerDataRequestModel serviceUnavailableModel = new UpdateGoogleReferrerDataRequestModel();
                            serviceUnavailableModel.DeviceUniqueKey = getUniqueId();
                            serviceUnavailableModel.Data = "";
                            serviceUnavailableModel.IsSupported = true;
                            serviceUnavailableModel.IsServiceAvailable = false;
                            updateGoogleReferrerData(serviceUnavailableModel);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // Reuses the sharedPreferences and prevData variables declared under
                            // SERVICE_UNAVAILABLE; only the flags differ, with IsSupported false
                            // and IsServiceAvailable true.
                            sharedPreferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                            prevData = sharedPreferences.getString(GoogleReferralDataKey, "");
                            if (!prevData.isEmpty())
                                break;
                            UpdateGoogleReferrerDataRequestModel notSupportedModel = new UpdateGoogleReferrerDataRequestModel();
                            notSupportedModel.DeviceUniqueKey = getUniqueId();
                            notSupportedModel.Data = "";
                            notSupportedModel.IsSupported = false;
                            notSupportedModel.IsServiceAvailable = true;
                            updateGoogleReferrerData(notSupportedModel);

                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        });
        // shutdown lets the submitted task finish and then ends the executor thread, so each call
        // creates and discards one thread.
        executor.shutdown();

    }

    /**
     * Waits in 500 ms steps on the main looper until the network is up and the splash fragment
     * reports its initial data as sent, then posts the model. Any failed response or transport
     * error retries after another 500 ms, with no limit.
     */
    private void updateGoogleReferrerData(UpdateGoogleReferrerDataRequestModel requestModel) {
        if (!isNetworkAvailable()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> updateGoogleReferrerData(requestModel), 500);
            return;
        }

        if (!splashFragment.initDataSent) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> updateGoogleReferrerData(requestModel), 500);
            return;
        }

        if (Looper.myLooper() == null)
            Looper.prepare();
        // The device key is read again at send time, so a retry that started before a reset sends
        // the current identifier.
        requestModel.DeviceUniqueKey = getUniqueId();
        ILyanApiService service = LyanApiService.getInstance();
        Call<Void> call = service.updateGoogleReferrerData(requestModel);
        try {
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
                    if (!response.isSuccessful()) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> updateGoogleReferrerData(requestModel), 500);
                    } else {
                        SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Set only after a successful response. The OK referrer case uses this
                        // flag to skip identical data on later launches.
                        editor.putBoolean(GoogleReferralDataSyncedKey, true);
                        editor.apply();
                    }
                }

                @Override
                public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> updateGoogleReferrerData(requestModel), 500);
                }
            });
        } catch (Exception e) {
            getCrashlytics().recordException(e);
        }
    }


    /**
     * Accepts a URL only if it starts with an allowlisted prefix and the next character ends the
     * host. For a 20-character entry, a longer URL matches only when character 20 is '/', '?', '#'
     * or ':'; an entry ending in '/' or an exact match passes directly. A URL that adds letters to
     * the host name fails. A null url throws on startsWith.
     */
    public static boolean isUrlValid(String url) {
        for (int i = 0; i < validDomains.size(); i++) {
            String domain = validDomains.get(i);
            if (url.startsWith(domain)
                    && (url.length() == domain.length()
                    || domain.endsWith("/")
                    || "/?#:".indexOf(url.charAt(domain.length())) >= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The script result is ignored. Calls made before the fragment exists do nothing.
     */
    public void evaluateJavaScript(String script) {
        if (webViewFragment == null)
            return;
        webViewFragment.webView.evaluateJavascript(script, value -> {
        });
    }


    public void clearCache() {
        webViewFragment.clearCache();
    }

    public void clearSoftCache() {
        webViewFragment.clearSoftCache(true);
    }

    /**
     * Opens the store page for this package through the market scheme. If no app handles that
     * scheme, startActivity throws ActivityNotFoundException, which is not caught here.
     */
    public void rateMe() {
        final String appName = getPackageName();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appName)));
    }

    /**
     * An empty or null package leaves resolution to the system; otherwise the intent is limited to
     * that package.
     */
    public void sendIntent(String url, String action, String packageName) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setData(Uri.parse(url));
        if (packageName != null && !packageName.isEmpty())
            intent.setPackage(packageName);
        startActivity(intent);
    }


    // check mobile internet is on or off
    private boolean isNetworkAvailable() {
        // Uses the deprecated NetworkInfo API, which reports only the default active network. A
        // null service or no active network counts as offline.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The notification request creates the channel on grant. On denial it shows the stored
        // message only when one was set.
        if (requestCode == notificationPermissionCode) {
            // Check if permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: Create notification channel
                createNotificationChannel();
            } else {
                if (notificationNotAllowMessage != null && !notificationNotAllowMessage.isEmpty())
                    Toast.makeText(this, notificationNotAllowMessage, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            HashMap<String, Integer> perms = new HashMap<String, Integer>();
            // INTERNET is seeded as granted, so a request that did not include it still counts as
            // granted and leads to a reload.
            perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                // The loop runs over permissions.length while indexing grantResults. The length
                // check above only guards against an empty result array, such as after a cancelled
                // dialog.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check the internet permission
                if (perms.get(Manifest.permission.INTERNET)
                        == PackageManager.PERMISSION_GRANTED) {
                    webViewFragment.reload();
                } else {
                    // The rationale dialog re-requests on OK and ends the process on cancel. When
                    // the system will not show a rationale, only a settings hint is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                        showDialogOK("application need internet access to work properly.", (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    checkAndRequestPermissions();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    System.exit(0);
                                    break;
                            }
                        });
                    } else {
                        //Permission denied, user clicked never again
                        showToast("please go to settings and give required permissions");
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the cached identifier; otherwise it takes ANDROID_ID, then the manufacturer, model,
     * product and board joined by hyphens, then a random UUID when all four are empty and give
     * "---", and caches the result.
     */
    public String getUniqueId() {
        SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
        String storedID = sharedPreferences.getString("device-unique-identifier-key", null);

        if (storedID != null && !storedID.isEmpty()) {
            return storedID;
        }

        String uniqueID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueID == null || uniqueID.isEmpty()) {
            uniqueID = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.BOARD;
            if (uniqueID.equals("---")) {
                uniqueID = UUID.randomUUID().toString();
            }
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("device-unique-identifier-key", uniqueID);
        editor.apply();

        return uniqueID;
    }

    /**
     * Same derivation as getUniqueId without reading or writing the cache. A device that falls
     * through to the UUID branch gets a new value on each call.
     */
    public String getUniqueIdWithoutCache() {
        String uniqueID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueID == null || uniqueID.isEmpty()) {
            uniqueID = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.BOARD;
            if (uniqueID.equals("---")) {
                uniqueID = UUID.randomUUID().toString();
            }
        }

        return uniqueID;
    }

    /**
     * Returns the stored attribution JSON, or an empty string when none has been saved.
     */
    public String getCampaignData() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        String campaignData = sharedPreferences.getString("campaign-data-key", null);
        if (campaignData != null)
            return campaignData;

        return "";
    }

    /**
     * Registers a Metrix attribution listener. Each change is turned into a CampaignDataModel,
     * serialised, compared with the stored copy, saved with its synced flag cleared and forwarded
     * through onNewCampaignData.
     */
    private void subscribeToCampaignData() {
        try {
            Metrix.setOnAttributionChangedListener(data -> {
                try {
                    CampaignDataModel model = new CampaignDataModel();
                    model.adsName = data.getAcquisitionAd();
                    model.adsGroup = data.getAcquisitionAdSet();
                    model.campaign = data.getAcquisitionCampaign();
                    model.adsNetwork = data.getAcquisitionSource();
                    model.adsSubGroup = data.getAcquisitionSubId();
                    model.trackerToken = data.getTrackerToken();

                    AttributionStatus attributionStatus = data.getAttributionStatus();
                    if (attributionStatus != null) {
                        // The enum ordinal and name are both sent, so the receiver can match by
                        // either; a null status leaves both fields at their defaults.
                        model.attributionStatusOrdinal = attributionStatus.ordinal();
                        model.attributionStatusName = attributionStatus.name();
                    }

                    model.deviceUniqueKey = getUniqueId();
                    String nativeCampaignData = new Gson().toJson(model);

                    SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                    String prevData = sharedPreferences.getString("campaign-data-key", "");
                    boolean sent = sharedPreferences.getBoolean("campaign-data-synced-key", false);
                    // Skips only data that is identical and already synced. Identical data not yet
                    // marked as synced is saved and forwarded again.
                    if (sent && prevData.equals(nativeCampaignData))
                        return;

                    if (nativeCampaignData == null || nativeCampaignData.isEmpty()) {
                        return;
                    }

                    // save it
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("campaign-data-key", nativeCampaignData);
                    // The synced flag is cleared with each new payload, so a later run will not
                    // skip this data until something marks it as synced.
                    editor.putBoolean("campaign-data-synced-key", false);
                    editor.apply();
                    onNewCampaignData(model);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the bridge and releases purchase resources before the network callback and
        // referrer client are torn down.
        MetrixBridge.unregister();
        inAppPurchase.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (networkCallback != null)
                connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // isReady guards endConnection, because the connection may never have finished setting up.
        if (referrerClient != null && referrerClient.isReady())
            referrerClient.endConnection();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        checkBack();
    }

    private void checkBack() {
        try {
            // Asks the page whether it can go back. Missing functions or script errors return
            // false, so the app falls back to the double-press exit.
            String js = "(function() { try{return window.canGoBack();}catch{return false;}})();";
            webViewFragment.webView.evaluateJavascript(js, value -> {
                try {
                    // evaluateJavascript returns the result JSON-encoded, so a boolean true
                    // arrives as the string "true".
                    if (String.valueOf(value).equalsIgnoreCase("true")) {
                        String goBackScript = "(function() { try{window.goBack(); return true;}catch{return false;}})();";
                        webViewFragment.webView.evaluateJavascript(goBackScript, wentBack -> {
                            try {
                                // The page may report it can go back and still fail. goBack
                                // returning false exits through the double-press path instead of
                                // doing nothing.
                                if (String.valueOf(wentBack).equalsIgnoreCase("false"))
                                    handleDoubleBackExit();
                            } catch (Exception e) {
                                getCrashlytics().recordException(e);
                                handleDoubleBackExit();
                            }
                        });
                    } else {
                        handleDoubleBackExit();
                    }
                } catch (Exception e) {
                    getCrashlytics().recordException(e);
                    handleDoubleBackExit();
                }
            });
        } catch (Exception e) {
            getCrashlytics().recordException(e);
            handleDoubleBackExit();
        }
    }

    /**
     * The first press arms the flag and shows a hint; a second press within 2000 ms finishes the
     * activity and ends the process. For example, presses at 0 ms and 1500 ms exit, while presses
     * at 0 ms and 2500 ms only show the hint twice.
     */
    private void handleDoubleBackExit() {
        if (firstBackPressed) {
            finish();
            System.exit(0);
            return;
        }
        this.firstBackPressed = true;
        showToast("press back again to exit");
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(() -> firstBackPressed = false, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Resolves the pending web file-chooser callback. Each chooser callback has to receive
        // exactly one value, so it is always cleared afterwards to let the next chooser start.
        if (resultCode == RESULT_OK) {
            Uri[] results = null;

            switch (requestCode) {
                // file chooser result
                case WebViewFragment.FILE_CHOOSER_REQUEST_CODE:
                    if (null == WebViewFragment.filesCallback) {
                        return;
                    }
                    // With no result intent, the camera branch is assumed and the photo path
                    // stored by WebViewFragment is returned. A null path leaves results null,
                    // which the page treats as no selection.
                    if (intent == null) {
                        //Capture Photo if no image available
                        if (WebViewFragment.cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(WebViewFragment.cameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    break;
            }
            WebViewFragment.filesCallback.onReceiveValue(results);
            WebViewFragment.filesCallback = null;

        } else {
            try {
                // Passing null cancels the chooser. The try block covers the case where no
                // callback is pending and filesCallback is null.
                WebViewFragment.filesCallback.onReceiveValue(null);
            } catch (Exception e) {
                getCrashlytics().recordException(e);
            }
            WebViewFragment.filesCallback = null;
        }
    }

    /**
     * Handles intents delivered to the running activity. Any https data URI must pass the
     * allowlist; other schemes carry the target in a callback query parameter; intents with
     * another action go through the notification and shortcut extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            return;
        try {
            Uri data = intent.getData();
            if (data != null) {
                deepLinkClicked(data.toString());
            }
            final String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                if (data != null) {
                    if (data.toString().startsWith("https")) {
                        if (isUrlValid(data.toString()))
                            webViewFragment.onNewUrl(data.toString());
                    } else {
                        String url = data.getQueryParameter("callback");
                        // A missing callback parameter gives null, which makes isUrlValid throw.
                        // The outer catch records that and the intent is ignored.
                        if (!isUrlValid(url))
                            return;

                        if (url != null && !url.isEmpty())
                            webViewFragment.onNewUrl(url);
                    }
                }
            } else {
                //notification click or intent
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    String url = extras.getString("url");
                    if (url != null && !url.isEmpty()) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            // Uses the application context, which stays valid even if the activity
                            // is later destroyed.
                            logNotification(extras, getApplicationContext());
                        }, 1);
                        // Logging is scheduled before the allowlist check, so a click on a
                        // rejected URL is still counted.
                        if (!isUrlValid(url))
                            return;
                        webViewFragment.onNewUrl(url);
                    } else {
                        String webviewUrl = extras.getString(shortcutWebviewUrl);
                        if (webviewUrl != null && !webviewUrl.isEmpty() && isUrlValid(webviewUrl)) {
                            webViewFragment.onNewUrl(webviewUrl);
                            //region create analytics
                            mFirebaseAnalytics.logEvent("shortcut_opened", extras);
                            //endregion
                        }
                    }
                }
            }
        } catch (Exception e) {
            getCrashlytics().recordException(e);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        inAppPurchase.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        inAppPurchase.onResume();
    }
    /**
     * Getting Crashlytics instance
     */
    private FirebaseCrashlytics getCrashlytics() {
        return FirebaseCrashlytics.getInstance();
    }

    /**
     * Requests the messaging token and retries every second on failure. Each success is passed to
     * Metrix; only a changed token is saved with its sent flag cleared and forwarded to the splash
     * fragment.
     */
    public void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Handler handler = new Handler();
                            handler.postDelayed(MainActivity.this::getFirebaseToken, 1000);
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        MetrixBridge.getDefaultInstance().setPushToken(token);
                        Context context = getApplicationContext();
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                SharedPreferencesKey, Context.MODE_PRIVATE);
                        String temp = sharedPref.getString(FirebaseTokenKey, null);

                        // Unchanged tokens stop here. The sent flag keeps its value, and
                        // initInternetRequiredStuff re-sends the token while that flag is false.
                        if (token.equals(temp))
                            return;

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(FirebaseTokenKey, token);
                        editor.putBoolean(FirebaseTokenSentToServerKey, false);
                        editor.apply();
                        splashFragment.sendFirebaseToken(token);
                    }
                });

        // Runs right after the token request is started, without waiting for it to finish.
        subscribeToAll();

        // Passing false returns the cached installation auth token when one is valid. The stored
        // copy is only rewritten when it differs.
        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String authToken = task.getResult().getToken();
                Context context = getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences(
                        SharedPreferencesKey, Context.MODE_PRIVATE);
                String authTokenStored = sharedPref.getString(FirebaseAuthTokenKey, null);

                if (authToken.equals(authTokenStored))
                    return;

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(FirebaseAuthTokenKey, authToken);
                editor.apply();

            }
        });
    }

    /**
     * Subscribes to the shared topic and keeps retrying every second until the subscription
     * succeeds.
     */
    public void subscribeToAll() {
        FirebaseMessaging.getInstance().subscribeToTopic(FirebaseAllTopicKey)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Handler handler = new Handler();
                            handler.postDelayed(MainActivity.this::subscribeToAll, 1000);
                        }
                    }
                });
    }

    /**
     * Fire-and-forget subscription. Unlike subscribeToAll, a failure is not retried.
     */
    public void registerToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }

    public void unRegisterFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }

    /**
     * The message is stored first, because the permission result arrives later in
     * onRequestPermissionsResult. The work runs on the UI thread; API 33 and above need the
     * runtime POST_NOTIFICATIONS grant before the channel is made; below API 26 nothing happens.
     */
    public void initNotificationChannel(String message) {
        notificationNotAllowMessage = message;
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // Request permission
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                notificationPermissionCode);
                    } else {
                        createNotificationChannel();
                    }
                } else {
                    createNotificationChannel();
                }
            }
        });

    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The channel id comes from a resource, so it must match the id used when notifications
        // are posted.
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        // Create the channel with the high importance level
        NotificationChannel notificationChannel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationChannel.setDescription("demoapp channel");
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(notificationSound, audioAttributes);

        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Logs the click to analytics, loads the stored JWT into the API service so the request
     * carries it, and then lets the splash fragment record the click, all on a worker thread.
     */
    public void logNotification(Bundle bundle, Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            FirebaseAnalytics.getInstance(this).logEvent("notification_click", bundle);
            SharedPreferences sharedPref = getSharedPreferences(
                    SharedPreferencesKey, Context.MODE_PRIVATE);
            String jwtToken = sharedPref.getString(JwtTokenKey, null);
            if (jwtToken != null && !jwtToken.isEmpty()) {
                LyanApiService.setToken(jwtToken);
            }

            splashFragment.logNotification(bundle, context);
        });
        executor.shutdown();
    }

    /**
     * Collects the permissions that are not yet granted and requests them together. It returns
     * true only when nothing needs to be requested; the answer arrives in
     * onRequestPermissionsResult under REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private boolean checkAndRequestPermissions() {
        int internetPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int networkStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (networkStatePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int notificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (notificationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * The same listener serves both buttons; the caller tells them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("ok", okListener)
                .setNegativeButton("cancel", okListener)
                .create()
                .show();
    }

    /**
     * Returns early when the token equals the stored value. Otherwise it sets the API client's
     * token and passes it to the splash fragment.
     */
    public void setJwtToken(String token) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
        String prevJwt = sharedPreferences.getString(JwtTokenKey, "");
        if (token.equals(prevJwt))
            return;
        LyanApiService.setToken(token);
        splashFragment.sendUserData(token);
    }

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell that case from a real
     * version code of 0.
     */
    protected int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            getCrashlytics().recordException(e);
            return 0;
        }
    }

    /**
     * Compares the cached device id with a freshly derived one. When the cached id does not start
     * with the fresh value, it clears the same keys as logout, so identity, campaign and referrer
     * data are rebuilt and sent again. A device on the random-UUID fallback always gets a new UUID
     * here, so its data is cleared whenever one was cached.
     */
    private void clearVersion14Bug() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        // Nothing has been cached yet, so there is nothing to compare.
        String uniqueId = sharedPref.getString("device-unique-identifier-key", "");
        if (uniqueId.isEmpty())
            return;

        String uniqueIdWithoutCache = getUniqueIdWithoutCache();
        if (uniqueId.startsWith(uniqueIdWithoutCache))
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(JwtTokenKey, "");
        editor.remove(InitDataSentKey);
        editor.remove("device-unique-identifier-key");
        editor.remove("application-install-data-key");
        editor.remove("campaign-data-synced-key");
        editor.remove("campaign-data-key");
        editor.remove(GoogleReferralDataSyncedKey);
        editor.remove(GoogleReferralDataKey);
        editor.remove(ReferrerReceiver.BroadCastReceiverSyncedKey);
        editor.apply();
        LyanApiService.setToken("");
    }

    /**
     * Clears the JWT and every sync flag and cached payload in preferences, and the API token, on
     * the calling thread; the stored deep-link clicks and notifications are then deleted row by
     * row on a worker thread. The device id is also removed, so the next getUniqueId derives it
     * again.
     */
    public void logout() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(JwtTokenKey, "");
        editor.remove(InitDataSentKey);
        editor.remove("device-unique-identifier-key");
        editor.remove("application-install-data-key");
        editor.remove("campaign-data-synced-key");
        editor.remove("campaign-data-key");
        editor.remove(GoogleReferralDataSyncedKey);
        editor.remove(GoogleReferralDataKey);
        editor.remove(ReferrerReceiver.BroadCastReceiverSyncedKey);
        editor.apply();
        LyanApiService.setToken("");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Database access runs on the executor thread, off the UI thread.
            AppDatabase dbInstance = AppDatabase.getDatabase(MainActivity.this);
            DeepLinkClickRepository deepLinkClickRepository = dbInstance.deepLinkClicks();
            List<DeepLinkClickModel> deepLinkClickModels = deepLinkClickRepository.list();
            for (int i = 0; i < deepLinkClickModels.size(); i++) {
                deepLinkClickRepository.remove(deepLinkClickModels.get(i));
            }
            NotificationRepository notificationRepository = dbInstance.notifications();
            List<NotificationModel> notificationModels = notificationRepository.listAll();
            for (int i = 0; i < notificationModels.size(); i++) {
                notificationRepository.remove(notificationModels.get(i));
            }

        });
        executor.shutdown();
    }

    /**
     * Returns an empty string when no token is stored. After logout the stored value is also
     * empty.
     */
    public String getJwtToken() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
        String jwtToken = sharedPref.getString(JwtTokenKey, null);
        if (jwtToken != null)
            return jwtToken;
        return "";
    }

    /**
     * Inserts the click with the current time and a random client id on a worker thread, then
     * schedules a sync on the main looper 100 ms later.
     */
    public void deepLinkClicked(String url) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            AppDatabase dbInstance = AppDatabase.getDatabase(MainActivity.this);
            DeepLinkClickRepository deepLinkClickRepository = dbInstance.deepLinkClicks();
            DeepLinkClickModel model = new DeepLinkClickModel();
            model.ClickedAt = System.currentTimeMillis();
            model.ClientId = UUID.randomUUID().toString();
            model.Link = url;
            deepLinkClickRepository.insert(model);
            Handler handler = new Handler(Looper.getMainLooper());
            // The sync is posted to the main looper because syncDeepLinkClicks creates a plain
            // Handler, which needs the Looper of the current thread.
            handler.postDelayed(MainActivity.this::syncDeepLinkClicks, 100);
        });
        executor.shutdown();
    }

    /**
     * Like onNewCampaignData, it polls every 500 ms until the splash fragment is attached and then
     * lets it upload the stored clicks.
     */
    private void syncDeepLinkClicks() {
        if (splashFragment == null || !splashFragment.isAdded()) {
            Handler handler = new Handler();
            handler.postDelayed(MainActivity.this::syncDeepLinkClicks, 500);
        } else {
            splashFragment.syncDeepLinkClicks();
        }
    }

    /**
     * Returns the stored install-referrer JSON, or an empty string.
     */
    public String getGoogleCampaignData() {
        return getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE).getString(GoogleReferralDataKey, "");
    }

    /**
     * Returns the stored attribution JSON under the same key that getCampaignData reads.
     */
    public String getMetrixCampaignData() {
        return getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE).getString("campaign-data-key", "");
    }

    /**
     * Inflates a custom layout and shows it near the top of the screen, 100 pixels down.
     */
    private void showToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_dialog, null);
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);

        toast.show();
    }

    private void showErrorToast(String message) {
        showToast(message);
    }

    /**
     * Starts a Google ID credential request through Credential Manager. Its Kotlin suspend
     * function is called from Java with a hand-written Continuation whose resumeWith receives
     * either the response or a Result.Failure.
     */
    public void initGoogleLogin() {
        GetGoogleIdOption getGoogleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .setAutoSelectEnabled(false)
                .setNonce("")
                .build();
        // Create the Credential Manager request
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(getGoogleIdOption)
                .build();

        CredentialManager credentialManager = CredentialManager.create(this);
        // The empty coroutine context carries no dispatcher, so resumeWith is not guaranteed to
        // run on the UI thread. That is why the fragment call below is posted with runOnUiThread.
        credentialManager.getCredential(MainActivity.this, request, new Continuation<Object>() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(@NonNull Object result) {
                if (result instanceof GetCredentialResponse) {
                    GetCredentialResponse response = (GetCredentialResponse) result;
                    try {
                        Credential credential = response.getCredential();
                        Bundle data = credential.getData();
                        // The credential's data Bundle is flattened to JSON so the web fragment
                        // receives it as a single string.
                        String credentialJson = bundleToJsonString(data);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webViewFragment.setGoogleData(credentialJson);
                            }
                        });
                    } catch (Exception e) {
                        showErrorToast(e.getMessage());
                    }
                } else if (result instanceof Result.Failure && ((Result.Failure) result).exception instanceof GetCredentialException) {
                    System.out.println("Sign-in failed.");
                }

            }

        });
    }

    /**
     * Chains four asynchronous steps: check billing support, load offerings, find the package
     * whose identifier equals productId, then purchase. Each miss shows the same error toast.
     */
    public void initPurchase(String offeringId, String productId) {
        Purchases.canMakePayments(MainActivity.this, canMakePayments -> {
            if (canMakePayments) {
                Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                    @Override
                    public void onReceived(@NonNull Offerings offerings) {
                        // Offerings are looked up by offeringId; an offering that is unknown or
                        // has no packages ends the flow.
                        Offering offering = offerings.get(offeringId);
                        if (offering == null) {
                            showErrorToast("can't make purchase");
                            return;
                        }

                        List<com.revenuecat.purchases.Package> packages = offering.getAvailablePackages();
                        if (packages.isEmpty()) {
                            showErrorToast("can't make purchase");
                            return;
                        }
                        com.revenuecat.purchases.Package selectedPackage = null;
                        for (int i = 0; i < packages.size(); i++) {
                            if (packages.get(i).getIdentifier().equals(productId)) {
                                selectedPackage = packages.get(i);
                                break;
                            }
                        }

                        if (selectedPackage == null) {
                            showErrorToast("can't make purchase");
                            return;
                        }

                        com.revenuecat.purchases.Package finalSelectedPackage = selectedPackage;
                        Purchases.getSharedInstance().purchase(new PurchaseParams.Builder(MainActivity.this, finalSelectedPackage).build(), new PurchaseCallback() {
                            @Override
                            public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                                // The entitlement is looked up under the same productId used for
                                // the package identifier, so the two ids must match for a
                                // completed purchase to be recognised.
                                EntitlementInfo entitlementInfo = customerInfo.getEntitlements().get(productId);
                                if (entitlementInfo.isActive()) {
                                    callWebviewMethod();
                                }
                            }

                            @Override
                            public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                                showErrorToast("can't make purchase");
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull PurchasesError error) {

                    }
                });
            } else {
                showErrorToast("can't make purchase");
            }
        });
    }

    /**
     * Converts a Bundle into a JSON object string, nesting inner Bundles. For example, a Bundle
     * with a = "x" and b = a Bundle holding c = 1 gives {"a":"x","b":{"c":1}}. A null bundle gives
     * "{}", a null value becomes JSON null, and a key that fails is recorded and skipped.
     */
    public static String bundleToJsonString(Bundle bundle) {
        if (bundle == null) {
            return "{}";
        }

        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                Object value = bundle.get(key);
                if (value != null) {
                    if (value instanceof Bundle) {
                        // Recursively convert nested Bundles into JSON objects
                        jsonObject.put(key, new JSONObject(bundleToJsonString((Bundle) value)));
                    } else {
                        // Handle other types of values
                        jsonObject.put(key, JSONObject.wrap(value));
                    }
                } else {
                    jsonObject.put(key, JSONObject.NULL);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }

        return jsonObject.toString();
    }

    private void callWebviewMethod() {
    }

    /**
     * Runs on a new thread because it downloads the icon over the network, which Android forbids
     * on the main thread. The shortcut reopens this activity with the target page under the
     * shortcutWebviewUrl key, which onCreate and onNewIntent read.
     */
    public void createShortcut(String label, String longLabel, String shortcutId, String iconUrl, String webviewUrl) {
        // Create the shortcut info
        new Thread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(iconUrl));
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
                    Intent intent = new Intent(Intent.ACTION_VIEW, null, this, MainActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString(shortcutWebviewUrl, webviewUrl);
                    bundle.putString("shortcutName", label);
                    bundle.putString("labelName", longLabel);
                    bundle.putString("shortcutId", shortcutId);
                    bundle.putString("iconUrl", iconUrl);
                    intent.putExtras(bundle);
                    // A null bitmap from a failed decode means no shortcut is built, but the
                    // analytics event below is still logged.
                    if (shortcutManager != null && bitmap != null) {
                        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, shortcutId)
                                .setShortLabel(label)
                                .setLongLabel(longLabel)
                                .setIcon(Icon.createWithBitmap(bitmap))
                                .setIntent(intent)
                                .build();

                        // The user is asked to pin the shortcut where the launcher supports it.
                        // Otherwise it becomes the only dynamic shortcut, since
                        // setDynamicShortcuts replaces the existing list.
                        if (shortcutManager.isRequestPinShortcutSupported()) {
                            shortcutManager.requestPinShortcut(shortcutInfo, null);
                        } else {
                            shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcutInfo));
                        }
                    }
                    //region create analytics
                    mFirebaseAnalytics.logEvent("create_shortcut", bundle);
                    //endregion
                }
            } catch (Exception e) {
                mCrashlytics.recordException(e);
            }

        }).start();
    }
}
