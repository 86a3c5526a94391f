package com.norletix.audio.interfaces;

/**
 * Turns a block of PCM into encoded bytes; returns the byte count written to out.
 */
public interface AudioDataTransform {
    int transform(short[] in, byte[] out);
}
