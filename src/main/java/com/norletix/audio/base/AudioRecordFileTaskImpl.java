/*
 * Records microphone PCM through AudioRecordTaskImpl and hands each captured chunk to an inner
 * data callback that gathers 320-sample blocks. It then resamples and transforms each block and
 * writes the resulting bytes to an AudioStrorage file. It also forwards both the raw chunks and
 * the encoded bytes to a caller-supplied listener. An inner status callback opens the file
 * (writing an AMR header for ".amr" paths) and creates an AudioTrack when status 0 arrives. It
 * closes both when status 1 arrives.
 */
package com.norletix.audio.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;

import java.nio.ByteBuffer;

public class AudioRecordFileTaskImpl extends AudioRecordTaskImpl {

    /**
     * Caller-supplied listeners; the overridden setters store them here, while the base class is
     * given the internal callbacks instead.
     */
    private AudioDataCallback audioDataCallback;
    private AudioStatusCallback audioStatusCallback;

    public String getFilePath() {
        return filePath;
    }

    /**
     * Volatile so a path set from another thread is visible when the status callback reads it at
     * status 0.
     */
    protected volatile String filePath;
    /**
     * Selects the AMR header variant and the AudioTrack rate; -1 suppresses AudioTrack creation.
     */
    protected int audioSaveFileSampleSizeInHz = 8000;
    private short[] resampledData;
    /**
     * Receives resample output; only the count that resample returns is read from it.
     */
    private short[] resampleBuffer = new short[1024];
    private AudioTrack audioTrack;
    private int audioTrackBufferSize;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

    public AudioRecordFileTaskImpl() {
        audioStrorage = new AudioStrorageImpl();
    }

    public void initAudioTrack() {
        if (audioTrack == null) {
            if (audioSaveFileSampleSizeInHz != -1) {
                // Twice the platform minimum for 16-bit at this rate and channel layout, giving
                // the stream more headroom than the bare minimum.
                audioTrackBufferSize = AudioTrack.getMinBufferSize(audioSaveFileSampleSizeInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                        audioSaveFileSampleSizeInHz,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        audioTrackBufferSize,
                        AudioTrack.MODE_STREAM);
                audioTrack.play();
            }
        }
    }

    private int inputSampleCount = 0;
    /**
     * Holds two 160-sample chunks; a block is processed only when all 320 slots are filled.
     */
    private short[] inputBuffer = new short[160 * 2];

    @Override
    protected void onStart() {
        // Must precede super.onStart, which reports status 0 through the base callback; that
        // report is what opens the file and the AudioTrack.
        super.setAudioDataCallback(internalDataCallback);
        super.setAudioStatusCallback(internalStatusCallback);

        if (audioStrorage != null) {
            audioStrorage.setAudioErrorCallback(audioErrorCallback);
        }

        // Fresh buffer and zero count so a restarted recording never mixes in leftovers from the
        // previous session.
        inputBuffer = new short[160 * 2];
        inputSampleCount = 0;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    @Override
    public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
        this.audioStatusCallback = audioStatusCallback;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private void releaseAudioTrack() {
         if (audioTrack != null) {
            // Discards queued audio before stopping; stop may throw on a track in a bad state, so
            // release and the null reset still run afterwards and initAudioTrack can create a new
            // track next time.
            audioTrack.flush();
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error", e);
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("error", e);
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Returns the number of output samples placed in outSample; this class returns 0, so blocks
     * reach the transform only when a subclass returns at least 80.
     */
    protected int resample(short[] inSample, short[] outSample) {
        return 0;
    }

    private byte[] transformBuffer = new byte[1024];
     private ByteBuffer scratchBuffer;
    private AudioStatusCallback internalStatusCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String statusInfo, String filePath) {
            MLog.i("AudioRecordFileTaskImpl onStatus :" + status + " statusInfo : " + statusInfo);
            // Status 0 prepares output, status 1 tears it down, and any other status only gets
            // forwarded.
            switch (status) {
                case 0:
                    //录音开始
                    if (audioStrorage != null) {
                        audioStrorage.enable(true);
                        audioStrorage.setFilePath(getFilePath());
                        audioStrorage.open();
                        //开始写amr文件头
                        String path = getFilePath();
                        if (path != null && path.endsWith(".amr")) {
                            // 8000 writes AMR_HEAD and 16000 writes AMR_HEAD_WB; any other rate
                            // leaves the .amr file without a header.
                            switch (audioSaveFileSampleSizeInHz) {
                                case 8000:
                                    audioStrorage.write(AudioConstants.AMR_HEAD);
                                    break;
                                case 16000:
                                    audioStrorage.write(AudioConstants.AMR_HEAD_WB);
                                    break;
                            }
                        }
                    }
                    initAudioTrack();
                    break;
                case 1:
                    //录音结束
                    if (audioStrorage != null) {
                        audioStrorage.close();
                    }
                    releaseAudioTrack();
                    break;
                case 2:
                    if (audioErrorCallback != null) {
                    }
                    break;
            }
            // The filePath here is the callback's parameter, which shadows the field, so listeners
            // receive whatever the base passed.
            if (audioStatusCallback != null) {
                audioStatusCallback.onStatus(status, statusInfo, filePath);
            }
        }

    };

    private AudioDataCallback internalDataCallback = new AudioDataCallback() {
        // Delivers encoded bytes to storage first and then to the listener as op 4; size is
        // ignored because data is already trimmed.
        void writeAudio(byte[] data, int size, int decibel) {
            if (audioStrorage != null) {
                audioStrorage.write(data);
            }
            if (audioDataCallback != null) {
                audioDataCallback.onData(4, data, decibel);
            }
        }

        @Override
        public void onData(int op, Object data, int decibel) {
            if (scratchBuffer == null) {
                scratchBuffer = ByteBuffer.allocate(1024);
            }
            scratchBuffer.clear();
            switch (op) {
                case 2:
                    short[] inData = (short[]) data;
                    // Chunks fill inputBuffer in turn: two 160-sample chunks land at 0..159 and
                    // 160..319, which brings the count to 320. A chunk that does not fit drops the
                    // partial block.
                    if (inputSampleCount + inData.length <= inputBuffer.length) {
                        System.arraycopy(inData, 0, inputBuffer, inputSampleCount, inData.length);
                        inputSampleCount += inData.length;
                    } else {
                        inputSampleCount = 0;
                    }
                    // Requires a transform to be set; the count resets before resampling so the
                    // next chunk starts filling at index 0.
                    if (audioDataTransform != null && inputSampleCount == inputBuffer.length) {
                        inputSampleCount = 0;
                        int outBufferSize = resample(inputBuffer, resampleBuffer);
                        if (outBufferSize > 0 && outBufferSize >= 80) {
                            // resampledData is reallocated only when the output length changes,
                            // e.g. a steady 160 samples per block reuses one array.
                            if (resampledData == null || resampledData.length != outBufferSize) {
                                resampledData = new short[outBufferSize];
                            }
                            System.arraycopy(resampleBuffer, 0, resampledData, 0, resampledData.length);
                            // transform fills transformBuffer and returns a byte count; 0 or less
                            // means nothing to write for this block.
                            int size = audioDataTransform.transform(resampledData, transformBuffer);
                            if (size > 0) {
                                // A new array per block, because storage and the listener receive
                                // it and the next block would overwrite transformBuffer.
                                byte[] writeData = new byte[size];
                                System.arraycopy(transformBuffer, 0, writeData, 0, writeData.length);
                                switch (audioSaveFileSampleSizeInHz) {
                                    case 8000:
                                        writeAudio(writeData, writeData.length, decibel);
                                        break;
                                    default:
                                        writeAudio(writeData, writeData.length, decibel);
                                        break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every op, including the raw op 2 chunk, is passed on unchanged, so a listener sees
            // both raw samples and op 4 encoded bytes.
            if (audioDataCallback != null) {
                audioDataCallback.onData(op, data, decibel);
            }
        }
    };
}
