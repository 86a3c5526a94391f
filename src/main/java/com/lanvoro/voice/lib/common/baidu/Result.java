package com.lanvoro.voice.lib.common.baidu;

/**
 * The recognised words of a final result.
 */
public class Result {

    private String[] word;

    public void setWord(String[] word) {
        this.word = word;
    }
}
