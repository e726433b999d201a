package com.evtelix.mobile.stream.transport.dfp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Login packet: the 10-byte protocol header, then the name length, the name in 32 bytes and the
 * 16-byte password digest. The server answers with a Result packet, the header and one code
 * byte: 0 ok, 1 device not found, 2 invalid password.
 */
public class DfpAuthRequestPacket extends DfpPacket {
    private static final int HEADER_LENGTH = 10;
    private static final int NAME_LENGTH = 32;

    public DfpAuthRequestPacket() {
        super();
        mMessageType = MessageType.Auth;
        mHeaderBuf = ByteBuffer.allocate(HEADER_LENGTH);
    }

    /**
     * The name is cut or padded to 32 bytes; its length byte counts the name's own bytes, at most
     * 32.
     */
    public void setAuthAttributes(String deviceName, byte[] passwordDigest) {
        setDeviceName(deviceName);
        // Counted in ASCII bytes and capped, so a 40-byte name gives a length of 32.
        int nameLength = Math.min(getDeviceName().getBytes(StandardCharsets.US_ASCII).length, NAME_LENGTH);
        // One length byte, 32 name bytes and the digest: 49 bytes for a 16-byte digest.
        mPayloadBuf = getPayloadBuf(1 + NAME_LENGTH + passwordDigest.length);
        mPayloadBuf.put((byte) nameLength);
        mPayloadBuf.put(mDeviceNameBytes);
        mPayloadBuf.put(passwordDigest);
        // Flipped so the payload reads from 0 to its end.
        mPayloadBuf.flip();
    }

    @Override
    public ByteBuffer getHeaderBuf() {
        // Cleared so that repeated calls rewrite the header from position 0.
        mHeaderBuf.clear();
        // The size field counts the 10 header bytes plus the payload.
        writeProtocolHeader(HEADER_LENGTH + getPayloadSize());
        return mHeaderBuf;
    }

    /**
     * Reads the code byte that follows the 10-byte header of the server's answer, read from
     * offset 0 of the buffer.
     */
    public int getAuthResult(ByteBuffer answer) {
        // An absolute get, so the answer's position is neither used nor moved. The & 0xFF keeps
        // the result in 0..255.
        return answer.get(HEADER_LENGTH) & 0xFF;
    }
}
