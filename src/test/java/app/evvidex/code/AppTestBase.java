package app.evvidex.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.evvidex.code.network.LyanApiService;

import backend.BackendServer;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a device would: Firebase and WorkManager started as their content providers
 * would, Retrofit calling back on the main thread, and the backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;
    protected Context context;

    @Before
    public void startDevice() throws Exception {
        if (backend == null)
            backend = BackendServer.start(0);
        System.setProperty("lyan.api.baseUrl", backend.baseUrl());
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        System.setProperty("java.vm.name", vmName);
        LyanApiService.clearToken();

        context = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(context);
        WorkManager.initialize(context, new Configuration.Builder().build());
    }

    @After
    public void closeDatabase() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase database = (AppDatabase) instance.get(null);
        if (database != null)
            database.close();
        instance.set(null, null);
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected SharedPreferences preferences() {
        return context.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    /** Lets the main looper and the clock run, as on a device, until the condition holds. */
    protected static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    protected static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
