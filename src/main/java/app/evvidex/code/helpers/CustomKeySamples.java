/*
 * Writes device and app facts as Crashlytics custom keys so crash reports carry them.
 * setSampleCustomKeys sets the fixed ones; updateAndTrackNetworkState writes network_state once
 * from the current active network, then registers a callback that overwrites it as
 * internet-capable networks come and go.
 */
package app.evvidex.code.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import app.evvidex.code.BuildConfig;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
 * Crashlytics custom keys that describe the device and the app, and one for the network state
 * that a network callback keeps current.
 */
public class CustomKeySamples {
    private final Context context;
    /**
     * Taken when the object is built, so the default FirebaseApp must already be initialized by
     * then.
     */
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public CustomKeySamples(Context context) {
        this.context = context;
    }

    public void setSampleCustomKeys() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        crashlytics.setCustomKey("locale", Locale.getDefault().toString());
        crashlytics.setCustomKey("screen_density", metrics.density);
        // For example, a 1080 by 2400 pixel display gives "1080x2400".
        crashlytics.setCustomKey("screen_size", metrics.widthPixels + "x" + metrics.heightPixels);
        crashlytics.setCustomKey("android_version", Build.VERSION.SDK_INT);
        // For example, version name 1.2 with code 12 gives "1.2 (12)".
        crashlytics.setCustomKey("app_version", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    }

    public void updateAndTrackNetworkState() {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        Network active = connectivityManager.getActiveNetwork();
        // A null active network at call time counts as disconnected.
        crashlytics.setCustomKey("network_state", active != null ? "connected" : "disconnected");

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // The callbacks run on a connectivity thread and each simply rewrites the same key, so the
        // last event wins.
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                crashlytics.setCustomKey("network_state", "connected");
            }

            @Override
            public void onLost(@NonNull Network network) {
                crashlytics.setCustomKey("network_state", "disconnected");
            }
        });
    }
}
