/*
 * Holds a server error's code and message as two public strings.
 */
package com.evtelix.mobile.stream.transport;

public class ErrorStatus {
  public String errorCode;
  public String errorMessage;
}
