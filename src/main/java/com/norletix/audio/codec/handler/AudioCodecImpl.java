/*
 * Wraps a native codec bridge to encode, decode and resample audio and to run echo cancellation
 * with analog gain control and voice detection on 16-bit PCM. An integer type picks the native
 * call family in each codec method: 0 maps to the AMR calls, 1 to Opus, 3 to AAC and 4 to AMR-WB.
 * Callers must call setParams first, which derives the frame fields, then init, which sets up
 * native state; most methods return -1 or do nothing while the initialized flag is false. release
 * clears that flag, closes the bridge and drops it. Echo and render processing reuse two
 * 160-sample buffers, and AAC encoding shares the frame size that handle creation stores.
 */
package com.norletix.audio.codec.handler;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.model.AudioParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCodecImpl
    implements ICodec<short[], byte[]>
{
    /**
     * Set only by setParams and read for the sample rates, aecLoopCount, voice and the native
     * flag; AAC handle creation also writes aacPcmEncodeLen back into it.
     */
    private CodecParam params;
    /**
     * Set to null by release, after which bwRun does nothing and vadActiveVoiceRun returns -1.
     */
    private CodecJni   jni;

    /**
     * aec模式，默认开启
     */
    private int        aecEnabled         = 1;
    /**
     * 播放录音模式
     */
    private int        playRecordMode     = 0;
    /***
     * vad模式，默认关闭
     */
    private int        vadEnabled         = 0;
    /**
     * agc模式
     */
    private int        agcMode            = 1;
    /**
     * aec模式
     */
    private int        aecMode            = 3;
    /**
     * ns模式
     */
    private int        nsMode             = 3;
    /**
     * aec delay
     */
    private int        delayMs            = 150;

    private int        sampleRate;                     //采样率
    private int        channels;                       //声道
    private int        bitsPerSample;                  //采样大小
    private int        frameMs;                        //帧长
    private int        framesPerSecond;                //1s帧数
    private int        samplesPerFrame;                //每帧点数
    private int        bytesPerFrame;                  //每帧字节数
    private int        samplesPerTenMs;                //10ms的点数

    private int        aecFrameMs;                     //AEC处理时的帧长
    /**
     * Number of slices each buffer is split into by echoCancellation and setRenderData; zero means
     * neither loop runs.
     */
    private int        aecLoopCount;                   //导入缓存分aecLoopCount部分法生AEC处理

    private boolean    initialized        = false;

    private List<Long> inputTimestamps    = Collections
                                              .synchronizedList(new ArrayList<Long>());

    private List<Long> outputTimestamps   = Collections
                                              .synchronizedList(new ArrayList<Long>());

    /**
     * Allocated on first use and reused, so every slice is exactly 160 samples; each slice offset
     * plus 160 must fit within the caller's array, or arraycopy throws IndexOutOfBoundsException.
     */
    private short[]    captureBuffer;
    private short[]    renderBuffer;
    /**
     * Filled by AACEncoder_open; element 0 is the PCM length per AAC encode call and is passed to
     * AACEncoder_run.
     */
    private int[]      aacSampleSize;

    public AudioCodecImpl(CodecJni codecJni) {
        this.jni = codecJni;
    }

    /**
     * Needs params to be set. For a 16000 Hz rate: framesPerSecond = 1000/10 = 100,
     * samplesPerFrame = 1*16000/100 = 160, samplesPerTenMs = 160. bytesPerFrame evaluates to
     * 1*(16/8) = 2.
     */
    private void initFrameParams() {
        channels = 1;
        bitsPerSample = 16;
        sampleRate = params.sampleSizeInHz;
        frameMs = 10;
        framesPerSecond = (1000 / frameMs);
        aecFrameMs = 10;
        aecLoopCount = params.aecLoopCount;
        MLog.i("aecLoopCount : " + aecLoopCount);
        samplesPerFrame = (channels * sampleRate / framesPerSecond);
        bytesPerFrame = (channels * (bitsPerSample / 8));
        samplesPerTenMs = sampleRate / framesPerSecond;
    }

    @Override
    public void bwRun(short[] in, short[] result) {
        // Checks only that jni is present, not the initialized flag, so it still runs between
        // setParams and init.
        if (jni != null)
            jni.bw_run(in, result, in.length);
    }

    @Override
    public int decode(long decHandle, int type, byte[] in, short[] pcmData) {
        // Returns -1 before init, for null buffers, or for a type outside 0, 1, 3 and 4 (for
        // example 2). AMR and AMR-WB report the sample count in sampleSize[1], AAC reports it in
        // aacInfo[0], and Opus returns it directly.
        if (!initialized) {
            return -1;
        }
        if (in == null || pcmData == null) {
            return -1;
        }
        int pcm_count = -1;
        int[] sampleSize = new int[2];
        if (type == 0) {
            jni.AMRDecodeRun(decHandle, in, pcmData, sampleSize);
            pcm_count = sampleSize[1];
        } else if (type == 1) {
            pcm_count = jni.OpusDecodeRun(decHandle, in, pcmData);
        } else if (type == 3) {
            int[] aacInfo = new int[3];
            jni.AACDecoder_run(decHandle, in, in.length, 0, pcmData, aacInfo);
            pcm_count = aacInfo[0];
        } else if (type == 4) {
            jni.AmrwbDecoder_amr2pcm(decHandle, in, pcmData, sampleSize);
            pcm_count = sampleSize[1];
        }
        return pcm_count;
    }

    @Override
    public long createDecodeHandle(int type) {
        // An unknown type, or a call before init, yields -1. The Opus decoder is created at the
        // sample rate taken from setParams.
        if (!initialized) {
            return -1;
        }
        long decHandle = -1;
        if (type == 0) {
            decHandle = jni.AMRDecodeCreate();
            MLog.i("create amr decode : " + decHandle);
        } else if (type == 1) {
            decHandle = jni.OpusDecodeCreat(sampleRate);
            MLog.i("create opus decode : " + decHandle);
        } else if (type == 3) {
            decHandle = jni.AACDecoder_open();
            MLog.i("create aac decode : " + decHandle);
        } else if (type == 4) {
            decHandle = jni.AmrwbDecoder_open();
            MLog.i("create amr wb decode : " + decHandle);
        }
        return decHandle;
    }

    @Override
    public void destroyDecodeHandle(long decHandle, int type) {
        // Returns without closing anything once release has run, so handles must be destroyed
        // before release.
        if (!initialized) {
            return;
        }
        if (type == 0) {
            jni.AMRDecodeClose(decHandle);
        } else if (type == 1) {
            jni.OpusDecodeClose(decHandle);
        } else if (type == 3) {
            jni.AACDecoder_close(decHandle);
        } else if (type == 4) {
            jni.AmrwbDecoder_close(decHandle);
        }
    }

    @Override
    public short[] echoCancellation(short[] recordData) {
        // Slices recordData in place: slice i starts at length*i/aecLoopCount, 160 samples are
        // copied into the capture buffer, processed natively, then copied back. The same array is
        // returned. For example, 320 samples with aecLoopCount 2 are processed at offsets 0 and
        // 160.
        if (!initialized) {
            return null;
        }
        int index = 0;
        // The first slice of every call starts from level 200; later slices reuse the level the
        // native AGC reported after the previous slice.
        int inputLevel = 200;

        if (captureBuffer == null) {
            captureBuffer = new short[160];
        }

        for (int i = 0; i < aecLoopCount; i++) {
            // Integer division: with length 480 and aecLoopCount 3, the offsets are 0, 160 and
            // 320.
            index = recordData.length * i / aecLoopCount;
            System.arraycopy(recordData, index, captureBuffer, 0, captureBuffer.length);
            if (agcMode == AudioParam.C_TRUE) {
                // The level is set before processing and read back after it, so the gain
                // adjustment carries from one slice to the next within a call.
                jni.AGCSetAnalogLevel(inputLevel);
            }
            jni.ProcessCaptureData(captureBuffer, index, 1, params.voice);
            System.arraycopy(captureBuffer, 0, recordData, index, captureBuffer.length);

            // AGC模拟增益调整
            if (agcMode == AudioParam.C_TRUE) {
                inputLevel = jni.AGCAnalogLevel();
            }
            if (vadEnabled == AudioParam.C_TRUE) {
                // The result is discarded; the call only advances native voice detection state.
                jni.VADActiveVoice();
            }
        }

        return recordData;
    }

    @Override
    public int echoCancellationIn(short[] recordData) {
        // Returns -1 without processing.
        return -1;
    }

    @Override
    public int echoCancellationOut(short[] recordData) {
        // Returns -1 without processing.
        return -1;
    }

    @Override
    public CodecParam getParams() {
        return this.params;
    }

    @Override
    public void init() {
        // setParams must come first, because sampleRate and params.jniPlayRecordFlag come from it.
        // If params is missing, the resulting exception is caught and the flag is cleared.
        if (initialized) {
            return;
        }

        // The flag is set before the native call and cleared again if it throws, so native setup
        // is attempted once until release, or again after a failure.
        initialized = true;
        try {
            jni.init(sampleRate, aecEnabled, playRecordMode, vadEnabled, agcMode, aecMode, nsMode, delayMs, params.jniPlayRecordFlag);
        } catch (Exception ex) {
            ex.printStackTrace();
            initialized = false;
        }
    }

    @Override
    public void release() {
        // The flag is cleared before the native close, so gated methods return early from then on.
        // Because jni is then null, a later init reaches no native code and its exception leaves
        // the object uninitialized.
        synchronized (this) {
            if (!initialized) {
                return;
            }
            MLog.i("opus codec release");
            initialized = false;
            if (jni != null) {
                jni.close();
            }
            MLog.i("opus codec release finish");
            jni = null;
        }
    }

    @Override
    public int resample(long reSampleHandle, short[] in, short[] out) {
        if (!initialized) {
            return -1;
        }
        // The whole input length is passed; the produced sample count comes back from native code.
        return jni.ResampleRun(reSampleHandle, in, in.length, out);
    }

    @Override
    public long resampleInit(int srcSampleRate, int dstSampleRate) {
        if (!initialized) {
            return -1;
        }
        MLog.i("resampleInit");
        return jni.ResampleCreate(srcSampleRate, dstSampleRate);
    }

    @Override
    public void resampleRelease(long reSampleHandle) {
        // Ignores -1, the value resampleInit returns before init, so a failed create can be
        // released without checks.
        if (!initialized || reSampleHandle == -1) {
            return;
        }
        MLog.i("resampleRelease");
        jni.ResampleClose(reSampleHandle);
    }

    @Override
    public void setParams(CodecParam params) {
        // Recomputes the frame fields on every call; the native side sees a new sample rate only
        // at the next init.
        this.params = params;
        initFrameParams();
    }

    @Override
    public int vadActiveVoiceRun(short[] pcmData, int num) {
        // Checks jni rather than the initialized flag, and returns -1 once release has dropped the
        // bridge.
        int status = -1;
        if (jni != null) {
            status = jni.VADActiveVoiceRun(pcmData, num);
        }
        return status;
    }

    @Override
    public long createEncodeHandle(int type, int opusLevel) {
        if (!initialized) {
            return -1;
        }
        long encHandle = -1;
        if (type == 0) {
            encHandle = jni.AMREncodeCreate(1);
            MLog.i("create amr encode handle : " + encHandle);
        } else if (type == 1) {
            encHandle = jni.OpusEncodeCreat(sampleRate, 1);
            jni.OpusEncodeInit(encHandle, 24000, opusLevel);
            MLog.i("create opus encode handle : " + encHandle);
        } else if (type == 3) {
            aacSampleSize = new int[2];
            MLog.d("sampleSize AACEncoder_open");
            encHandle = jni.AACEncoder_open(params.sendSampleSizeInHz, 20000, 1, aacSampleSize);
            // Published so callers can size each AAC input block to what the encoder reported.
            params.aacPcmEncodeLen = aacSampleSize[0];
            MLog.d("encHandle : " + encHandle + " sampleSize[0] = " + aacSampleSize[0] + "  sampleSize[1] = " + aacSampleSize[1]);
        } else if (type == 4) {
            encHandle = jni.AmrwbEncoder_open();
            MLog.i("create amr wb encode handle : " + encHandle);
        }
        return encHandle;
    }

    @Override
    public void destroyEncodeHandle(long encHandle, int type) {
        if (!initialized) {
            return;
        }
        if (type == 0) {
            jni.AMREncodeClose(encHandle);
        } else if (type == 1) {
            jni.OpusEncodeClose(encHandle);
        } else if (type == 3) {
            jni.AACEncoder_close(encHandle);
        } else if (type == 4) {
            jni.AmrwbEncoder_close(encHandle);
        }
    }

    @Override
    public int encoder(long encHandle, int type, short[] in, byte[] out) {
        if (!initialized) {
            return -1;
        }

        if (type == 0) {
            return jni.AMREncodeRun(encHandle, in, out, 0x7, 0);
        } else if (type == 1) {
            return jni.OpusEncodeRun(encHandle, in, out);
        }
        return -1;
    }

    @Override
    public int encoder(long encHandle, int type, short[] in, byte[] out, int modeIndex) {
        if (!initialized) {
            return -1;
        }

        if (type == 0) {
            return jni.AMREncodeRun(encHandle, in, out, 0x7, modeIndex);
        } else if (type == 1) {
            return jni.OpusEncodeRun(encHandle, in, out);
        } else if (type == 3) {
            return jni.AACEncoder_run(encHandle, in, aacSampleSize[0], out, out.length);
        } else if (type == 4) {
            return jni.AmrwbEncoder_pcm2amr(encHandle, in, out, Pcm2AmrRateLevel.amrWbMode[4], modeIndex);
        }

        return -1;
    }

    @Override
    public long createEncodeHandle(int type, int amrNbLevel, int opusLevel) {
        if (!initialized) {
            return -1;
        }
        long encHandle = -1;
        if (type == 0) {
            encHandle = jni.AMREncodeCreate(amrNbLevel);
            MLog.i("create amr encode handle : " + encHandle);
        } else if (type == 1) {
            encHandle = jni.OpusEncodeCreat(sampleRate, 1);
            jni.OpusEncodeInit(encHandle, 24000, opusLevel);
            MLog.i("create opus encode handle : " + encHandle);
        } else if (type == 3) {
            aacSampleSize = new int[2];
            MLog.d("sampleSize AACEncoder_open");
            encHandle = jni.AACEncoder_open(params.sendSampleSizeInHz, 20000, 1, aacSampleSize);
            params.aacPcmEncodeLen = aacSampleSize[0];
            MLog.d("encHandle : " + encHandle + " sampleSize[0] = " + aacSampleSize[0] + "  sampleSize[1] = " + aacSampleSize[1]);
        } else if (type == 4) {
            encHandle = jni.AmrwbEncoder_open();
            MLog.i("create amr wb encode handle : " + encHandle);
        }
        return encHandle;
    }

    @Override
    public void setAgc(int mode, int level) {
    }

    @Override
    public void setRenderData(short[] data) {
        if (!initialized || data == null) {
            return;
        }

        int index = 0;

        if (renderBuffer == null) {
            renderBuffer = new short[160];
        }

        for (int i = 0; i < aecLoopCount; i++) {
            index = data.length * i / aecLoopCount;
            System.arraycopy(data, index, renderBuffer, 0, renderBuffer.length);
            if ((aecEnabled == AudioParam.C_TRUE) || (playRecordMode == AudioParam.C_TRUE)) {
                jni.ProcessRenderData(renderBuffer, index);
            }
        }
    }
}
