package com.norletix.audio.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Settings of the audio engine: rate, format, frame size and track/record configuration.
 */
public class AudioParam {
    public static final int C_TRUE = 1;
    public static final int C_FALSE = 0;
    /**
     * Samples per block; shared by every instance, read into framesPerBuffer on creation.
     */
    public static int FRAMES_PER_BUFFER = 160;

    public int sampleSizeInHz = 16000;
    public int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
    public int channelConfigRecord = AudioFormat.CHANNEL_IN_MONO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int streamType = AudioManager.STREAM_VOICE_CALL;
    public int mode = AudioTrack.MODE_STREAM;
    public int channels = 1;
    public int bitsPerSample = 16;
    public int framesPerBuffer = FRAMES_PER_BUFFER;
    public int callbackBufferSizeMs = 10;
    public int bufferSizeFactor = 2;
    public int aecLoopCount = 1;
    /**
     * Codec type: 0 AMR, 1 Opus, 3 AAC, 4 AMR-WB.
     */
    public int audioCodeFormat = 1;
    public boolean audioBufferSortFlag = true;
    private boolean jniPlayRecordFlag = false;

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public boolean getJniPlayRecordFlag() {
        return jniPlayRecordFlag;
    }

    public void setJniPlayRecordFlag(boolean jniPlayRecordFlag) {
        this.jniPlayRecordFlag = jniPlayRecordFlag;
    }
}
