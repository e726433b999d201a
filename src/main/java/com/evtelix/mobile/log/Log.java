package com.evtelix.mobile.log;

/**
 * Hands messages on to android.util.Log; the tag may be any object and is logged as its string.
 */
public class Log {

    public static void d(Object tag, String message) {
        // String.valueOf logs a null tag as "null" instead of throwing.
        android.util.Log.d(String.valueOf(tag), message);
    }

    public static void e(Object tag, String message) {
        android.util.Log.e(String.valueOf(tag), message);
    }
}
