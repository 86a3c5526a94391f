package com.norletix.audio.codec.config;

/**
 * Settings of the codec: rates, codec type, block size, AEC slicing.
 */
public class CodecParam {
    public int sampleSizeInHz = 16000;
    /**
     * Rate of the audio that is encoded and sent (AAC encoder).
     */
    public int sendSampleSizeInHz = 16000;
    /**
     * Codec type: 0 AMR, 1 Opus, 3 AAC, 4 AMR-WB.
     */
    public int audioCodeFormat = 1;
    public int framesPerBuffer = 160;
    public int aecLoopCount = 1;
    public boolean jniPlayRecordFlag = false;
    /**
     * Voice processing switch passed with each captured slice (1 on).
     */
    public int voice = 1;
    /**
     * PCM samples the AAC encoder takes per call, set when an AAC encoder is created.
     */
    public int aacPcmEncodeLen;
}
