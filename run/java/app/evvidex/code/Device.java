package app.evvidex.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.evvidex.code.network.LyanApiService;

import backend.BackendServer;

import com.google.firebase.FirebaseApp;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The device's part for runs and tests under Robolectric, never the app's: the backend stand-in on
 * 127.0.0.1 with the app's base URL pointed at it, Retrofit calling back on the main thread as on a
 * device, Firebase and WorkManager started as their content providers would, and the sign-in
 * stand-in made known as a credential provider of the app's package.
 */
public final class Device {
    private static BackendServer backend;

    private Device() {
    }

    public static BackendServer start(Context context) throws Exception {
        if (backend == null)
            backend = BackendServer.start(0);
        System.setProperty("lyan.api.baseUrl", backend.baseUrl());
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform", true, Device.class.getClassLoader());
        System.setProperty("java.vm.name", vmName);
        LyanApiService.clearToken();

        // Errors of background threads are printed, as a device logs them; Crashlytics hands them on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // The app runs in its own main process, where WorkManager runs work. Each start is a new
        // process: Firebase (Crashlytics with it) starts on this application, not an earlier one.
        context.getApplicationInfo().processName = context.getPackageName();
        // Messaging keeps its stores, on an earlier application's files, in statics of its own;
        // they go before the new FirebaseApp starts messaging.
        for (String[] cache : new String[][]{{"FirebaseMessaging", "clearStoreForTest"}, {"TopicsStore", "clearCaches"}}) {
            Method clear = Class.forName("com.google.firebase.messaging." + cache[0]).getDeclaredMethod(cache[1]);
            clear.setAccessible(true);
            clear.invoke(null);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
        // WorkManager keeps its instance in statics that outlive each test's application.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        WorkManager.initialize(context, new Configuration.Builder().build());

        // No framework credential service on this host (Robolectric's would never answer): the
        // credentials library then takes the provider named in the app package's services.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);

        ServiceInfo signIn = new ServiceInfo();
        signIn.packageName = context.getPackageName();
        signIn.name = "signin.SignInService";
        signIn.metaData = new Bundle();
        signIn.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", "signin.GoogleSignInStandIn");
        shadowOf(context.getPackageManager()).addOrUpdateService(signIn);
        return backend;
    }
}
