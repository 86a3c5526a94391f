package com.lanvoro.voice.lib.model;

/**
 * A recorded voice file: its path, duration in milliseconds and size in bytes.
 */
public class VoiceFileInfo {
    private String filePath;
    private long duration;
    private long fileSize;

    public VoiceFileInfo(String filePath, long duration, long fileSize) {
        this.filePath = filePath;
        this.duration = duration;
        this.fileSize = fileSize;
    }
}
