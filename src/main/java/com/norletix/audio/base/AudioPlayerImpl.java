/*
 * Plays 16-bit PCM from dataObtain through an Android AudioTrack, on its own thread at
 * urgent-audio priority. start sets isStarted and launches the thread. The thread builds the
 * track, reports status 0, then loops: it fetches a block, splits it into framesPerBuffer-sized
 * chunks, passes each chunk to dataCallback and writes it to the track, sleeping 5 ms between
 * fetches. stop clears isStarted, calls resume and joins the thread. As the thread exits it
 * releases the track and reports status 1.
 */
package com.norletix.audio.base;

import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.utils.AudioDataUtils;

/**
 * 音频播放
 *
 */
public class AudioPlayerImpl extends BaseAudioPlayer<short[]> {
    /**
     * Created lazily by initAudioTrack on the play thread and set back to null on release, so each
     * start builds a fresh track.
     */
    private AudioTrack audioTrack;
    private Thread playThread;
    private int bufferSize;

    /**
     * 初始化播放器
     */
    public void initAudioTrack() {
        if (audioTrack == null) {
            int minBufferSize = AudioTrack.getMinBufferSize(audioParam.sampleSizeInHz
                    , audioParam.channelConfigPlay, audioParam.audioFormat);
            MLog.i("sampleSizeInHz : " + audioParam.sampleSizeInHz + ", minBufferSize : " + minBufferSize);
            // minBufferSize is only logged; the track gets a fixed buffer of 1280 * 5 / 4 = 1600
            // bytes.
            bufferSize = 1280 * 5 / 4;
            audioTrack = new AudioTrack(audioParam.streamType
                    , audioParam.sampleSizeInHz
                    , audioParam.channelConfigPlay
                    , audioParam.audioFormat
                    , bufferSize
                    , audioParam.mode);
        }
    }

    @Override
    public void start() {
        // A repeated start while running returns here, so it does not create a second play thread.
        if (isStarted) {
            MLog.i(AudioPlayerImpl.class.getCanonicalName() + " had start");
            return;
        }
        isStarted = true;
        super.start();

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //调整线程优先级
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    MLog.d("audio play start run() tid=" + Thread.currentThread().getId());
                    initAudioTrack();
                    audioTrack.play();
                    if (statusCallback != null) {
                        statusCallback.onStatus(0
                                , "audio player start", "");
                    }
                    // One reusable chunk buffer; framesPerBuffer samples is the unit handed to
                    // dataCallback and written to the track.
                    short[] midData = new short[audioParam.framesPerBuffer];
                    while (isStarted) {
                        short[] data = null;
                        //读取新数据
                        if (dataObtain != null) {
                            data = dataObtain.getData();
                        }
                        if (data != null && data.length > 0) {
                            // Number of whole chunks in the block: with framesPerBuffer 160 and a
                            // 480-sample block this is 3, copying offsets 0, 160 and 320 into
                            // midData in turn.
                            int dataLength = data.length / midData.length;
                            for (int i = 0; i < dataLength; i++) {
                                System.arraycopy(data, midData.length * i, midData, 0, midData.length);
                                if (dataCallback != null) {
                                    // The same midData array is refilled for the next chunk, so a
                                    // callback that keeps a reference sees its contents
                                    // overwritten.
                                    dataCallback.onData(2, midData, AudioDataUtils.computeLevel(data));
                                }
                                //进行播放
                                audioTrack.write(midData, 0, midData.length);
                            }
                        }

                        //暂停处理
                        if (isPaused) {
                            handlePause();
                        }
                        // The 5 ms sleep paces fetching when the source returns null or empty
                        // data; an interrupt here ends the loop through the catch.
                        Thread.sleep(5);
                    }
                    MLog.d("audio player impl release finish");
                    // This runs when the loop ends normally; after an exception the catch below
                    // releases the track. The finish status follows on both paths.
                    releaseAudioTrack();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    MLog.e("player error：", e1);
                    if (audioTrack != null) {
                        audioTrack.release();
                        audioTrack = null;
                    }
                }
                // Runs after either path, so listeners get status 1 whether the loop ended
                // normally or threw.
                if (statusCallback != null) {
                    statusCallback.onStatus(1
                            , "audio player finish", "");
                }
            }
        });
        playThread.setName("Rtv player");
        playThread.start();
    }

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        // isStarted is cleared before resume and join so the play loop fails its condition at the
        // next check; join then waits until the track is released and status 1 is sent.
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

    /**
     * 释放播放资源
     */
    private void releaseAudioTrack() {
        audioTrack.flush();
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
        MLog.i("releaseAudioTrack finish");
    }
}
