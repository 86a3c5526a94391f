/*
 * Starts native OpenSL ES playback through its own OpenslEs wrapper and registers this object as
 * the wrapper's data source, so PCM is pulled through getData. start creates the wrapper and
 * starts playback. It sets isStarted and reports status 0 only on a 0 result; otherwise it stops
 * playback again and reports error code 2. stop, when started, stops playback, unregisters, drops
 * the wrapper and reports status 1.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;

/**
 * 音频播放
 * 使用getData 写入pcm 通过C语言调用opensl es 播放
 *
 */
public class AudioPlayerJniImpl3 extends BaseAudioPlayer<short[]>
        implements AudioDataObtain<short[]> {
    /**
     * Replaced by a new wrapper on each start call that passes the started check, and set to null
     * by stop.
     */
    private OpenslEs openslEs;

    @Override
    public void start() {
        super.start();
        // isStarted becomes true only once native playback starts, so a failed start can be
        // retried.
        if (isStarted) {
            MLog.i(AudioPlayerJniImpl3.class.getCanonicalName() + " had start");
            return;
        }

        openslEs = new OpenslEs();
        if (openslEs != null) {
            openslEs.setAudioDataObtain(this);
            int result = openslEs.process_opensles_playstart();
            MLog.i("audio play process_opensles_playstart retVal ： " + result);
            // Any non-zero result is a failure; playstop is still called before the error is
            // reported.
            if (result == 0) {
                isStarted = true;
                if (statusCallback != null) {
                    statusCallback.onStatus(0
                            , "audio player start", "");
                }
            } else {
                MLog.e("process_opensles_playstart return value : " + result);
                openslEs.process_opensles_playstop();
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
        // Only a start that reached isStarted = true is undone here; otherwise stop sends nothing.
        if (isStarted && openslEs != null) {
            openslEs.process_opensles_playstop();
            openslEs.setAudioDataObtain(null);
            openslEs = null;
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
        // Null when no source is set.
        if (dataObtain != null) {
            return dataObtain.getData();
        }
        return null;
    }
}
