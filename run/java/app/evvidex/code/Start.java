package app.evvidex.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app: MainActivity in Robolectric, the Android host on these machines, with the backend
 * stand-in running and the app pointed at it (Device). It lets the main looper run so the splash
 * hands over, prints which screen shows and its texts, and saves the screen to target/screen.png.
 * Run: mvn -q test -Dtest=Start [-Dlink=https://code.demoapp.example/some/page]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackendServer backend = Device.start(context);
        // With no -Dlink the default is the empty string and the activity gets a plain MAIN
        // intent; any value becomes a VIEW intent carrying that URI.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // 50 rounds of 100 ms give 5 s of looper time; each 20 ms real sleep lets backend calls on
        // other threads answer and post their callbacks before the next round.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments that are added but hidden or detached are skipped, so only what the user
            // would see is reported.
            if (!fragment.isVisible())
                continue;
            System.out.println("screen: " + fragment.getClass().getSimpleName());
            printTexts(fragment.getView());
        }
        System.out.println("web view URL: " + shadowOf(activity.webViewFragment.webView).getLastLoadedUrl());
        System.out.println("backend installs: " + backend.installs().keySet());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }

    /**
     * Walks the view tree depth first; isShown also checks every ancestor, so text inside a hidden
     * container is not printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("  text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
