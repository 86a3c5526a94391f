/*
 * Captures microphone PCM with android.media.AudioRecord through the onStart, execute and onStop
 * hooks of AudioRecordTask. onStart raises the thread priority, builds the recorder (choosing
 * VOICE_COMMUNICATION when A2DP is on) and sets runFlag. execute reads full buffers while runFlag
 * holds and the thread is not interrupted, passing each one as op 2 with its level. onStop
 * releases the recorder and reports status 1. proWiredHeadSet separately sets the audio mode and
 * routing from the Bluetooth and wired-headset state.
 */
package com.norletix.audio.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioRecordTask;
import com.norletix.audio.utils.AudioDataUtils;

public class AudioRecordTaskImpl extends AudioRecordTask<short[]> {

    /**
     * With A2DP on it switches to communication mode and starts SCO. Otherwise it uses normal mode
     * and enables the speakerphone only when no wired headset is plugged in.
     */
    protected void proWiredHeadSet() {
        AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager.isBluetoothA2dpOn()) {
            MLog.i("AudioRecordTaskImpl, bluetooth is connected");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else {
            MLog.i("AudioRecordTaskImpl, bluetooth is not  connected,  WiredHeadsetOn : " + mAudioManager.isWiredHeadsetOn());
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(!mAudioManager.isWiredHeadsetOn());
        }
        MLog.i("AudioRecordTaskImpl cur audio mode :" + mAudioManager.getMode());
        if (mAudioManager.isWiredHeadsetOn()) {
            MLog.i("耳机插拔状态： 插入");
        } else {
            MLog.i("耳机插拔状态： 拔出");
        }
    }

    /**
     * 音频录制对象
     */
    private AudioRecord audioRecord = null;

    int callbacksPerSecond;
    int bytesPerFrame;
    int framesPerBuffer;

    private short[] readBuffer;


    private void initAudioRecord() {
        callbacksPerSecond = 1000 / audioParam.callbackBufferSizeMs;
        bytesPerFrame = audioParam.channels * (audioParam.bitsPerSample / 8);
        framesPerBuffer = audioParam.framesPerBuffer;
        int minBufferSize = AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz, audioParam.channelConfigRecord, audioParam.audioFormat);
        // A negative error code from getMinBufferSize is clamped to 0 before it reaches the
        // constructor.
        int bufferSize = Math.max(audioParam.bufferSizeFactor * minBufferSize, 0);
        readBuffer = new short[audioParam.framesPerBuffer];

        // VOICE_COMMUNICATION is used with Bluetooth, DEFAULT otherwise.
        int audioSource = MediaRecorder.AudioSource.DEFAULT;

        AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager.isBluetoothA2dpOn()) {
            MLog.i("AudioRecordTaskImpl  bluetooth is connected");
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else {
            audioSource = MediaRecorder.AudioSource.DEFAULT;
        }

        audioRecord = new AudioRecord(audioSource, audioParam.sampleSizeInHz, audioParam.channelConfigRecord,
                audioParam.audioFormat, bufferSize);
        audioRecord.startRecording();
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                MLog.e("releaseRecord error", e);
                e.printStackTrace();
            }
            audioRecord.release();
            audioRecord = null;
        }
        // Nulling readBuffer forces the next initAudioRecord to allocate a buffer sized from the
        // current audioParam.
        readBuffer = null;
    }

    @Override
    protected void execute() {
        // runFlag is checked here, so after a failed onStart the loop never runs and the null
        // audioRecord is never read.
        while (!Thread.currentThread().isInterrupted() && runFlag) {
            // readBuffer is reused across reads and short reads are dropped, so listeners must
            // copy the samples before returning.
            if (audioRecord.read(readBuffer, 0, readBuffer.length) == readBuffer.length) {
                if (audioDataCallback != null) {
                    audioDataCallback.onData(2, readBuffer, AudioDataUtils.computeLevel(readBuffer));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            initAudioRecord();
            // Set only after the recorder has started, which is what lets execute enter its read
            // loop.
            runFlag = true;
            if (audioStatusCallback != null) {
                audioStatusCallback.onStatus(0, "录音开始", "");
            }
        } catch (Exception e) {
            // The error path records recordErrorFlag, keeps runFlag false and frees any partly
            // built recorder before reporting error 2.
            recordErrorFlag = true;
            MLog.e("initRecord error ", e);
            runFlag = false;
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            if (audioErrorCallback != null) {
                audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
            }
        }
    }

    @Override
    protected void onStop() {
        // Releases before reporting status 1, so a listener reacting to status 1 finds the
        // recorder already stopped.
        releaseAudioRecord();
        MLog.d("录音器释放");
        if (audioStatusCallback != null) {
            audioStatusCallback.onStatus(1, "录音结束", "");
        }
    }
}
