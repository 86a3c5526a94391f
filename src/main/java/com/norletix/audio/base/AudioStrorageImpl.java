/*
 * Records raw audio bytes to a file at a configured path. open() does nothing unless enable(true)
 * was called first. When enabled, it replaces any existing file with an empty one and opens an
 * output stream and its channel. Both write overloads go through that stream or channel and do
 * nothing until open() has succeeded. On an I/O failure they close the stream and report through
 * the optional callback with code 0 (create), 1 (stream) or 2 (write or close), but only while the
 * current thread is not interrupted.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.IAudioStrorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AudioStrorageImpl implements IAudioStrorage {
    private File file;

    private FileOutputStream outputStream;
    private FileChannel fileChannel;
    private String filePath;
    /**
     * Starts false, so until enable(true) is called, open() returns at once and every later write
     * is dropped.
     */
    private boolean enabled = false;

    /**
     * Optional; every report path checks it for null before calling it.
     */
    protected AudioErrorCallback errorCallback;
    @Override
    public boolean isWorking() {
        return false;
    }
    @Override
    public void setFilePath(String file) {
        this.filePath = file;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setAudioErrorCallback(AudioErrorCallback callback) {
        this.errorCallback = callback;
    }

    @Override
    public void open() {
        if (!enabled) {
            return;
        }
        file = new File(filePath);
        // Deleting first means each open() starts a new, empty recording at the path.
        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // No error is reported while the thread is interrupted, so a cancelled recording
            // thread ends quietly.
            if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                MLog.e("createNewFile问题异常 ", ioe);
                errorCallback.onError(0, "create audio file error");
            }
            return;
        }

        try {
            outputStream = new FileOutputStream(file);
            fileChannel = outputStream.getChannel();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                MLog.e("FileOutputStream问题异常 ", fe);
                errorCallback.onError(1, "create audio file outstream error");
            }
            return;
        }
    }

    @Override
    public void write(byte[] data) {
        // Writes are ignored when open() never succeeded, when the data is null, or when the
        // thread is interrupted.
        if(outputStream == null || data == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        try {
            outputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is closed before the report. Once that close succeeds, outputStream is
            // null, so later writes return at the guard.
            close();
            if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                MLog.e("write error ", e);
                errorCallback.onError(2, "write data error");
            }
        }
    }

    @Override
    public void write(ByteBuffer data) {
        // Only the channel is checked; it is set together with outputStream in open() and cleared
        // with it in close().
        if (fileChannel == null) {
            return;
        }
        try {
            // A single channel write may take only part of the buffer. The loop keeps writing
            // until a call writes zero bytes, meaning the buffer has no bytes left, or until the
            // thread is interrupted.
            while (fileChannel.write(data) != 0 && !Thread.currentThread().isInterrupted()) {
                // 持续写入直到没有数据写出
            }
        } catch (IOException e) {
            e.printStackTrace();
            close();
            if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                MLog.e("write error ", e);
                errorCallback.onError(2, "write data error");
            }
        }
    }

    @Override
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
                // The stream and its channel are nulled only after close succeeds, so a failed
                // close leaves them set and close() can be called again.
                outputStream = null;
                fileChannel = null;
                MLog.i("保存录音文件：" + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("close异常 ", e);
                    errorCallback.onError(2, "close outstream error");
                }
            }
        }
    }

    /**
     * Only sets the flag; it takes effect at the next open().
     */
    @Override
    public void enable(boolean mediaEnable) {
        enabled = mediaEnable;
    }
}
