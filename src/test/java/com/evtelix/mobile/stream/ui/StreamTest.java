/*
 * Drives streaming from the capture screen against a StandInServer: login, device data, audio
 * packets, the timer, stopping, errors shown on screen, and audio played back from the server. The
 * shared helpers store a configured cam1 in AppParams, open the activity and wait until its
 * preview runs on a surface PhoneDevice creates. record() clicks the record button and then sends
 * a location fix. Other tests drive EncodeSession on its own and check a VideoSettings bit rate.
 * The server's log lines, fetched by prefix through logged(), are the main evidence of what the
 * app sent.
 */
package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.StandInServer;
import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.video.VideoSettings;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/** Streaming to the server stand-in from the record button, and the talk-back. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    /**
     * The Robolectric application, used for the location service and as the context for the
     * session and views.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordLogsInSendsLocationAndAudioRunsTheTimerAndStopReturnsToReady() throws Exception {
        // cam1 has the password secret, so open() with "secret" logs in.
        try (StandInServer server = new StandInServer("--device", "cam1:secret")) {
            StreamCaptureActivity a = open(null, server.httpPort, server.streamPort, "secret");
            record(a);
            // The trailing space stops a line such as "#30" from counting as "#3"; reaching the
            // third audio packet means the stream runs.
            assertTrue(PhoneDevice.runUntil(() -> !server.logged("stream cam1: audio #3 ").isEmpty(), 30000));
            // Exactly one login line, so the app logged in only once for this stream.
            assertEquals(1, server.logged("login 'cam1' -> 0 ok").size());
            String location = server.logged("stream cam1: device-data").get(0);
            // The device-data line must carry PhoneDevice's latitude as a quoted JSON string.
            assertTrue(location, location.contains("\"lat\":\"" + PhoneDevice.LATITUDE + "\""));
            TextView timer = a.findViewById(R.id.timer_info_text);
            // The timer runs and is on screen: its view has grown back to the text's width.
            View timerView = a.findViewById(R.id.timerCenterView);
            // The pattern needs seconds 01 to 09, so at least one second has passed, for example
            // "00:03".
            boolean shown = PhoneDevice.runUntil(() -> timer.getText().toString().matches("\\d+:0[1-9]")
                    && timerView.getWidth() > 0, 10000);
            assertTrue(timer.getText() + ", width " + timerView.getWidth(), shown);

            // A second click on the record button stops the stream.
            a.getRecordButton().performClick();
            assertTrue(PhoneDevice.runUntil(() -> !server.logged("stream cam1: closed").isEmpty()
                    && a.findViewById(R.id.timerContainerView).getAlpha() == 0f, 10000));
            assertFalse(a.getStreamTransport().isRunning());
        }
    }

    @Test
    public void gpsOffWrongPasswordUnknownDeviceAndClosedPortAreShown() throws Exception {
        try (StandInServer server = new StandInServer("--device", "cam1:secret")) {
            // Opened with a wrong password so that the first real attempt fails at login.
            StreamCaptureActivity a = open(null, server.httpPort, server.streamPort, "wrong");
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // With GPS off the click is refused with a dialog; GPS is turned back on for the
            // attempts that follow.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            a.getRecordButton().performClick();
            assertEquals("Turn on the GPS location to start streaming.", SettingsAndChooserTest.dialogMessage());
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            // Each case returns the shown text so that a mismatch reports what appeared instead.
            assertEquals("Invalid password for device", recordAndShow(a, "Invalid password for device"));
            // A name the server does not know gives "Device not found".
            AppParams.setDeviceName("cam9");
            assertEquals("Device not found", recordAndShow(a, "Device not found"));
            try (ServerSocket s = new ServerSocket(0)) {
                // The stream port now points at a closed socket, so the connection is refused.
                AppParams.setStreamPort(s.getLocalPort());
            }
            assertEquals("Connection error", recordAndShow(a, "Connection error"));
        }
    }

    @Test
    public void audioTheServerSendsIsPlayedAndShowsTheVoiceIndicator() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // The listener counts bytes written to any AudioTrack. It is registered globally, so the
        // finally block removes it before other tests run.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        // With --echo-audio the server sends audio back to the device.
        try (StandInServer server = new StandInServer("--device", "cam1:secret", "--echo-audio")) {
            StreamCaptureActivity a = open(null, server.httpPort, server.streamPort, "secret");
            record(a);
            View voice = a.findViewById(R.id.voice_indicator_container);
            assertTrue(PhoneDevice.runUntil(() -> played.get() > 0 && voice.getVisibility() == View.VISIBLE, 30000));
            // Stops the stream before the server is closed.
            a.getRecordButton().performClick();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void anAudioOnlySessionStartsEncodingOnAFirstRunAndAMissingProfileEndsAPreviewWait() throws Exception {
        // The EncodeSession is driven directly here, without an activity.
        PhoneDevice.setUp(app);
        EncodeSession<Packet> session = new EncodeSession<>(app);
        AtomicInteger started = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        // The callback counts only encode starts and errors; the other events are ignored.
        session.setCallback(new EncodeSession.Callback() {
            @Override public void onError(MediaEncoderException e) { errors.incrementAndGet(); }
            @Override public void onEncoderConfigured(ProfileSettings profileSettings) { }
            @Override public void onPreviewStarted(ProfileSettings profileSettings) { }
            @Override public void onPreviewStopped() { }
            @Override public void onEncodeStarted() { started.incrementAndGet(); }
            @Override public void onEncodeStopped() { }
        });
        // An audio-only PacketWrapper whose start and stop do nothing, so no transport runs.
        session.configure(new PacketWrapper<Packet>(new EncodingContext<>(null, session, null), Packet.Type.Audio) {
            @Override public void start() { }
            @Override public void stop() { }
        }, null);
        SurfaceView view = new SurfaceView(app);
        session.startPreview(EncodeSession.Mode.VIDEO, view, true);
        session.startEncoding(1);
        // onEncodeStarted must fire exactly once.
        assertTrue(PhoneDevice.runUntil(() -> started.get() == 1, 10000));
        session.stopEncoding(false);

        // The back camera has no 1080p: the preview does not start, and a blocking caller returns.
        session.stopPreview();
        session.setPreferredQualityProfileId(CamcorderProfile.QUALITY_1080P);
        // The call runs on its own thread so that join(10000) can limit the wait instead of
        // hanging the test.
        Thread caller = new Thread(() -> session.startPreview(EncodeSession.Mode.VIDEO, view, true));
        caller.start();
        caller.join(10000);
        assertFalse(caller.isAlive());
        // Only the missing-profile failure counts as an error; the first audio-only run raised
        // none.
        assertEquals(1, errors.get());
        session.release();
    }

    @Test
    public void theBitRateForAQualityHoldsAbove21Mbps() {
        // At quality 100 the full 25000000 bit/s given to the constructor comes back.
        assertEquals(25000000, new VideoSettings(3840, 2160, 30, 25000000).getBitRateForQuality(100));
    }

    /** The capture screen with what is stored, once its preview runs. */
    static StreamCaptureActivity open(Intent intent) {
        // setup() runs create, start and resume; restarted with null then waits for the first
        // preview.
        StreamCaptureActivity a = Robolectric.buildActivity(StreamCaptureActivity.class, intent).setup().get();
        restarted(a, null);
        return a;
    }

    /** The capture screen of a configured app: the server's address, the chosen device cam1 and its password. */
    static StreamCaptureActivity open(Intent intent, int httpPort, int streamPort, String password) {
        // The settings are stored before the activity is built, so it reads them as it starts.
        PhoneDevice.setUp(RuntimeEnvironment.getApplication());
        AppParams.setAdminHost("127.0.0.1");
        AppParams.setAdminPort(httpPort);
        AppParams.setStreamPort(streamPort);
        AppParams.setDeviceName("cam1");
        AppParams.setDeviceAuthPassword(password);
        return open(intent);
    }

    /** The window system gives the new preview view its surface; the preview runs on it. */
    static void restarted(StreamCaptureActivity a, View old) {
        // With null any surface view passes; after a restart the view must differ from the old
        // one.
        assertTrue(PhoneDevice.runUntil(() -> a.getSurfaceView() != old, 20000));
        // PhoneDevice.createSurface supplies the surface so the preview can start on it.
        PhoneDevice.createSurface(a.getSurfaceView());
        // Ready means the session exists, previews, and the screen's controls are visible.
        assertTrue(PhoneDevice.runUntil(() -> a.getEncodeSession() != null && a.getEncodeSession().isPreviewing()
                && a.findViewById(R.id.screen_items_container).getVisibility() == View.VISIBLE, 60000));
        // Runs the main loop 300 ms more so work queued by the start settles.
        PhoneDevice.runUntil(() -> false, 300);
    }

    static void record(StreamCaptureActivity a) {
        a.getRecordButton().performClick();
        // The fix is sent after the click.
        PhoneDevice.sendFix(RuntimeEnvironment.getApplication());
    }

    private String recordAndShow(StreamCaptureActivity a, String expected) {
        // A click while streaming stops the stream, so the previous attempt must end first.
        PhoneDevice.runUntil(() -> !a.getStreamTransport().isRunning(), 10000);
        record(a);
        TextView message = a.findViewById(R.id.message_info_text);
        // The wait's result is ignored; the caller compares the returned text.
        PhoneDevice.runUntil(() -> message.getText().toString().equals(expected), 20000);
        return message.getText().toString();
    }
}
