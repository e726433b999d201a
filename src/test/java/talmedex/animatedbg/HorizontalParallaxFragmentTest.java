/*
 * Hosts a HorizontalParallaxFragment subclass in a plain activity and checks its layout, text and
 * timed animation. The Onboarding subclass supplies texts and drawables and records when the
 * animation starts and ends and the last progress value. The test runs the main looper in 100 ms
 * steps until the end callback, checking the background scroll partway through. Finally it checks
 * the final progress and the animation's length.
 */
package talmedex.animatedbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtelix.mobile.stream.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** HorizontalParallaxFragment in a small subclass, hosted by an activity. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalParallaxFragmentTest {

    /**
     * Must be public and static so the fragment manager can create it.
     */
    public static class Onboarding extends HorizontalParallaxFragment {
        boolean started;
        boolean ended;
        long startedAt;
        long endedAt;
        /**
         * Starts at -1 so a fragment that never reports progress is distinguishable from one
         * reporting 0.
         */
        int progress = -1;

        @Override public void onOnboardingAnimationStart() { started = true; startedAt = SystemClock.uptimeMillis(); }
        @Override public void onOnboardingAnimationEnd() { ended = true; endedAt = SystemClock.uptimeMillis(); }
        @Override public void onProgressUpdate(int pct) { progress = pct; }
        @Override public String getTitle() { return "Evtelix"; }
        @Override public String getRecLabel() { return "LIVE"; }
        @Override public String getSubTitle() { return "Camera Pro"; }
        @Override public int getLogoFromImageResource() { return R.drawable.animated_logo; }
        @Override public int getLogoToImageResource() { return R.drawable.logo_frame_3; }
        @Override public int getBackgroundResource() { return R.drawable.splash_background; }
        /**
         * The logo is to appear at 50 percent progress.
         */
        @Override public int getShowLogoAtPct() { return 50; }
    }

    @Test
    public void layoutShowsBackgroundScrollsAndAnimationEndsAtFullProgress() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Onboarding fragment = new Onboarding();
        // commitNow attaches the fragment and builds its view before the next line reads it.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();

        View root = fragment.getRootView();
        // getRootView must be the same view the fragment manager holds.
        assertSame(root, fragment.getView());
        assertTrue(root.findViewById(R.id.scroll_view).isShown());
        assertEquals("Evtelix", ((TextView) root.findViewById(R.id.logo_text_1)).getText().toString());
        assertEquals("LIVE", ((TextView) root.findViewById(R.id.rec_text_view)).getText().toString());

        View background = root.findViewWithTag("backgroundContainer");
        // Up to 600 steps of 100 ms, a 60-second cap on the looper clock; the loop stops as soon
        // as the end callback fires.
        for (int i = 0; i < 600 && !fragment.ended; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // After 31 steps, about 3.1 s, the animation has started and the background has
            // scrolled left (negative X).
            if (i == 30) {
                assertTrue(fragment.started);
                assertTrue(background.getScrollX() < 0);
            }
        }
        assertTrue(fragment.ended);
        // The last progress reported is 100.
        assertEquals(100, fragment.progress);
        // the scroll takes the 25000 ms that the fragment gives it
        assertEquals(25000, fragment.endedAt - fragment.startedAt, 50);
    }
}
