/*
 * Each report carries the total, played and remaining time of the current music.
 */
package com.norletix.audio.music;

/**
 * Progress in microseconds.
 */
public interface PlayProgressCallback {
    void onProgress(long duration, long playedDuration, long remainDuration);
}
