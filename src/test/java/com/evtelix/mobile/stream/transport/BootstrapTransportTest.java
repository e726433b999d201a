package com.evtelix.mobile.stream.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.StandInServer;
import com.evtelix.mobile.stream.net.Address;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bootstrap's LPR and LWitness transports logging in to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapTransportTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lprTransportIsVideoOnlyAndLogsIn() throws Exception {
        try (StandInServer server = new StandInServer("--device", "cam1:secret")) {
            StreamTransport<DfpPacket> transport = Bootstrap.buildTransportForEvtelixLpr(context);
            transport.setParameter(StreamTransport.DEVICE_NAME_PARAM, "cam1");
            transport.setParameter(StreamTransport.DEVICE_PASSWORD_PARAM, "secret");
            transport.start(new Address("127.0.0.1", server.streamPort, false));

            assertTrue(PhoneDevice.runUntil(() -> !server.logged("login 'cam1' -> 0 ok").isEmpty(), 10000));
            // A null audio encoder beside a non-null video encoder is what makes this transport
            // video-only.
            assertNull(transport.getEncodeSession().getAudioEncoder());
            assertNotNull(transport.getEncodeSession().getVideoEncoder());
            transport.stopStream();
        }
    }

    @Test
    public void lwitnessTransportAnswersTheChallengeOnceItHasAStartLocation() throws Exception {
        // commit writes synchronously, so the registration is stored before the transports read
        // it; its JSON fields reappear in the device-data line checked below.
        context.getSharedPreferences("app_params", Context.MODE_PRIVATE).edit()
                .putString("lw_user_registration", "{\"userName\":\"Ana\",\"phone\":\"5550100\"}").commit();
        Location location = new Location("gps");
        location.setLatitude(12.5);
        location.setLongitude(-7.25);
        try (StandInServer server = new StandInServer("--lw")) {
            Address address = new Address("127.0.0.1", server.streamPort, false);
            LWStreamTransport noLocation = (LWStreamTransport) Bootstrap.buildTransportForEvtelixLWitness(context);
            DfpWireTest.Listener listener = new DfpWireTest.Listener();
            noLocation.setStreamTransportListener(listener);
            noLocation.start(address);
            assertTrue(PhoneDevice.runUntil(() -> !server.logged("lw challenge sent").isEmpty(), 10000));
            // peek leaves the error in the listener's queue. isRunning must also turn false, since
            // reporting the error is not the same as stopping.
            assertTrue(PhoneDevice.runUntil(() -> "Start location not set".equals(listener.errors.peek()) && !noLocation.isRunning(), 10000));

            LWStreamTransport transport = (LWStreamTransport) Bootstrap.buildTestEncodeSession(context);
            transport.setStartLocation(location);
            transport.start(address);

            assertTrue(PhoneDevice.runUntil(() -> !server.logged("device-data").isEmpty(), 10000));
            // Exactly one login line across both transports shows that the one without a location
            // never logged in, and the empty name shows that the second logs in without a device
            // name.
            assertEquals(1, server.logged("login").size());
            assertEquals(1, server.logged("login '' -> 0 ok").size());
            String deviceData = server.logged("device-data").get(0);
            // The logged line is the assertion message, so a failure shows what was actually sent;
            // the coordinates are expected as strings.
            assertTrue(deviceData, deviceData.contains("\"userName\":\"Ana\"") && deviceData.contains("\"phone\":\"5550100\"")
                    && deviceData.contains("\"lat\":\"12.5\"") && deviceData.contains("\"long\":\"-7.25\""));
            noLocation.stopStream();
            transport.stopStream();
        }
    }
}
