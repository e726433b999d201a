package com.evtelix.mobile.stream.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ring rules that the encoders (writers) and the transport's readers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PacketBufferTest {

    private final PacketBuffer<DfpPacket> buffer = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Audio, 3);

    private DfpPacket write() throws PacketBufferException {
        DfpPacket packet = buffer.dequeue();
        buffer.enqueue(packet);
        return packet;
    }

    private static void assertEmpty(PacketBuffer<DfpPacket> buffer) {
        try {
            buffer.acquire();
            fail("acquired from an empty buffer");
        } catch (PacketBufferException expected) {
        }
    }

    @Test
    public void readersGetPacketsInWriteOrderAndOnlyAfterTheFirstWrite() throws Exception {
        assertEmpty(buffer);
        DfpPacket first = write();
        DfpPacket second = write();
        assertEquals(0, first.getId());

        DfpPacket read = buffer.acquire();
        assertSame(first, read);
        buffer.release(read);
        assertSame(second, buffer.acquire());
        buffer.release(second);
        assertEmpty(buffer);
        assertEquals(2, buffer.getInPacketsCount());
        assertEquals(2, buffer.getOutPacketsCount());
    }

    @Test
    public void guaranteedPacketsGoBeforeRingPackets() throws Exception {
        DfpPacket ring = write();
        DfpPacket config = buffer.dequeueGuaranteed();
        buffer.enqueue(config);

        assertSame(config, buffer.acquire());
        buffer.release(config);
        assertSame(ring, buffer.acquire());
    }

    @Test
    public void recycledPacketIsSkippedByReaders() throws Exception {
        DfpPacket dropped = buffer.dequeue();
        buffer.recycle(dropped);
        DfpPacket kept = write();

        assertSame(kept, buffer.acquire());
    }

    @Test
    public void fullRingIsResetToTheNewestPacket() throws Exception {
        Instrumentation instrumentation = new Instrumentation();
        buffer.setInstrument(instrumentation);
        write();
        write();
        write();

        DfpPacket newest = buffer.dequeue();
        assertEquals(0, newest.getId());
        assertEquals(1, instrumentation.resetsToCurrentForcedCount);
        assertEquals(2, instrumentation.droppedFrames);

        buffer.enqueue(newest);
        assertSame(newest, buffer.acquire());
    }
}
