/*
 * Holds a payload whose type the subclass fixes (bytes in ByteAudioData, samples in
 * ShortAudioData), with plain accessors and no checks.
 */
package com.norletix.audio.model;

/**
 * A block of audio of one speaker (context) with its timestamp, level and format.
 */
public abstract class AudioData<T> {
    /**
     * setData keeps the caller's reference, so later changes to that array show through getData.
     */
    private T data;
    private String context;
    private long timeStamp;
    private int level;
    private float agvPower;
    /**
     * Defaults to mono; this class offers only a setter for it.
     */
    private int channel = 1;
    /**
     * Stays 0 until setSampleRate is called; nothing here fills it from the data.
     */
    private int sampleRate;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getAgvPower() {
        return agvPower;
    }

    public void setAgvPower(float agvPower) {
        this.agvPower = agvPower;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
