package com.evtelix.mobile.stream.transport;

/**
 * Counters of one stream, filled by the packet buffers and the transport and shown by the debug
 * overlay.
 */
public class Instrumentation {

  /**
   * Packets in the ring of the buffer; set once by the buffer, so clear() keeps it.
   */
  public int capacity;

  /**
   * The counters below restart from 0 on clear().
   */
  public long startTimeNs;
  /**
   * Bytes written to the server: headers, extra data and payloads.
   */
  public long transferred;
  /**
   * Bytes read from the server.
   */
  public long received;

  public int readIndex;
  public int writeIndex;
  /**
   * Packets enqueued and not yet released.
   */
  public int inOut;
  public int droppedFrames;
  public int resetsToMarkCount;
  public int resetsToCurrentForcedCount;
  public int intraMarkResetsQueueOps;

  public void clear() {
    // capacity is kept; clearing it would show an empty ring until the buffer set it again.
    startTimeNs = 0;
    transferred = 0;
    received = 0;
    readIndex = 0;
    writeIndex = 0;
    inOut = 0;
    droppedFrames = 0;
    resetsToMarkCount = 0;
    resetsToCurrentForcedCount = 0;
    intraMarkResetsQueueOps = 0;
  }
}
