/*
 * Shared base class for the app's fragments, offering helpers for device and app facts (SDK level,
 * version name and code, device name, dark mode, VPN and network state, installed package
 * versions, store metadata), a persisted device identifier, notification channel setup, a custom
 * toast and a full app restart. Several lookups first check isAdded() and fall back to 0, "" or
 * false when the fragment is detached. Caught exceptions are recorded to Crashlytics rather than
 * rethrown. The private "MyPref" preferences file is the shared state: getUniqueId caches its
 * identifier there, getJwtToken reads a token from it, and subclasses write to it through
 * getSpEditor.
 */
package app.evvidex.code.fragments;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.evvidex.code.MainActivity;
import app.evvidex.code.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.UUID;

public class BaseFragment extends Fragment {

    /**
     * Preference key under which getUniqueId caches the identifier it settles on, so later calls
     * return the same value.
     */
    public static final String DeviceUniqueIdentifierKey = "device-unique-identifier-key";
    public static final String ApplicationInstallDataKey = "application-install-data-key";

    /**
     * There is no isAdded() check, so on a detached fragment requireActivity() throws
     * IllegalStateException, which the catch records before the method returns false.
     */
    protected boolean isUsingVpn() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Capabilities are null when there is no active network, which is reported as no VPN.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities == null) {
                return false;
            } else {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        } catch (Exception ex) {
            this.getCrashlytics().recordException(ex);
        }
        return false;
    }

    protected int getAndroidSdkVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception ex) {
            this.getCrashlytics().recordException(ex);
        }
        return 0;
    }

    /**
     * Returns "" when the fragment is not attached; only NameNotFoundException is caught, so any
     * other failure reaches the caller.
     */
    protected String getVersionName() {
        try {
            if (this.isAdded()) {
                return requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            this.getCrashlytics().recordException(ex);
        }
        return "";
    }

    protected int getVersionCode() {
        try {
            if (this.isAdded()) {
                // This reads the int versionCode field on every SDK level, unlike
                // getCustomPackageVersionCode, which switches to the long code on API 28 and
                // above.
                return requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            this.getCrashlytics().recordException(ex);
        }
        return 0;
    }

    protected String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The case-insensitive prefix test avoids repeating the maker: manufacturer "acme"
            // with model "acme X1" gives "Acme X1", while "acme" with "Z5" gives "Acme Z5".
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        } catch (Exception ex) {
            this.getCrashlytics().recordException(ex);
        }
        return "";
    }

    protected boolean isDarkMode() {
        try {
            // uiMode packs several flags, so it is masked to its night bits first; it returns true
            // only for UI_MODE_NIGHT_YES on an attached fragment.
            if (this.isAdded() && (requireActivity().getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                return true;
            }
        } catch (Exception ex) {
            this.getCrashlytics().recordException(ex);
        }
        return false;
    }

    /**
     * Looks up the system WebView by its package name and yields 0 (or "" for the name) when that
     * package is not installed or the fragment is detached.
     */
    protected long getSystemWebViewVersionCode() {
        return this.getCustomPackageVersionCode("com.google.android.webview");
    }

    protected String getSystemWebViewVersionName() {
        return this.getCustomPackageVersionName("com.google.android.webview");
    }

    protected long getCustomPackageVersionCode(String packageName) {
        try {
            if (this.isAdded()) {
                PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(packageName, 0);

                // On API 28+ the long version code also carries the major part; older levels only
                // expose the int field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return pInfo.getLongVersionCode();
                } else {
                    return pInfo.versionCode;
                }

            }
        } catch (Exception ex) {
            this.getCrashlytics().recordException(ex);
        }
        return 0;
    }

    protected String getCustomPackageVersionName(String packageName) {
        try {
            if (this.isAdded()) {
                PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(packageName, 0);
                return pInfo.versionName;
            }
        } catch (Exception ex) {
            this.getCrashlytics().recordException(ex);
        }
        return "";
    }

    protected FirebaseCrashlytics getCrashlytics() {
        return FirebaseCrashlytics.getInstance();
    }

    /**
     * Only the first character is upper-cased and the rest is kept as is, so "phone x" becomes
     * "Phone x"; null or empty input gives "".
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return "";
        char firstChar = str.charAt(0);
        if (Character.isUpperCase(firstChar)) {
            return str;
        } else {
            return Character.toUpperCase(firstChar) + str.substring(1);
        }
    }

    public String getUniqueId() {
        // While detached, a fresh random UUID is returned and nothing is saved, so two such calls
        // give different values.
        if (!this.isAdded()) {
            return UUID.randomUUID().toString();
        }

        SharedPreferences sp = requireActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String uniqueId = sp.getString(DeviceUniqueIdentifierKey, null);
        if (uniqueId != null && !uniqueId.isEmpty()) {
            return uniqueId;
        }

        // With no cached value, the platform ANDROID_ID is tried next; the composite of build
        // fields is used only when that is null or empty.
        uniqueId = Settings.Secure.getString(requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueId == null || uniqueId.isEmpty()) {
            // Create a composite identifier
            uniqueId = Build.MANUFACTURER + "-" +
                    Build.MODEL + "-" +
                    Build.PRODUCT + "-" +
                    Build.BOARD;

            // If the composite identifier is also empty, generate a random UUID
            if (uniqueId.equals("---")) {
                // "---" is exactly what the concatenation yields when all four build fields are
                // empty strings.
                uniqueId = UUID.randomUUID().toString();
            }
        }
        // apply() writes asynchronously, but the in-memory preferences see the value at once, so
        // the next call returns it from the cache.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(DeviceUniqueIdentifierKey, uniqueId);
        editor.apply();
        return uniqueId;
    }

    /**
     * requireActivity() is not guarded here, so calling this on a detached fragment throws; the
     * result is true only when the active network reports itself connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same "MyPref" file that getUniqueId and getJwtToken use, opened through the activity.
     */
    protected SharedPreferences getSp() {
        return requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor; changes made on it take effect only after apply() or
     * commit() on that same editor.
     */
    protected SharedPreferences.Editor getSpEditor() {
        return this.getSp().edit();
    }

    /**
     * A missing token is returned as "" rather than null, so callers need no null check.
     */
    protected String getJwtToken() {
        SharedPreferences sp = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String jwtToken = sp.getString("jwt-token-key", null);
        if (jwtToken == null) {
            jwtToken = "";
        }
        return jwtToken;
    }

    /**
     * Starts MainActivity as the root of a new, cleared task and then ends the process, so the app
     * comes back up in a fresh process.
     */
    public void restartApplication() {
        Intent intent = new Intent(requireContext().getApplicationContext(), MainActivity.class);
        // Clear the activity stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Exit the current app instance
        Runtime.getRuntime().exit(0);
    }

    /**
     * Channels exist only from API 26; on older levels this does nothing.
     */
    protected void initNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    requireContext().getSystemService(NotificationManager.class);

            NotificationChannel channel =
                    new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_HIGH);
            // The attributes mark the channel sound as a notification sonification, paired with
            // the device's default notification ringtone.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            Uri soundFile = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            channel.setDescription("lyan channel");
            channel.enableLights(true); // Enable notification lights
            channel.enableVibration(true); // Enable vibration
            channel.setSound(soundFile, audioAttributes);
            // Both registrations come after the sound and lights are set: re-creating an existing
            // channel updates only some of its settings.
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads a manifest meta-data entry under the key shown; the result stays "" when that entry is
     * absent or the package lookup fails.
     */
    protected String getStoreName() {
        String storeName = "";
        try {
            ApplicationInfo ai = requireActivity().getPackageManager().getApplicationInfo(requireActivity().getPackageName(), PackageManager.GET_META_DATA);
            Object storeNameObj = ai.metaData.get("metrix_storeName");
            if (storeNameObj != null) {
                storeName = storeNameObj.toString();
            }
        } catch (PackageManager.NameNotFoundException ex) {
            this.getCrashlytics().recordException(ex);
        }
        return storeName;
    }

    /**
     * Shows a short toast built from the custom toast layout, with the message placed in its text
     * view.
     */
    protected void showToast(String message) {
        View toastView = getLayoutInflater().inflate(R.layout.toast_dialog, null);
        TextView textViewToast = toastView.findViewById(R.id.toast_text);
        textViewToast.setText(message);
        Toast toast = new Toast(requireContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        // The toast is centered horizontally near the top, offset 100 pixels down.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
        toast.show();
    }
}
