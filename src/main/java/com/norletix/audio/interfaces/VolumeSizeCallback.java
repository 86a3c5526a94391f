package com.norletix.audio.interfaces;

/**
 * Level of the local recording.
 */
public interface VolumeSizeCallback {
    void onVolumeSize(int level);
}
