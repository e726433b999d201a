/*
 * configure() reads the session's audio settings and builds the recorder; it must run first, since
 * encode() uses both. encode() creates and starts the AAC codec, starts recording, gives the
 * wrapper a MediaCodecBuffer over the codec and starts it, then starts a thread that fills codec
 * input buffers with PCM. The codec's output is taken by the wrapper, not by this class. stop()
 * clears isRunning, waits for that thread, releases the recorder, then leaves the wrapper and
 * codec to the base class.
 */
package com.evtelix.mobile.stream.codec.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.evtelix.mobile.stream.codec.MediaCodecBuffer;
import com.evtelix.mobile.stream.codec.MediaEncoder;
import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.transport.PacketWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the microphone as mono 16-bit PCM and feeds it to an AAC LC encoder whose output the
 * wrapper packs. Recording runs on its own thread.
 */
public class AudioEncoder extends MediaEncoder {

    private static final long DEQUEUE_TIMEOUT_US = 10000;
    /**
     * One AAC frame: 1024 mono 16-bit samples.
     */
    private static final int FRAME_SIZE_BYTES = 1024 * 2;

    private AudioSettings mAudioSettings;
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;

    public AudioEncoder(PacketWrapper<?> wrapper) {
        super(wrapper);
    }

    @Override
    public void configure() {
        mAudioSettings = getWrapper().getEncodingContext().encodeSession.getAudioSettings();
        int sampleRate = mAudioSettings.samplingRate.getRate();
        // At least the platform minimum and at least four frames: 2048 × 4 = 8192 bytes when the
        // minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME_SIZE_BYTES * 4);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    @Override
    public void encode() {
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
            // The session is told and nothing is started; isRunning stays false.
            handleErrorEvent(new MediaEncoderException(e));
            return;
        }

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                mAudioSettings.samplingRate.getRate(), 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioSettings.bitRate);
        // Matches the read size below, so one input buffer holds one frame.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_SIZE_BYTES);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        mAudioRecord.startRecording();

        getWrapper().setMediaCodecBuffer(new MediaCodecBuffer<>(mMediaCodec, getClass().getSimpleName()));
        getWrapper().start();
        // Set before the thread starts, or record() would see false and return at once.
        isRunning = true;

        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, getClass().getSimpleName());
        mRecordThread.start();
    }

    /**
     * Reads a frame of PCM straight into each free codec input buffer, stamped with the time
     * since start in microseconds.
     */
    private void record() {
        while (isRunning) {
            int index = mMediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (index < 0) {
                continue;
            }
            ByteBuffer input = mMediaCodec.getInputBuffer(index);
            input.clear();
            // Reads at most one frame, fewer if the codec's buffer is smaller; a negative result
            // is an AudioRecord error code.
            int read = mAudioRecord.read(input, Math.min(input.remaining(), FRAME_SIZE_BYTES));
            if (read < 0) {
                handleErrorEvent(new MediaEncoderException("Microphone read failed: " + read));
                // Only this thread ends; the codec and recorder stay open until stop().
                return;
            }
            // Time since start, e.g. 20,000,000 ns elapsed gives 20000 µs.
            long presentationTimeUs = (System.nanoTime() - mStartWhen) / 1000;
            mMediaCodec.queueInputBuffer(index, 0, read, presentationTimeUs, 0);
        }
    }

    /**
     * The record thread ends before the recorder and, in super.stop(), the codec are released.
     */
    @Override
    public synchronized void stop() {
        // Cleared first so the record loop ends; each pass waits at most 10 ms for an input
        // buffer.
        isRunning = false;
        if (mRecordThread != null) {
            try {
                // The recorder must not be released while record() may still read from it.
                mRecordThread.join();
            } catch (InterruptedException ignored) {
            }
            mRecordThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        super.stop();
    }
}
