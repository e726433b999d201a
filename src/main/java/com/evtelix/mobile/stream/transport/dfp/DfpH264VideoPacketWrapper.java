package com.evtelix.mobile.stream.transport.dfp;

import android.media.MediaCodec;
import android.util.Log;

import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;
import com.evtelix.mobile.stream.transport.rtp.RtpPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

public class DfpH264VideoPacketWrapper extends PacketWrapper<DfpPacket> implements Runnable {
    private static final String TAG = DfpH264VideoPacketWrapper.class.getSimpleName();
    private static final String PROGUARD_DEBUG_TAG = "proguard_" + DfpH264VideoPacketWrapper.class.getSimpleName();
    private static final boolean DEBUG_PROGUARD = false;

    /**
     * Knuth-Morris-Pratt search over byte arrays, giving the first match index in linear time; the
     * pattern must be non-empty because pattern[0] is always read.
     */
    public static class KMPMatch {

        public int indexOf(byte[] data, byte[] pattern) {
            int[] failure = computeFailure(pattern);

            int j = 0;
            if (data.length == 0) return -1;

            for (int i = 0; i < data.length; i++) {
                while (j > 0 && pattern[j] != data[i]) {
                    j = failure[j - 1];
                }
                if (pattern[j] == data[i]) {
                    j++;
                }
                if (j == pattern.length) {
                    // j reaches the pattern length on the match's last byte, so subtracting length
                    // minus one gives its start: a 3-byte pattern ending at i=9 starts at 7.
                    return i - pattern.length + 1;
                }
            }
            return -1;
        }

        /**
         * failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
         * suffix; for bytes 1,2,1,2 the table is 0,0,1,2.
         */
        private int[] computeFailure(byte[] pattern) {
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

    public static class BufKMPMatch {
        /**
         * Scans the whole buffer from index 0, whatever the current position, then restores the
         * position. Moving one past each hit lets overlapping matches be found.
         */
        public ArrayList<Integer> occurrences(ByteBuffer data, byte[] pattern) {
            int originalPos = data.position();
            data.position(0);
            ArrayList<Integer> occurrences = new ArrayList<>();
            int lastPos = 0;
            while ((lastPos = indexOf(data, pattern)) != -1) {
                occurrences.add(lastPos);
                data.position(lastPos+1);
            }
            data.position(originalPos);
            return occurrences;
        }

        /**
         * Scans from the buffer's position to its limit with absolute gets, so the position is
         * left unchanged and the returned index is absolute; -1 means no match.
         */
        public int indexOf(ByteBuffer data, byte[] pattern) {
            int[] failure = computeFailure(pattern);
            int j = 0;
            if (data.limit() == 0) return -1;
            for (int i = data.position(); i < data.limit(); i++) {
                while (j > 0 && pattern[j] != data.get(i)) {
                    j = failure[j - 1];
                }
                if (pattern[j] == data.get(i)) {
                    j++;
                }
                if (j == pattern.length) {
                    return i - pattern.length + 1;
                }
            }
            return -1;
        }

        private int[] computeFailure(byte[] pattern) {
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

    private String mDeviceName;

    private Thread thread = null;

    /**
     * Latest parameter sets parsed from a type 7 or 8 buffer; they survive stop and start and are
     * attached to each later IDR frame.
     */
    private byte[] mSPSPacket;
    private byte[] mPPSPacket;

    private BufKMPMatch mKmpMatch;

    private boolean mDebugTypes = false;

    public DfpH264VideoPacketWrapper(EncodingContext encodingContext) {
        super(encodingContext, Packet.Type.Video);
        mKmpMatch = new BufKMPMatch();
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
                thread.join();
            } catch (InterruptedException ignore) {
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        mDeviceName = getEncodingContext().getParameter("deviceName");
        try {
            // On the very first run both caches are null and nothing is sent here.
            sendParameters();
            while (!Thread.currentThread().isInterrupted()) {
                bufferSend();
            }
        } catch (MediaEncoderException e) {
            e.printStackTrace();
        }
    }

    private void sendParameters() throws MediaEncoderException {
        DfpPacket.FrameType frameType = DfpPacket.FrameType.H264I;
        if (mSPSPacket != null) {
            DfpPacket packet = dequeueGuaranteedOutputPacket();
            packet.setBufferContentAndFlip(mSPSPacket);
            packet.setBufferAttributes(mDeviceName, DfpPacket.MediaType.Video, frameType);
            enqueueOutputPacket(packet);
            printProguardDebug(1, null);
        }
        if (mPPSPacket != null) {
            DfpPacket packet = dequeueGuaranteedOutputPacket();
            packet.setBufferContentAndFlip(mPPSPacket);
            packet.setBufferAttributes(mDeviceName, DfpPacket.MediaType.Video, frameType);
            enqueueOutputPacket(packet);
            printProguardDebug(2, null);
        }
    }

    /**
     * Formats bytes as upper-case hex, e.g. {1, -1} gives "[ 0x01 0xFF ]", since %02X prints a
     * negative byte as its unsigned value.
     */
    public static String printBytes(byte[] bytes) {
        StringBuilder bytesStr = new StringBuilder();
        bytesStr.append("[ ");
        for (byte b : bytes) {
            bytesStr.append(String.format("0x%02X ", b));
        }
        bytesStr.append("]");
        return bytesStr.toString();
    }

    /**
     * When true, a buffer starting with three zero bytes is read from index 1, and splitParameters
     * relies on that position of 1.
     */
    private boolean shortAnnexB = true;
    private void bufferSend() throws MediaEncoderException {
        DfpPacket packet = dequeueOutputPacket();
        ByteBuffer buffer = mMediaCodecBuffer.put(packet);
        MediaCodec.BufferInfo bufferInfo = mMediaCodecBuffer.getLastBufferInfo();
        printProguardDebug(3, null);
        int nalType;
        byte nalHeader = 0;
        // Three leading zeros mean the header follows a four-byte prefix, so it is read at index
        // 4; otherwise byte 0 is taken as the header.
        if ((buffer.get(0) == 0 && buffer.get(1) == 0 && buffer.get(2) == 0)) {
            nalHeader = buffer.get(4);
            buffer.position(shortAnnexB ? 1 : 0);
        } else {
            nalHeader = buffer.get(0);
            buffer.position(0);
        }
        printProguardDebug(4, null);
        buffer.limit(bufferInfo.size);
        // The low five bits hold the NAL unit type: header 0x65 gives 5 (IDR), 0x67 gives 7 (SPS),
        // 0x68 gives 8 (PPS).
        nalType = nalHeader & 0x1F; // parse the nal type
        boolean isIdFrame = false;
        // SEI and any type not listed leave isIdFrame false, so the packet goes out tagged as a P
        // frame.
        switch (nalType) {
            case 5: {
                debug(" !!!ID FOUND!!! " + nalHeader + "/" + nalType);
                if (mSPSPacket != null) {
                    packet.addExtraPayloadData(mSPSPacket, mPPSPacket);
                }
                isIdFrame = true;
            }
            break;
            case 7:
            case 8: {
                debug((nalType == 7 ? " !!!SPS FOUND!!! " : " !!!PPS FOUND!!! ") + nalHeader + "/" + nalType);
                isIdFrame = extractExtraPackets(buffer, packet);
                if (!isIdFrame) {
                    // extractExtraPackets has already recycled this packet, so it must not be
                    // enqueued.
                    return;
                }
            }
            break;
            case 6: {
                debug(" !!!SEI FOUND!!! " + nalHeader + "/" + nalType);
                //ignore for now
            }
            break;
        }
        printProguardDebug(5, null);
        DfpPacket.FrameType frameType;
        if (isIdFrame) {
            markBufferToCurrentPosition();
            frameType = DfpPacket.FrameType.H264I;
        } else {
            frameType = DfpPacket.FrameType.H264P;
        }
        printProguardDebug(6, null);
        packet.setBufferAttributes(mDeviceName, DfpPacket.MediaType.Video, frameType);
        printProguardDebug(7, null);
        enqueueOutputPacket(packet);
        printProguardDebug(8, null);
    }

    /**
     * Caches SPS and PPS first, then counts start codes across the whole buffer. With exactly
     * three, the payload is moved to begin at the third unit. With four or more, the bytes between
     * the third and fourth are copied out as a separate extra payload, and the payload begins at
     * the fourth. Fewer than three means only parameter sets arrived, so the packet is recycled,
     * false is returned and only the cache carries them on.
     */
    private boolean extractExtraPackets(ByteBuffer buffer, DfpPacket packet) throws MediaEncoderException {
        printProguardDebug(9, null);
        if (shortAnnexB) {
            splitParameters(buffer);
            printProguardDebug(10, null);
        } else {
            splitParameters4(buffer);
            printProguardDebug(11, null);
        }
        ArrayList<Integer> matches = mKmpMatch.occurrences(buffer, RtpPacket.ANNEX_B_START_CODE);
        if (matches.size() == 3) {

            if (mSPSPacket != null) {
                packet.addExtraPayloadData(mSPSPacket, mPPSPacket);
            }

            debug(" Found extra item!");
            //SEI
            buffer.position(matches.get(2) + (shortAnnexB ? 1 : 0));
            return true;
        } else if (matches.size() > 2) {
            if (mSPSPacket != null) {
                packet.addExtraPayloadData(mSPSPacket, mPPSPacket);
            }

            debug(" Found extra item!");
            //SEI
            int sei_start = matches.get(2) + (shortAnnexB ? 1 : 0);
            int sei_end = matches.get(3);
            byte[] seiPacket = new byte[sei_end - sei_start];
            // The absolute match indices are applied to buffer.array(), which relies on a heap
            // buffer whose content starts at array index 0.
            System.arraycopy(buffer.array(), sei_start, seiPacket, 0, seiPacket.length);
            packet.addExtraPayloadData(seiPacket);

            buffer.position(sei_end + (shortAnnexB ? 1 : 0));
            printProguardDebug(12, null);
        } else {
            recyclePacket(packet);
            printProguardDebug(13, null);
            return false;
        }
        return true;
    }

    private void debug(String s) {
        if (mDebugTypes) {
            Log.d(TAG, s);
        }
    }

    private void splitParameters4(ByteBuffer buffer) {
        int firstUnit = mKmpMatch.indexOf(buffer, Packet.ANNEX_B_START_CODE);
        // Takes bytes from the position up to the first start code's index as SPS and the rest as
        // PPS; using that index as a length holds only when the position is 0.
        mSPSPacket = new byte[firstUnit];
        buffer.get(mSPSPacket, 0, mSPSPacket.length);
        mPPSPacket = new byte[buffer.remaining()];
        buffer.get(mPPSPacket, 0, mPPSPacket.length);
    }

    /**
     * Splits at the first start code after the current position; the unit before it goes to SPS,
     * the unit after it, up to the next start code or the end, to PPS. A result of 0 or -1 keeps
     * the old values.
     */
    private void splitParameters(ByteBuffer buffer) {
        int firstUnit = mKmpMatch.indexOf(buffer, Packet.ANNEX_B_START_CODE);
        if (firstUnit <= 0) return;
        // firstUnit is absolute but reading starts at position 1, so firstUnit-1 bytes reach just
        // up to the start code: a code at index 20 yields 19 bytes, indices 1 to 19.
        mSPSPacket = new byte[firstUnit-1];
        buffer.get(mSPSPacket, 0, mSPSPacket.length);
        buffer.position(buffer.position()+1);
        int nextUnit = mKmpMatch.indexOf(buffer, Packet.ANNEX_B_START_CODE);
        mPPSPacket = new byte[(nextUnit == -1 ? buffer.limit() : nextUnit) - buffer.position()];
        buffer.get(mPPSPacket, 0, mPPSPacket.length);
    }

    private HashSet<Integer> usedProguardDebugIds = new HashSet<>();

    private String getProguardDebugTag(int debugId, String parameters) {
        if (usedProguardDebugIds.contains(debugId)) {
            throw new RuntimeException("Id " + debugId + " alreadt used in this class");
        }
        return PROGUARD_DEBUG_TAG
                + "_"
                + debugId
                + (parameters == null ? "" : "_" + parameters);
    }

    private void printProguardDebug(final int debugId, String parameters) {
        // DEBUG_PROGUARD is a compile-time false, so this returns at once. If it were enabled,
        // each id could be logged once per instance, and a repeated id would make
        // getProguardDebugTag throw.
        if (!DEBUG_PROGUARD) return;
        Log.e(getProguardDebugTag(debugId, parameters), "passed1 " + debugId);
        usedProguardDebugIds.add(debugId);
    }
}
