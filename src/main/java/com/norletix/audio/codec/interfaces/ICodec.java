package com.norletix.audio.codec.interfaces;

import com.norletix.audio.codec.config.CodecParam;

/**
 * Codec of the real-time engine: encoders and decoders per type (0 AMR, 1 Opus, 3 AAC, 4 AMR-WB),
 * resampling and echo cancellation. I is the PCM block type, O the encoded one.
 */
public interface ICodec<I, O> {
    void init();

    void release();

    void setParams(CodecParam params);

    CodecParam getParams();

    long createEncodeHandle(int type, int opusLevel);

    long createEncodeHandle(int type, int amrNbLevel, int opusLevel);

    void destroyEncodeHandle(long encHandle, int type);

    int encoder(long encHandle, int type, I in, O out);

    int encoder(long encHandle, int type, I in, O out, int modeIndex);

    long createDecodeHandle(int type);

    void destroyDecodeHandle(long decHandle, int type);

    /**
     * Returns the number of samples written to pcmData, -1 on failure.
     */
    int decode(long decHandle, int type, O in, I pcmData);

    long resampleInit(int srcSampleRate, int dstSampleRate);

    int resample(long reSampleHandle, I in, I out);

    void resampleRelease(long reSampleHandle);

    I echoCancellation(I recordData);

    int echoCancellationIn(I recordData);

    int echoCancellationOut(I recordData);

    void setRenderData(I data);

    int vadActiveVoiceRun(I pcmData, int num);

    void setAgc(int mode, int level);

    void bwRun(I in, I result);
}
