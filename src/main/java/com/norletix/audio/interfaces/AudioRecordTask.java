/*
 * Holds the settings, callbacks, storage target and PCM-to-bytes transform that subclasses use
 * inside execute().
 */
package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

/**
 * A recording task: start() runs onStart(), execute() and onStop() on its own thread; stop()
 * clears runFlag, interrupts the thread and waits for it.
 */
public abstract class AudioRecordTask<T> {
    /**
     * start() never sets runFlag; stop() is the only writer here, and it clears the flag before
     * interrupting.
     */
    protected volatile boolean runFlag;
    protected volatile boolean recordErrorFlag;
    protected AudioParam audioParam = new AudioParam();
    protected AudioDataCallback audioDataCallback;
    protected AudioStatusCallback audioStatusCallback;
    protected AudioErrorCallback audioErrorCallback;
    protected IAudioStrorage audioStrorage;
    protected AudioDataTransform audioDataTransform;
    private Thread thread;

    protected abstract void onStart();

    protected abstract void execute();

    protected abstract void onStop();

    public synchronized void start() {
        // thread is nulled only in stop(), so after a run ends on its own, start() does nothing
        // until stop() has been called.
        if (thread != null) {
            return;
        }
        // Cleared for each new run, so an earlier failure does not carry over.
        recordErrorFlag = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onStart();
                execute();
                onStop();
            }
        });
        thread.setName("Rtv Record task");
        thread.start();
    }

    public synchronized void stop() {
        runFlag = false;
        if (thread == null) {
            return;
        }
        thread.interrupt();
        // Joining is skipped when stop() runs on the task thread itself, because a thread joining
        // itself never returns.
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        // Clearing the reference lets the next start() create a fresh thread.
        thread = null;
    }

    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
        this.audioStatusCallback = audioStatusCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }
}
