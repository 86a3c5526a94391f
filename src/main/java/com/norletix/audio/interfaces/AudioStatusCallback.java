package com.norletix.audio.interfaces;

/**
 * Status 0 is start, 1 is end.
 */
public interface AudioStatusCallback {
    void onStatus(int status, String statusInfo, String filePath);
}
