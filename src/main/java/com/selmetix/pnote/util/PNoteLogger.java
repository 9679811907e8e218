/*
 * Sends info and error messages to the Android log under one tag, only while setShowLog has turned
 * the static flag on, which starts off.
 */
package com.selmetix.pnote.util;

import android.util.Log;

/**
 * The SDK's log, silent unless shown.
 */
public class PNoteLogger {
    private static final String TAG = "PNote";
    private static boolean showLog;

    public static void setShowLog(boolean show) {
        showLog = show;
    }

    public static void i(String msg) {
        if (showLog) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (showLog) {
            Log.e(TAG, msg);
        }
    }
}
