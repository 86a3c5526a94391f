/*
 * Debug and info logging through android.util.Log; a null message is logged as the text "null".
 */
package com.iflytek.cloud.im.core.util;

import android.util.Log;

/**
 * 调试日志
 */
public class LogDebug {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void id(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
