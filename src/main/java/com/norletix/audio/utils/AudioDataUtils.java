package com.norletix.audio.utils;

/**
 * Sample helpers for 16-bit PCM.
 */
public class AudioDataUtils {

    /**
     * Level in decibels of the block's mean power (0 for silence, about 90 at full scale).
     */
    public static int computeLevel(short[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        double sum = 0;
        for (short s : data) {
            sum += s * s;
        }
        double mean = sum / data.length;
        return mean < 1 ? 0 : (int) (10 * Math.log10(mean));
    }

    /**
     * Little-endian byte pairs, as decoders output them, to samples.
     */
    public static void toShortBigArray(byte[] in, short[] out) {
        int n = Math.min(in.length / 2, out.length);
        for (int i = 0; i < n; i++) {
            out[i] = (short) ((in[2 * i] & 0xFF) | (in[2 * i + 1] << 8));
        }
    }

    /**
     * Interleaved stereo to mono, each sample the mean of left and right.
     */
    public static void twoChannelToOne(short[] stereo, short[] mono) {
        int n = Math.min(stereo.length / 2, mono.length);
        for (int i = 0; i < n; i++) {
            mono[i] = (short) ((stereo[2 * i] + stereo[2 * i + 1]) / 2);
        }
    }

    /**
     * Scales in by volume into out (may be the same array), clipping to the 16-bit range.
     */
    public static void adjustVolume(short[] in, short[] out, float volume) {
        int n = Math.min(in.length, out.length);
        for (int i = 0; i < n; i++) {
            int v = Math.round(in[i] * volume);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
    }
}
