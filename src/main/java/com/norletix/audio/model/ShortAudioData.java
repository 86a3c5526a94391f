/*
 * Carries PCM samples; the two-argument constructor sets the samples and the speaker context in
 * one step.
 */
package com.norletix.audio.model;

/**
 * PCM samples.
 */
public class ShortAudioData extends AudioData<short[]> {
    public ShortAudioData() {
    }

    public ShortAudioData(short[] data, String context) {
        setData(data);
        setContext(context);
    }
}
