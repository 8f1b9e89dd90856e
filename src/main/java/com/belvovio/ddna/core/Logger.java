package com.belvovio.ddna.core;

import android.util.Log;

/**
 * The app's log: debug and error lines under a tag (the app's own when none is given).
 */
public final class Logger {

    private static final String TAG = "DDNA";

    private Logger() {
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
