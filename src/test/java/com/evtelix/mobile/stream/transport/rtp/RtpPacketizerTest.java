/*
 * Checks the RTP packetizer from codec output to the bytes on the wire. One test streams
 * microphone audio over a loopback socket and decodes each length-prefixed RTP packet down to its
 * ADTS header. Others drive an encoder directly through MediaCodecBuffer into a wrapper and read
 * the resulting packets back from the PacketBuffer. One checks that an empty codec buffer does not
 * stall audio, and another checks that H.264 parameter sets are split into their own packets, with
 * each IDR frame marking the buffer. The last two build single packets to check sequence-number
 * wrapping and the layout of the device-data packet.
 */
package com.evtelix.mobile.stream.transport.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.codec.MediaCodecBuffer;
import com.evtelix.mobile.stream.net.Address;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.Parameters;
import com.evtelix.mobile.stream.transport.StreamTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The RTP packetizer: audio and H.264 wrappers fed by a codec through MediaCodecBuffer, device data. */
@RunWith(RobolectricTestRunner.class)
public class RtpPacketizerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a bare RtpPacket whatever the type or payload, so the buffers fill with plain RTP
     * packets.
     */
    private static final PacketBuffer.PacketBuilder<RtpPacket> RTP = new PacketBuffer.PacketBuilder<RtpPacket>() {
        public RtpPacket build(Packet.Type type) {
            return new RtpPacket();
        }

        public RtpPacket build(Packet.Type type, Object payload) {
            return new RtpPacket();
        }
    };

    /** The 4-byte length, the 12-byte RTP header and the payload of a packet as it is written. */
    private static byte[] bytes(RtpPacket packet) {
        ByteBuffer header = packet.getHeaderBuf();
        ByteBuffer payload = packet.getPayloadBufRef();
        // The payload is copied to offset 16, straight after the 4-byte length and the 12-byte
        // header. The array matches the wire layout only when the header buffer holds exactly
        // those 16 bytes.
        byte[] b = new byte[header.remaining() + payload.remaining()];
        header.get(b, 0, header.remaining());
        payload.get(b, 16, payload.remaining());
        return b;
    }

    @Test
    public void microphoneAacGoesOutAsAdtsFramesWithRtpHeaders() throws Exception {
        PhoneDevice.setUp(app);
        StreamTransport<RtpPacket> transport = new StreamTransport<>(app,
                new PacketBuffer<>(RTP, Packet.Type.Audio), new PacketBuffer<>(RTP, Packet.Type.Video),
                RtpAudioPacketWrapper.class, RtpH264VideoPacketWrapper.class);
        PhoneDevice.startPreview(transport.getEncodeSession(), app);
        // Port 0 picks a free loopback port. The socket timeouts make a missing connection or
        // stalled stream fail the test instead of hanging it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            transport.start(new Address("127.0.0.1", server.getLocalPort(), false));
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (int sequence = 0; sequence < 3; sequence++) {
                    // Each packet arrives as a 4-byte length followed by that many bytes: the
                    // 12-byte RTP header plus the payload.
                    int length = in.readInt();
                    byte[] packet = new byte[length];
                    in.readFully(packet);
                    ByteBuffer b = ByteBuffer.wrap(packet);
                    // 0x80 is RTP version 2 with no padding, extension or CSRC entries.
                    assertEquals((byte) 0x80, b.get());
                    // Marker bit clear and payload type 96.
                    assertEquals(96, b.get());
                    // Sequence numbers start at 0 and go up by one per packet.
                    assertEquals(sequence, b.getShort());
                    int timestamp = b.getInt();
                    assertTrue(sequence == 0 ? timestamp == 0 : timestamp > 0);
                    // The synchronisation source field is 0.
                    assertEquals(0, b.getInt());
                    // ADTS: sync word, MPEG-4 AAC LC, the profile's 44100 Hz (index 4), mono, frame length
                    assertEquals(0xFFF1, b.getShort() & 0xFFFF);
                    assertEquals(0x50, b.get());
                    // Reads the 13-bit ADTS frame length. It takes the low 2 bits of the fourth
                    // header byte, all of the fifth and the top 3 bits of the sixth. Java
                    // evaluates the three get() calls left to right, so they read those bytes in
                    // order. For example, a 300-byte frame has 0, 37 and 4 in those fields:
                    // (0<<11)|(37<<3)|4 = 300.
                    int frameLength = ((b.get() & 3) << 11) | ((b.get() & 0xFF) << 3) | ((b.get() & 0xFF) >> 5);
                    // The ADTS length covers the whole frame, header included, which is the packet
                    // minus its 12-byte RTP header.
                    assertEquals(length - 12, frameLength);
                }
            }
        } finally {
            // Stops the stream even when an assertion fails, so the transport is not left running
            // into later tests.
            transport.stopStream();
        }
    }

    @Test
    public void emptyCodecBufferGoesBackToThePoolAndAudioGoesOn() throws Exception {
        PhoneDevice.setUp(app);
        PacketBuffer<RtpPacket> audio = new PacketBuffer<>(RTP, Packet.Type.Audio);
        // Only the audio buffer is given. The video side is null.
        RtpAudioPacketWrapper wrapper = new RtpAudioPacketWrapper(new EncodingContext<>(
                new PacketBuffer.BufferHolder<>(audio, null), PhoneDevice.startPreview(new EncodeSession<>(app), app), new Parameters()));
        MediaCodec encoder = PhoneDevice.encoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        wrapper.setMediaCodecBuffer(new MediaCodecBuffer<RtpPacket>(encoder, "aac"));
        wrapper.start();
        // The empty input comes first, so a wrapper that stopped on it would never write the
        // packet for the 3-byte input.
        PhoneDevice.queue(encoder, new byte[0], 1000);
        PhoneDevice.queue(encoder, new byte[]{1, 2, 3}, 2000);
        // Exactly one packet is written: the empty codec buffer produces none, and the non-empty
        // one that follows still gets through.
        assertTrue(PhoneDevice.runUntil(() -> audio.getInPacketsCount() == 1, 10000));
        wrapper.stop();
    }

    @Test
    public void h264ParametersAreSplitAndSentFirstAndTheIdrMarksTheBuffer() throws Exception {
        PhoneDevice.setUp(app);
        PacketBuffer<RtpPacket> video = new PacketBuffer<>(RTP, Packet.Type.Video);
        // Only the video buffer is given. Readers use the holder so the key-frame mark applies to
        // it.
        PacketBuffer.BufferHolder<RtpPacket> holder = new PacketBuffer.BufferHolder<>(null, video);
        RtpH264VideoPacketWrapper wrapper = new RtpH264VideoPacketWrapper(
                new EncodingContext<>(holder, new EncodeSession<RtpPacket>(app), new Parameters()));

        MediaCodec encoder = PhoneDevice.encoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240));
        wrapper.setMediaCodecBuffer(new MediaCodecBuffer<RtpPacket>(encoder, "avc"));
        wrapper.start();
        // NAL headers 0x67, 0x68 and 0x65 are H.264 types 7 (SPS), 8 (PPS) and 5 (IDR slice).
        byte[] sps = {0x67, 0x42, 0x00, 0x1E};
        byte[] pps = {0x68, (byte) 0xCE, 0x38};
        byte[] idr = {0x65, (byte) 0x88, 0x11, 0x22, 0x33};
        // SPS and PPS arrive together in one codec buffer, and the IDR arrives in the next.
        PhoneDevice.queue(encoder, join(sps, pps), 1000);
        PhoneDevice.queue(encoder, join(idr), 34000);

        byte[][] payloads = {sps, pps, idr};
        int[] timestamps = {-1, -1, 0};
        for (int round = 0; round < 2; round++) {
            // A separate variable is needed because the lambda can capture only an effectively
            // final value. Each round adds three packets to the count.
            int written = 3 * (round + 1);
            assertTrue(PhoneDevice.runUntil(() -> video.getInPacketsCount() == written, 10000));
            for (int i = 0; i < 3; i++) {
                RtpPacket packet = holder.acquireSimple(Packet.Type.Video);
                ByteBuffer b = ByteBuffer.wrap(bytes(packet));
                // The length prefix counts the 12-byte header plus the NAL unit without its start
                // code.
                assertEquals(12 + payloads[i].length, b.getInt());
                // 0x8060 is RTP version 2 with payload type 96.
                assertEquals(0x8060, b.getShort() & 0xFFFF);
                // Sequence numbers carry on across rounds: 0 to 2, then 3 to 5.
                assertEquals(3 * round + i, b.getShort());
                // Parameter-set packets carry an all-ones timestamp (-1), and the test expects 0
                // on the IDR in both rounds.
                assertEquals(timestamps[i], b.getInt());
                b.position(16);
                // Compares against the NAL unit as queued, so the start code added by join() must
                // not appear in the payload.
                assertArrayEquals(payloads[i], Arrays.copyOfRange(b.array(), 16, b.limit()));
                holder.release(Packet.Type.Video, packet);
            }
            if (round == 0) {
                // then one buffer holding SPS, PPS and the IDR together
                PhoneDevice.queue(encoder, join(sps, pps, idr), 68000);
            }
        }
        wrapper.stop();
        // Each of the two IDR frames reset the video buffer to its mark.
        assertEquals(2, video.getInstrumentation().resetsToMarkCount);
    }

    private static byte[] join(byte[]... units) {
        // 64 bytes is enough for the short units these tests join.
        ByteBuffer b = ByteBuffer.allocate(64);
        for (byte[] unit : units) {
            b.put(Packet.ANNEX_B_START_CODE).put(unit);
        }
        // Trims the array to the bytes actually written.
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void sequenceNumberWrapsAfter65535() {
        RtpPacket packet = new RtpPacket();
        packet.setBufferAttributes(96, 65537, 0, 0, 7);
        // A sequence number of 65537 is stored as its low 16 bits, 65537 - 65536 = 1. Offset 6 is
        // past the 4-byte length and the version and payload-type bytes.
        assertEquals(1, packet.getHeaderBuf().getShort(6));
    }

    @Test
    public void deviceDataPacketCarriesSessionAndLocationAsJson() throws Exception {
        RtpDeviceDataPacket packet = new RtpDeviceDataPacket(7);
        packet.update(12.5, -7.25);
        ByteBuffer b = ByteBuffer.wrap(bytes(packet));
        int length = b.getInt();
        // 0x8061 is RTP version 2 with payload type 97.
        assertEquals(0x8061, b.getShort() & 0xFFFF);
        assertEquals(1, b.getShort());
        assertEquals(-1, b.getInt());
        // The session id passed to the constructor fills the synchronisation source field.
        assertEquals(7, b.getInt());
        // The JSON body starts at offset 16 and runs for the length minus the 12 header bytes.
        String json = new String(b.array(), 16, length - 12, StandardCharsets.US_ASCII);
        assertTrue(json, json.contains("\"sessionId\":7") && json.contains("\"lat\":12.5") && json.contains("\"long\":-7.25"));
    }
}
