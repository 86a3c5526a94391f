/*
 * Plays PCM by pushing blocks from dataObtain into a new OpenslEs wrapper, on its own thread at
 * urgent-audio priority. start sets isStarted and launches the thread, which starts native
 * playback. On a 0 result it reports status 0 and loops: each non-empty block is passed with its
 * length to process_opensles_putplaydata, and handlePause is called while paused. When stop clears
 * isStarted, the loop exits, native playback stops and status 1 is sent. A non-zero start result
 * stops playback and reports error code 2. stop calls resume and joins the thread.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioErrorCallback;

/**
 * 音频播放
 *
 */
public class AudioPlayerJniImpl4 extends BaseAudioPlayer<short[]> {
    /**
     * Set on each start and joined by stop.
     */
    private Thread playThread;

    @Override
    public void start() {
        if (isStarted) {
            MLog.i(AudioPlayerJniImpl4.class.getCanonicalName() + " had start");
            return;
        }
        isStarted = true;
        super.start();

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //调整线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                MLog.d("audio play start run() tid=" + Thread.currentThread().getId());

                // Local to the thread, so each start gets its own wrapper and only this thread
                // uses it.
                OpenslEs openslEs = new OpenslEs();
                int result = openslEs.process_opensles_playstart();
                MLog.i("audio play process_opensles_playstart");
                if (result == 0) {
                    if (statusCallback != null) {
                        statusCallback.onStatus(0
                                , "audio player start", "");
                    }
                    try {
                        // There is no sleep between fetches, so the pace of this loop is set by
                        // how long getData and putplaydata take.
                        while (isStarted) {
                            //读取新数据
                            short[] data = null;
                            if (dataObtain != null) {
                                data = dataObtain.getData();
                            }

                            if (data != null && data.length > 0) {
                                // The block is passed as returned, without a copy, with its length
                                // in shorts.
                                openslEs.process_opensles_putplaydata(data, data.length);
                            }

                            //暂停处理
                            if (isPaused) {
                                handlePause();
                            }
                        }
                    } catch (Exception e1) {
                        // Any exception ends the loop and still reaches the native stop and status
                        // 1 below.
                        MLog.e("play audio error", e1);
                    }
                    MLog.i("record process_opensles_playstop");
                    openslEs.process_opensles_playstop();
                    MLog.d("audio player impl release finish");
                    if (statusCallback != null) {
                        statusCallback.onStatus(1
                                , "audio player finish", "");
                    }
                } else {
                    MLog.e("process_opensles_playstart return value : " + result);
                    openslEs.process_opensles_playstop();
                    AudioErrorCallback initErrorCallback = errorCallback;
                    if (initErrorCallback != null) {
                        initErrorCallback.onError(2, "init audio play error");
                    }
                }
            }
        });
        playThread.setName("audio player impl Thread");
        playThread.start();
    }

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        // Cleared before join so the thread's loop condition fails at its next check.
        isStarted = false;
        super.stop();
        resume();
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addData(short[] data) {
    }
}
