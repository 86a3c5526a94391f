/*
 * Starts native OpenSL ES playback through the codec from CodecManager and registers this object
 * as that codec's data source, so PCM is pulled through getData instead of pushed from a thread of
 * its own. start sets isStarted and reports status 0 only when process_opensles_playstart returns
 * 0. A null codec or a non-zero result reports error code 2 instead. stop unregisters, stops
 * native playback, clears the codec reference and reports status 1. getData forwards each request
 * to dataObtain.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;

/**
 * 音频播放
 * 使用getData 写入pcm 通过C语言调用opensl es 播放
 *
 */
public class AudioPlayerJniImpl2 extends BaseAudioPlayer<short[]>
        implements AudioDataObtain<short[]> {
    /**
     * Kept after start so stop can stop playback and unregister on the same codec; stop sets it
     * back to null.
     */
    private CodecJni codecJni;

    @Override
    public void start() {
        super.start();
        // isStarted becomes true only after native playback starts, so a later call after a failed
        // start tries again.
        if (isStarted) {
            MLog.i(AudioPlayerJniImpl2.class.getCanonicalName() + " had start");
            return;
        }

        codecJni = CodecManager.getInstance().getCodecJni();
        if (codecJni != null) {
            codecJni.setAudioDataObtain(this);
            int result = codecJni.process_opensles_playstart();
            MLog.i("audio play process_opensles_playstart retVal ： " + result);
            if (result == 0) {
                isStarted = true;
                if (statusCallback != null) {
                    statusCallback.onStatus(0
                            , "audio player start", "");
                }
            } else {
                MLog.e("process_opensles_playstart return value : " + result);
                codecJni.process_opensles_playstop();
                AudioErrorCallback initErrorCallback = errorCallback;
                if (initErrorCallback != null) {
                    initErrorCallback.onError(2, "init audio play error");
                }
            }
        } else {
            MLog.e("record  codecJni is null");
            AudioErrorCallback initErrorCallback = errorCallback;
            if (initErrorCallback != null) {
                initErrorCallback.onError(2, "play  codecJni is null");
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        MLog.d("Audio play Handler stop");
        // Does nothing unless start succeeded, so a stop after a failed start sends no status 1.
        if (isStarted && codecJni != null) {
            codecJni.process_opensles_playstop();
            codecJni.setAudioDataObtain(null);
            codecJni = null;
            isStarted = false;
            if (statusCallback != null) {
                statusCallback.onStatus(1
                        , "audio player finish", "");
            }
        }
    }

    @Override
    public void addData(short[] data) {
    }

    @Override
    public short[] getData() {
        // Null when no source is set; the caller receives that as is.
        if (dataObtain != null) {
            return dataObtain.getData();
        }
        return null;
    }
}
