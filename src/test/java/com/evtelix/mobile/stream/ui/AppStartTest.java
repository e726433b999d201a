package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.codec.video.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import talmedex.animatedbg.SplashFragment;

/** Jobs 1-3: launcher, capture screen, first-run profiling, preview with the stored profile. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensCaptureScreenWhichProfilesTheDeviceAndPreviewsTheHighProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneDevice.setUp(app);

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        assertTrue(PhoneDevice.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 60000));
        assertEquals(StreamCaptureActivity.class.getName(), next[0].getComponent().getClassName());

        StreamCaptureActivity activity = Robolectric.buildActivity(StreamCaptureActivity.class, next[0]).setup().get();
        PhoneDevice.createSurface(activity.getSurfaceView());
        assertTrue(PhoneDevice.runUntil(() -> activity.getEncodeSession() != null
                && activity.getEncodeSession().isPreviewing()
                && activity.findViewById(R.id.screen_items_container).getVisibility() == View.VISIBLE, 30000));

        assertNotNull(EncodeSession.retrieveStoredProfiles(app));
        int high = EncodeSession.retrieveStoredProfiles(app).getHighProfile(CameraManager.CameraType.BACK).quality;
        assertEquals(high, activity.getEncodeSession().getCurrentProfile().quality);
    }

    /** Moves the clock a frame at a time. */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    public static class CountingSplash extends SplashActivity {
        int aboutToFinish;

        @Override
        public void onAnimationIsAboutToFinish() {
            aboutToFinish++;
        }
    }

    @Test
    public void splashScrollsBothWaysAlikeStopsWithItsScreenAndTellsItsEndOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // a step is as long to the right as to the left
        assertEquals(2, SplashFragment.HorizontalParallax.pixelsToDIP(app, 2));
        assertEquals(-2, SplashFragment.HorizontalParallax.pixelsToDIP(app, -2));

        // frames come as the clock moves, not all at once in an idle
        ShadowChoreographer.setPaused(true);
        ActivityController<CountingSplash> splash = Robolectric.buildActivity(CountingSplash.class).setup();
        View background = splash.get().findViewById(R.id.scroll_view).findViewWithTag("background");
        // leaving the screen during the scroll stops it
        idle(3000);
        splash.pause().stop();
        int scrolled = background.getScrollX();
        assertTrue(scrolled < 0);
        idle(1000);
        assertEquals(scrolled, background.getScrollX());

        // back on screen the scroll goes on to its end; a later start does not tell the end again
        splash.restart().start().resume();
        idle(10000);
        assertEquals(1, splash.get().aboutToFinish);
        splash.pause().stop().restart().start().resume();
        idle(3000);
        assertEquals(1, splash.get().aboutToFinish);
    }
}
