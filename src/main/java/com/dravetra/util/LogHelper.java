/*
 * Static pass-throughs to android.util.Log at error, info and debug levels.
 */
package com.dravetra.util;

import android.util.Log;

public class LogHelper {

    /**
     * Throwable.getMessage() may be null, so the logged text can be empty while the stack trace
     * still prints.
     */
    public static void e(String tag, Throwable throwable) {
        Log.e(tag, throwable.getMessage(), throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
