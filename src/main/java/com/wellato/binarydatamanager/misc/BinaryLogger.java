/*
 * Sends the module's log messages to android.util.Log under the one tag BINARY, with one static
 * method for each priority from verbose to error.
 */
package com.wellato.binarydatamanager.misc;

import android.util.Log;

/**
 * Logs every message of the module under one tag.
 */
public class BinaryLogger {

    private static final String TAG = "BINARY";

    /**
     * Trace maps to the verbose level.
     */
    public static void logTrace(String msg) {
        Log.v(TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
