package com.evtelix.mobile.stream.codec;

import android.media.MediaCodec;

import com.evtelix.mobile.stream.transport.PacketWrapper;

/**
 * Base of the audio and video encoders: owns the MediaCodec whose output the packet wrapper
 * reads. configure() and start() run on the session's worker thread; start() stamps mStartWhen,
 * the base of the presentation timestamps, and calls encode().
 */
public abstract class MediaEncoder {

    protected MediaCodec mMediaCodec;
    /**
     * Volatile, because worker threads such as the audio record thread poll it.
     */
    protected volatile boolean isRunning;
    /**
     * System.nanoTime() at start, the same clock as the camera's SurfaceTexture timestamps.
     */
    protected long mStartWhen;

    private final PacketWrapper<?> mWrapper;

    public MediaEncoder(PacketWrapper<?> wrapper) {
        mWrapper = wrapper;
    }

    public PacketWrapper<?> getWrapper() {
        return mWrapper;
    }

    /**
     * Setup needed before start; nothing by default.
     */
    public void configure() {
    }

    public void start() {
        // Stamped before encode(), so the first timestamps are measured from this instant.
        mStartWhen = System.nanoTime();
        encode();
    }

    /**
     * Creates and starts the codec, hands it to the wrapper and sets isRunning.
     */
    public abstract void encode();

    /**
     * The wrapper is stopped first, so its thread no longer reads the codec when it is released.
     */
    public synchronized void stop() {
        // Cleared first, so loops that poll isRunning stop feeding the codec.
        isRunning = false;
        mWrapper.stop();
        // Null when encode() could not create a codec; a later stop() leaves the codec alone.
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    protected void handleErrorEvent(MediaEncoderException e) {
        // The session from the wrapper's encoding context receives every error.
        MediaEncoderListener listener = mWrapper.getEncodingContext().encodeSession;
        listener.onError(e);
    }

    public interface MediaEncoderListener {
        void onError(MediaEncoderException e);
    }
}
