package com.evtelix.mobile.stream.codec;

import android.media.MediaCodec;

import com.evtelix.mobile.stream.transport.Packet;

import java.nio.ByteBuffer;

/**
 * Copies the encoder's output buffers, one per call, into the payload of a packet. put() blocks
 * until the codec gives its next output or the buffer is closed.
 */
public class MediaCodecBuffer<T extends Packet> {

    /**
     * Each wait for output lasts at most 10 ms, so a close() is noticed within about that time.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;

    private final MediaCodec mMediaCodec;
    private final String mName;
    /**
     * Refilled by every put(), so it describes only the latest output.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Volatile, so a close() from another thread ends the loop in put().
     */
    private volatile boolean mClosed;

    public MediaCodecBuffer(MediaCodec mediaCodec, String name) {
        mMediaCodec = mediaCodec;
        mName = name;
    }

    public ByteBuffer put(T packet) throws MediaEncoderException {
        return put(packet, 0);
    }

    /**
     * Writes the next output at the given offset of the packet's payload buffer, leaving the
     * bytes before it free (e.g. 7 for an ADTS header). Returns that buffer with its position
     * after the data; getLastBufferInfo() then holds the codec's size, flags and timestamp.
     */
    public ByteBuffer put(T packet, int offset) throws MediaEncoderException {
        while (!mClosed) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, DEQUEUE_TIMEOUT_US);
            // Negative values: no output yet, or a format or buffer change; wait for data.
            if (index < 0) {
                continue;
            }
            ByteBuffer output = mMediaCodec.getOutputBuffer(index);
            // Limit before position: setting the position first would throw if it lay beyond the
            // old limit.
            output.limit(mBufferInfo.offset + mBufferInfo.size);
            output.position(mBufferInfo.offset);

            // Room for the free prefix plus the codec's bytes, e.g. 7 + 300 = 307.
            ByteBuffer payload = packet.getPayloadBuf(offset + mBufferInfo.size);
            payload.position(offset);
            payload.put(output);
            // Given back to the codec only after the copy, since its contents may be reused
            // afterwards.
            mMediaCodec.releaseOutputBuffer(index, false);
            return payload;
        }
        throw new MediaEncoderException(mName + ": codec buffer is closed");
    }

    /**
     * The same object that put() fills; read it before the next put().
     */
    public MediaCodec.BufferInfo getLastBufferInfo() {
        return mBufferInfo;
    }

    /**
     * Makes a waiting or later put() throw, so the wrapper thread can end.
     */
    public void close() {
        mClosed = true;
    }
}
