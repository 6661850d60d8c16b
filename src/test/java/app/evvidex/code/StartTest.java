/*
 * Checks the first start's splash: the title string is typed into the slogan view over time, and a
 * few seconds after typing ends the introduction fragment is shown in place of the splash.
 */
package app.evvidex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void splashTypesTitleThenIntroShowsOnFirstStart() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        TextView slogan = activity.findViewById(R.id.splash_slogan_text);
        String title = activity.getString(R.string.splash_title);
        // The "|" cursor sign is removed so only typed characters are compared; just after launch
        // the text must be a strict prefix of the title.
        String typed = slogan.getText().toString().replace("|", "");
        assertTrue(typed.length() < title.length() && title.startsWith(typed));

        // Allows 60 ms for each character plus one more; a 10-character title gets 660 ms.
        run(Duration.ofMillis(60L * (title.length() + 1)));
        assertTrue(slogan.getText().toString().startsWith(title));

        Fragment intro = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.IntroductionFragmentTagKey);
        // The introduction must not exist yet right after typing; it is looked up again only after
        // three more seconds.
        assertEquals(null, intro);
        run(Duration.ofSeconds(3));
        intro = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.IntroductionFragmentTagKey);
        assertTrue(intro != null && intro.isVisible());
        assertFalse(activity.splashFragment.isVisible());
    }
}
