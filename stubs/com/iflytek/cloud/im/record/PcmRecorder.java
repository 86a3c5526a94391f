/*
 * Stand-in for the IM SDK's PCM recorder: records 16-bit mono PCM at 8000 Hz through AudioRecord
 * into a file on its own thread until stop().
 */
package com.iflytek.cloud.im.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PcmRecorder {

    public static final int SAMPLE_RATE = 8000;
    public static final int ERROR_RECORDER = 20001;
    public static final int ERROR_WRITE = 20002;

    public interface PcmRecordListener {
        void onRecordStarted(boolean recordSuccess);

        void onRecordFinished(String pcmFilePath);

        void onError(int errorCode);

        /** The time recorded so far and the bytes of the last buffer. */
        void onRecordBuffer(int currentTimeMills, double acount);
    }

    private final String path;
    private final PcmRecordListener listener;
    private volatile boolean recording;
    private Thread thread;

    public PcmRecorder(String path, PcmRecordListener listener) {
        this.path = path;
        this.listener = listener;
    }

    public void start() {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            listener.onRecordStarted(false);
            listener.onError(ERROR_RECORDER);
            return;
        }
        new File(path).getParentFile().mkdirs();
        record.startRecording();
        recording = true;
        listener.onRecordStarted(true);
        thread = new Thread("PcmRecorder") {
            @Override
            public void run() {
                byte[] buffer = new byte[320]; // 20 ms
                long total = 0;
                int error = 0;
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
                    while (recording) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n < 0) {
                            error = ERROR_RECORDER;
                            break;
                        }
                        out.write(buffer, 0, n);
                        total += n;
                        listener.onRecordBuffer((int) (total * 1000 / (SAMPLE_RATE * 2)), n);
                    }
                } catch (IOException e) {
                    error = ERROR_WRITE;
                } finally {
                    record.stop();
                    record.release();
                }
                if (error != 0) {
                    listener.onError(error);
                } else {
                    listener.onRecordFinished(path);
                }
            }
        };
        thread.start();
    }

    /** Ends the recording and waits until the file is written and the listener told. */
    public void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
