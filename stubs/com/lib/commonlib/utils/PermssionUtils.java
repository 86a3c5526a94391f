/*
 * Stand-in replacement for the common library's permission helper (com.lib.commonlib.utils.PermssionUtils).
 */
package com.lib.commonlib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermssionUtils {

    public static boolean isHadRecordPermision(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
