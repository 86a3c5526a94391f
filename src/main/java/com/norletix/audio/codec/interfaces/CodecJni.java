/*
 * Declares the native audio library's entry points. Each codec and the resampler follows one
 * pattern: a create or open call returns a long handle, the run calls take that handle, and the
 * matching close call ends it. The OpenSL ES calls form two start, data, stop sequences, one for
 * play and one for record. setAudioDataObtain and setAudioDataCallback connect the Java side to
 * the native player and recorder.
 */
package com.norletix.audio.codec.interfaces;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

/**
 * The native codec library: audio processing (AEC, AGC, NS, VAD), codecs, resampler and OpenSL ES
 * play/record.
 */
public interface CodecJni {
    /**
     * The int switches are passed as plain ints, while jniPlayRecordFlag is the boolean that
     * CodecParam and AudioParam also carry.
     */
    void init(int sampleRate, int aecEnabled, int playRecordMode, int vadEnabled, int agcMode,
              int aecMode, int nsMode, int delayMs, boolean jniPlayRecordFlag);

    void close();

    void ProcessCaptureData(short[] data, int offset, int channels, int voice);

    void ProcessRenderData(short[] data, int offset);

    void AGCSetAnalogLevel(int level);

    int AGCAnalogLevel();

    int VADActiveVoice();

    int VADActiveVoiceRun(short[] pcmData, int num);

    void bw_run(short[] in, short[] out, int len);

    /**
     * The returned handle is the one AMREncodeRun takes and that AMREncodeClose must receive once
     * encoding ends.
     */
    long AMREncodeCreate(int level);

    int AMREncodeRun(long handle, short[] in, byte[] out, int mode, int modeIndex);

    void AMREncodeClose(long handle);

    long AMRDecodeCreate();

    /**
     * sampleSize[0] gets the bytes read, sampleSize[1] the samples written.
     */
    int AMRDecodeRun(long handle, byte[] in, short[] out, int[] sampleSize);

    void AMRDecodeClose(long handle);

    long AmrwbEncoder_open();

    int AmrwbEncoder_pcm2amr(long handle, short[] in, byte[] out, int mode, int modeIndex);

    void AmrwbEncoder_close(long handle);

    long AmrwbDecoder_open();

    int AmrwbDecoder_amr2pcm(long handle, byte[] in, short[] out, int[] sampleSize);

    void AmrwbDecoder_close(long handle);

    /**
     * The handle returned here must get OpusEncodeInit before OpusEncodeRun, and OpusEncodeClose
     * when done.
     */
    long OpusEncodeCreat(int sampleRate, int channels);

    void OpusEncodeInit(long handle, int bitRate, int complexity);

    int OpusEncodeRun(long handle, short[] in, byte[] out);

    void OpusEncodeClose(long handle);

    long OpusDecodeCreat(int sampleRate);

    int OpusDecodeRun(long handle, byte[] in, short[] out);

    void OpusDecodeClose(long handle);

    /**
     * sampleSize[0] gets the PCM samples taken per call, sampleSize[1] the largest output.
     */
    long AACEncoder_open(int sampleRate, int bitRate, int channels, int[] sampleSize);

    /**
     * inLen is the per-call PCM count that open reported in sampleSize[0], kept as
     * CodecParam.aacPcmEncodeLen; outLen bounds the bytes written to out.
     */
    int AACEncoder_run(long handle, short[] in, int inLen, byte[] out, int outLen);

    void AACEncoder_close(long handle);

    long AACDecoder_open();

    /**
     * info[0] gets the samples written.
     */
    int AACDecoder_run(long handle, byte[] in, int inLen, int flags, short[] out, int[] info);

    void AACDecoder_close(long handle);

    /**
     * The returned handle converts from srcSampleRate to dstSampleRate in ResampleRun until
     * ResampleClose ends it.
     */
    long ResampleCreate(int srcSampleRate, int dstSampleRate);

    int ResampleRun(long handle, short[] in, int len, short[] out);

    void ResampleClose(long handle);

    int process_opensles_playstart();

    void process_opensles_putplaydata(short[] data, int len);

    void process_opensles_playstop();

    /**
     * Registers the source the native player pulls its next block from; a null result means no
     * block is ready.
     */
    void setAudioDataObtain(AudioDataObtain<short[]> obtain);

    int process_opensles_recordstart();

    /**
     * Copies the next recorded block into data; returns its sample count, 0 when none is ready.
     */
    int process_opensles_getrecorddata(short[] data);

    void process_opensles_recordstop();

    /**
     * Registers the receiver of native audio data, which tells each kind of data apart by its op
     * code.
     */
    void setAudioDataCallback(AudioDataCallback callback);
}
