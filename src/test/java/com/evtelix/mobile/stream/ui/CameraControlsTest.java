/*
 * Drives the capture screen's controls under Robolectric: camera switch, flash, resolution list,
 * statistics overlay, quality bar and reactions to connectivity changes. Each test opens the
 * screen through StreamTest.open. The tests that do not stream pass port 1 for both ports, where
 * nothing in the test listens. Tests that stream connect to a local server started with one device
 * entry and check its log. pick() taps a resolution by its label and waits for the preview to
 * restart. setNetwork() swaps the shadow's active network and broadcasts the change.
 */
package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evtelix.mobile.stream.ui.StreamTest.open;
import static com.evtelix.mobile.stream.ui.StreamTest.record;
import static com.evtelix.mobile.stream.ui.StreamTest.restarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.StandInServer;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.evtelix.mobile.stream.props.PropertyStore;
import com.evtelix.mobile.stream.ui.debug.DebugUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Switch camera, flash, resolution list, statistics overlay, network change. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchIsRefusedForAQualityTheFrontCameraLacksAndOtherwisePreviewsTheFrontCamera() {
        // The screen opens on the back camera with its default quality.
        StreamCaptureActivity a = open(null, 1, 1, "secret");
        a.getSwitchCameraButton().performClick();
        assertTrue(PhoneDevice.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The front camera lacks that quality, so the switch shows the resolution-not-supported
        // message and stays on camera 0.
        assertEquals(a.getString(R.string.resolution_not_supported_message), message.getText().toString());
        assertEquals(0, a.getEncodeSession().getCameraManager().getCameraId());
        assertEquals(0, AppParams.getCurrentCameraId());

        // 720 ✕ 480 is a quality both cameras offer, so the next switch is allowed.
        pick(a, "720 \u2715 480");
        // Waits for the switch button to be enabled again after the restart. The result is not
        // asserted.
        PhoneDevice.runUntil(() -> a.getSwitchCameraButton().getView().findViewById(R.id.button).isEnabled(), 20000);
        // The surface is captured before the switch, so restarted() can check that the preview
        // comes back after it.
        View surface = a.getSurfaceView();
        a.getSwitchCameraButton().performClick();
        restarted(a, surface);
        assertEquals(1, a.getEncodeSession().getCameraManager().getCameraId());
        assertEquals(1, AppParams.getCurrentCameraId());
        assertEquals(CamcorderProfile.QUALITY_480P, a.getEncodeSession().getCurrentProfile().quality);
        // The flash button is hidden on the front camera.
        assertEquals(View.GONE, a.findViewById(R.id.flash_switch_button).getVisibility());
    }

    @Test
    public void flashTogglesTheTorchOfTheBackCamera() {
        StreamCaptureActivity a = open(null, 1, 1, "secret");
        View flash = a.findViewById(R.id.flash_switch_button);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.findViewById(R.id.button).performClick();
        // Reads the mode from a freshly opened back camera to see what the screen set.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        flash.findViewById(R.id.button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void resolutionListShowsTheCameraProfilesMarksTheChosenAndAPickRestartsThePreviewWithIt() throws Exception {
        StreamCaptureActivity a = open(null, 1, 1, "secret");
        RecyclerView list = a.findViewById(R.id.resolutions_selector_recycler_view);
        int chosen = a.getEncodeSession().getCurrentProfile().quality;
        int i = 0;
        for (ProfileSettings p : EncodeSession.retrieveStoredProfiles(app).getProfileListForCameraType(CameraManager.CameraType.BACK)) {
            // Rows follow the stored back-camera profile list in order, one row per profile.
            TextView label = list.getChildAt(i++).findViewById(R.id.res_label_text);
            assertEquals(p.videoSettings.width + " \u2715 " + p.videoSettings.height, label.getText().toString());
            // Only the current quality's label uses the dark primary colour.
            assertEquals(a.getColor(p.quality == chosen ? R.color.colorPrimaryDark : R.color.colorFormItems), label.getCurrentTextColor());
        }
        // The list holds no rows beyond the stored profiles.
        assertEquals(i, list.getChildCount());

        pick(a, "720 \u2715 480");
        // The pick is saved under qualityProfileKey, and the restarted preview uses 720 by 480.
        assertEquals(CamcorderProfile.QUALITY_480P, PropertyStore.getIntProp(app, "qualityProfileKey", -1));
        assertEquals(720, a.getEncodeSession().getCurrentProfile().videoSettings.width);
        assertEquals(480, a.getEncodeSession().getCurrentProfile().videoSettings.height);
    }

    @Test
    public void statisticsShowBatteryResolutionBitrateAndInstrumentationAndStayShown() throws Exception {
        try (StandInServer server = new StandInServer("--device", "cam1:secret")) {
            StreamCaptureActivity a = open(null, server.httpPort, server.streamPort, "secret");
            View overlay = a.findViewById(R.id.debug_container);
            // The overlay is hidden until its button is tapped.
            assertEquals(View.GONE, overlay.getVisibility());
            a.findViewById(R.id.stats_switch_button).findViewById(R.id.button).performClick();
            assertEquals(View.VISIBLE, overlay.getVisibility());

            DebugUi stats = a.mDebugUi;
            assertEquals("80%", stats.batteryText.getText().toString());
            assertEquals(Color.WHITE, stats.batteryText.getCurrentTextColor());
            // A sticky battery broadcast at level 15 replaces the test device's starting 80%, and
            // the text turns red.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15));
            assertTrue(PhoneDevice.runUntil(() -> stats.batteryText.getText().toString().equals("15%"), 5000));
            assertEquals(Color.RED, stats.batteryText.getCurrentTextColor());
            // The resolution here is written with a plain x, unlike the ✕ in the resolution list.
            assertEquals("1280 x 720", stats.streamResolutionText.getText().toString());
            int bitRate = a.getEncodeSession().getCurrentProfile().videoSettings.getBitRateForQuality(50);
            // Shows the quality percentage, 50, next to the bitrate the current profile gives for
            // it.
            assertEquals("50 : " + bitRate, stats.streamBitrateText.getText().toString());

            record(a);
            // The instrumentation line is the fourth child of the battery text's parent. It starts
            // with "sent " once packets go out.
            TextView instrumentation = (TextView) ((ViewGroup) stats.batteryText.getParent()).getChildAt(3);
            assertTrue(PhoneDevice.runUntil(() -> instrumentation.getText().toString().startsWith("sent "), 30000));
            a.getRecordButton().performClick();
            // Waits for the stream to stop after the second tap. The result is not asserted.
            PhoneDevice.runUntil(() -> !a.getStreamTransport().isRunning(), 10000);

            StreamCaptureActivity next = Robolectric.buildActivity(StreamCaptureActivity.class).create().get();
            // A new screen, only created, shows the overlay, so the shown state outlives the
            // screen that set it.
            assertEquals(View.VISIBLE, next.findViewById(R.id.debug_container).getVisibility());
        }
    }

    @Test
    public void losingAndRegainingTheNetworkStopsTheStreamAndRestartsThePreviewOncePerChange() throws Exception {
        // Android keeps the last connectivity broadcast sticky; a new receiver gets it at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Kept so the test can restore the network later.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        try (StandInServer server = new StandInServer("--device", "cam1:secret")) {
            StreamCaptureActivity a = open(null, server.httpPort, server.streamPort, "secret");
            record(a);
            // The server has logged audio for cam1, so the stream is live before the network goes
            // away.
            assertTrue(PhoneDevice.runUntil(() -> !server.logged("stream cam1: audio").isEmpty(), 30000));
            // The preview writes this text each time it starts, so clearing it turns it into a
            // marker of the next preview start.
            TextView previewStarts = a.mDebugUi.streamResolutionText;
            previewStarts.setText("");

            setNetwork(null);
            assertTrue(PhoneDevice.runUntil(() -> !server.logged("stream cam1: closed").isEmpty()
                    && previewStarts.length() > 0 && a.getEncodeSession().isPreviewing(), 20000));
            assertFalse(a.getStreamTransport().isRunning());
            assertFalse(a.getRecordButton().isEnabled());
            previewStarts.setText("");
            // Runs for a while with a condition that is never true, only to let time pass.
            PhoneDevice.runUntil(() -> false, 2000);
            // No second preview start followed the single change.
            assertEquals(0, previewStarts.length());

            setNetwork(network);
            // Getting the network back enables recording and restarts the preview once more.
            assertTrue(PhoneDevice.runUntil(() -> a.getRecordButton().isEnabled() && previewStarts.length() > 0
                    && a.getEncodeSession().isPreviewing(), 20000));
        }
    }

    @Test
    public void networkLostBeforeTheFirstBroadcastDisablesRecordUntilItReturns() {
        // Kept to restore the network. No connectivity broadcast was sent before the screen
        // opened.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        StreamCaptureActivity a = open(null, 1, 1, "secret");
        setNetwork(null);
        // The loss must still disable recording even though it is the first broadcast the screen
        // sees.
        assertTrue(PhoneDevice.runUntil(() -> !a.getRecordButton().isEnabled(), 20000));
        setNetwork(network);
        assertTrue(PhoneDevice.runUntil(() -> a.getRecordButton().isEnabled(), 20000));
    }

    @Test
    public void touchingTheQualityBarWithoutMovingItKeepsTheQuality() {
        StreamCaptureActivity a = open(null, 1, 1, "secret");
        SeekBar quality = a.findViewById(R.id.qualityPctSeekBar);
        shadowOf(quality).getOnSeekBarChangeListener().onStartTrackingTouch(quality);
        shadowOf(quality).getOnSeekBarChangeListener().onStopTrackingTouch(quality);
        // Touching and releasing without moving leaves the quality at 50.
        assertEquals(50, a.getEncodeSession().getQualityPct());
    }

    /** Picks a resolution of the settings sheet's list. */
    private static void pick(StreamCaptureActivity a, String label) {
        RecyclerView list = a.findViewById(R.id.resolutions_selector_recycler_view);
        View surface = a.getSurfaceView();
        // Taps every row whose label matches, not only the first one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.res_label_text)).getText().toString().equals(label)) {
                item.findViewById(R.id.res_button).performClick();
            }
        }
        // Waits for the preview to restart, using the surface taken before the tap.
        restarted(a, surface);
    }

    private void setNetwork(NetworkInfo network) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        // The broadcast is sticky, so receivers registered later also see the new state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static String flashMode() {
        // Opens the back camera only to read its parameters. The finally block releases it even if
        // reading fails.
        Camera back = Camera.open(0);
        try {
            return back.getParameters().getFlashMode();
        } finally {
            back.release();
        }
    }
}
