package com.lanvoro.voice.lib.model;

/**
 * Settings of a voice file recording, built with create()...builder() or read from the page's JSON.
 */
public class RecordParam {
    private int mode;

    public static RecordParam create() {
        return new RecordParam();
    }

    public RecordParam setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public int getMode() {
        return mode;
    }

    public RecordParam builder() {
        return this;
    }
}
