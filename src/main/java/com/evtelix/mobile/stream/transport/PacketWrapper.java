package com.evtelix.mobile.stream.transport;

import android.util.Log;

import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.codec.MediaCodecBuffer;
import com.evtelix.mobile.stream.codec.MediaEncoderException;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Abstract packet wrapper responsible for dealing with media packets of a
 * single type, audio or video, through the packet buffer of the encoding
 * context. Implementations provide the start() and stop() methods.
 * 
 * If dequeueing an output packet fails, the wrapper is stopped using the
 * stop() method.
 * 
 * @param <T>
 */
public abstract class PacketWrapper<T extends Packet> {

    protected MediaCodecBuffer mMediaCodecBuffer = null;
    private PacketBuffer<T> getPacketBuffer() {
        return mEncodingContext.getBufferByType(mType);
    }
    private Packet.Type mType;
    private EncodingContext mEncodingContext;
    private final static String TAG = PacketWrapper.class.getSimpleName();
    protected final Timestamp mTimestamp;
    protected final int mTimestampId;
    public PacketWrapper(EncodingContext encodingContext, Packet.Type type) {
        this.mType = type;
        this.mEncodingContext = encodingContext;
        mTimestamp = Timestamp.create();
        // Small random id in 0..9.
        mTimestampId = new Random().nextInt(10);
    }

    public Packet.Type getType() {
        return mType;
    }
    protected EncodeSession getSession() {
        return mEncodingContext.encodeSession;
    }


    public abstract void start();

    public abstract void stop();

    /**
     * Returns the encoding context holding the packet buffers.
     * 
     * @return
     */
    public EncodingContext getEncodingContext() {
        return mEncodingContext;

    }
    
    public void setMediaCodecBuffer(MediaCodecBuffer buffer) {
        mMediaCodecBuffer = buffer;
    }
    public void markBufferToCurrentPosition() {
        mEncodingContext.bufferHolder.markPosition();
    }

    /**
     * Returns a fresh packet outside the ring; the ring slots and the read cursor are not used.
     */
    public T dequeueGuaranteedOutputPacket () throws MediaEncoderException {
        return getPacketBuffer().dequeueGuaranteed();
    }

    /**
     * Dequeue a packet from the packet buffer, waiting up to one second.
     * 
     * @return
     * @throws MediaEncoderException
     */
    public T dequeueOutputPacket() throws MediaEncoderException {

        try {

            return getPacketBuffer().dequeue(1, TimeUnit.SECONDS);
        } catch (PacketBufferException e) {
            e.printStackTrace();
            Log.e(TAG, "Stopping due to error " + e.getMessage());
            stop();
            throw new MediaEncoderException(e.getMessage());
        }
    }

    public void recyclePacket(T packet) {
        getPacketBuffer().recycle(packet);
    }
    public void enqueueOutputPacket(T packet) {
        getPacketBuffer().enqueue(packet);
    }
}
