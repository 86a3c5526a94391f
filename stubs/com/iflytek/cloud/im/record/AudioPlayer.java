/*
 * Stand-in for the IM SDK's player: plays a 16-bit mono 8000 Hz PCM file through AudioTrack on its
 * own thread.
 */
package com.iflytek.cloud.im.record;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {

    public static final int ERROR_FILE = 30001;

    public interface PlayerListener {
        void onStart();

        void onStop();

        void onPause();

        void onCompleted();

        void onError(int code);
    }

    private final String path;
    private final PlayerListener listener;
    /** Claimed once by whichever ends the clip: completion, error or stop. */
    private final AtomicBoolean ended = new AtomicBoolean();
    private Thread thread;

    public AudioPlayer(String path, PlayerListener listener) {
        this.path = path;
        this.listener = listener;
    }

    public void start() {
        final InputStream in;
        try {
            in = new FileInputStream(path);
        } catch (IOException e) {
            listener.onError(ERROR_FILE);
            return;
        }
        int size = Math.max(AudioTrack.getMinBufferSize(PcmRecorder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, PcmRecorder.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.play();
        listener.onStart();
        thread = new Thread("AudioPlayer") {
            @Override
            public void run() {
                byte[] buffer = new byte[320];
                try {
                    int n;
                    while (!ended.get() && (n = in.read(buffer)) > 0) {
                        track.write(buffer, 0, n);
                    }
                    in.close();
                    track.stop();
                    if (ended.compareAndSet(false, true)) {
                        listener.onCompleted();
                    }
                } catch (IOException e) {
                    if (ended.compareAndSet(false, true)) {
                        listener.onError(ERROR_FILE);
                    }
                } finally {
                    track.release();
                }
            }
        };
        thread.start();
    }

    /** Stops a playback still running, waits for its thread and tells the listener. */
    public void stop() {
        if (thread == null || !ended.compareAndSet(false, true)) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        listener.onStop();
    }
}
