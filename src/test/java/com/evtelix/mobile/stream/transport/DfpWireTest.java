/*
 * Plays the server's side of DFP by hand on a local ServerSocket: it reads the bytes a transport
 * writes and answers with hand-built packets, and it runs DfpPacketParser over bytes made the same
 * way. A packet here is a 10-byte header followed by its payload; bytes 4 to 7 of the header hold
 * the whole packet's length, header included, and byte 9 holds the message type. Each test keeps
 * its transport in the field so close can stop it. One test instead feeds the packet wrappers from
 * PhoneDevice encoders and checks how H.264 parameter sets are separated from a key frame.
 */
package com.evtelix.mobile.stream.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.codec.MediaCodecBuffer;
import com.evtelix.mobile.stream.net.Address;
import com.evtelix.mobile.stream.net.Connection;
import com.evtelix.mobile.stream.transport.dfp.DfpAudioPacketWrapper;
import com.evtelix.mobile.stream.transport.dfp.DfpAuthRequestPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpH264VideoPacketWrapper;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpPacketParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** DFP bytes as the transports write them, read back as the server and the parser read them. */
@RunWith(RobolectricTestRunner.class)
public class DfpWireTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServerSocket server;
    private StreamTransport<DfpPacket> transport;

    @Before
    public void listen() throws Exception {
        // Port 0 picks a free loopback port, which address reads back for the transport to connect
        // to.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept then throws SocketTimeoutException after 10 s, so a test fails instead of hanging
        // when the transport never connects.
        server.setSoTimeout(10000);
    }

    @After
    public void close() throws Exception {
        // Tests that never assign transport leave it null.
        if (transport != null) {
            transport.stopStream();
        }
        server.close();
    }

    private Address address() {
        return new Address("127.0.0.1", server.getLocalPort(), false);
    }

    private static byte[] readPacket(DataInputStream in) throws Exception {
        // Reads the fixed 10-byte header, sizes the array from the big-endian int at offset 4,
        // then reads the rest into it; for a size of 59, 49 more bytes are read. The size must be
        // at least 10, the header's own length.
        byte[] header = new byte[10];
        in.readFully(header);
        int size = ByteBuffer.wrap(header, 4, 4).getInt();
        byte[] packet = Arrays.copyOf(header, size);
        in.readFully(packet, 10, size - 10);
        return packet;
    }

    /** An encoder that gives these outputs, 1 ms apart. */
    private static MediaCodec encoder(MediaFormat format, byte[]... outputs) throws Exception {
        MediaCodec codec = PhoneDevice.encoder(format);
        for (int i = 0; i < outputs.length; i++) {
            // Presentation times are 1000, 2000, … µs, so each output comes 1 ms after the one
            // before.
            PhoneDevice.queue(codec, outputs[i], 1000 * (i + 1));
        }
        return codec;
    }

    @Test
    public void wrappersKeepTheKeyFrameOutOfThePpsAndRecycleAnEmptyBuffer() throws Exception {
        // Without setUp there would be no encoders, cameras or profiles for the session to preview
        // with.
        PhoneDevice.setUp(RuntimeEnvironment.getApplication());
        EncodeSession<DfpPacket> session = PhoneDevice.startPreview(new EncodeSession<>(context), context);
        // Both buffers and the session go into one EncodingContext that both wrappers share; the
        // wrappers write their packets into these buffers.
        PacketBuffer<DfpPacket> audio = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Audio);
        PacketBuffer<DfpPacket> video = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Video);
        EncodingContext<DfpPacket> encoding = new EncodingContext<>(
                new PacketBuffer.BufferHolder<>(audio, video), session, new Parameters());
        DfpAudioPacketWrapper audioWrapper = new DfpAudioPacketWrapper(encoding);
        DfpH264VideoPacketWrapper videoWrapper = new DfpH264VideoPacketWrapper(encoding);

        // the AAC encoder gives an empty buffer, then a frame
        MediaCodec aac = encoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1),
                new byte[0], new byte[]{1, 2, 3});
        // the H.264 encoder gives SPS, PPS and a key frame in one buffer
        byte[] sps = {0, 0, 1, 0x67, 0x42, 0x00, 0x1E};
        byte[] pps = {0, 0, 1, 0x68, (byte) 0xCE, 0x38};
        byte[] idr = {0, 0, 1, 0x65, (byte) 0x88, 0x11};
        // The buffer is 22 bytes: each unit is prefixed with one extra zero, making four-byte
        // start codes, so 1+7+1+6+1+6. The assertions below expect each stored unit to begin with
        // the three-byte form.
        ByteBuffer units = ByteBuffer.allocate(22).put((byte) 0).put(sps).put((byte) 0).put(pps).put((byte) 0).put(idr);
        MediaCodec avc = encoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), units.array());
        audioWrapper.setMediaCodecBuffer(new MediaCodecBuffer<DfpPacket>(aac, "aac"));
        videoWrapper.setMediaCodecBuffer(new MediaCodecBuffer<DfpPacket>(avc, "avc"));
        audioWrapper.start();
        videoWrapper.start();
        // One audio packet from two AAC outputs shows that the empty buffer produced no packet.
        // The wrappers are stopped before the buffers are read.
        assertTrue(PhoneDevice.runUntil(() -> audio.getInPacketsCount() == 1 && video.getInPacketsCount() == 1, 10000));
        audioWrapper.stop();
        videoWrapper.stop();

        DfpPacket key = video.acquire();
        // The key frame's packet carries SPS and then PPS as extra payload, while its payload
        // holds only the IDR unit.
        assertArrayEquals(sps, key.getExtraPayloadData().get(0));
        assertArrayEquals(pps, key.getExtraPayloadData().get(1));
        byte[] payload = new byte[key.getPayloadBufRef().remaining()];
        key.getPayloadBufRef().get(payload);
        assertArrayEquals(idr, payload);
    }

    @Test
    public void loginCarriesNameAndSaltedDigestAndResultCodeIsReported() throws Exception {
        // Name and password are set before start, so the first packet the socket reads is the
        // login.
        transport = Bootstrap.buildTransportForEvtelixCamPro(context);
        transport.setParameter(StreamTransport.DEVICE_NAME_PARAM, "gate-cam");
        transport.setParameter(StreamTransport.DEVICE_PASSWORD_PARAM, "secret");
        Listener listener = new Listener();
        transport.setStreamTransportListener(listener);
        transport.start(address());

        try (Socket device = server.accept()) {
            byte[] login = readPacket(new DataInputStream(device.getInputStream()));
            ByteBuffer b = ByteBuffer.wrap(login);
            // The login holds the leading int, the size 59, a byte 1, the Auth type, 8 (the length
            // of "gate-cam"), a 32-byte padded name and a 16-byte digest: 4+4+1+1+1+32+16 = 59.
            assertEquals(0xD15130CA, b.getInt());
            assertEquals(59, b.getInt());
            assertEquals(1, b.get());
            assertEquals(DfpPacket.MessageType.Auth.getValue(), b.get());
            assertEquals(8, b.get());
            byte[] name = new byte[32];
            b.get(name);
            assertEquals("gate-cam", new String(name, StandardCharsets.US_ASCII).trim());
            byte[] digest = new byte[16];
            b.get(digest);
            assertArrayEquals(new EvtelixStreamTransport.AuthHelper("gate-cam", "secret").getMD5WithSalt(), digest);

            // This 11-byte result packet has a size field of 11 and ends with status 2, which the
            // transport reports as an invalid password through handleAuthError.
            byte[] result = {(byte) 0xD1, 0x51, 0x30, (byte) 0xCA, 0, 0, 0, 11, 1, 0, 2};
            device.getOutputStream().write(result);
            assertEquals("Invalid password for device", listener.errors.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void deviceDataAndMediaPacketsAreReadBackByTheParser() throws Exception {
        // Built directly from two buffers and the DFP wrapper classes; the first packet it writes
        // is asserted to be device data.
        transport = new StreamTransport<>(context,
                new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Audio),
                new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Video),
                DfpAudioPacketWrapper.class, DfpH264VideoPacketWrapper.class);
        Location location = new Location("gps");
        location.setLatitude(12.5);
        location.setLongitude(-7.25);
        // The coordinate is set before start and must appear in the device-data JSON.
        transport.updateCoordinate(location);
        transport.start(address());

        try (Socket device = server.accept()) {
            DataInputStream in = new DataInputStream(device.getInputStream());
            byte[] deviceData = readPacket(in);
            assertEquals(DfpPacket.MessageType.DeviceData.getValue(), deviceData[9]);
            // The JSON is everything after the 10-byte header.
            String json = new String(deviceData, 10, deviceData.length - 10, StandardCharsets.US_ASCII);
            assertTrue(json, json.contains("\"lat\":\"12.5\"") && json.contains("\"long\":\"-7.25\""));

            DfpPacket media = new DfpPacket();
            byte[] frame = {(byte) 0xFF, (byte) 0xF1, 1, 2, 3, 4, 5, 6, 7};
            media.setBufferContentAndFlip(frame);
            media.setBufferAttributes("gate-cam", DfpPacket.MediaType.Audio, DfpPacket.FrameType.H264I);
            // sendPacket writes to the accepted socket, and the next readPacket reads the whole
            // packet back.
            transport.sendPacket(media);
            byte[] mediaBytes = readPacket(in);

            // A capacity of 4 is enough for the single media packet the parser keeps.
            PacketBuffer<DfpPacket> received = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Audio, 4);
            DfpPacketParser parser = new DfpPacketParser(received);
            // Both packets go through the parser, but the first acquire returns the media packet
            // with its payload unchanged, so the device data is not queued.
            parser.readBytes(ByteBuffer.wrap(deviceData));
            parser.readBytes(ByteBuffer.wrap(mediaBytes));

            DfpPacket packet = received.acquire();
            assertEquals(DfpPacket.MediaType.Audio, packet.getMediaType());
            byte[] payload = new byte[packet.getPayloadBufRef().remaining()];
            packet.getPayloadBufRef().get(payload);
            assertArrayEquals(frame, payload);
        }
    }

    @Test
    public void loginAnswerInTwoPartsUnknownCodeAndLostConnectionAreReportedAndEndTheConnection() throws Exception {
        transport = Bootstrap.buildTransportForEvtelixCamPro(context);
        transport.setParameter(StreamTransport.DEVICE_NAME_PARAM, "gate-cam");
        Listener listener = new Listener();
        transport.setStreamTransportListener(listener);
        transport.start(address());
        try (Socket device = server.accept()) {
            readPacket(new DataInputStream(device.getInputStream()));
            OutputStream out = device.getOutputStream();
            // The 11-byte result arrives as 10 bytes and then, 300 ms later, the status byte, so
            // the transport must wait for the rest of the packet. The unlisted status 7 is
            // reported with its number.
            out.write(new byte[]{(byte) 0xD1, 0x51, 0x30, (byte) 0xCA, 0, 0, 0, 11, 1, 0});
            Thread.sleep(300);
            out.write(7);
            assertEquals("Authentication failed (status 7)", listener.errors.poll(10, TimeUnit.SECONDS));
            assertFalse(transport.isRunning());
        }

        // The same transport starts again after the failure and opens a new connection.
        transport.start(address());
        try (Socket device = server.accept()) {
            // A linger of 0 makes close reset the connection at once; the transport must report
            // some error and stop.
            device.setSoLinger(true, 0);
        }
        assertNotNull(listener.errors.poll(10, TimeUnit.SECONDS));
        assertFalse(transport.isRunning());
    }

    @Test
    public void lwitnessReadsAChallengeInTwoPartsAndARefusalEndsTheConnection() throws Exception {
        LWStreamTransport lw = (LWStreamTransport) Bootstrap.buildTransportForEvtelixLWitness(context);
        transport = lw;
        // A start location is set, even an empty one, so the transport answers the challenge
        // instead of stopping.
        lw.setStartLocation(new Location("gps"));
        Listener listener = new Listener();
        lw.setStreamTransportListener(listener);
        lw.start(address());
        try (Socket device = server.accept()) {
            byte[] secret = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
            DfpAuthRequestPacket challenge = new DfpAuthRequestPacket();
            challenge.setAuthAttributes("", secret);
            OutputStream out = device.getOutputStream();
            // The 59-byte challenge is split at the end of its header, 10 bytes and then 49, to
            // show that the reader waits for the rest.
            out.write(wire(challenge), 0, 10);
            Thread.sleep(300);
            out.write(wire(challenge), 10, 49);
            byte[] answer = readPacket(new DataInputStream(device.getInputStream()));
            // The answer's last 16 bytes, 43 to 59 after the 4+4+1+1+1+32 header and name fields,
            // must equal the client password derived from the secret.
            assertArrayEquals(new LWStreamTransport.AuthHelper().getClientPassword(secret), Arrays.copyOfRange(answer, 43, 59));

            // Same refusal as in the login test: status 2 is reported as an invalid password, and
            // the transport stops.
            out.write(new byte[]{(byte) 0xD1, 0x51, 0x30, (byte) 0xCA, 0, 0, 0, 11, 1, 0, 2});
            assertEquals("Invalid password for device", listener.errors.poll(10, TimeUnit.SECONDS));
            assertFalse(lw.isRunning());
        }
    }

    @Test
    public void parserReadsEveryPacketOfAChunkAndAHeaderSplitAcrossChunks() throws Exception {
        DfpAuthRequestPacket login16 = new DfpAuthRequestPacket(), login20 = new DfpAuthRequestPacket();
        login16.setAuthAttributes("a", new byte[16]);
        login20.setAuthAttributes("b", new byte[20]);
        DfpPacket a = new DfpPacket(), b = new DfpPacket();
        a.setBufferContentAndFlip(new byte[]{1, 2, 3});
        a.setBufferAttributes("cam-a", DfpPacket.MediaType.Audio, DfpPacket.FrameType.H264I);
        b.setBufferContentAndFlip(new byte[]{4, 5});
        b.setBufferAttributes("cam-b", DfpPacket.MediaType.Audio, DfpPacket.FrameType.H264I);
        byte[] second = wire(b);
        // One 200-byte chunk holds two logins, packet a, and the first 5 bytes of b, so b's header
        // is cut off before its 10 bytes are complete. flip makes the chunk readable from its
        // start.
        ByteBuffer chunk = ByteBuffer.allocate(200).put(wire(login16)).put(wire(login20)).put(wire(a)).put(second, 0, 5);
        chunk.flip();

        PacketBuffer<DfpPacket> received = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Audio, 4);
        DfpPacketParser parser = new DfpPacketParser(received);
        parser.readBytes(chunk);
        // The rest of b arrives as a second chunk, so the parser must keep the 5 bytes it already
        // has.
        parser.readBytes(ByteBuffer.wrap(Arrays.copyOfRange(second, 5, second.length)));

        // Only the two media packets reach the buffer, in order. The logins, with digests of 16
        // and 20 bytes, are read past without being queued.
        for (String name : new String[]{"cam-a", "cam-b"}) {
            DfpPacket packet = received.acquire();
            assertEquals(name, packet.getDeviceName());
            assertEquals(name.equals("cam-a") ? 3 : 2, packet.getPayloadBufRef().remaining());
        }
    }

    private static byte[] wire(DfpPacket packet) {
        // The payload is duplicated so the packet's own payload position stays as it is; put
        // advances the position of the header buffer it is given.
        ByteBuffer header = packet.getHeaderBuf(), payload = packet.getPayloadBufRef().duplicate();
        return ByteBuffer.allocate(header.remaining() + payload.remaining()).put(header).put(payload).array();
    }

    /** Collects the auth errors that a transport reports. */
    static class Listener implements StreamTransport.StreamTransportListener {
        /**
         * With a capacity of 4, add throws IllegalStateException once four errors are waiting
         * unread.
         */
        final BlockingQueue<String> errors = new ArrayBlockingQueue<>(4);

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void handleConnectionState(Connection.StateDescription state) {
        }

        @Override
        public void handleAuthError(Exception e) {
            // String.valueOf turns a null message into "null", so the queue, which rejects nulls,
            // still receives an entry.
            errors.add(String.valueOf(e.getMessage()));
        }

        @Override
        public void handleStreamError(Exception e) {
        }
    }
}
