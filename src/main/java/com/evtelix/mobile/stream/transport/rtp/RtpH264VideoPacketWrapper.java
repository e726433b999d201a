package com.evtelix.mobile.stream.transport.rtp;

import android.media.MediaCodec;
import android.util.Log;

import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Worker thread that wraps H.264 NAL units from the encoder into RTP packets. It strips the Annex
 * B start code and sends SPS and PPS as packets of their own.
 */
public class RtpH264VideoPacketWrapper extends PacketWrapper<RtpPacket> implements Runnable
{
    public static final String TAG = RtpH264VideoPacketWrapper.class.getSimpleName();

    private Thread t = null;

    private byte[] mSPSPacket;
    private byte[] mPPSPacket;
    private int mFrameNumber;
    private int mSessionId;
    private long mPresentationTimeUs;

    private int naluLength = 0;

    /**
     * When false, the per-type handling below is skipped. Every buffer is then sent with timestamp
     * 0 and never marked.
     */
    private boolean mTestTrimBuffer = true;
    private boolean mDebugTypes = false;

    private final BufKMPMatch mKmpMatch = new BufKMPMatch();


    public RtpH264VideoPacketWrapper(EncodingContext context)
    {
        super(context, Packet.Type.Video);
    }

    @Override
    public void start()
    {
        if(t == null)
        {
            t = new Thread(this);
            t.start();
        }
    }

    @Override
    public void stop()
    {
        if(t != null)
        {
            mMediaCodecBuffer.close();
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
            }
            t = null;
        }
    }

    /**
     * Must be called before start() for run() to send these first. An SPS buffer from the encoder
     * replaces both values.
     */
    public void setStreamParameters(byte[] pps, byte[] sps)
    {
        mPPSPacket = pps;
        mSPSPacket = sps;
    }

    /**
     * Parameter sets go out before any slice, so a receiver can decode from the first frame.
     */
    @Override
    public void run()
    {
        mSessionId = getSession().getSessionId();
        try
        {
            sendParameters();

            while (!Thread.currentThread().isInterrupted())
            {
                bufferSend();

            }
        }
        catch (MediaEncoderException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends SPS, then PPS, each with its own frame number and timestamp -1. The presentation time
     * is that of the last encoder buffer, which is 0 before the first one.
     */
    private void sendParameters() throws MediaEncoderException
    {
        RtpPacket packet;

        if (mSPSPacket != null)
        {
            packet = dequeueGuaranteedOutputPacket();
            packet.setPresentationTimestampUs(mPresentationTimeUs);
            packet.setBufferContentAndFlip(mSPSPacket);
            packet.setBufferAttributes(
                    RtpPacket.RTP_PAYLOAD_TYPE_MEDIA,
                    mFrameNumber, // frame number
                    -1, // timestamp
                    mSPSPacket.length,
                    mSessionId);
            enqueueOutputPacket(packet);
            mFrameNumber++;
        }

        if (mPPSPacket != null)
        {
            packet = dequeueGuaranteedOutputPacket();
            packet.setPresentationTimestampUs(mPresentationTimeUs);
            packet.setBufferContentAndFlip(mPPSPacket);
            packet.setBufferAttributes(
                    RtpPacket.RTP_PAYLOAD_TYPE_MEDIA,
                    mFrameNumber, // frame number
                    -1, // timestamp
                    mPPSPacket.length,
                    mSessionId);
            enqueueOutputPacket(packet);
            mFrameNumber++;
        }
    }

    // NalUnit types
    private static final int NALU_TYPE_P = 1; // Coded slice of a non-IDR picture
    private static final int NALU_TYPE_IDR = 5; // Coded slice of an IDR picture (AKA I Frame)
    private static final int NALU_TYPE_SEI = 6; // Supplemental enhancement information (SEI) sei_rbsp( )
    private static final int NALU_TYPE_SPS = 7; // Sequence parameter set. seq_parameter_set_rbsp( )
    private static final int NALU_TYPE_PPS = 8; // Picture parameter set pic_parameter_set_rbsp( )

    private void bufferSend() throws MediaEncoderException
    {
        ByteBuffer buffer;
        int timestamp = 0;
        boolean markBuffer = false;

        RtpPacket packet = dequeueOutputPacket();
        buffer = mMediaCodecBuffer.put(packet);
        MediaCodec.BufferInfo bufferInfo = mMediaCodecBuffer.getLastBufferInfo();

        // store presentation timestamp
        mPresentationTimeUs = bufferInfo.presentationTimeUs;

        if (mPresentationTimeUs < 0)
        {
            Log.e(TAG, "Presentation timestamp is bad. : " + mPresentationTimeUs);
        }

        // Advance the buffer position so that it does not contain annex B header (0 0 0 1 H264 NALU header))
        byte naluHeader;

        // Only a 4-byte start code is recognised. Byte 3 is not checked, and the NALU header is
        // read at index 4.
        if ((buffer.get(0) == 0) && (buffer.get(1) == 0) && (buffer.get(2) == 0))
        {
            naluHeader = buffer.get(4);
            // Advance buffer that have the annexB header (takes away the prefix [0, 0, 0, 1])
            buffer.position(4);
            // The length excludes the prefix. A 1000-byte buffer gives 996 bytes starting at
            // position 4.
            naluLength = bufferInfo.size - 4;
        }
        else
        {
            // No annex B prefix, the NALU header is the first byte
            naluHeader = buffer.get(0);
            naluLength = bufferInfo.size;
            buffer.position(0);
        }
        buffer.limit(bufferInfo.size);

        // Check the type of nalu.
        byte type;

        // The low 5 bits hold nal_unit_type, e.g. 0x65 gives 5 (IDR) and 0x67 gives 7 (SPS).
        type = (byte) (naluHeader & 0x1F);

        if (mTestTrimBuffer)
        {
            switch (type)
            {
                case NALU_TYPE_P:    // Coded slice of a non-IDR picture (aka P mode)
                    debug( " !!!P FOUND!!! " + naluHeader + "/" + type);
                    debug( " !!!OTHER FOUND!!! " + naluHeader + "/"+type);
                    break;

                case NALU_TYPE_SEI:    // Supplemental enhancement information (SEI) sei_rbsp( )
                    debug( " !!!SEI FOUND!!! " + naluHeader + "/"+type);
                    timestamp = -1;
                    break;

                case NALU_TYPE_IDR:    // Coded slice of an IDR picture (AKA I Frame) slice_layer_without_partitioning_rbsp( )
                    markBuffer = true;

                    debug( " !!!ID FOUND!!! " + naluHeader + "/"+type);
                    break;

                // Position is 4 here, just after the prefix, which splitParameters relies on.
                case NALU_TYPE_SPS:    // Sequence parameter set. seq_parameter_set_rbsp( )
                    debug( " !!!SPS FOUND!!! " + naluHeader + "/"+type);
                    splitParameters(buffer);

                    sendParameters();

                    // The indexes cover the whole buffer, counting from 0. For 00 00 00 01 +
                    // 10-byte SPS + 00 00 00 01 + 4-byte PPS + 00 00 00 01 + slice, they are 0, 14
                    // and 22. A third match means a slice follows the PPS, and it is sent from 26
                    // and marked.
                    ArrayList<Integer> indexes = mKmpMatch.occurrences(buffer, RtpPacket.ANNEX_B_START_CODE);

                    if (indexes.size() > 2)
                    {
                        debug( " Found extra item!");
                        buffer.position( indexes.get(2) + 4 );
                        naluLength = buffer.remaining();
                        markBuffer = true;
                    }
                    else
                    {
                        // The frame number is not advanced for this buffer, since sendParameters
                        // already counted the SPS and PPS.
                        recyclePacket(packet);
                        // do not enqueue another SPS because the call above already did this
                        return;
                    }

                    break;

                case NALU_TYPE_PPS:    // Picture parameter set pic_parameter_set_rbsp( )
                    debug( " !!!PPS FOUND!!! " + naluHeader + "/"+type);
                    timestamp = -1;
                    break;

                default:
                    debug( " !!!OTHER FOUND!!! " + naluHeader + "/"+type);
                    break;
            }
        }

        packet.setBufferAttributes(
                RtpPacket.RTP_PAYLOAD_TYPE_MEDIA,
                mFrameNumber, // frame number
                timestamp, // timestamp
                naluLength,
                mSessionId);
        packet.setPresentationTimestampUs(mPresentationTimeUs);
        mFrameNumber++;

        if (markBuffer)
        {
            markBufferToCurrentPosition();
        }

        enqueueOutputPacket(packet);
    }

    private void debug(String msg)
    {
        if (mDebugTypes)
        {
            Log.d(TAG, msg);
        }
    }
    /**
     * Splits an SPS buffer into SPS and PPS. Expects the position just past the leading 4-byte
     * start code and a second start code after the SPS.
     */
    private void splitParameters(ByteBuffer sps)
    {
        // Search for the next start code using the KMP string matching algorithm.
        int startCodeLength = RtpPacket.ANNEX_B_START_CODE.length;
        int index = mKmpMatch.indexOf(sps, RtpPacket.ANNEX_B_START_CODE);
        // indexOf returns an absolute index, so with position 4 a match at 14 gives a 10-byte SPS.
        final int spsSize = index - startCodeLength;

        mSPSPacket = new byte[spsSize];

        sps.get(mSPSPacket, 0, mSPSPacket.length);
        // Advance buffer to skip the start code
        sps.position(sps.position() + startCodeLength);
        // The PPS ends at the next start code (e.g. an IDR slice in the same buffer) or at the limit
        int next = mKmpMatch.indexOf(sps, RtpPacket.ANNEX_B_START_CODE);
        // The size is measured from the current position, which is the first PPS byte.
        mPPSPacket = new byte[(next == -1 ? sps.limit() : next) - sps.position()];
        sps.get(mPPSPacket, 0, mPPSPacket.length);
    }

    /**
     * KMP search over a ByteBuffer. Indexes are absolute, and the pattern must not be empty.
     */
    public static class BufKMPMatch {
        /**
         * Lists every match from index 0 to the limit, overlapping ones included, since the search
         * restarts at i + 1. The caller's position is restored.
         */
        public ArrayList<Integer> occurrences(ByteBuffer buffer, byte[] pattern) {

            final int pos = buffer.position();
            buffer.position(0);

            ArrayList<Integer> indexList = new ArrayList<>();
            int i = 0;

            while ((i = indexOf(buffer, pattern)) != -1) {
                indexList.add(i);
                buffer.position(i + 1);
            }

            buffer.position(pos);
            return indexList;
        }

        /**
         * Searches from the current position to the limit and returns the absolute start of the
         * first match, or -1. The position is not moved.
         */
        public int indexOf(ByteBuffer buffer, byte[] pattern) {
            int[] failure = computeFailure(pattern);

            if (buffer.limit() == 0) return -1;

            int j = 0;

            for (int i=buffer.position(); i < buffer.limit(); i++) {
                while (j > 0 && pattern[j] != buffer.get(i)) {
                    j = failure[j - 1];
                }

                if (pattern[j] == buffer.get(i)) {
                    j++;
                }

                if (j == pattern.length) {
                    return i - pattern.length + 1;
                }
            }

            return -1;
        }

        /**
         * Computes the failure function using a boot-strapping process,
         * where the pattern is matched against itself.
         */
        private int [] computeFailure(byte[] pattern) {
            // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also
            // its suffix. For {0, 0, 0, 1} the result is {0, 1, 2, 0}.
            int[] failure = new int[pattern.length];

            int j = 0;

            for (int i = 1; i < pattern.length; i++) {

                while (j > 0 && pattern[j] != pattern[i]) {
                    j = failure[j - 1];
                }

                if (pattern[j] == pattern[i]) {
                    j++;
                }

                failure[i] = j;
            }

            return failure;
        }
    }

    /**
     * This class implements the Knuth-Morris-Pratt string matching algorithm
     * over an array, find the index of a pattern in a given text
     */
    public static class KMPMatch {
        /**
         * @param text  The text to be searched
         */
        public int indexOf(byte[] text, byte[] pattern) {
            // Returns the start index of the first match, or -1 when there is none or the text is
            // empty.
            final int[] failure = computeFailure(pattern);

            if(text.length == 0) return - 1;
            int j = 0;

            for (int i = 0; i < text.length; i++) {
                while (j > 0 && pattern[j] != text[i]) {
                    j = failure[j - 1];
                }

                if (pattern[j] == text[i]) {
                    j++;
                }

                if (j == pattern.length) {
                    return i - pattern.length + 1;
                }
            }

            return - 1;
        }

        /**
         * Computes the failure function using a boot-strapping process,
         * where the pattern is matched against itself.
         */
        private int [] computeFailure(byte[] pattern) {
            int[] failure = new int[pattern.length];

            int j = 0;
            for (int i = 1; i < pattern.length; i++) {
                while (j > 0 && pattern[j] != pattern[i]) {
                    j = failure[j - 1];
                }

                if (pattern[j] == pattern[i]) {
                    j++;
                }

                failure[i] = j;
            }

            return failure;
        }
    }
}
