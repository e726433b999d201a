package com.evtelix.mobile.stream.transport;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A reusable media packet held by a PacketBuffer: the buffer's bookkeeping flags, a header, a
 * payload and optional extra data sent between them.
 */
public interface Packet {

  /**
   * The 4-byte Annex B start code that begins each H.264 unit.
   */
  byte[] ANNEX_B_START_CODE = {0x00, 0x00, 0x00, 0x01};

  enum Type {
    Audio, Video
  }

  void setType(Type type);

  Type getType();

  boolean isAcquired();

  void setAcquired(boolean acquired);

  boolean isQueued();

  void setQueued(boolean queued);

  boolean isAvailable();

  void setAvailable(boolean available);

  int getId();

  void setId(int id);

  boolean isRecycled();

  void setRecycled(boolean recycled);

  boolean hasExtraPayloadData();

  ArrayList<byte[]> getExtraPayloadData();

  void clearPayloadBuffer();

  long getPresentationTimestampUs();

  void setPresentationTimestampUs(long presentationTimestampUs);

  /**
   * Header plus payload length in bytes.
   */
  long getLength();

  /**
   * Returns a cleared payload buffer of at least the given size.
   */
  ByteBuffer getPayloadBuf(int size);

  ByteBuffer getPayloadBufRef();

  /**
   * Returns the header, written for the current payload and positioned at 0.
   */
  ByteBuffer getHeaderBuf();

  int getTimestampDelta();

  void setTimestampDelta(int timestampDelta);

  String getDebugInfo();
}
