package com.lanvoro.voice.lib.contants;

/**
 * Audio format and sample rate of the running voice service, read when its frames are sent.
 */
public class VoiceLoginConstant {
    public static volatile byte audioFormat = 1;
    public static volatile int sampleRate = 8000;
}
