package com.lanvoro.voice.lib.contants;

/**
 * Audio format and sample rate that the running voice service was started with.
 */
public class VoiceLoginConstant {
    public static volatile byte audioFormat = 1;
    public static volatile int sampleRate = 8000;
}
