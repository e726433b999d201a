/*
 * Reassembles packets from a binary stream that arrives in chunks of any size. readBytes adds each
 * chunk to any bytes left unread by earlier calls. It reads the 10-byte big-endian header once
 * into currentPacket, then waits until the packet body is buffered before parsing it. Type 2 and
 * type 3 messages are only read and logged. Media frames are copied into a packet taken from
 * mPacketBuffer and queued there, and frames with media type 2 also go to the listener. The buffer
 * and currentPacket carry state between calls, so each call must pass the next bytes of one
 * stream.
 */
package com.evtelix.mobile.stream.transport.dfp;

import android.util.Log;

import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketBufferException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class DfpPacketParser {
    private static final int HEADER_SIZE = 50;
    /**
     * Larger sizes are taken as a broken header and discarded, so a wrong size cannot make the parser
     * buffer data without end.
     */
    private static final int MAX_PACKET_SIZE = 1024 * 1024;

    private static final String TAG = DfpPacketParser.class.getSimpleName();

    /**
     * Gates log(). The two size-report calls also test it first, so their message strings are not
     * built while it is false.
     */
    private boolean log = false;

    private DfpPacketHolder currentPacket = null;
    private ByteBuffer buffer = null;
    private PacketBuffer<DfpPacket> mPacketBuffer;
    /**
     * These scratch arrays are reused across packets: one for the 32-byte name field of a media
     * frame, and one for each 4-byte big-endian integer field.
     */
    private byte[] deviceNameBytes = new byte[32];
    private byte[] headerBytes = new byte[4];
    private byte[] passwordBytes;
    private OnPacketAvailableListener onPacketAvailableListener;

    public DfpPacketParser(PacketBuffer<DfpPacket> packetBuffer) {
        this.mPacketBuffer = packetBuffer;
    }

    /**
     * Synchronized because every call reads and rewrites buffer and currentPacket. It returns
     * early whenever too few bytes are buffered and picks up from the same state on the next call.
     */
    public synchronized void readBytes(ByteBuffer byteBuffer) throws PacketBufferException {
        byte[] b = new byte[byteBuffer.remaining()];

        byteBuffer.get(b);

        // The get above moves the input to its limit. flip sets the position back to 0 with the
        // old limit, so the copy below sees the same bytes again, assuming the caller's buffer
        // started at 0.
        byteBuffer.flip();

        // Unread bytes from earlier chunks go first in a new buffer, followed by the new chunk.
        // This keeps the byte order of the stream.
        if (buffer != null && buffer.remaining() > 0) {
            buffer = ByteBuffer.allocate(buffer.remaining() + byteBuffer.remaining())
                    .put(buffer)
                    .put(byteBuffer);

            buffer.flip();
        } else {
            buffer = ByteBuffer.allocate(byteBuffer.limit());
            buffer.put(byteBuffer);
            buffer.flip();
        }

        if (currentPacket == null) {
            currentPacket = new DfpPacketHolder();
        }

        // hasHeader stays true between calls, so a body that arrives across several chunks does
        // not cause its header to be read twice.
        if (!currentPacket.hasHeader) {
            // A header split across chunks is read once all its 10 bytes are here.
            if (buffer.remaining() < 10) {
                return;
            }
            buffer.get(headerBytes);
            int ident = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN).getInt();

            log("Id: " + Integer.toHexString(ident));

            buffer.get(headerBytes);
            // The size counts the 10 header bytes. For example, a size of 50 means 40 more bytes
            // must be buffered before the body is parsed.
            currentPacket.size = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN).getInt();
            log("Size: " + currentPacket.size);

            // A negative or oversized value is treated as a broken header. discardPacket drops
            // every buffered byte.
            if (currentPacket.size < 0 || currentPacket.size > MAX_PACKET_SIZE) {
                discardPacket();
                return;
            }

            byte protocol = buffer.get();

            log("Protocol " + protocol);

            currentPacket.messageType = buffer.get();
            log("MessageType " + currentPacket.messageType);

            currentPacket.hasHeader = true;
        }

        /**
         * Now if we do not have a packet, exit and wait for further data
         */
        if (buffer.remaining() < currentPacket.size - 10) {
            if (log) log("Remaining after read **b remaining " + buffer.remaining() + " size: " + currentPacket.size);
            return;
        }

        /**
         * Message type 2 carries device name and password, 3 device data, anything else a media frame
         */
        if (currentPacket.messageType == 0x02) {
            // The body holds 1 length byte, a 32-byte name and a password filling the rest. For
            // example, a size of 51 gives 51 - 10 - 32 - 1 = 8 password bytes, and any result
            // below 0 is discarded.
            if (currentPacket.size - 10 - 32 - 1 < 0) {
                discardPacket();
                return;
            }

            // The name field is always read as 32 bytes. This length byte is only logged.
            int size = buffer.get();

            log("Name size: " + size);

            byte[] deviceName = new byte[32];

            buffer.get(deviceName);

            log("Device Name " + new String(deviceName));

            currentPacket.hasData = true;

            // The array is kept between login messages and replaced only when the password length
            // changes.
            if (this.passwordBytes == null || passwordBytes.length != currentPacket.size - 10 - 32 - 1) {
                this.passwordBytes = new byte[(currentPacket.size - 10 - 32 - 1)];
            }

            buffer.get(passwordBytes);

            log("Password length: " + passwordBytes.length);

            currentPacket.reset();

        } else if (currentPacket.messageType == 0x03) {
            if (currentPacket.size - 10 < 0) {
                discardPacket();
                return;
            }

            currentPacket.hasData = true;

            byte[] data = new byte[(currentPacket.size - 10)];

            buffer.get(data);

            log( "Device data: " + new String(data) );

            currentPacket.reset();

        } else {
            /**
             * Read payload header if not read
             */
            if (currentPacket.frameSize == 0) {
                // The media payload header is 40 bytes: 1 name-length byte, a 32-byte ASCII name
                // trimmed of padding, a 1-byte media type, a 2-byte frame type and a 4-byte frame
                // size. A frameSize of 0 marks it as not yet read.
                int nameSize = buffer.get();

                log("Name size: " + nameSize);

                buffer.get(deviceNameBytes);
                currentPacket.deviceName = new String(deviceNameBytes, StandardCharsets.US_ASCII).trim();

                currentPacket.mediaType = buffer.get();

                currentPacket.frameType = buffer.getShort();

                buffer.get(headerBytes);

                int pSize = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN).getInt();

                log("Frame Size " + pSize);

                // A negative frame size cannot be allocated, so the buffered data is dropped
                // instead.
                if (pSize < 0) {
                    discardPacket();
                    return;
                }

                currentPacket.frameSize = pSize;
            }

            /**
             * chk payload
             */
            if (buffer.remaining() < currentPacket.frameSize) {
                if (log) log("Remaining after read **c remaining " + buffer.remaining() + " size: " + currentPacket.size);
                return;
            }

            // One array is reused while consecutive frames keep the same length. The array given
            // to the listener is therefore overwritten by the next frame of equal size.
            if (frameData == null) {
                frameData = new byte[currentPacket.frameSize];
            } else {
                if (frameData.length != currentPacket.frameSize) {
                    frameData = new byte[currentPacket.frameSize];
                }
            }

            log("buffer legtn " + buffer.remaining() );
            buffer.get(frameData);

            currentPacket.data = frameData;

            // The frame is queued in mPacketBuffer before the listener runs. A failure there
            // throws out of readBytes, so the listener is not called.
            pushPacketBuffer();

            if (onPacketAvailableListener != null && currentPacket.mediaType == 0x02) {
                onPacketAvailableListener.onPacket(frameData);
            }

            currentPacket.reset();
        }

        log("Remaining after read **d " + buffer.remaining());

        // A chunk may hold further packets: parse them now, not when the next chunk arrives.
        if (buffer.hasRemaining()) {
            // An empty chunk makes readBytes copy only the leftover bytes and parse again. Each
            // further packet in the chunk adds one level of recursion.
            readBytes(ByteBuffer.allocate(0));
        }
    }

    private byte[] frameData;

    /**
     * Formats bytes as hex for logs. For example, {1, -1} gives "[ 0x01 0xFF ]".
     */
    public static String print(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();

        builder.append("[ ");

        for (final byte b : bytes) {
            builder.append(String.format("0x%02X ", b));
        }

        builder.append("]");

        return builder.toString();
    }

    /**
     * Pushes the received data into the packet buffer.
     */
    private void pushPacketBuffer() throws PacketBufferException {
        // This logs the current time for every media frame regardless of the log flag.
        String textInt = String.valueOf(System.currentTimeMillis());

        Log.d(TAG, "Contra:  " + DfpPacketParser.print(textInt.getBytes()));


        // Waits up to 10 ms for a free packet. Any PacketBufferException from this call or from
        // enqueue passes up through readBytes.
        DfpPacket packet = mPacketBuffer.dequeue(10L, TimeUnit.MILLISECONDS);
        packet.setBufferAttributes(
                currentPacket.deviceName,
                DfpPacket.MediaType.getByValue(currentPacket.mediaType),
                DfpPacket.FrameType.getByValue(currentPacket.frameType));

        // The buffer is filled from the start, then flipped so that it reads from 0 to frameSize.
        ByteBuffer buffer = packet.getPayloadBuf(currentPacket.frameSize);

        buffer.put(currentPacket.data);
        buffer.flip();

        mPacketBuffer.enqueue(packet);
    }

    public void setOnPacketAvailableListener(OnPacketAvailableListener onPacketAvailableListener) {
        this.onPacketAvailableListener = onPacketAvailableListener;
    }


    /**
     * Holds the state of the packet being parsed. The fields survive between readBytes calls until
     * reset.
     */
    public static class DfpPacketHolder {
        boolean hasHeader;
        int size;
        short frameType;
        boolean hasData;
        byte messageType;
        int frameSize;
        String deviceName = "";
        byte[] data;
        byte mediaType;

        /**
         * Clears only the progress flags and frameSize. Size, type, name and the media fields keep
         * their old values until the next header overwrites them.
         */
        public void reset() {
            hasHeader = false;
            hasData = false;
            frameSize = 0;
        }
    }


    public interface OnPacketAvailableListener {
        void onPacket(byte[] packet);
    }

    private void log(String msg) {
        if (log) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Moving the position to the limit drops every buffered byte, including any later packets in
     * the same chunk. Parsing then resumes with a fresh header from the next chunk.
     */
    private void discardPacket() {
        log("Invalid packet size, discarding buffered data");
        currentPacket.reset();
        buffer.position(buffer.limit());
    }
}
