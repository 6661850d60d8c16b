package app.evvidex.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import app.evvidex.code.network.LyanApiService;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a device would (Device), with the database closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;
    protected Context context;

    @Before
    public void startDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = Device.start(context);
    }

    @After
    public void closeDatabase() throws Exception {
        // As the process ends on a device: the test's work in flight (backend calls, their callbacks
        // and the threads that they start) finishes here, so none of it reaches the next test.
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = appWorkRunning() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase database = (AppDatabase) instance.get(null);
        if (database != null)
            database.close();
        instance.set(null, null);
    }

    /** Whether a thread besides the main one runs the app's code or a backend call. */
    private static boolean appWorkRunning() {
        Thread main = Looper.getMainLooper().getThread();
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != main
                && Arrays.stream(thread.getValue()).map(StackTraceElement::getClassName).anyMatch(name ->
                name.startsWith("app.evvidex.code.") || name.startsWith("okhttp3.internal.connection.RealCall$AsyncCall")));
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

    /** A server on 127.0.0.1 that answers every path with a small PNG picture. */
    protected static HttpServer pictureServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Points the app at the backend stand-in, or at a port of this machine where nothing listens. */
    protected static void backendReachable(boolean reachable) throws IOException {
        String url = backend.baseUrl();
        if (!reachable)
            try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                url = "http://127.0.0.1:" + closed.getLocalPort();
            }
        System.setProperty("lyan.api.baseUrl", url);
        LyanApiService.clearToken();
    }

    /** Lets the clock run for that many seconds, with the real time each backend call needs. */
    protected static void runSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            run(Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    protected static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
