package com.lanvoro.voice.lib.logging;

import android.content.Context;

import com.lib.commonlib.CommonLib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the log file of a login: package, app, user and day, in the app's files folder under
 * "Log".
 */
public class LogFileNamer {

    public static String buildFileName(Context context, String userId, String appId) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return context.getPackageName() + "_" + appId + "_" + userId + "_" + day + ".log";
    }

    public static String getFilePath(String fileName) {
        File dir = new File(CommonLib.getInstance().getContext().getFilesDir(), "Log");
        return new File(dir, fileName).getAbsolutePath();
    }
}
