/*
 * Shows a typed-out splash slogan and, after three seconds, swaps itself for the introduction or
 * web view fragment, while reporting install and usage data to the backend through LyanApiService.
 * Registering the install comes first: until that succeeds and initDataSent turns true, the other
 * senders (notifications, install updates, campaign, user, push token, introduction time,
 * deep-link clicks, referrer broadcast) re-post themselves on their own Handler and wait. Most
 * senders start a one-off single-thread executor that enqueues a Retrofit call. A failed or
 * unsuccessful response re-posts the same work, so each sender keeps retrying until it succeeds.
 * Progress that must outlive the fragment is kept in SharedPreferences keys or in the local
 * notification and deep-link tables.
 */
package app.evvidex.code.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.evvidex.code.AppDatabase;
import app.evvidex.code.MainActivity;
import app.evvidex.code.R;
import app.evvidex.code.helpers.models.CampaignDataModel;
import app.evvidex.code.jsInterfaces.JavaScriptInterface;
import app.evvidex.code.jsInterfaces.MetrixInterface;
import app.evvidex.code.network.LyanApiService;
import app.evvidex.code.network.models.CreateApplicationInstallRequestModel;
import app.evvidex.code.network.models.CreateApplicationInstallResponseModel;
import app.evvidex.code.network.models.SyncDeepLinkClickRequestModel;
import app.evvidex.code.network.models.SyncNotificationRequestModel;
import app.evvidex.code.network.models.SyncNotificationResponseModel;
import app.evvidex.code.network.models.UpdateApplicationInstallIntroductionDataRequestModel;
import app.evvidex.code.network.models.UpdateApplicationInstallTokenRequestModel;
import app.evvidex.code.network.models.UpdateApplicationInstallUserRequestModel;
import app.evvidex.code.network.models.UpdateBroadcastReferrerDataRequestModel;
import app.evvidex.code.persistence.DeepLinkClickModel;
import app.evvidex.code.persistence.DeepLinkClickRepository;
import app.evvidex.code.persistence.NotificationModel;
import app.evvidex.code.persistence.NotificationRepository;
import app.evvidex.code.services.ReferrerReceiver;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashFragment extends BaseFragment {
    public JavaScriptInterface jsInterface;
    public MetrixInterface metrixInterface;
    private LinearLayout splashContainer;
    /**
     * Gate for every server sync. It is loaded from "init-data-sent-key" in onCreate and set to
     * true only when the install registration gets a successful response with a body.
     */
    public boolean initDataSent = false;
    /**
     * Each retry channel has its own Handler, so one channel's pending posts are kept apart from
     * the others. A Handler built with no argument is bound to the Looper of the thread that
     * constructs the fragment.
     */
    private final Handler installHandler = new Handler();
    private final Handler syncNotificationsHandler = new Handler();
    private final Handler updateApplicationInstallHandler = new Handler();
    private final Handler campaignHandler = new Handler();
    private final Handler updateUserHandler = new Handler();
    private final Handler firebaseTokenHandler = new Handler();
    private final Handler introductionDataHandler = new Handler();
    /**
     * Set when a fragment switch is attempted while the fragment is detached or its state is
     * already saved. onResume consumes it and runs the switch.
     */
    private boolean shouldChangeFragment = false;
    private final Handler syncDeepLinkClicksHandler = new Handler();
    private final Handler syncBroadcastHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is handed to the API service before any request is scheduled below.
        SharedPreferences sp = getSp();

        // declaring jwt token
        String token = getJwtToken();
        if(token != null && !token.isEmpty())
            LyanApiService.setToken(token);

        // creating install info
        boolean isInstallInfoSent = sp.getBoolean("init-data-sent-key", false);
        // Copies the stored flag into the field, so a device registered on an earlier launch can
        // sync straight away.
        initDataSent = isInstallInfoSent;
        // If the device is not registered yet, registration starts after 500 ms. Otherwise, after
        // 1000 ms, the saved install snapshot is checked against the current device values.
        if (!isInstallInfoSent)
            installHandler.postDelayed(this::sendInstallDataToServer, 500);
        else
            updateApplicationInstallHandler.postDelayed(this::updateApplicationInstallData, 1000);

        // requireContext is evaluated when the post runs, one second later, not during onCreate.
        syncNotificationsHandler.postDelayed(() -> syncNotifications(requireContext()), 1000);
        syncBroadcastHandler.postDelayed(this::syncBroadcastData, 1000);
    }

    /**
     * Runs in three phases on a worker thread: purge rows whose isSynced() is true, collect the
     * rows whose shouldSync() is true, and upload them in one request. An empty pending list ends
     * the run without a network call and without a retry. Rows are held back and retried every
     * second until the install is registered.
     */
    private void syncNotifications(Context context) {
        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
        databaseExecutor.execute(() -> {
            // Looper.prepare throws if the thread already has a Looper, hence the check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            NotificationRepository notificationRepository = AppDatabase.getDatabase(context).notifications();
            List<NotificationModel> items = notificationRepository.listAll();
            // After removeIf, only the already-synced rows remain, and these are deleted before
            // the pending list is read.
            items.removeIf(i -> !i.isSynced());
            for (int i = 0; i < items.size(); i++)
                notificationRepository.remove(items.get(i));

            // The table is re-read after the purge, so the pending list cannot contain the rows
            // just deleted.
            List<NotificationModel> pendingItems = notificationRepository.listAll();
            pendingItems.removeIf((i) -> !i.shouldSync());
            if (pendingItems.isEmpty())
                return;

            if (!initDataSent) {
                syncNotificationsHandler.postDelayed(() -> syncNotifications(context), 1000);
                return;
            }

            SyncNotificationRequestModel request = new SyncNotificationRequestModel();
            request.Notifications = pendingItems;
            request.DeviceUniqueKey = getUniqueId();
            LyanApiService.getInstance().syncNotifications(request).enqueue(new Callback<SyncNotificationResponseModel>() {
                @Override
                public void onResponse(Call<SyncNotificationResponseModel> call, Response<SyncNotificationResponseModel> response) {
                    if (response.isSuccessful()) {
                        // Every uploaded row gets the same response time as SyncedAt. The rows are
                        // then either removed or updated, depending on what isSynced() reports
                        // after the stamp.
                        for (int i = 0; i < pendingItems.size(); i++)
                            pendingItems.get(i).SyncedAt = System.currentTimeMillis();

                        // The writes run on a fresh thread because the response callback is not on
                        // the executor thread.
                        new Thread(() -> {
                            for (int i = 0; i < pendingItems.size(); i++) {
                                if (pendingItems.get(i).isSynced())
                                    notificationRepository.remove(pendingItems.get(i));
                                else
                                    notificationRepository.update(pendingItems.get(i));
                            }
                        }).start();

                        // Starts a separate purge of synced rows on its own executor. It is not
                        // ordered against the thread started above.
                        clearSyncedNotifications();
                    } else
                        syncNotificationsHandler.postDelayed(() -> syncNotifications(context), 1000);
                }

                @Override
                public void onFailure(Call<SyncNotificationResponseModel> call, Throwable t) {
                    syncNotificationsHandler.postDelayed(() -> syncNotifications(context), 1000);
                }
            });
        });
        // shutdown lets the queued task run to the end and then lets the single worker thread
        // exit. Each call therefore uses a new thread.
        databaseExecutor.shutdown();
    }

    /**
     * Deletes every row whose isSynced() is true. It reads the Context through requireContext, so
     * it needs the fragment to be attached when the task runs.
     */
    private void clearSyncedNotifications() {
        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
        databaseExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            NotificationRepository notificationRepository = AppDatabase.getDatabase(requireContext()).notifications();
            List<NotificationModel> items = notificationRepository.listAll();
            items.removeIf(i -> !i.isSynced());
            for (int i = 0; i < items.size(); i++)
                notificationRepository.remove(items.get(i));
        });
        databaseExecutor.shutdown();
    }

    /**
     * Registers this install. Only a successful response with a non-null body counts. Any other
     * outcome, including an empty body, re-posts this method after 1000 ms.
     */
    private void sendInstallDataToServer() {
        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
        databaseExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            CreateApplicationInstallRequestModel model = getInstallData();

            LyanApiService.getInstance().createApplicationInstall(model).enqueue(new Callback<CreateApplicationInstallResponseModel>() {
                @Override
                public void onResponse(Call<CreateApplicationInstallResponseModel> call, Response<CreateApplicationInstallResponseModel> response) {
                    if (response.isSuccessful()) {
                        CreateApplicationInstallResponseModel res = response.body();
                        if (res != null) {
                            SharedPreferences.Editor editor = getSpEditor();
                            editor.putBoolean("init-data-sent-key", true);
                            // The server's key is saved together with a JSON copy of the exact
                            // request sent. updateApplicationInstallData later compares against
                            // that copy.
                            editor.putString("device-unique-identifier-key", res.deviceUniqueKey);

                            Gson gson = new Gson();
                            String serializedObject = gson.toJson(model);
                            editor.putString("application-install-data-key", serializedObject);
                            editor.apply();

                            // Set only after the editor is applied, which opens the gate for all
                            // the waiting senders.
                            initDataSent = true;
                            return;
                        }
                    }
                    installHandler.postDelayed(() -> sendInstallDataToServer(), 1000);
                }

                @Override
                public void onFailure(Call<CreateApplicationInstallResponseModel> call, Throwable t) {
                    installHandler.postDelayed(() -> sendInstallDataToServer(), 1000);
                }
            });
        });
        databaseExecutor.shutdown();
    }

    /**
     * Builds a snapshot of the current device and software versions. Chrome versions come from the
     * "com.android.chrome" package, and the VPN flag is part of the snapshot too.
     */
    private CreateApplicationInstallRequestModel getInstallData() {
        CreateApplicationInstallRequestModel model = new CreateApplicationInstallRequestModel();
        model.AndroidVersion = Build.VERSION.SDK_INT;
        model.ApkVersionCode = getVersionCode();
        model.ApkVersionName = getVersionName();
        model.DeviceName = getDeviceName();
        model.WebviewVersionName = getSystemWebViewVersionName();
        model.WebviewVersionCode = getSystemWebViewVersionCode();
        model.ChromeVersionCode = getCustomPackageVersionCode("com.android.chrome");
        model.ChromeVersionName = getCustomPackageVersionName("com.android.chrome");
        model.IsUsingVpn = isUsingVpn();
        model.DeviceUniqueKey = getUniqueId();
        return model;
    }

    /**
     * Re-sends install data only when the current snapshot differs from the one stored after the
     * last successful send. A missing or empty snapshot, or one that fails to parse (the error is
     * recorded), ends the check without sending.
     */
    private void updateApplicationInstallData() {
        SharedPreferences sp = getSp();
        String modelSerialized = sp.getString("application-install-data-key", null);
        if (modelSerialized == null || modelSerialized.isEmpty())
            return;

        CreateApplicationInstallRequestModel model;
        try {
            Gson gson = new Gson();
            model = gson.fromJson(modelSerialized, CreateApplicationInstallRequestModel.class);
        } catch (Exception ex) {
            getCrashlytics().recordException(ex);
            return;
        }

        if (model == null)
            return;

        CreateApplicationInstallRequestModel currentRequest = getInstallData();
        // Name fields count as changed only when both sides are non-null and differ. Example:
        // stored ApkVersionName null and current "2.0" gives false for that term, so a change is
        // detected only if a code or the Android version differs. The version codes, IsUsingVpn
        // excluded, are compared with !=, and IsUsingVpn and DeviceUniqueKey are not compared at
        // all.
        boolean dataChanged =
                ((currentRequest.ApkVersionName != null && model.ApkVersionName != null) && !currentRequest.ApkVersionName.equals(model.ApkVersionName))
                        || (currentRequest.ApkVersionCode != model.ApkVersionCode)
                        || ((currentRequest.ChromeVersionName != null && model.ChromeVersionName != null) && !currentRequest.ChromeVersionName.equals(model.ChromeVersionName))
                        || (currentRequest.ChromeVersionCode != model.ChromeVersionCode)
                        || (currentRequest.WebviewVersionCode != model.WebviewVersionCode)
                        || ((currentRequest.WebviewVersionName != null && model.WebviewVersionName != null) && !currentRequest.WebviewVersionName.equals(model.WebviewVersionName))
                        || (currentRequest.AndroidVersion != model.AndroidVersion)
                        || ((currentRequest.DeviceName != null && model.DeviceName != null) && !currentRequest.DeviceName.equals(model.DeviceName));

        if (!dataChanged)
            return;

        // Before registration the send is deferred by one second, without checking initDataSent
        // again.
        if (!initDataSent) {
            updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(currentRequest), 1000);
            return;
        }

        syncApplicationData(currentRequest);
    }

    /**
     * Sends the changed snapshot. A non-successful response or a failure retries the same data
     * every second.
     */
    private void syncApplicationData(CreateApplicationInstallRequestModel data) {
        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
        databaseExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            LyanApiService.getInstance().updateApplicationInstall(data).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (!response.isSuccessful()) {
                        updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(data), 1000);
                        return;
                    }

                    // The stored snapshot is replaced only on success, so the next launch compares
                    // against what the server last accepted.
                    SharedPreferences.Editor editor = getSpEditor();
                    Gson gson = new Gson();
                    String serializedObject = gson.toJson(data);
                    editor.putString("application-install-data-key", serializedObject);
                    editor.apply();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(data), 1000);
                }
            });
        });
        databaseExecutor.shutdown();
    }

    /**
     * Marks a tapped notification as clicked. It looks the row up by the three ids carried as
     * strings in the bundle, and any missing id becomes 0. If no row matches, nothing is stamped
     * or synced. The lookup and update run on the calling thread, while the upload runs through
     * syncNotifications.
     */
    public void logNotification(Bundle bundle, Context context) {
        NotificationRepository notificationRepository = AppDatabase.getDatabase(requireContext()).notifications();
        NotificationModel notificationModel = notificationRepository.get(
                getNumericFromBundle(bundle, "headerId"),
                getNumericFromBundle(bundle, "notificationId"),
                getNumericFromBundle(bundle, "notificationSummaryId"));
        if (notificationModel == null)
            return;

        notificationModel.ClickedAt = System.currentTimeMillis();
        notificationRepository.update(notificationModel);

        syncNotifications(context);
    }

    /**
     * Parses the bundle string as an int. Example: "12" gives 12. A missing or empty value gives
     * 0. "abc" throws inside parseInt, the exception is recorded, and 0 is returned.
     */
    private int getNumericFromBundle(Bundle bundle, String key) {
        String value = bundle.getString(key, null);
        if (value != null && !value.isEmpty())
            try {
                return Integer.parseInt(value);
            } catch (Exception ex) {
                getCrashlytics().recordException(ex);
                return 0;
            }
        return 0;
    }

    /**
     * Fades the container to full opacity over 400 ms and starts the three-second timer for the
     * fragment switch. Because it is called from onCreateView, each new view starts its own timer.
     */
    private void initSplash() {
        splashContainer.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        startFragmentChangeWithDelay();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        splashContainer = v.findViewById(R.id.splash_container);

        TextView textView = v.findViewById(R.id.splash_slogan_text);
        final String title = getResources().getString(R.string.splash_title);
        Handler handler = new Handler();
        // Typewriter effect: each run shows the first i characters plus a cursor that blinks on
        // every other tick, then advances i every 60 ms until it reaches the title length. Example
        // with a two-letter title: "|", then the first letter alone, then both letters with "|",
        // and then it stops. The final cursor shows only when the length is even.
        Runnable runnable = new Runnable() {
            int i = 0;

            boolean isCursorVisible = true;

            @Override
            public void run() {
                String cursor = isCursorVisible ? "|" : "";
                textView.setText(title.subSequence(0, i) + cursor);
                isCursorVisible = !isCursorVisible;
                if (i < title.length()) {
                    i++;
                    handler.postDelayed(this, 60);
                }
            }
        };
        // The first frame is drawn right away, and later frames come from the local handler.
        runnable.run();

        initSplash();
        return v;
    }

    /**
     * Polls every second until the install is registered, then hands the data on for upload. There
     * is no limit on the number of polls.
     */
    public void sendCampaignData(CampaignDataModel data) {
        campaignHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initDataSent) {
                    sendCampaignDataToServer(data);
                    return;
                }

                campaignHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Also waits, in one-second steps, until the fragment is added. The device key is written into
     * the passed data object itself before each upload.
     */
    private void sendCampaignDataToServer(CampaignDataModel data) {
        if (!isAdded()) {
            campaignHandler.postDelayed(() -> sendCampaignDataToServer(data), 1000);
            return;
        }

        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
        databaseExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            data.deviceUniqueKey = getUniqueId();
            LyanApiService.getInstance().updateCampaignData(data).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (!response.isSuccessful()) {
                        campaignHandler.postDelayed(() -> sendCampaignDataToServer(data), 1000);
                        return;
                    }

                    // Success is recorded only as the "campaign-data-synced-key" flag. The
                    // campaign data itself is not stored.
                    SharedPreferences.Editor editor = getSpEditor();
                    editor.putBoolean("campaign-data-synced-key", true);
                    editor.apply();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    campaignHandler.postDelayed(() -> sendCampaignDataToServer(data), 1000);
                }
            });
        });
        databaseExecutor.shutdown();
    }

    /**
     * The request carries only the device key. The token argument is saved under "jwt-token-key"
     * only after a successful response, and every retry carries the same token.
     */
    public void sendUserData(String token) {
        if (initDataSent) {
            ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
            databaseExecutor.execute(() -> {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                UpdateApplicationInstallUserRequestModel model = new UpdateApplicationInstallUserRequestModel();
                model.deviceUniqueKey = getUniqueId();
                LyanApiService.getInstance().updateApplicationInstallUser(model).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (!response.isSuccessful()) {
                            updateUserHandler.postDelayed(() -> sendUserData(token), 1000);
                            return;
                        }

                        SharedPreferences.Editor editor = getSpEditor();
                        editor.putString("jwt-token-key", token);
                        editor.apply();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        updateUserHandler.postDelayed(() -> sendUserData(token), 1000);
                    }
                });
            });
            databaseExecutor.shutdown();
            return;
        }

        updateUserHandler.postDelayed(() -> sendUserData(token), 1000);
    }

    /**
     * Runs without an executor. While the install is unregistered it retries every 1000 ms. After
     * registration, a failed send retries every 100 ms.
     */
    public void sendFirebaseToken(String token) {
        if (initDataSent) {
            UpdateApplicationInstallTokenRequestModel model = new UpdateApplicationInstallTokenRequestModel();
            model.deviceUniqueKey = getUniqueId();
            model.token = token;

            LyanApiService.getInstance().updateApplicationInstallToken(model).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        SharedPreferences.Editor editor = getSpEditor();
                        // "TokenSentToServer" is set only on success.
                        editor.putBoolean("TokenSentToServer", true);
                        editor.apply();
                    } else
                        firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(token), 100);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(token), 100);
                }
            });
            return;
        }

        firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(token), 1000);
    }

    /**
     * Reports how long the introduction took. A success saves nothing locally, so a repeat call
     * sends the value again.
     */
    public void sendIntroductionPassedData(long duration) {
        if (!initDataSent) {
            introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), 1000);
            return;
        }

        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
        databaseExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            UpdateApplicationInstallIntroductionDataRequestModel model = new UpdateApplicationInstallIntroductionDataRequestModel();
            model.deviceUniqueKey = getUniqueId();
            model.duration = duration;
            LyanApiService.getInstance().updateApplicationInstallIntroductionData(model).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (!response.isSuccessful())
                        introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), 1000);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), 1000);
                }
            });
        });
        databaseExecutor.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after the deferred switch is run.
        if (shouldChangeFragment) {
            changeFragment();
            shouldChangeFragment = false;
        }
    }

    /**
     * Hides this fragment and shows the next one in a single transaction. The switch is deferred
     * while the fragment is detached or after onSaveInstanceState, when a commit would not be
     * allowed.
     */
    private void changeFragment() {
        if (!isAdded() || isStateSaved()) {
            shouldChangeFragment = true;
            return;
        }

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        Fragment fragment = null;
        // A missing preference counts as true, so the introduction is shown until something stores
        // false. An existing introduction fragment found by tag is reused; otherwise a new one is
        // added to the container.
        if (getSp().getBoolean("ShouldShowIntroductionFragmentKey", true)) {
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.IntroductionFragmentTagKey);
            if (fragment == null) {
                fragment = new IntroductionFragment();
                transaction.add(R.id.fragment_container, fragment, MainActivity.IntroductionFragmentTagKey);
            }
        } else {
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.WebViewFragmentTagKey);
        }

        // With no introduction to show and no web view fragment found by its tag, nothing is
        // committed and the splash stays visible.
        if (fragment != null)
            transaction.hide(this).show(fragment).commit();
    }

    public void startFragmentChangeWithDelay() {
        // The handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        new Handler().postDelayed(this::changeFragment, 3000);
    }

    /**
     * Waits for the install registration, polling every 500 ms.
     */
    public void syncDeepLinkClicks() {
        if (!initDataSent) {
            syncDeepLinkClicksHandler.postDelayed(this::syncDeepLinkClicks, 500);
            return;
        }

        sendDeepLinksToServer();
    }

    /**
     * Each stored click is sent as its own request and deleted only after a successful response.
     * A failed click alone is sent again, after 500 ms.
     */
    private void sendDeepLinksToServer() {
        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
        databaseExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            try {
                // With no network, the whole pass is retried after 500 ms.
                if (!isNetworkAvailable()) {
                    syncDeepLinkClicksHandler.postDelayed(this::sendDeepLinksToServer, 500);
                    return;
                }

                // requireActivity throws when the fragment is detached. The catch below then
                // records the exception and reruns the whole pass after 500 ms.
                DeepLinkClickRepository repository = AppDatabase.getDatabase(requireActivity()).deepLinkClicks();
                List<DeepLinkClickModel> deepLinkClicks = repository.list();
                for (int i = 0; i < deepLinkClicks.size(); i++) {
                    DeepLinkClickModel model = deepLinkClicks.get(i);
                    SyncDeepLinkClickRequestModel request = new SyncDeepLinkClickRequestModel();
                    request.ClientId = model.ClientId;
                    request.Link = model.Link;
                    request.ClickedAt = model.ClickedAt;
                    request.DeviceUniqueKey = getUniqueId();
                    LyanApiService.getInstance().syncDeepLinkClicks(request).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (!response.isSuccessful()) {
                                // The retry reuses this same callback, so a later success still
                                // removes the matching row.
                                syncDeepLinkClicksHandler.postDelayed(() -> LyanApiService.getInstance().syncDeepLinkClicks(request).enqueue(this), 500);
                                return;
                            }

                            repository.remove(model);
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            syncDeepLinkClicksHandler.postDelayed(() -> LyanApiService.getInstance().syncDeepLinkClicks(request).enqueue(this), 500);
                        }
                    });
                }
            } catch (Exception ex) {
                getCrashlytics().recordException(ex);
                syncDeepLinkClicksHandler.postDelayed(this::sendDeepLinksToServer, 500);
            }
        });
        databaseExecutor.shutdown();
    }

    /**
     * Sends the referrer data saved under the ReferrerReceiver keys once. It skips the send when
     * the synced flag is already set or no data was stored. After a success, the synced flag
     * blocks any further sends.
     */
    private void syncBroadcastData() {
        SharedPreferences sp = getSp();
        boolean isBroadCastSent = sp.getBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, false);
        String intentData = sp.getString(ReferrerReceiver.BroadCastReceiverKey, "");
        if (isBroadCastSent || intentData.isEmpty()) // if already sent or no data at all
            return;

        if (!initDataSent) { // will wait for init process to be done
            syncBroadcastHandler.postDelayed(this::syncBroadcastData, 500);
            return;
        }

        UpdateBroadcastReferrerDataRequestModel model = new UpdateBroadcastReferrerDataRequestModel();
        model.DeviceUniqueKey = getUniqueId();
        model.Data = intentData;
        sendBroadcastDataToServer(model);
    }

    /**
     * Sends the referrer data, re-posting the same model after 1000 ms on any failure. Only a
     * successful response sets the synced flag.
     */
    private void sendBroadcastDataToServer(UpdateBroadcastReferrerDataRequestModel model) {
        LyanApiService.getInstance().updateBroadcastReferrerData(model).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    syncBroadcastHandler.postDelayed(() -> sendBroadcastDataToServer(model), 1000);
                    return;
                }

                SharedPreferences.Editor editor = getSpEditor();
                editor.putBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, true);
                editor.apply();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                syncBroadcastHandler.postDelayed(() -> sendBroadcastDataToServer(model), 1000);
            }
        });
    }
}
