package com.tormerio.app.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the maker's analytics service: each event is written to the log (tag HSAnalytics)
 * and sent nowhere.
 */
public class HSAnalytics {
    private static final String TAG = "HSAnalytics";

    public static void logEvent(String name) {
        Log.i(TAG, name);
    }

    public static void logEvent(String name, Map<String, String> params) {
        Log.i(TAG, name + " " + params);
    }
}
