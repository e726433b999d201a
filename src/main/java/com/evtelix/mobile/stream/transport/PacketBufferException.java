/*
 * A checked exception that carries only a message.
 */
package com.evtelix.mobile.stream.transport;

public class PacketBufferException extends Exception {

  public PacketBufferException(String message) {
    super(message);
  }
}
