/*
 * Records 16 kHz mono 16-bit audio from the microphone and passes each frame through voice
 * detection into a recognition buffer, as FileRecognitionTask does with decoded audio; each time
 * the buffer fills its result is reported, until the task is interrupted. A microphone that
 * cannot be opened or read reports 1005.
 */
package com.quadatra.speech.recognition.task;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.RecongnitionParam;

import java.nio.ShortBuffer;

public class RecordRecognitonTask extends RecognitionBaseTask {
    private static final int SAMPLE_RATE = 16000;
    /** About one second of voiced samples per result, as for a file of unknown length. */
    private static final int RECOGNITION_SIZE = 8192 * 2;

    public RecordRecognitonTask(RecongnitionParam recongnitionParam, RecognitionCallback callback) {
        setRecongnitionParam(recongnitionParam);
        setRecognitionCallback(callback);
    }

    @Override
    protected void execute() {
        short[] frame = new short[new AudioParam().framesPerBuffer];
        short[] voiced = new short[frame.length];
        ShortBuffer recognitionDataBuffer = ShortBuffer.allocate(RECOGNITION_SIZE);
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, frame.length * 2) * 2);
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                callbackError(1005, "can not open the microphone", recognitionCallback);
                return;
            }
            audioRecord.startRecording();
            while (!Thread.currentThread().isInterrupted()) {
                int read = audioRecord.read(frame, 0, frame.length);
                if (read < 0) {
                    callbackError(1005, "record fail : " + read, recognitionCallback);
                    break;
                }
                if (read < frame.length
                        || recognitonJniManager.gender_recognition_frame_vad(frame, voiced) != 1) {
                    continue;
                }
                recognitionDataBuffer.put(voiced, 0,
                        Math.min(voiced.length, recognitionDataBuffer.remaining()));
                if (recognitionDataBuffer.remaining() == 0) {
                    int result = recognitonJniManager.gender_recognition_stream(
                            recognitonJniManager.getHandler(null), recognitionDataBuffer.array(),
                            recognitionDataBuffer.capacity(), SAMPLE_RATE);
                    MLog.i("recognitionResult : " + result);
                    recognitionDataBuffer.clear();
                    callBackResult(result);
                }
            }
        } finally {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }
}
