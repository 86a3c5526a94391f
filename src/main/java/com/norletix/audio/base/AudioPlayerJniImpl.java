/*
 * Plays PCM by pushing blocks from dataObtain into the native codec's OpenSL ES player, on its own
 * thread at urgent-audio priority, and also writes them to an AudioTrack when one exists. The
 * thread gets the CodecJni from CodecManager and starts native playback. Only if that returns 0
 * does it report status 0 and loop, fetching a block every 5 ms. Each block is copied, passed with
 * its length to process_opensles_putplaydata and written to the track. When stop clears isStarted,
 * the thread stops native playback, releases the track and sends status 1. A missing codec or a
 * non-zero start result goes to errorCallback with code 2 instead.
 */
package com.norletix.audio.base;

import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioErrorCallback;

/**
 * 音频播放
 *
 */
public class AudioPlayerJniImpl extends BaseAudioPlayer<short[]> {
    /**
     * Feeds PCM to the native codec from a play thread. start never creates the AudioTrack, so the
     * track is written only if initAudioTrack was called before start; the play thread releases it
     * when it ends.
     */
    private AudioTrack audioTrack;
    /**
     * Set by start and joined by stop; each start makes a new thread.
     */
    private Thread playThread;
    private int bufferSize;

    /**
     * 初始化播放器
     */
    public void initAudioTrack() {
        if (audioTrack == null) {
            AudioTrack.getMinBufferSize(audioParam.sampleSizeInHz
                    , audioParam.channelConfigPlay, audioParam.audioFormat);
            // Fixed buffer of 1280 * 5 / 4 = 1600 bytes.
            bufferSize = 1280 * 5 / 4;

            audioTrack = new AudioTrack(audioParam.streamType
                    , audioParam.sampleSizeInHz
                    , audioParam.channelConfigPlay
                    , audioParam.audioFormat
                    , bufferSize
                    , audioParam.mode);
            // Unlike AudioPlayerImpl, play is called here, so the track is ready for writes as
            // soon as it exists.
            audioTrack.play();
        }
    }

    @Override
    public void start() {
        // Guards against a second play thread; isStarted stays true until stop clears it.
        if (isStarted) {
            MLog.i(AudioPlayerJniImpl.class.getCanonicalName() + " had start");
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

                // Looked up on the play thread at each start; null leads to the else branch, which
                // reports error code 2 and ends the thread without any status callback.
                CodecJni codecJni = CodecManager.getInstance().getCodecJni();
                if (codecJni != null) {
                    int result = codecJni.process_opensles_playstart();
                    MLog.i("audio play process_opensles_playstart");

                    // 0 is the only value treated as success; any other result stops native
                    // playback again and is reported as an error rather than a status.
                    if (result == 0) {
                        if (statusCallback != null) {
                            statusCallback.onStatus(0
                                    , "audio player start", "");
                        }
                        try {
                            short[] midData = new short[audioParam.framesPerBuffer];
                            while (isStarted) {
                                //读取新数据
                                short[] data = null;
                                if (dataObtain != null) {
                                    data = dataObtain.getData();
                                }
                                if (data != null && data.length > 0) {
                                    // A fresh array sized to each block, so the native player and
                                    // the track receive a copy rather than the array the source
                                    // returned.
                                    midData = new short[data.length];
                                    System.arraycopy(data, 0, midData, 0, data.length);
                                    codecJni.process_opensles_putplaydata(midData, midData.length);
                                    if (audioTrack != null) {
                                        //进行播放
                                        audioTrack.write(midData, 0, midData.length);
                                    }
                                }

                                //暂停处理
                                if (isPaused) {
                                    handlePause();
                                }
                                Thread.sleep(5);
                            }
                        } catch (Exception e1) {
                            // An exception, including an interrupt during the sleep, ends the loop
                            // but still falls through to the native stop, the release and status 1
                            // below.
                            MLog.e("play audio error", e1);
                        }
                        MLog.i("record process_opensles_playstop");
                        codecJni.process_opensles_playstop();
                        releaseAudioTrack();
                        MLog.d("audio player impl release finish");
                        if (statusCallback != null) {
                            statusCallback.onStatus(1
                                    , "audio player finish", "");
                        }
                    } else {
                        MLog.e("process_opensles_playstart return value : " + result);
                        codecJni.process_opensles_playstop();
                        releaseAudioTrack();
                        // Read once into a local, so the null check and the call use the same
                        // callback even if the field is changed from another thread.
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
                    // releaseAudioTrack does nothing when no track was made, so this is reached
                    // whether or not initAudioTrack was called.
                    releaseAudioTrack();
                }
            }
        });
        playThread.setName("Rtv player");
        playThread.start();
    }

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        // Cleared first so the play loop exits at its next check; join then waits for native stop,
        // release and status 1.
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
        // The null check lets every exit path of the play thread call this whether or not a track
        // was created.
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
