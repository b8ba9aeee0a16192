package com.tormerio.commons.utils;

import android.util.Log;

/**
 * Stand-in for the maker's app framework logger: writes to android.util.Log. It answers as a debug
 * build does, so the library's main-thread rule holds.
 */
public class HSLog {
    private static final String TAG = "HSLog";

    public static boolean isDebugging() {
        return true;
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
