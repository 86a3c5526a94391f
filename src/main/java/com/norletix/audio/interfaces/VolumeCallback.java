package com.norletix.audio.interfaces;

/**
 * Speaking level of a user (context) whose voice is played.
 */
public interface VolumeCallback {
    void onVolume(String context, int level);
}
