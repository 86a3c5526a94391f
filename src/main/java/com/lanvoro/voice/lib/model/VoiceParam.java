package com.lanvoro.voice.lib.model;

/**
 * Settings the page gives to init: protocol version (1 is v1, otherwise v0), codec type (0 AMR,
 * 1 Opus, 3 AAC, 4 AMR-WB), sample rate, environment (0 or 1) and the player's stream type.
 */
public class VoiceParam {
    private int version = 0;
    private byte audioFormat = 1;
    private int sampleSize = 8000;
    private int env = 0;
    private int streamType = 0;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(byte audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public int getEnv() {
        return env;
    }

    public int getStreamType() {
        return streamType;
    }
}
