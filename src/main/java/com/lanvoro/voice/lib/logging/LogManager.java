package com.lanvoro.voice.lib.logging;

import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Starts the per-user log file: creates it (appending to one of the same day) and writes the
 * session's first line.
 */
public class LogManager {
    public static synchronized void init(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new Date() + " voice session start\n");
        } catch (IOException e) {
            MLog.e("log file error", e);
        }
    }
}
