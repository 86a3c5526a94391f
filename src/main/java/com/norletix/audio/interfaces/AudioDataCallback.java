package com.norletix.audio.interfaces;

/**
 * Receives audio data. op 2 is raw PCM (short[]), op 4 encoded bytes (byte[]), op 6 decoded music.
 */
public interface AudioDataCallback {
    void onData(int op, Object data, int decibel);
}
