/*
 * Captures microphone PCM on its own thread using android.media.AudioRecord. start launches the
 * thread, which builds the recorder from audioParam and reports status 0. It then reads fixed-size
 * short buffers in a loop while isStarted holds, passing each full buffer as op 2 with its
 * computed level. stop clears isStarted and joins the thread, which releases the recorder and
 * reports status 1 before it ends.
 */
package com.norletix.audio.base;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioRecordImpl extends BaseAudioRecord<short[]> {

    @Override
    public void addData(short[] data) {
    }

    /**
     * 录音线程
     */
    private Thread recordThread;

    /**
     * 音频录制对象
     */
    private AudioRecord audioRecord = null;

    int callbackPerSecond;
    int bytesPerFrame;
    int framesPerBuffer;

    private long recordStarted = 0;
    private short[] readBuffer;
    private List<byte[]> dataQueue = new ArrayList<>();

    @Override
    public void start() {
        // Ignores repeated start calls so only one record thread exists at a time.
        if (isStarted) {
            MLog.i(this.getClass().getCanonicalName() + " had start");
            return;
        }
        isStarted = true;
        super.start();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Urgent audio priority reduces the chance of the capture loop falling behind and
                // losing samples.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                MLog.d("AudioRecorderHandler start run() tid=" + Thread.currentThread().getId());
                try {
                    initAudioRecord();
                } catch (Exception e) {
                    MLog.e("initRecord error ", e);
                    // A failed init resets the flag so start can be called again, frees any partly
                    // built recorder and reports error code 2.
                    isStarted = false;
                    e.printStackTrace();
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                    if (audioErrorCallback != null) {
                        audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
                    }
                    return;
                }
                if (audioStatusCallback != null) {
                    audioStatusCallback.onStatus(0, "录音开始", statusExtra);
                }

                recordStarted = 1;

                while (isStarted) {
                    // Blocking read; short reads are dropped, and readBuffer is reused each pass,
                    // so listeners must copy the data before returning.
                    if (audioRecord.read(readBuffer, 0, readBuffer.length) == readBuffer.length) {
                        if (audioDataCallback != null) {
                            audioDataCallback.onData(2, readBuffer, AudioDataUtils.computeLevel(readBuffer));
                        }
                    }

                }
                // Runs on the record thread after the loop exits, so the recorder is stopped and
                // released by the same thread that read from it.
                releaseAudioRecord();
                if (audioStatusCallback != null) {
                    audioStatusCallback.onStatus(1, "录音结束", statusExtra);
                }
                MLog.d("录音器释放");

            }
        });
        recordThread.setName("Rtv Record");
        recordThread.start();

    }

    @Override
    public void stop() {
        // The flag is cleared first so the loop exits after its current read; join then waits
        // until release and status 1 have happened.
        isStarted = false;
        super.stop();
        MLog.d("Audio record  stop");
        resume();
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MLog.d("Audio record  stop finish ");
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
    }

    private void initAudioRecord() {
        // For example, 20 ms callbacks give 50 per second, and mono 16-bit gives 2 bytes per
        // frame.
        callbackPerSecond = 1000 / audioParam.callbackBufferSizeMs;
        bytesPerFrame = audioParam.channels * (audioParam.bitsPerSample / 8);
        framesPerBuffer = audioParam.framesPerBuffer;
        int minBufferSize = AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz, audioParam.channelConfigRecord, audioParam.audioFormat);
        // getMinBufferSize returns a negative error code when the parameters are unsupported; max
        // turns that into 0 rather than a negative size.
        int bufferSize = Math.max(audioParam.bufferSizeFactor * minBufferSize, 0);
        readBuffer = new short[audioParam.framesPerBuffer];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, audioParam.sampleSizeInHz, audioParam.channelConfigRecord,
                audioParam.audioFormat, bufferSize);
        audioRecord.startRecording();
    }
}
