/*
 * Keeps a fixed ring of preallocated media packets that a writer fills and a reader drains, plus
 * an unbounded side queue of extra "guaranteed" packets. The writer takes a free slot with
 * dequeue, fills it, and hands it back with enqueue, or gives it back unused with recycle. The
 * reader takes queued slots in order with acquire and frees them with release. All cursors and
 * per-slot flags (queued, available, acquired, recycled) are guarded by the packet array's
 * monitor. When the writer catches up with unread slots, or a position is marked, older unread
 * packets are dropped so writing can continue. BufferHolder pairs an audio and a video buffer,
 * aligns the audio drop point to the video timestamp, and stamps millisecond deltas on packets as
 * they are read.
 */
package com.evtelix.mobile.stream.transport;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.transport.Packet.Type;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PacketBuffer<T extends Packet> {
    private static final int DEFAULT_PACKETS_CAPACITY = 3000;

    @SuppressWarnings("hiding")
	protected static final String TAG = PacketBuffer.class.getSimpleName();
    
    /**
     * A single listener, replaced by addListener and called after each counted release.
     */
    PacketListener<T> packetListener;

	public boolean log = false;
    
    private PacketBuilder<T> mPacketBuilder;
    private final int mCapacity;
    /**
     * Array index equals packet id, and the array doubles as the lock for every state change in
     * the buffer.
     */
    private final T[] mPackets;
    /**
     * Packets with ids at or above capacity; acquire serves them before any ring slot.
     */
    private Queue<T> mGuaranteedBuffer;
    private Type mPacketType;
	/**
	 * Counts every enqueue that is not ignored, guaranteed packets included, whereas the out count
	 * grows only on ring releases.
	 */
	private int mInPacketsCount;
	private int mOutPacketsCount;
	/**
	 * Writer cursor; starting at -1 makes the first dequeue take slot 0.
	 */
	private int mIndex = -1;
	/**
	 * Reader cursor; starting at -1 makes the first acquire read slot 0.
	 */
	private int mSendIndex = -1;

	private final ReentrantLock takeLock = new ReentrantLock();
	private final Condition notEmpty = takeLock.newCondition();

	// flag used to hold the use of min threshold while needed in the packet
	private boolean mUseBufferThreshold;
	/**
	 * Set once acquire passes the threshold and cleared when acquire finds an empty slot, so after
	 * draining, reading waits until the minimum has refilled.
	 */
	private boolean mUseBufferThresholdIsConsuming;
	private int mMinBufferThresholdInPackets = 0;

	/**
     * Builds the packets held by the buffer.
     */
    public interface PacketBuilder <T> {
        T build(Type type);
        T build(Type type, Object payload);
    }

    private boolean mThresholdRefill;
    private Instrumentation mInstrument = new Instrumentation();
    /**
     * False while the writer holds a ring packet; dequeue refuses to hand out a second one until
     * enqueue or recycle returns it.
     */
    private boolean mLastPacketReturned = true;
    private boolean mHasGuaranteed;
	/**
	 * Set by the first enqueue; acquire fails until then.
	 */
	private boolean mWritesStarted = false;

    public PacketBuffer(PacketBuilder<T> packetBuilder, Type type, int capacity) {
        mPacketType = type;
        mCapacity = capacity;
        mPacketBuilder = packetBuilder;

        //noinspection unchecked
		mPackets = (T[]) Array.newInstance(getNewInstance().getClass(), capacity);
        mGuaranteedBuffer = new LinkedList<T>();

		// populate the packet buffer
        for (int i=0; i < capacity; i++) {
        	mPackets[i] = getNewInstance();
        	// Ring ids must equal indices: isGuaranteedPacket treats ids below capacity as ring
        	// slots, and the reset methods compare ids with cursor values.
        	mPackets[i].setId(i);
        	mPackets[i].setType(mPacketType);
        	mPackets[i].setAvailable(true);
        }
    }

	public void setThresholdRefill(boolean value) {
		mThresholdRefill = value;
	}

    public PacketBuffer(PacketBuilder<T> packetBuilder, Type type) {
    	this(packetBuilder, type, DEFAULT_PACKETS_CAPACITY);
	}

    public void setMinBufferThreshold(int size) {
		mMinBufferThresholdInPackets = size;
		// A size of zero or less turns the threshold check off.
		mUseBufferThreshold = size > 0;
		// Forces the next acquire to see at least the minimum before reading starts again.
		mUseBufferThresholdIsConsuming = false;
	}

	public void setInstrument(Instrumentation instrument) {
		mInstrument = instrument;
		// The new instrumentation receives this buffer's capacity.
		mInstrument.capacity = mCapacity;
	}

    private T getNewInstance() {
        return mPacketBuilder.build(mPacketType);
    }

	public T dequeueGuaranteed () {
        T p  = getNewInstance();
        // Ids start at capacity, so isGuaranteedPacket recognises them; with capacity 3000 and two
        // queued, the id is 3002.
        p.setId(mCapacity + mGuaranteedBuffer.size() );
		return p;
	}

    /**
     * Resets the buffer around the current read index.
     */
	private void mark() {
		synchronized (mPackets) {
			// With mIndex still -1, no slot matches the mark, so every unacquired slot is freed
			// and the next acquire reads slot 0.
			resetToMark(mIndex);
			mInstrument.resetsToMarkCount = mInstrument.resetsToMarkCount + 1;
		}
	}

    /**
     * Try to dequeue a packet.
     *
     * @return a packet instance.
     * @throws PacketBufferException if the last packet has not been enqueued back.
     */
    public T dequeue() throws PacketBufferException {
		synchronized (mPackets) {
			// Only the first dequeue records the start time.
			if (mInstrument.startTimeNs == 0) {
				mInstrument.startTimeNs = System.nanoTime();
			}
			if (!mLastPacketReturned) {
				throw new PacketBufferException("Last packet has not been enqueued back");
			}
			// Wraps the writer cursor, e.g. capacity 3000: index 2999 becomes 0.
			if (mIndex >= (mCapacity - 1)) {
				mIndex = 0;
			} else {
				mIndex++;
			}
			T packet = mPackets[mIndex];
			// A slot still queued (unread) or not available (still held) means the writer has
			// caught up with the reader; every other unacquired slot is freed and the writer keeps
			// this one.
			if (packet.isQueued() || !packet.isAvailable()) {
				// buffer exhausted: drop everything except the current packet
				resetToCurrent();
				mInstrument.resetsToCurrentForcedCount = mInstrument.resetsToCurrentForcedCount + 1;
				Log.d(TAG, "** Reset packet buffer to current ");
				packet = mPackets[mIndex];

			}

			packet.setAvailable(false);
			packet.clearPayloadBuffer();
			// Blocks further dequeues until this packet comes back through enqueue or recycle.
			mLastPacketReturned = false;
			mInstrument.readIndex = mIndex;
			mInstrument.intraMarkResetsQueueOps = mInstrument.intraMarkResetsQueueOps + 1;
			return packet;
		}
    }

	/**
     * Try to dequeue a packet, return null if not possible.
     *
     * @return a packet instance or null.
     */
    private T tryDequeue() {
        try {
            return dequeue();
        } catch (PacketBufferException e) {
            return null;
        }
    }

    /**
     * Dequeue a packet waiting for a certain amount of time.
     *
     * @param timeout: The time interval for the dequeue attempt.
     * @param unit: Unit of the time interval.
     * @return A packet instance.
     * @throws PacketBufferException If it was not possible to dequeue a packet in this
     *                                 interval of time.
     */
    public T dequeue(long timeout, TimeUnit unit) throws PacketBufferException {
        long nanos = unit.toNanos(timeout);

        // tryDequeue returns null only while the previous writer packet is still out, so the loop
        // waits for it to come back.
        final ReentrantLock takeLock = this.takeLock;
        try {
            takeLock.lockInterruptibly();
            try {
                T x;
                while ( (x = tryDequeue()) == null) {
                    if (nanos <= 0) {
                        throw new PacketBufferException(
                                "No more buffers available" + " | index: " + mIndex + " sendIndex: " + mSendIndex
                        );
                    }
                    // awaitNanos returns the time left; once it reaches zero or below, the next
                    // failed attempt throws. A zero timeout throws after the first failure.
                    nanos = notEmpty.awaitNanos(nanos);
                }
                return x;
            } finally {
                takeLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt while locking or waiting is reported as a PacketBufferException.
            throw new PacketBufferException(e.getMessage());
        }
    }

    /**
     * Enqueue a packet based on its id back to the buffer.
     *
     * @param packet
     */
    public void enqueue(T packet) {
		synchronized (mPackets) {
			// Guaranteed packets do not come from dequeue, so they leave mLastPacketReturned
			// untouched.
			if ( isGuaranteedPacket(packet) ) {
				mGuaranteedBuffer.add(packet);
				mHasGuaranteed = true;
			} else {
				// The writer's packet is back even when a reset has already freed it; a repeat
				// enqueue of the same ring packet is ignored and is not counted twice.
				mLastPacketReturned = true;
				if (packet.isAvailable()) {
					// packet is already available
					// do not store again
					return;
				}
				// Available and queued together is the ready-to-read state that acquire looks for.
				packet.setAvailable(true);
				packet.setQueued(true);
				if (log) {
					Log.d(TAG, "Adding size of " + packet.getLength());
				}
			}
			mWritesStarted = true;
			mInstrument.inOut =mInstrument.inOut + 1;
			mInPacketsCount++;
		}


    }

    private boolean isGuaranteedPacket(T pkt) {
        // Ring ids run from 0 to capacity-1; dequeueGuaranteed ids start at capacity.
        return pkt.getId() >= mCapacity;
    }

    public T acquire() throws PacketBufferException {

		synchronized (mPackets) {
            if (!mWritesStarted) {
                throw new PacketBufferException("No writes yet");
            }
            if (mHasGuaranteed) {
                // poll removes the head, so each guaranteed packet is returned once, in enqueue
                // order.
                T guaranteed = mGuaranteedBuffer.poll();
                mHasGuaranteed = !mGuaranteedBuffer.isEmpty();
                return guaranteed;
            }

			if (mUseBufferThreshold) {
				// With a minimum of 5, 3 in and 0 out, the count is 3, so the call throws "3/5"
				// until two more packets arrive.
				int count = Math.abs((mInPacketsCount - mOutPacketsCount));
				// check the size of threshold while consuming
				if (!mUseBufferThresholdIsConsuming
						&& count < mMinBufferThresholdInPackets) {
					throw new PacketBufferException(
							"Buffer is under the minimal threshold ("
									+ Math.abs((mInPacketsCount - mOutPacketsCount))
									+ "/" + mMinBufferThresholdInPackets + ")");
				}
				mUseBufferThresholdIsConsuming = true;
			}
			if (mSendIndex >= (mCapacity-1)) {
				mSendIndex = 0;
			} else {
				mSendIndex++;
			}
			T p = mPackets[mSendIndex];
			// A recycled slot is skipped: its flag is cleared and the recursive call advances to
			// the next slot.
			if (p.isRecycled()) {
				Log.e(TAG, "Packet is recycled, ignoring");
                p.setRecycled(false);
                return acquire();
			}

			if (!p.isQueued() || !p.isAvailable()) {
				// Steps back so the next call retries this slot; from 0 it becomes -1, which the
				// next increment turns back to 0.
				mSendIndex--;
				mInstrument.writeIndex = mIndex;
				// Reading must wait for the threshold again after the buffer runs dry.
				mUseBufferThresholdIsConsuming = false;
				throw new PacketBufferException(
						"No more packets available ("
								+ Math.abs((mInPacketsCount - mOutPacketsCount))
								+ "/" + mMinBufferThresholdInPackets + ")");
			} else {
                p.setAcquired(true);
            }
			mInstrument.writeIndex = mIndex;
			return p;
		}
    }

    public void addListener(PacketListener<T> packetListener) {
        this.packetListener = packetListener;
    }

    public void release(T packet) {
        synchronized (mPackets) {
            if ( isGuaranteedPacket(packet) ) {
                mGuaranteedBuffer.remove(packet);
        		mHasGuaranteed = !mGuaranteedBuffer.isEmpty();
            } else {
                // A repeated release, or one of a slot already freed by a reset, is not counted
                // and does not reach the listener.
                if (!packet.isQueued()) {
                    return;
                }
                // The available flag stays true from enqueue, so the slot becomes free for dequeue
                // (available, not queued).
                packet.clearPayloadBuffer();
                packet.setQueued(false);
                packet.setAcquired(false);
                mOutPacketsCount++;
            }
            if (packetListener != null) {
                packetListener.onPacket(packet);
            }
            mInstrument.inOut = mInstrument.inOut - 1;
        }
    }


    public int getInPacketsCount() {
		return mInPacketsCount;
	}

	public int getOutPacketsCount() {
		return mOutPacketsCount;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Lets the writer return a packet it will not enqueue; the recycled flag makes acquire skip
	 * that slot once.
	 */
	public void recycle(T packet) {
        synchronized (mPackets) {
            if (isGuaranteedPacket(packet)) {
                mGuaranteedBuffer.remove(packet);
                mHasGuaranteed = !mGuaranteedBuffer.isEmpty();
            } else {
                packet.setAvailable(true);
    			packet.setQueued(false);
    			packet.setRecycled(true);
                packet.setAcquired(false);
                packet.clearPayloadBuffer();
    			mLastPacketReturned = true;
            }
        }
	}

	/**
	 * Resets ring flags only; counts, recycled flags, the guaranteed queue and mWritesStarted are
	 * kept.
	 */
	public void clear() {
		synchronized (mPackets) {
			for (Packet packet : mPackets) {
				packet.setAvailable(true);
				packet.setQueued(false);
				packet.setAcquired(false);
				packet.clearPayloadBuffer();
			}
			// Cursors go to 0, not -1, so the next dequeue and the next acquire both use slot 1.
			mIndex = 0;
			mSendIndex = 0;
			mLastPacketReturned = true;
		}
	}

	private void resetToCurrent() {
		resetToMark(mIndex);
	}

	private T getCurrentPacket() {
		// Null before the first dequeue; otherwise the slot the writer took most recently.
		return mIndex < 0 ? null : mPackets[mIndex];
	}

	private void resetToMark(int mark) {
		synchronized (mPackets) {
			for (Packet packet : mPackets) {
				// Slots the reader has acquired are kept because it still holds them; unread
				// queued slots that are freed are counted as dropped.
				if (packet.getId() != mark && !packet.isAcquired()) {
					if (packet.isQueued()) {
						mInstrument.droppedFrames++;
					}
					packet.setQueued(false);
					packet.setAvailable(true);
					packet.setRecycled(false);
                    packet.setAcquired(false);
					packet.clearPayloadBuffer();
				}
			}
            // The send cursor is set one before the mark (wrapping from 0 to capacity-1), so the
            // next acquire returns the mark slot; a mark of -1 (nothing written yet) reads slot 0.
            int sendIndex = mark <= 0 ? mCapacity : mark;
            mSendIndex = sendIndex - 1;
		}
	}

	/**
	 * Moves the writer cursor to the queued packet whose presentation time is closest to the given
	 * one and frees all other unacquired slots.
	 */
	void resetToTimestamp(long timestamp) {
		synchronized (mPackets) {
			long lesser = Long.MAX_VALUE;
			int mark = -1;
			for (Packet packet : mPackets) {
				if (!packet.isQueued()) {
					continue;
				}
				long pts = packet.getPresentationTimestampUs();
				long val = Math.abs(pts - timestamp);
				// The strict comparison keeps the earlier slot on ties; for a target of 1000,
				// times of 980 and 1030 give 20 and 30, so 980 wins.
				if (val < lesser) {
					lesser = val;
					mark = packet.getId();
				}
			}
			// If nothing is queued, the cursors stay put, but the loop below still frees every
			// other unacquired slot.
			if (mark != -1) {
				// got the index of a packet in the buffer, so reset the index
				mIndex = mark;
				int sendIndex = mIndex == 0 ? mCapacity : mIndex;
				mSendIndex = sendIndex - 1;
			}
			// Unlike resetToMark, this neither clears payloads nor counts dropped frames.
			for (Packet packet : mPackets) {
				if (packet.getId() != mIndex && !packet.isAcquired()) {
					packet.setQueued(false);
					packet.setAvailable(true);
					packet.setRecycled(false);
                    packet.setAcquired(false);
				}
			}
		}
	}

	public Instrumentation getInstrumentation() {
		return mInstrument;
	}


	public static class BufferHolder<T extends Packet> {
		private final Object mLock = new Object();

		private final PacketBuffer<T> mAudioBuffer;
		private final PacketBuffer<T> mVideoBuffer;

		private long mLastAudioTS;
		private long mLastVideoTS;

		private long debugVideoDelta;
		private long debugAudioDelta;

        private long startInUs = 0;
		public BufferHolder(PacketBuffer<T> audio, PacketBuffer<T> video) {
			mAudioBuffer = audio;
			mVideoBuffer = video;
		}

		/**
		 * Cuts the video buffer at the writer's current slot, then cuts audio at the packet
		 * nearest that video time, or at its own current slot when there is no video time.
		 */
		public void markPosition() {

			synchronized (mLock) {
				long videoPtsUs = -1;
				if (mVideoBuffer != null) {
					T p = mVideoBuffer.getCurrentPacket();
					videoPtsUs = p != null ? p.getPresentationTimestampUs()
							: -1;
					mVideoBuffer.mark();
				}
				if (mAudioBuffer != null) {
					if (videoPtsUs != -1) {
						mAudioBuffer.resetToTimestamp(videoPtsUs);
					} else {
						mAudioBuffer.mark();
					}
				}
			}
		}

		public PacketBuffer<T> get (Packet.Type type) {
			switch (type) {
			case Video:
				return mVideoBuffer;
			case Audio:
				return mAudioBuffer;
			}
			throw new RuntimeException("Any type is not supported");
		}
		
		private T acquireByType (Type type) throws PacketBufferException {
			switch (type) {
			case Video:
				return mVideoBuffer.acquire();
			case Audio:
				return mAudioBuffer.acquire();
			}
			throw new RuntimeException("Any type is not supported");
		}
		
		/**
		 * Same as acquire but without timestamp delta bookkeeping.
		 */
		public synchronized T acquireSimple (Type type)
				throws PacketBufferException {
			return acquireByType(type);
		}
		
		/**
		 * Synchronized on the holder itself, not on mLock, which only guards markPosition.
		 */
		public synchronized T acquire (Type type)
				throws PacketBufferException {
			T p = acquireByType(type);
            if (startInUs == 0) {
                // Recorded on the first acquire only; clear does not reset it.
                startInUs = System.nanoTime() / 1000;
                Log.d(TAG, "First item is " + type.name());
            }
			if (p.getType() == Type.Audio) {
				long ts = p.getPresentationTimestampUs();
                // Converts microseconds to milliseconds; the first packet gets 0 and backward
                // steps clamp to 0, e.g. 1,000,000 to 1,023,000 gives 23.
                int delta = (int) (mLastAudioTS == 0 ? 0 : (ts - mLastAudioTS) / 1000);
                p.setTimestampDelta(delta > 0 ? delta : 0);
                mLastAudioTS = ts;
                debugAudioDelta += delta > 0 ? delta : 0;

		} else {
			long ts = p.getPresentationTimestampUs();
			int delta = (int) (mLastVideoTS == 0 ? 0 : (ts - mLastVideoTS) / 1000);
				// A preset delta of -1 becomes 0 and does not advance the last video time, so the
				// next delta is measured from the earlier packet.
				if (p.getTimestampDelta() == -1) {
					p.setTimestampDelta(0);
				} else {
                    p.setTimestampDelta(delta > 0 ? delta : 0);
                    mLastVideoTS = ts;
                }
                debugVideoDelta += delta > 0 ? delta : 0;
        }

            return p;
        }

		public void release(Packet.Type type, T packet) {
            get(type).release(packet);

        }

		/**
		 * Zeroing the last timestamps makes the next packet of each type get a delta of 0.
		 */
		public void clear() {
            if (mAudioBuffer != null) {
                mAudioBuffer.clear();
            }
            if (mVideoBuffer != null) {
                mVideoBuffer.clear();
            }
            mLastAudioTS = 0;
            mLastVideoTS = 0;

            debugVideoDelta = 0;
            debugAudioDelta = 0;
        }
	}

	public interface PacketListener <T extends Packet> {
        void onPacket(T item);
    }
    
}
