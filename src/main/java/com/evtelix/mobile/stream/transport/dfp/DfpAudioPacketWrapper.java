/*
 * Turns raw AAC frames from the encoder into ADTS-framed audio DfpPackets on a worker thread.
 * start launches run once. Each pass of run fills an empty packet from mMediaCodecBuffer behind a
 * gap for the header, writes the ADTS header into that gap, then either enqueues the packet or
 * recycles it. stop closes the codec buffer, interrupts the worker and waits for it, so a later
 * start spawns a fresh thread.
 */
package com.evtelix.mobile.stream.transport.dfp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.Log;

import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.codec.audio.aac.ADTSPackeger;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;

import java.nio.ByteBuffer;

public class DfpAudioPacketWrapper extends PacketWrapper<DfpPacket> implements Runnable {
    private static final String TAG = DfpAudioPacketWrapper.class.getSimpleName();

    private Thread thread;

    public DfpAudioPacketWrapper(EncodingContext context) {
        super(context, Packet.Type.Audio);
    }

    @Override
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void stop() {
        if (thread != null) {
            mMediaCodecBuffer.close();
            thread.interrupt();
            try {
                // join waits until run has returned, so clearing thread afterwards never leaves
                // two workers; an interrupt of the calling thread during the wait is swallowed.
                thread.join();
            } catch (InterruptedException ignore) {
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "AAC RTP packet wrapper started");
        String deviceName = getEncodingContext().getParameter("deviceName");
        int sampleRateIndex = getSession().getAudioSettings().samplingRate.getId();
        long lastPTS = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                DfpPacket packet = dequeueOutputPacket();
                // room reserved in front of the AAC frame for the ADTS header
                int headerSize = 7;
                ByteBuffer buffer = mMediaCodecBuffer.put(packet, headerSize);
                MediaCodec.BufferInfo lastBufferInfo = mMediaCodecBuffer.getLastBufferInfo();
                int packetSize = lastBufferInfo.size;
                buffer.position(0);
                // Written even for empty frames; such buffers are recycled below, not sent.
                ADTSPackeger.addADTStoBuffer(buffer, packetSize, sampleRateIndex, MediaCodecInfo.CodecProfileLevel.AACObjectLC, 1);
                if (packetSize > 0) {
                    long currentPTS = lastBufferInfo.presentationTimeUs;
                    // Frames with a zero timestamp, or one earlier than the previous frame, are
                    // recycled. lastPTS is updated even for recycled frames: with PTS 1000, then
                    // 900, then 950, the 900 frame is dropped but 950 is sent because it is
                    // compared with 900.
                    if (currentPTS != 0 && lastPTS <= currentPTS) {
                        // The limit covers header plus frame, so a 200-byte AAC frame gives a
                        // 207-byte packet read from position 0.
                        packetSize = packetSize + headerSize;
                        buffer.limit(packetSize);
                        buffer.position(0);
                        packet.setBufferAttributes(deviceName, DfpPacket.MediaType.Audio, DfpPacket.FrameType.H264I);
                        enqueueOutputPacket(packet);
                    } else {
                        recyclePacket(packet);
                    }
                    lastPTS = currentPTS;
                } else {
                    recyclePacket(packet);
                }
            }
        } catch (MediaEncoderException e) {
            // An encoder exception ends the loop while thread stays set, so start does nothing
            // until stop has run.
            e.printStackTrace();
        }
        Log.d(TAG, "Audio wrapper finished");
    }
}
