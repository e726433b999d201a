/*
 * Assembles stream transports. Each factory method creates fresh PacketBuffers that all share the
 * static evtelixPacketBuilder, and passes them to a transport constructor together with the DFP
 * wrapper classes for each stream. The LPR variant supplies only video, passing null for both the
 * audio buffer and the audio wrapper class. CamPro and LWitness supply both audio and video,
 * differing only in the transport class. buildTestEncodeSession returns the LWitness transport.
 */
package com.evtelix.mobile.stream;

import android.content.Context;

import com.evtelix.mobile.stream.transport.EvtelixStreamTransport;
import com.evtelix.mobile.stream.transport.LWStreamTransport;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.StreamTransport;
import com.evtelix.mobile.stream.transport.dfp.DfpAudioPacketWrapper;
import com.evtelix.mobile.stream.transport.dfp.DfpH264VideoPacketWrapper;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

/**
 * Factory methods that pair EvtelixStreamTransport or LWStreamTransport with packet buffers and
 * wrapper classes for each device flavour.
 */
public class Bootstrap {

    /**
     * Shared by every buffer created in this class; the one-argument build ignores the packet type
     * and returns a new DfpPacket, so audio and video buffers hold the same packet class.
     */
    public static PacketBuffer.PacketBuilder<DfpPacket> evtelixPacketBuilder = new PacketBuffer.PacketBuilder<DfpPacket>() {
        @Override
        public DfpPacket build(Packet.Type packetType) {
            return new DfpPacket();
        }

        @Override
        public DfpPacket build(Packet.Type packetType, Object opaque) {
            return null;
        }
    };

    public static StreamTransport buildTestEncodeSession(Context context) {
        return buildTransportForEvtelixLWitness(context);
    }

    public static StreamTransport<DfpPacket> buildTransportForEvtelixLpr(Context context) {
        // Nothing is shared between calls except the packet builder; each call gets its own
        // buffers and its own transport.
        PacketBuffer<DfpPacket> videoBuffer = new PacketBuffer<>(evtelixPacketBuilder, Packet.Type.Video);
        StreamTransport<DfpPacket> transport = new EvtelixStreamTransport(
                context,
                null,
                videoBuffer,
                null,
                DfpH264VideoPacketWrapper.class
        );
        return transport;
    }

    public static StreamTransport<DfpPacket> buildTransportForEvtelixCamPro(Context context) {
        PacketBuffer<DfpPacket> audioBuffer = new PacketBuffer<>(evtelixPacketBuilder, Packet.Type.Audio);
        PacketBuffer<DfpPacket> videoBuffer = new PacketBuffer<>(evtelixPacketBuilder, Packet.Type.Video);
        // The arguments go in this order: context, audio buffer, video buffer, audio wrapper
        // class, video wrapper class. Swapping two of them would pair a wrapper with the wrong
        // stream.
        StreamTransport<DfpPacket> transport = new EvtelixStreamTransport(
                context,
                audioBuffer,
                videoBuffer,
                DfpAudioPacketWrapper.class,
                DfpH264VideoPacketWrapper.class
        );
        return transport;
    }

    public static StreamTransport<DfpPacket> buildTransportForEvtelixLWitness(Context context) {
        PacketBuffer<DfpPacket> audioBuffer = new PacketBuffer<>(evtelixPacketBuilder, Packet.Type.Audio);
        PacketBuffer<DfpPacket> videoBuffer = new PacketBuffer<>(evtelixPacketBuilder, Packet.Type.Video);
        // Same buffers and wrappers as CamPro, handed to LWStreamTransport instead.
        StreamTransport<DfpPacket> transport = new LWStreamTransport(
                context,
                audioBuffer,
                videoBuffer,
                DfpAudioPacketWrapper.class,
                DfpH264VideoPacketWrapper.class
        );
        return transport;
    }

}
