package com.lanvoro.voice.lib.voicefile;

import com.norletix.audio.base.AudioRecordFileTaskImpl;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.interfaces.AudioDataTransform;

/**
 * Records the microphone at 16000 Hz into an AMR file: each 20 ms is resampled to 8000 Hz and
 * encoded as one AMR frame at the given rate level (0..7, Pcm2AmrRateLevel's LEVEL_0..LEVEL_7),
 * both through the codec.
 */
class AmrRecordTask extends AudioRecordFileTaskImpl {
    private final AudioCodecImpl codec;
    private final long resampleHandle;
    private final long encodeHandle;

    AmrRecordTask(final AudioCodecImpl codec, final int mode) {
        this.codec = codec;
        audioParam.sampleSizeInHz = 16000;
        audioParam.framesPerBuffer = 160;
        resampleHandle = codec.resampleInit(16000, audioSaveFileSampleSizeInHz);
        encodeHandle = codec.createEncodeHandle(0, 1);
        audioDataTransform = new AudioDataTransform() {
            @Override
            public int transform(short[] in, byte[] out) {
                return codec.encoder(encodeHandle, 0, in, out, mode);
            }
        };
    }

    @Override
    protected int resample(short[] inSample, short[] outSample) {
        return codec.resample(resampleHandle, inSample, outSample);
    }

    @Override
    protected void onStop() {
        super.onStop();
        codec.resampleRelease(resampleHandle);
        codec.destroyEncodeHandle(encodeHandle, 0);
    }
}
