package com.evtelix.mobile.stream.codec.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketBufferException;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the audio that the server sends: a worker thread takes the ADTS framed AAC packets that
 * DfpPacketParser puts into the buffer, decodes them and writes the PCM to an AudioTrack, until
 * the end of the stream is signalled.
 */
public class DFPAudioDecoderAutoPipedPCM {

    private static final String TAG = DFPAudioDecoderAutoPipedPCM.class.getSimpleName();

    private static final long DEQUEUE_TIMEOUT_US = 10000;
    private static final int EMPTY_BUFFER_WAIT_MS = 10;

    private final PacketBuffer<DfpPacket> mPacketBuffer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Volatile, because setIsEOStream is called from another thread.
     */
    private volatile boolean mIsEOStream;

    private MediaCodec mDecoder;
    private AudioTrack mAudioTrack;

    public DFPAudioDecoderAutoPipedPCM(PacketBuffer<DfpPacket> packetBuffer) {
        mPacketBuffer = packetBuffer;
    }

    /**
     * Starts the worker thread and returns at once.
     */
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, TAG).start();
    }

    /**
     * The worker stops at its next check, even while it waits for an input buffer, and releases
     * the codec and track itself.
     */
    public void setIsEOStream(boolean isEOStream) {
        mIsEOStream = isEOStream;
    }

    private void decode() {
        try {
            // Once end of stream is set, the loop ends and release() runs on this thread.
            while (!mIsEOStream) {
                byte[] frame = nextFrame();
                if (frame == null) {
                    // Output that is already decoded keeps playing while no input arrives.
                    drainOutput();
                    Thread.sleep(EMPTY_BUFFER_WAIT_MS);
                    continue;
                }
                // The decoder is set up from the first frame's header.
                if (mDecoder == null && !configure(frame)) {
                    // Frames that come before a usable header are dropped.
                    continue;
                }
                queueFrame(frame);
                drainOutput();
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Audio decoding stopped: " + e);
        } finally {
            release();
        }
        Log.d(TAG, "Audio decoder finished");
    }

    /**
     * Payload of the next audio packet, or null when the buffer has none.
     */
    private byte[] nextFrame() {
        DfpPacket packet;
        try {
            // A PacketBufferException is treated as an empty buffer.
            packet = mPacketBuffer.acquire();
        } catch (PacketBufferException e) {
            return null;
        }
        byte[] frame = null;
        if (packet.getMediaType() == DfpPacket.MediaType.Audio) {
            // Copied out, because the packet is released right afterwards; duplicate() leaves the
            // packet's own position alone.
            ByteBuffer payload = packet.getPayloadBufRef().duplicate();
            frame = new byte[payload.remaining()];
            payload.get(frame);
        }
        // A packet that is not audio also yields null, so the loop waits 10 ms just as for an
        // empty buffer.
        mPacketBuffer.release(packet);
        return frame;
    }

    private static boolean isAdts(byte[] frame) {
        // Checks the 12-bit sync word 0xFFF, and that there are bytes after a 7-byte header.
        return frame.length > 7 && (frame[0] & 0xFF) == 0xFF && (frame[1] & 0xF0) == 0xF0;
    }

    /**
     * Reads object type, sampling index and channels from the ADTS header and starts a decoder
     * with the matching AudioSpecificConfig, and an AudioTrack for its PCM. False when the frame
     * has no ADTS header.
     */
    private boolean configure(byte[] frame) throws IOException {
        if (!isAdts(frame)) {
            return false;
        }
        // The masks undo the sign extension of Java bytes. For an LC, 44100 Hz mono header from
        // ADTSPackeger, byte 2 is 0x50, which gives object type 2 and index 4, and channels is 1.
        int objectType = ((frame[2] >> 6) & 0x3) + 1;
        int sampleRateIndex = (frame[2] >> 2) & 0xF;
        int channels = ((frame[2] & 0x1) << 2) | ((frame[3] >> 6) & 0x3);
        AudioSettings.SamplingRate samplingRate = AudioSettings.SamplingRate.fromId(sampleRateIndex);
        // Indexes 13 to 15 have no rate, so the frame is dropped.
        if (samplingRate == null) {
            return false;
        }

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                samplingRate.getRate(), channels);
        // AudioSpecificConfig is 5 bits object type, 4 bits index, 4 bits channels and 3 zero
        // bits, e.g. (2<<11)|(4<<7)|(1<<3) = 0x1208, i.e. bytes 0x12 0x08.
        int config = (objectType << 11) | (sampleRateIndex << 7) | (channels << 3);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
        mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        mDecoder.configure(format, null, null, 0);
        mDecoder.start();

        // Any channel count other than 1 is played as stereo.
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(samplingRate.getRate(), channelMask,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate.getRate(), channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
        return true;
    }

    /**
     * Queues the frame without its ADTS header (7 bytes, 9 with CRC), draining output while the
     * decoder has no free input buffer.
     */
    private void queueFrame(byte[] frame) {
        if (!isAdts(frame)) {
            return;
        }
        // A protection_absent bit of 1 means no CRC and a 7-byte header; 0 means 9 bytes.
        // ADTSPackeger writes 1.
        int headerLength = (frame[1] & 0x1) == 0 ? 9 : 7;
        int length = frame.length - headerLength;
        // If end of stream is set while waiting, the frame is dropped.
        while (!mIsEOStream) {
            int index = mDecoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = mDecoder.getInputBuffer(index);
                input.clear();
                input.put(frame, headerLength, length);
                // Timestamps come from the clock at queueing time, not from the stream.
                mDecoder.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
                return;
            }
            drainOutput();
        }
    }

    /**
     * Writes every decoded buffer that is ready to the AudioTrack.
     */
    private void drainOutput() {
        if (mDecoder == null) {
            return;
        }
        int index;
        // With a timeout of 0 the loop ends as soon as nothing is ready.
        while ((index = mDecoder.dequeueOutputBuffer(mBufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Format and buffer changes need nothing here.
            if (index < 0) {
                continue;
            }
            ByteBuffer output = mDecoder.getOutputBuffer(index);
            byte[] pcm = new byte[mBufferInfo.size];
            output.position(mBufferInfo.offset);
            output.get(pcm);
            mDecoder.releaseOutputBuffer(index, false);
            // In MODE_STREAM this write blocks until the track has taken all bytes, which paces
            // decoding to playback.
            mAudioTrack.write(pcm, 0, pcm.length);
        }
    }

    private void release() {
        // Both are null-checked, since configure() may never have succeeded.
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
}
