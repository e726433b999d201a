package com.evtelix.mobile.stream.codec.audio.aac;

import java.nio.ByteBuffer;

/**
 * Writes the 7-byte ADTS header (MPEG-4, no CRC) that lets a raw AAC frame be decoded on its own.
 */
public class ADTSPackeger {

    private static final int HEADER_LENGTH = 7;

    /**
     * Puts the header at the buffer's position, which advances by 7.
     *
     * @param packetSize      length of the AAC frame that follows the header
     * @param sampleRateIndex ADTS sampling frequency index, e.g. 4 for 44100 Hz
     * @param profile         audio object type, e.g. MediaCodecInfo.CodecProfileLevel.AACObjectLC (2)
     * @param channels        channel configuration, 1 for mono
     */
    public static void addADTStoBuffer(ByteBuffer buffer, int packetSize, int sampleRateIndex, int profile, int channels) {
        // The frame length field counts the header too.
        int frameLength = packetSize + HEADER_LENGTH;
        // 0xFFF sync word; 0xF1 also sets MPEG-4, layer 0 and protection absent, i.e. no CRC.
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xF1);
        // The profile is stored minus one in 2 bits; the channel configuration is split, top bit
        // here and low two bits in the next byte.
        buffer.put((byte) (((profile - 1) << 6) | (sampleRateIndex << 2) | (channels >> 2)));
        // The frame length has 13 bits spread over three bytes, at most 8191 including the header;
        // e.g. 307 gives 0, 38 and 0x7F in the low parts.
        buffer.put((byte) (((channels & 0x3) << 6) | (frameLength >> 11)));
        buffer.put((byte) ((frameLength & 0x7FF) >> 3));
        // 0x1F with the 0xFC that follows sets buffer fullness to 0x7FF (variable bit rate) and
        // one raw data block.
        buffer.put((byte) (((frameLength & 0x7) << 5) | 0x1F));
        buffer.put((byte) 0xFC);
    }
}
