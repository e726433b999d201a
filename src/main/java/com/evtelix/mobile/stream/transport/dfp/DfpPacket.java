/*
 * Holds one message of a binary framing protocol: a 10-byte protocol header (identifier, total
 * size, version, message type), a 40-byte media header for media messages, then payload and extra
 * payload bytes. Wrappers fill the payload through setBufferContentAndFlip or getPayloadBuf and
 * tag it with setBufferAttributes. getHeaderBuf then serializes the header, so attributes must be
 * set first. Multi-byte fields are written big-endian.
 */
package com.evtelix.mobile.stream.transport.dfp;

import com.evtelix.mobile.stream.transport.PacketBase;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DfpPacket extends PacketBase {
    private static final int HEADER_IDENTIFICATION = 0xD15130CA;
    private static final byte PROTOCOL_VERSION = 1;
    /**
     * 50 = 10 protocol bytes + 1 name-length byte + 32 name bytes + 1 media type + 2 frame type +
     * 4 frame size.
     */
    private static final int HEADER_LENGTH = 50;

    private String mDeviceName;
    protected byte[] mDeviceNameBytes;
    private MediaType mMediaType;
    protected MessageType mMessageType;
    private FrameType mFrameType;

    public enum MessageType {
        Result((byte) 0),
        Media((byte) 1),
        Auth((byte) 2),
        DeviceData((byte) 3);

        public byte getValue() {
            return this.type;
        }

        byte type;

        MessageType(byte type) {
            this.type = type;
        }
    }

    public enum MediaType {
        Video((byte) 1),
        Audio((byte) 2);

        public byte getValue() {
            return this.type;
        }

        byte type;

        MediaType(byte type) {
            this.type = type;
        }

        /**
         * Unknown values give null rather than an exception.
         */
        public static MediaType getByValue(byte value) {
            switch (value) {
                case 1:
                    return Video;
                case 2:
                    return Audio;
            }

            return null;
        }
    }

    public enum FrameType {
        Jpeg(1),
        H264I(2),
        H264P(3);

        public int getValue() {
            return this.type;
        }

        int type;

        FrameType(int type) {
            this.type = type;
        }

        public static FrameType getByValue(short value) {
            switch (value) {
                case 1:
                    return Jpeg;
                case 2:
                    return H264I;
                case 3:
                    return H264P;
            }
            return null;
        }
    }

    public DfpPacket() {
        super();
        mHeaderBuf = ByteBuffer.allocate(HEADER_LENGTH);
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public FrameType getFrameType() {
        return mFrameType;
    }

    /**
     * Always marks the message as Media, replacing any type a subclass constructor set.
     */
    public void setBufferAttributes(final String deviceName, final MediaType mediaType, final FrameType frameType) {
        setDeviceName(deviceName);
        mMediaType = mediaType;
        mFrameType = frameType;
        mMessageType = MessageType.Media;
    }

    protected void setDeviceName(final String deviceName) {
        // The padded name bytes are rebuilt only when the name changes; null is stored as an empty
        // name.
        if (mDeviceName == null || !mDeviceName.equals(deviceName)) {
            if (deviceName == null) {
                mDeviceName = "";
            } else {
                mDeviceName = deviceName;
            }
            // Fixed 32-byte field: the name is ASCII-encoded, cut at 32 bytes and zero-padded, so
            // "cam-01" gives 6 bytes followed by 26 zeros.
            mDeviceNameBytes = new byte[32];
            try {
                byte[] tempBytes = mDeviceName.getBytes("US-ASCII");
                System.arraycopy(tempBytes, 0, mDeviceNameBytes, 0, Math.min(tempBytes.length, mDeviceNameBytes.length));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void setBufferContentAndFlip(byte[] content) {
        mPayloadBuf = getPayloadBuf(content.length);
        mPayloadBuf.put(content);
        // flip leaves position 0 and limit at the content length even when getPayloadBuf returned
        // a larger reused buffer.
        mPayloadBuf.flip();
        mPayloadBuf.limit(content.length);
    }

    private void writeMediaHeader() {
        mHeaderBuf.clear();
        //skip protocol
        mHeaderBuf.position(10);

        int payloadSize = getPayloadSize();

        //Write device info
        mHeaderBuf.put((byte) mDeviceNameBytes.length);
        // The length byte just written is the padded array's size, 32, not the name's length.
        mHeaderBuf.put(mDeviceNameBytes);

        //media type
        mHeaderBuf.put(mMediaType.getValue());

        //frame type
        writeUInt16(mFrameType.getValue(), mHeaderBuf);

        //frame size
        writeUInt32(mHeaderBuf, payloadSize);

        //create total size
        int totalPayloadSize = mHeaderBuf.position() + payloadSize;

        //back to beggining
        mHeaderBuf.position(0);
        //write protocol with total payload size
        writeProtocolHeader(totalPayloadSize);
    }

    /**
     * Writes the 10-byte prefix from the start of mHeaderBuf and rewinds it. For media messages
     * the total is the header position, 50, plus the payload, e.g. 50 + 1200 = 1250.
     */
    protected void writeProtocolHeader(final int totalPayloadSize) {
        writeUInt32(mHeaderBuf, HEADER_IDENTIFICATION);
        writeUInt32(mHeaderBuf, totalPayloadSize);
        mHeaderBuf.put(PROTOCOL_VERSION);
        mHeaderBuf.put(mMessageType.getValue());
        mHeaderBuf.position(0);
    }

    /**
     * Extra payload bytes, such as the SPS, PPS and SEI the video wrapper attaches, count toward
     * the size the header advertises.
     */
    protected int getPayloadSize() {
        return mPayloadBuf.remaining() + getExtraPayloadLength();
    }

    /**
     * Big-endian: 0x00001234 becomes 00 00 12 34; each cast to byte keeps only the low eight bits
     * of the shifted value.
     */
    private void writeUInt32(ByteBuffer buffer, final int value) {
        // write big endian 4 byte value
        buffer.put((byte) (value >> 24));
        buffer.put((byte) (value >> 16));
        buffer.put((byte) (value >> 8));
        buffer.put((byte) (value & 0xFF));
    }

    /**
     * High byte then low, so frame type 3 is written as 00 03.
     */
    private void writeUInt16(final int value, ByteBuffer buffer) {
        writeUInt8(value >> 8, buffer);
        writeUInt8(value, buffer);
    }

    private void writeUInt8(final int value, ByteBuffer buffer) {
        buffer.put((byte) (value & 0xFF));
    }

    @Override
    public long getLength() {
        return getPayloadSize() + HEADER_LENGTH;
    }

    @Override
    public synchronized ByteBuffer getPayloadBuf(int size) {
        if (mPayloadBuf == null || mPayloadBuf.capacity() < size) {
            mPayloadBuf = ByteBuffer.allocate(size);
        } else {
            mPayloadBuf.clear();
        }
        return mPayloadBuf;
    }

    @Override
    public ByteBuffer getPayloadBufRef() {
        return mPayloadBuf;
    }

    @Override
    public ByteBuffer getHeaderBuf() {
        // The header is rebuilt on each call from the current payload and attributes.
        writeMediaHeader();
        return mHeaderBuf;
    }

    /**
     * The header written here has no timestamp field, so the delta is always 0 and the setter has
     * no effect.
     */
    @Override
    public int getTimestampDelta() {
        return 0;
    }

    @Override
    public void setTimestampDelta(int tsDelta) {

    }

    @Override
    public String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("Packet type: " + getType().name());
        info.append("\n");
        boolean startBytesIdFrame = false;
        if (mPayloadBuf.get(mPayloadBuf.position()) == 0 &&
                mPayloadBuf.get(mPayloadBuf.position() + 1) == 0 &&
                mPayloadBuf.get(mPayloadBuf.position() + 2) == 1) {
            startBytesIdFrame = true;
        }
        info.append("Payload type: " + (mPayloadBuf.get(mPayloadBuf.position() + 3) & 0x1F));
        info.append("\n");
        info.append("Payload start annex: " + (startBytesIdFrame));
        info.append("\n");
        info.append("Payload length: " + getPayloadBufRef().remaining());
        info.append("\n");
        info.append("Has extra payload: " + (!getExtraPayloadData().isEmpty()));
        info.append("\n");
        info.append("Extra payload length: " + getExtraPayloadData().size());
        info.append("\n");
        if (!getExtraPayloadData().isEmpty()) {
            int index = 1;
            for (byte[] extraData : getExtraPayloadData()) {
                startBytesIdFrame = false;
                if ((extraData[0] == 0 &&
                        extraData[1] == 0 &&
                        extraData[2] == 1)) {
                    startBytesIdFrame = true;
                }
                info.append("Extra payload " + index + " start annex: " + startBytesIdFrame);
                info.append("\n");
                info.append("Extra payload " + index + " type: " + (extraData[3] & 0x1F));
                info.append("\n");
                index += 1;
            }
        }
        info.append("\n");
        return info.toString();
    }
}
