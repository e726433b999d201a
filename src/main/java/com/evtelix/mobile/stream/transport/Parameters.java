package com.evtelix.mobile.stream.transport;

import java.util.HashMap;

/**
 * Named string parameters shared by the transport and its wrappers; a value may be null.
 */
public class Parameters {

  private final HashMap<String, String> mParameters = new HashMap<>();

  /**
   * Synchronized so one instance can be shared across threads. Null names and values are both
   * stored.
   */
  public synchronized void setParameter(String name, String value) {
    mParameters.put(name, value);
  }

  public synchronized String getParameter(String name) {
    return mParameters.get(name);
  }
}
