/*
 * Turns successive nanosecond timestamps into microsecond deltas from the previous call; the first
 * call, a zero input or a backward step yields 0, and zero leaves the stored time untouched.
 */
package com.evtelix.mobile.stream.transport;

import com.evtelix.mobile.log.Log;

public final class Timestamp {
  private long mPrevious;
  private static final String TAG = "Timestamp";

  private Timestamp() {
  }

  public static Timestamp create() {
    return new Timestamp();
  }

  public int updateInMicroSeconds(final long nanoSeconds, final int num) {
    if (nanoSeconds == 0)
      return 0;
    int ts = 0;
    if (mPrevious != 0) {
      ts = (int) ((nanoSeconds - mPrevious) / 1000);
    }
    mPrevious = nanoSeconds;
    if (ts < 0) {
      Log.e(TAG, "ESTRANGE DELTA FOUND: "+ts+" of id "+num);
      return 0;
    }
    return ts;
  }
}
