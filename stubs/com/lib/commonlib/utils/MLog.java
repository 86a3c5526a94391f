/*
 * Stand-in replacement for the common library's logger (com.lib.commonlib.utils.MLog),
 * which no registry serves: logs through android.util.Log under a settable tag.
 */
package com.lib.commonlib.utils;

import android.util.Log;

import com.lib.commonlib.log.LogStorage;

public class MLog {

    /** When set, LogStorage copies what is logged to a file. */
    public static boolean logSaveToFileFlag = true;

    private static String logTag = "CommonLib";

    private static volatile LogStorage logStorage;

    /** LogStorage sets itself here while it runs. */
    public static void setLogStorage(LogStorage storage) {
        logStorage = storage;
    }

    private static void save(String level, String tag, String msg, Throwable tr) {
        LogStorage storage = logStorage;
        if (logSaveToFileFlag && storage != null) {
            storage.write(level + "/" + tag + ": " + msg + (tr != null ? "\n" + Log.getStackTraceString(tr) : ""));
        }
    }

    public static void setLogTag(String tag) {
        logTag = tag;
    }

    public static void d(String msg) {
        Log.d(logTag, String.valueOf(msg));
        save("D", logTag, msg, null);
    }

    public static void i(String msg) {
        Log.i(logTag, String.valueOf(msg));
        save("I", logTag, msg, null);
    }

    public static void e(String msg) {
        Log.e(logTag, String.valueOf(msg));
        save("E", logTag, msg, null);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        save("E", tag, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(logTag, String.valueOf(msg), tr);
        save("E", logTag, msg, tr);
    }
}
