/*
 * Runs one worker thread that turns encoded AAC buffers into RTP packets. Each pass takes a free
 * packet and has mMediaCodecBuffer copy the next encoder output into it, given the 7-byte ADTS
 * header size. It then writes the ADTS header from position 0. Buffers with data and a usable
 * timestamp are stamped with a frame number, an RTP timestamp and the session id, then queued; all
 * others are recycled. stop closes the codec buffer, interrupts the thread and waits for it to
 * end.
 */
package com.evtelix.mobile.stream.transport.rtp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.Log;

import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.codec.audio.aac.ADTSPackeger;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;

import java.nio.ByteBuffer;

public class RtpAudioPacketWrapper extends PacketWrapper<RtpPacket> implements Runnable
{
    private static final String TAG = RtpAudioPacketWrapper.class.getSimpleName();

    private Thread t;

    public RtpAudioPacketWrapper(EncodingContext context)
    {
        super(context, Packet.Type.Audio);
    }

    @Override
    public void start()
    {
        // A second start while the thread exists does nothing, so only one worker runs.
        if (t == null)
        {
            t = new Thread(this);
            t.start();
        }
    }

    @Override
    public void stop()
    {
        // A no-op when not started. An interrupt of the calling thread during join is swallowed,
        // and t is still cleared so that start can create a new thread.
        if (t != null)
        {
            mMediaCodecBuffer.close();
            t.interrupt();

            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
            }

            t = null;
        }
    }

    @Override
    public void run()
    {
        int sessionId;

        Log.d(TAG, "AAC RTP packet wrapper started");

        EncodeSession session = getSession();

        RtpPacket packet;
        int samplingRateId;
        int frameNumber = 0;
        ByteBuffer buffer;
        int size;
        long timestamp;
        long prevTimestamp = 0;
        MediaCodec.BufferInfo bufferInfo;

        sessionId = session.getSessionId();
        // Read once when the thread starts, so later changes to the audio settings do not reach
        // the ADTS headers of this run.
        samplingRateId = session.getAudioSettings().samplingRate.getId();

        try
        {
            // The loop ends on interrupt or when a MediaEncoderException is thrown.
            while (!Thread.currentThread().isInterrupted())
            {
                packet = dequeueOutputPacket();

                // 7 bytes: size of the ADTS header
                buffer = mMediaCodecBuffer.put(packet,
                                7);
                bufferInfo = mMediaCodecBuffer.getLastBufferInfo();
                size = bufferInfo.size;
                // Rewinding lets the ADTS header fill the 7 bytes reserved in front of the encoded
                // data.
                buffer.position(0);
                // aac_object_type 2 is MediaCodecInfo.CodecProfileLevel.AACObjectLC
                ADTSPackeger.addADTStoBuffer(buffer,
                                size,
                                samplingRateId,
                                MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                                1);

                if (size > 0)
                {
                    timestamp = bufferInfo.presentationTimeUs;

                    // Skip buffers with a zero timestamp or one older than the previous buffer
                    if ((timestamp != 0) && (prevTimestamp <= timestamp))
                    {
                        // The length grows to include the header. For example, a 200-byte AAC
                        // frame is sent with a limit of 207.
                        size += 7;
                        buffer.limit(size);
                        buffer.position(0);

                        // frameNumber counts only the packets actually sent. The RTP timestamp is
                        // derived by mTimestamp from the presentation time.
                        packet.setBufferAttributes(RtpPacket.RTP_PAYLOAD_TYPE_MEDIA,
                                        frameNumber,
                                        mTimestamp.updateInMicroSeconds(timestamp, mTimestampId),
                                        buffer.limit(),
                                        sessionId);
                        packet.setPresentationTimestampUs(timestamp);
                        frameNumber++;

                        enqueueOutputPacket(packet);
                    }
                    else
                    {
                        // Packet has bad timestamp, skip.
                        recyclePacket(packet);
                    }

                    // This also runs for skipped buffers. For example, with a previous time of
                    // 5000, a zero timestamp is skipped and lowers the baseline to 0, so a
                    // following 3000 is accepted.
                    prevTimestamp = timestamp;
                }
                else
                {
                    // Empty buffer, e.g. at the end of the stream: nothing to send.
                    recyclePacket(packet);
                }
            }
        }
        catch (MediaEncoderException e)
        {
            // The exception is printed and the thread finishes, so no more audio packets are
            // produced.
            e.printStackTrace();
        }
        Log.d(TAG, "Audio wrapper finished");
    }
}
