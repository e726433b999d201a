package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
}
