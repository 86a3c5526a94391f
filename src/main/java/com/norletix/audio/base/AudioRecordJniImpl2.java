/*
 * Captures audio by registering itself as the data callback of the native CodecJni recorder, so no
 * Java thread is involved. The native side pushes sample arrays into onData, which copies each
 * full frame into a private buffer and forwards it as op 2 with its level. start and stop drive
 * native start and stop directly on the caller's thread, reporting status 0 and 1 respectively.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.utils.AudioDataUtils;

public class AudioRecordJniImpl2 extends BaseAudioRecord<short[]> implements AudioDataCallback {

    private short[] frameBuffer;
    private CodecJni codecJni;

    @Override
    public void onData(int op, Object data, int decibel) {
        short[] inData = (short[]) data;
        // Sized lazily from audioParam.framesPerBuffer on the first callback.
        if (frameBuffer == null) {
            frameBuffer = new short[audioParam.framesPerBuffer];
        }
        switch (op) {
            case 2:
                // Frames with any other length are silently ignored; copying into frameBuffer
                // keeps the native array out of listeners' hands.
                if (audioDataCallback != null && data != null && inData.length == frameBuffer.length) {
                    System.arraycopy(inData, 0, frameBuffer, 0, frameBuffer.length);
                    audioDataCallback.onData(2, frameBuffer, AudioDataUtils.computeLevel(frameBuffer));
                }
                break;
        }
    }

    @Override
    public void start() {
        if (isStarted) {
            MLog.i(AudioRecordJniImpl2.class.getCanonicalName() + " had start");
            return;
        }
        // Fetched on each start; a null codec reports error 2 and leaves isStarted false.
        codecJni = CodecManager.getInstance().getCodecJni();
        if (codecJni != null) {
            // Registered before native start so the first pushed frame already reaches onData.
            codecJni.setAudioDataCallback(this);
            int retVal = codecJni.process_opensles_recordstart();
            MLog.i("record process_opensles_recordstart retVal : " + retVal);
            if (retVal == 0) {
                // Set only after a successful native start, so a failed attempt can be retried.
                isStarted = true;
                if (audioStatusCallback != null) {
                    audioStatusCallback.onStatus(0, "录音开始", statusExtra);
                }
            } else {
                MLog.e("process_opensles_recordstart return value : " + retVal);
                codecJni.process_opensles_recordstop();
                if (audioErrorCallback != null) {
                    audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
                }
            }
        } else {
            MLog.e("record  codecJni is null");
            if (audioErrorCallback != null) {
                audioErrorCallback.onError(2, "record  codecJni is null");
            }
        }
    }

    @Override
    public void stop() {
        MLog.d("Audio record jni stop");
        // Does nothing unless a start succeeded; afterwards the callback is detached and the codec
        // reference dropped so no further frames arrive.
        if (isStarted && codecJni != null) {
            codecJni.process_opensles_recordstop();
            MLog.d("Audio record jni stop finish 1");
            codecJni.setAudioDataCallback(null);
            codecJni = null;
            isStarted = false;
            if (audioStatusCallback != null) {
                audioStatusCallback.onStatus(1, "录音结束", statusExtra);
            }
            MLog.d("Audio record jni  stop finish 2");
        }
    }

    @Override
    public void addData(short[] data) {
    }
}
