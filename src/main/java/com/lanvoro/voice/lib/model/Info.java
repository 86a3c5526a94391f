package com.lanvoro.voice.lib.model;

/**
 * A status, error or result code with its text, as the bridges hand it to the page.
 */
public class Info {
    private int code;
    private String msg;

    public Info(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
