/*
 * Holds the state shared by packets: header and payload buffers, and extra payload chunks kept
 * apart from the payload buffer. It also holds the id, type, presentation timestamp, and acquired,
 * queued, available and recycled flags. The flags are plain fields set by callers; nothing here
 * checks or orders their transitions.
 */
package com.evtelix.mobile.stream.transport;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public abstract class PacketBase implements Packet {


  private long mPresentationTimestampUs;

  protected int mId;

  protected ByteBuffer mHeaderBuf;
  protected ByteBuffer mPayloadBuf;
  private ArrayList<byte[]> mExtraData = new ArrayList<byte[]>();

  private Type mType;
  private boolean mAcquired;
  private boolean mQueued;
  private boolean mAvailable;

  private boolean mRecycled;

  public PacketBase() {
  }

  public void setType(Type type) {
    mType = type;
  }

  public Type getType() {
    return mType;
  }

  public boolean isAcquired() {
    return mAcquired;
  }

  public void setAcquired(boolean acquired) {
    mAcquired = acquired;
  }

  public boolean isQueued() {
    return mQueued;
  }

  public void setQueued(boolean queued) {
    mQueued = queued;
  }

  public boolean isAvailable() {
    return mAvailable;
  }

  public void setAvailable(boolean available) {
    mAvailable = available;
  }

  public int getId() {
    return mId;
  }

  public void setId(int id) {
    mId = id;
  }

  public boolean isRecycled() {
    return mRecycled;
  }

  public void setRecycled(boolean recycled) {
    mRecycled = recycled;
  }

  public void addExtraPayloadData(byte[]... extraData) {
    Collections.addAll(mExtraData, extraData);
  }

  public boolean hasExtraPayloadData() {
    return !mExtraData.isEmpty();
  }

  /**
   * Returns the live list, not a copy.
   */
  public ArrayList<byte[]> getExtraPayloadData() {
    return  mExtraData;
  }

  /**
   * Sums the chunk lengths, so chunks of 3 and 5 bytes give 8; an empty list gives 0.
   */
  public int getExtraPayloadLength() {
    int length = 0;

    for (byte[] buf : mExtraData) {
      length += buf.length;
    }

    return length;
  }

  /**
   * Requires mHeaderBuf to be set. The header buffer is reset for reuse, while the payload buffer
   * is reset and then dropped, so a new one must be assigned before the next payload.
   */
  public void clearPayloadBuffer() {
    mExtraData.clear();
    ((Buffer) mHeaderBuf).clear();
    if (mPayloadBuf != null) {
      ((Buffer) mPayloadBuf).clear();
    }
    mPayloadBuf = null;
  }

  public long getPresentationTimestampUs() {
    return mPresentationTimestampUs;
  }

  public void setPresentationTimestampUs(long presentationTimestampUs) {
    mPresentationTimestampUs = presentationTimestampUs;
  }

  @Override
  public String getDebugInfo() {
    return null;
  }
}
