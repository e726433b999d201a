/*
 * Exercises PacketBuffer, a ring shared by writers, which dequeue a packet, fill it and enqueue
 * it, and readers, which acquire and release packets in write order. Each test starts from a
 * three-slot audio buffer. write() performs one full writer turn and assertEmpty() checks that
 * reading an empty ring throws. The tests cover read order, the guaranteed-packet lane, the rule
 * that a writer may hold only one packet, key-frame marks across an audio and video pair,
 * recycling, and the forced reset of a full ring.
 */
package com.evtelix.mobile.stream.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The ring rules that the encoders (writers) and the transport's readers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PacketBufferTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty
     * three-slot ring of audio packets.
     */
    private final PacketBuffer<DfpPacket> buffer = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Audio, 3);

    /**
     * Performs a writer's whole turn: it takes the free packet and hands it straight back as
     * written. It returns the packet so tests can compare identity with what readers get.
     */
    private DfpPacket write() throws PacketBufferException {
        DfpPacket packet = buffer.dequeue();
        buffer.enqueue(packet);
        return packet;
    }

    /**
     * With nothing to read, acquire throws PacketBufferException. Getting a packet back fails the
     * test.
     */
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
        // Ids start at 0 for the first packet written.
        assertEquals(0, first.getId());

        DfpPacket read = buffer.acquire();
        assertSame(first, read);
        buffer.release(read);
        assertSame(second, buffer.acquire());
        buffer.release(second);
        assertEmpty(buffer);
        // Each counter counts packets: two went in and two came out.
        assertEquals(2, buffer.getInPacketsCount());
        assertEquals(2, buffer.getOutPacketsCount());
    }

    @Test
    public void guaranteedPacketsGoBeforeRingPackets() throws Exception {
        DfpPacket ring = write();
        DfpPacket config = buffer.dequeueGuaranteed();
        buffer.enqueue(config);

        // The guaranteed packet is read first even though the ring packet was written before it.
        assertSame(config, buffer.acquire());
        buffer.release(config);
        assertSame(ring, buffer.acquire());

        // a reader that asks again before releasing the guaranteed packet gets the next ring packet
        DfpPacket ring2 = write();
        DfpPacket config2 = buffer.dequeueGuaranteed();
        buffer.enqueue(config2);
        assertSame(config2, buffer.acquire());
        assertSame(ring2, buffer.acquire());
    }

    @Test
    public void writerMustHandBackItsPacketBeforeTheNextDequeue() throws Exception {
        DfpPacket out = buffer.dequeue();
        try {
            buffer.dequeue();
            fail("dequeued while the last packet is out");
        } catch (PacketBufferException expected) {
        }
        long start = System.nanoTime();
        try {
            buffer.dequeue(50, TimeUnit.MILLISECONDS);
            fail("dequeued while the last packet is out");
        } catch (PacketBufferException expected) {
        }
        // The timed dequeue waits out its whole timeout before it throws.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
        // Recycling returns the packet unwritten, which frees the writer for the next dequeue.
        buffer.recycle(out);
        buffer.dequeue();
    }

    @Test
    public void keyFrameMarksKeepBothBuffersUsable() throws Exception {
        PacketBuffer<DfpPacket> video = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Video, 3);
        PacketBuffer.BufferHolder<DfpPacket> holder = new PacketBuffer.BufferHolder<>(buffer, video);
        holder.markPosition(); // before any packet was written
        DfpPacket first = write();
        assertSame(first, buffer.acquire());

        // a mark at a video key frame frees the packet the audio writer holds; its enqueue hands it back
        DfpPacket held = buffer.dequeue();
        // The video writer now holds a packet too, so the mark falls while both writers are
        // mid-write.
        video.dequeue();
        holder.markPosition();
        buffer.enqueue(held);
        buffer.dequeue();
    }

    @Test
    public void recycledPacketIsSkippedByReaders() throws Exception {
        DfpPacket dropped = buffer.dequeue();
        buffer.recycle(dropped);
        DfpPacket kept = write();

        // The recycled packet never reaches readers, so the first acquire returns the next packet
        // written.
        assertSame(kept, buffer.acquire());
    }

    @Test
    public void fullRingIsResetToTheNewestPacket() throws Exception {
        Instrumentation instrumentation = new Instrumentation();
        buffer.setInstrument(instrumentation);
        write();
        write();
        // Three writes with no reader fill all three slots.
        write();

        DfpPacket newest = buffer.dequeue();
        // The dequeue after a full ring resets it to the newest packet. The test expects id 0, one
        // forced reset and two packets counted as dropped.
        assertEquals(0, newest.getId());
        assertEquals(1, instrumentation.resetsToCurrentForcedCount);
        assertEquals(2, instrumentation.droppedFrames);

        buffer.enqueue(newest);
        assertSame(newest, buffer.acquire());
    }
}
