/*
 * Runs the app's start-up paths under Robolectric. The first test follows the splash screen to the
 * capture screen, waits for device profiling and a preview at the stored high profile, and checks
 * that the screen's session worker thread ends once the screen is destroyed. It finds that thread
 * by comparing named threads before and after. Other tests profile a front camera that accepts no
 * profile, set up a capture screen that builds no transport, and send a refused camera permission
 * through its rationale dialog to the app-details settings screen. The last test drives the splash
 * scroll frame by frame with the choreographer paused and the main looper advanced in 16 ms steps.
 */
package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.evtelix.mobile.stream.codec.video.QualityProfiler;
import com.evtelix.mobile.stream.settings.ProfileBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import talmedex.animatedbg.SplashFragment;

/** Launcher, capture screen, first-run profiling, preview with the stored profile. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensCaptureScreenWhichProfilesTheDeviceAndPreviewsTheHighProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneDevice.setUp(app);

        // setup() runs the splash through create, start and resume. The loop then waits for the
        // activity it starts next.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array lets the lambda store the started intent for the assertions that
        // follow.
        Intent[] next = new Intent[1];
        assertTrue(PhoneDevice.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 60000));
        assertEquals(StreamCaptureActivity.class.getName(), next[0].getComponent().getClassName());

        // Threads taken before the screen exists, so the check at the end ignores session threads
        // the screen did not create.
        Set<Thread> otherSessions = sessionThreads();
        ActivityController<StreamCaptureActivity> controller = Robolectric.buildActivity(StreamCaptureActivity.class, next[0]).setup();
        StreamCaptureActivity activity = controller.get();
        // Gives the screen's SurfaceView a surface, so its preview can start.
        PhoneDevice.createSurface(activity.getSurfaceView());
        assertTrue(PhoneDevice.runUntil(() -> activity.getEncodeSession() != null
                && activity.getEncodeSession().isPreviewing()
                && activity.findViewById(R.id.screen_items_container).getVisibility() == View.VISIBLE, 30000));

        assertNotNull(EncodeSession.retrieveStoredProfiles(app));
        // The profile list was stored while the screen profiled the device, and its back-camera
        // high profile is the one the preview must use.
        int high = EncodeSession.retrieveStoredProfiles(app).getHighProfile(CameraManager.CameraType.BACK).quality;
        assertEquals(high, activity.getEncodeSession().getCurrentProfile().quality);

        // The screen's session worker ends with the screen.
        controller.pause().stop().destroy();
        // Passes once every thread with the session name already existed before the screen,
        // meaning the screen's own worker has ended.
        assertTrue(PhoneDevice.runUntil(() -> otherSessions.containsAll(sessionThreads()), 10000));
    }

    @Test
    public void aCameraThatRejectsEveryProfileIsProfiledWithNoneAndItsLookupsThrow() throws Exception {
        PhoneDevice.setUp(RuntimeEnvironment.getApplication());
        // The front camera takes preview sizes up to 160 wide, below every camcorder profile.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                76800, 30, 160, 120, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ProfileBuffer[] defined = new ProfileBuffer[1];
        // Profiling reports its result only through the callback, so the test waits for the array
        // slot to be filled.
        QualityProfiler.profileAllResolutions(buffer -> defined[0] = buffer);
        assertTrue(PhoneDevice.runUntil(() -> defined[0] != null, 20000));

        CameraManager.CameraType front = CameraManager.CameraType.FRONT;
        // With no accepted profile, the front camera's list is empty. Any quality lookup reports
        // unsupported and the high and low lookups throw.
        assertTrue(defined[0].getProfileListForCameraType(front).isEmpty());
        assertFalse(defined[0].supportProfile(front, -1));
        assertThrows(ProfileBuffer.ProfileBufferException.class, () -> defined[0].getHighProfile(front));
        assertThrows(ProfileBuffer.ProfileBufferException.class, () -> defined[0].getLowProfile(front));
    }

    private static Set<Thread> sessionThreads() {
        // Copies the key set so removeIf filters a private set and not the map that
        // getAllStackTraces returned.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose name matches exactly.
        threads.removeIf(t -> !t.getName().equals("com.evtelix.mobile.streaming.EncodeSession"));
        return threads;
    }

    /** A capture screen whose subclass builds no transport. */
    public static class NoTransportActivity extends StreamCaptureActivity {
        @Override protected void setStreamTransport(com.evtelix.mobile.stream.transport.StreamTransport<?> t) { }
        @Override protected boolean onBuildStreaTransportInstance() { return false; }
    }

    @Test
    public void aScreenWithoutTransportIsSetUpAndPreviews() {
        StreamTest.open(null, 1, 1, "secret"); // the device is profiled
        // setup() runs the full create, start and resume sequence with no transport in place.
        ActivityController<NoTransportActivity> screen = Robolectric.buildActivity(NoTransportActivity.class).setup();
        StreamTest.restarted(screen.get(), null);
        screen.destroy(); // its own session is released
    }

    @Test
    public void rationaleSettingsOpensAppDetailsWhereTheStockSettingsClassIsMissing() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneDevice.setUp(app);
        // Camera permission is refused, and the rationale flag is set so the screen explains
        // before asking again.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // An activity in another package is the only one that answers the app-details intent.
        ComponentName details = new ComponentName("com.vendor.settings", "com.vendor.settings.AppDetails");
        pm.addActivityIfNotPresent(details);
        // The filter matches an implicit intent with the app-details action, the default category
        // and a package: URI.
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        pm.addIntentFilterForActivity(details, filter);
        // With activity checking on, starting an activity that nothing resolves throws, so the
        // settings intent must resolve to the activity registered above.
        shadowOf(app).checkActivities(true);

        StreamCaptureActivity a = Robolectric.buildActivity(StreamCaptureActivity.class).setup().get();
        PhoneDevice.createSurface(a.getSurfaceView());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        assertTrue(PhoneDevice.runUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 5000));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next[0].getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), next[0].getData());
    }

    /** Moves the clock a frame at a time. */
    private static void idle(long millis) {
        // Each step moves the clock one 16 ms frame, so a paused choreographer delivers frames one
        // by one. Durations that are not a multiple of 16 round up: idle(1000) takes 63 steps,
        // 1008 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Counts end-of-animation calls without calling super, so the splash's own reaction to the end
     * is not run.
     */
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
        assertEquals(2, SplashFragment.HorizontalParallax.dipToPixels(app, 2));
        assertEquals(-2, SplashFragment.HorizontalParallax.dipToPixels(app, -2));

        // frames come as the clock moves, not all at once in an idle
        ShadowChoreographer.setPaused(true);
        // With frames paused, setup() cannot run the whole scroll in one idle.
        ActivityController<CountingSplash> splash = Robolectric.buildActivity(CountingSplash.class).setup();
        View background = splash.get().findViewById(R.id.scroll_view).findViewWithTag("background");
        // leaving the screen during the scroll stops it
        idle(3000);
        splash.pause().stop();
        int scrolled = background.getScrollX();
        // The background has scrolled left, to a negative scroll offset.
        assertTrue(scrolled < 0);
        idle(1000);
        // Another second passes while the screen is stopped, and the offset does not move.
        assertEquals(scrolled, background.getScrollX());

        // back on screen the scroll goes on to its end; a later start does not tell the end again
        splash.restart().start().resume();
        idle(10000);
        assertEquals(1, splash.get().aboutToFinish);
        // A full stop and restart after the end starts the scroll again, but the count must stay
        // at one.
        splash.pause().stop().restart().start().resume();
        idle(3000);
        assertEquals(1, splash.get().aboutToFinish);
    }
}
