/*
 * Thin static wrappers that send a message to android.util.Log at info, debug, warning or error
 * level, always under the one fixed tag.
 */
package com.ipotensic.baselib.utils;

import android.util.Log;

/** The app's logger (tag "ddlog"). */
public class DDLog {
    private static final String TAG = "ddlog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
