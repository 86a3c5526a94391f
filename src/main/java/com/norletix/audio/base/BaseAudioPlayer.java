/*
 * Abstract base for players: subclasses inherit the started and paused flags, the audio parameters
 * and the callbacks set through setters, and must supply addData. Pausing pairs handlePause,
 * called by the play thread, with resume, called from another thread, on one private lock.
 */
package com.norletix.audio.base;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

/**
 * State and callbacks of a player. Blocks come from dataObtain; a paused play loop waits in
 * handlePause() until resume().
 */
public abstract class BaseAudioPlayer<T> {
    /**
     * Volatile so the play thread sees a change made from another thread without taking a lock.
     */
    protected volatile boolean isStarted;
    protected volatile boolean isPaused;
    protected AudioParam audioParam = new AudioParam();
    protected AudioStatusCallback statusCallback;
    protected AudioDataCallback dataCallback;
    protected AudioErrorCallback errorCallback;
    protected AudioDataObtain<T> dataObtain;
    private final Object pauseLock = new Object();

    public void start() {
        isPaused = false;
    }

    public void stop() {
    }

    /**
     * The flag is cleared and the waiters are notified under the same lock handlePause checks
     * with, so a waiter cannot miss the wakeup between its check and its wait.
     */
    public void resume() {
        synchronized (pauseLock) {
            isPaused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * The while loop rechecks the flag after each wake, so a spurious wakeup keeps the thread
     * waiting until isPaused is really false.
     */
    protected void handlePause() throws InterruptedException {
        synchronized (pauseLock) {
            while (isPaused) {
                pauseLock.wait();
            }
        }
    }

    public abstract void addData(T data);

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setAudioDataCallback(AudioDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setAudioDataObtain(AudioDataObtain<T> dataObtain) {
        this.dataObtain = dataObtain;
    }
}
