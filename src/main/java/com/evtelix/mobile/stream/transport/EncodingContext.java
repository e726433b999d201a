/*
 * Bundles what encoding needs for one session: the packet buffers, found by packet type through
 * the shared holder, the encode session, and string parameters read from the given Parameters.
 */
package com.evtelix.mobile.stream.transport;

import com.evtelix.mobile.stream.EncodeSession;

public class EncodingContext<T extends Packet> {
  final Parameters mParameters;
  public final PacketBuffer.BufferHolder bufferHolder;
  public final EncodeSession encodeSession;

  public EncodingContext(
      PacketBuffer.BufferHolder bufferHolder,
      EncodeSession encodeSession,
      Parameters parameters) {

    this.mParameters = parameters;
    this.bufferHolder = bufferHolder;
    this.encodeSession = encodeSession;
  }

  public PacketBuffer<T> getBufferByType(Packet.Type type) {
    return this.bufferHolder.get(type);
  }

  public String getParameter(String key) {
    return mParameters.getParameter(key);
  }
}
