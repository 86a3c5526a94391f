/*
 * Abstract base for recorders: it holds the started flag, the audio parameters, the three
 * callbacks and statusExtra, while its start, stop and resume do nothing, leaving the work to
 * subclasses, which must also supply addData.
 */
package com.norletix.audio.base;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

/**
 * State and callbacks of a recorder. Recorded blocks go to audioDataCallback as op 2; statusExtra
 * is passed with the start and end statuses.
 */
public abstract class BaseAudioRecord<T> {
    /**
     * Volatile so a recording thread sees a stop made from another thread without taking a lock.
     */
    protected volatile boolean isStarted;
    protected AudioParam audioParam = new AudioParam();
    protected AudioDataCallback audioDataCallback;
    protected AudioStatusCallback audioStatusCallback;
    protected AudioErrorCallback audioErrorCallback;
    /**
     * Starts as an empty string rather than null, so it can be passed on with a status even if it
     * was never set.
     */
    protected String statusExtra = "";

    public void start() {
    }

    public void stop() {
    }

    public void resume() {
    }

    public abstract void addData(T data);

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }
}
