/*
 * Stand-in replacement for the common library's log file writer (com.lib.commonlib.log.LogStorage):
 * between start() and stop(), every line MLog logs is appended, on a background thread, to
 * <files dir>/<log file path>/<log tag>_<yyyyMMdd>.log.
 */
package com.lib.commonlib.log;

import android.content.Context;

import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LogStorage {

    private Context context;
    private String logFilePath = "Log";
    private String logTag = "log";
    private ExecutorService executor;
    private Writer writer;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    private File logFile() {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return new File(new File(context.getFilesDir(), logFilePath), logTag + "_" + day + ".log");
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        final File file = logFile();
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "LogStorage");
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    file.getParentFile().mkdirs();
                    writer = new FileWriter(file, true);
                } catch (IOException e) {
                    writer = null;
                }
            }
        });
        MLog.setLogStorage(this);
    }

    public synchronized void stop() {
        if (executor == null) {
            return;
        }
        MLog.setLogStorage(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                    writer = null;
                }
            }
        });
        executor.shutdown();
        executor = null;
    }

    /** Appends one line; MLog calls it for each line it logs. */
    public synchronized void write(final String line) {
        if (executor == null) {
            return;
        }
        final String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n";
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (writer != null) {
                    try {
                        writer.write(stamped);
                        writer.flush();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }
}
