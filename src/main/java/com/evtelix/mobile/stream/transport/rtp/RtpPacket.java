/*
 * Builds one framed RTP packet from two buffers. A 16-byte direct header buffer holds a 4-byte
 * big-endian length prefix followed by the 12-byte RTP header, and a separate heap buffer holds
 * the payload. setBufferAttributes fills the header fields by absolute writes and records the
 * payload size. getHeaderBuf stamps the length prefix when the header is handed out. The payload
 * comes from setBufferContentAndFlip or from filling the buffer returned by getPayloadBuf.
 */
package com.evtelix.mobile.stream.transport.rtp;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.transport.PacketBase;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RtpPacket extends PacketBase
{
	private static final String TAG = RtpPacket.class.getSimpleName();

	public static final int RTP_PAYLOAD_TYPE_MEDIA = 96;
	public static final int RTP_PAYLOAD_TYPE_DEVICE_DATA = 97;

	private int mVersion = 2;
	private int mPadding = 0;
	private int mExtension = 0;
	private int mCc = 0;
	private int mMarker = 0;

	private int mPayloadType;
	private int mSequenceNumber;
	private int mTimestampDelta;
	private int mSsrc;
	private int mPayloadSize;

	/**
	 * Offsets follow from these sizes: bytes 0-3 prefix, 4 flags, 5 marker and payload type, 6-7
	 * sequence number, 8-11 timestamp, 12-15 SSRC.
	 */
	public final static int HEADER_LENGTH = 12;
	public final static int FRAMING_SIZE = 4;
	
	public RtpPacket()
	{
		mHeaderBuf = ByteBuffer.allocateDirect(HEADER_LENGTH + FRAMING_SIZE);
		((Buffer) mHeaderBuf).position(FRAMING_SIZE);
	}
	
	public int getPayloadLength()
	{
		return mPayloadSize;
	}
	
	@Override
	public long getLength()
	{
		return mPayloadSize + HEADER_LENGTH;
	}
	
	public int getTimestamp()
	{
		return mTimestampDelta;
	}
	
	public int getPayloadType()
	{
		return mPayloadType;
	}
	
	public void printHeader()
	{
		System.out.print("[RTP-Header] ");
		System.out.println("Version: " + mVersion +
						  ", Padding: " + mPadding +
						  ", Extension: " + mExtension +
						  ", CC: " + mCc +
						  ", Marker: " + mMarker +
						  ", PayloadCategory: " + mPayloadType +
						  ", SequenceNumber: " + mSequenceNumber +
						  ", TimeStamp: " + mTimestampDelta);
	}
	
	public void setBufferAttributes(int payloadType, int frameNumber, int timestampDelta, int payloadSize, int ssrc) {

		// Sequence numbers fit in 16 bits; anything above 65535 wraps, e.g. 65536 is sent as 0
		// and 65537 as 1.
		if(frameNumber > 65535) {
			Log.e(TAG, "*************************************");
			Log.e(TAG, "frameNumber exceeded value!");
			Log.e(TAG, "*************************************");
			frameNumber = frameNumber & 0xFFFF;
		}

		mTimestampDelta = timestampDelta;
		mPayloadType = payloadType;
		mPayloadSize = payloadSize;
		((Buffer) mHeaderBuf).clear();
		((Buffer) mHeaderBuf).position(FRAMING_SIZE);
		// With version 2 and every other field 0 this byte is 0x80.
		mHeaderBuf.put(4 ,(byte) ((mVersion << 6) | (mPadding << 5) | (mExtension << 4) | mCc));
		// Marker is 0, so the byte is the payload type alone, e.g. 96 gives 0x60.
		mHeaderBuf.put(5 ,(byte) ((mMarker << 7 ) | (mPayloadType & 0xff)));
		setSequenceNumber(frameNumber);
		setTimestampDelta(timestampDelta);
		setSsrc(ssrc);
		((Buffer) mHeaderBuf).position(0);
	}
	
	@Override
	public int getTimestampDelta()
	{
		return mTimestampDelta;
	}

	public int getSequenceNumber()
	{
		return mSequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		mSequenceNumber = sequenceNumber;
		// Big-endian, e.g. 0x1234 writes 0x12 then 0x34; the byte casts drop bits above 16 in the
		// header, but mSequenceNumber keeps the full value because only setBufferAttributes masks
		// it.
		mHeaderBuf.put(6 ,(byte) (mSequenceNumber >> 8));
		mHeaderBuf.put(7 ,(byte) (mSequenceNumber & 0xff));
	}

	@Override
	public void setTimestampDelta(int timestampDelta)
	{
		mTimestampDelta = timestampDelta;
		mHeaderBuf.put(8 ,(byte) ((mTimestampDelta) >> 24));
		mHeaderBuf.put(9 ,(byte) ((mTimestampDelta) >> 16));
		mHeaderBuf.put(10,(byte) ((mTimestampDelta) >> 8));
		mHeaderBuf.put(11,(byte) ((mTimestampDelta) & 0xff));
	}

	public void setSsrc(int ssrc)
	{
		mSsrc = ssrc;
		mHeaderBuf.put(12,(byte) (mSsrc >> 24));
		mHeaderBuf.put(13,(byte) (mSsrc >> 16));
		mHeaderBuf.put(14,(byte) (mSsrc >> 8));
		mHeaderBuf.put(15,(byte) (mSsrc & 0xff));
	}

	public void setBufferContentAndFlip(byte[] buffer)
	{
		// Sized exactly to the array, so after the flip position is 0 and limit is its length;
		// mPayloadSize is not changed here.
		mPayloadBuf = ByteBuffer.allocate(buffer.length);
		mPayloadBuf.put(buffer);
		((Buffer) mPayloadBuf).flip();
		((Buffer) mPayloadBuf).limit(buffer.length);
	}

	@Override
	public ByteBuffer getHeaderBuf()
	{
		int packetSize = mPayloadSize + HEADER_LENGTH;
		if (packetSize > Integer.MAX_VALUE)
		{
			Log.e(TAG, "*************************************");
			Log.e(TAG, "packetSize exceeded value!");
			Log.e(TAG, "*************************************");			
		}

		((Buffer) mHeaderBuf).position(0);
		// The prefix counts the 12 header bytes plus the payload but not its own 4 bytes, e.g. a
		// 1000-byte payload writes 1012 as 0x00 0x00 0x03 0xF4.
		mHeaderBuf.put(0 ,(byte) (packetSize >> 24));
		mHeaderBuf.put(1 ,(byte) (packetSize >> 16));
		mHeaderBuf.put(2 ,(byte) (packetSize >> 8));
		mHeaderBuf.put(3 ,(byte) (packetSize & 0xff));
		
		return mHeaderBuf;
	}

	@Override
	public ByteBuffer getPayloadBufRef()
	{
		return mPayloadBuf;
	}

	@Override
	public ByteBuffer getPayloadBuf(int payloadLength)
	{
		// Reuses the buffer, cleared, when it holds the length plus 10 spare bytes; otherwise
		// replaces it, so callers must not keep the old reference.
		if(mPayloadBuf == null || mPayloadBuf.capacity() < payloadLength + 2 * 5)
		{
			mPayloadBuf = ByteBuffer.allocate(payloadLength + 2 * 5);
		} 
		else
		{
			((Buffer) mPayloadBuf).clear();
		}

		return mPayloadBuf;
	}
	
	public int getAnnexBPayload(ByteBuffer buffer)
	{
		buffer.put(ANNEX_B_START_CODE);
		// Copies from the payload's position to its limit and leaves it at the limit, so a second
		// call copies no payload; the result is the recorded size plus 4, not a count of bytes
		// written.
		buffer.put(mPayloadBuf);
		
		return getPayloadLength() + 4;
	}
	
	@Override
	public String getDebugInfo()
	{
		return super.getDebugInfo();
	}
}
