/*
 * Stand-in replacement for the common library's logger (com.lib.commonlib.utils.MLog),
 * which no registry serves: logs through android.util.Log under a settable tag.
 */
package com.lib.commonlib.utils;

import android.util.Log;

public class MLog {

    /** When set, LogStorage copies what is logged to a file. */
    public static boolean logSaveToFileFlag = true;

    private static String logTag = "CommonLib";

    public static void setLogTag(String tag) {
        logTag = tag;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static void d(String msg) {
        Log.d(logTag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(logTag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(logTag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(logTag, String.valueOf(msg), tr);
    }
}
