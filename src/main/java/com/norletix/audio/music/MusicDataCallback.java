package com.norletix.audio.music;

/**
 * Decoded music: type 6 with an AudioData of mono samples.
 */
public interface MusicDataCallback {
    void onData(int type, Object data);
}
