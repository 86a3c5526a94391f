/*
 * Captures audio through the native OpenSL ES recorder exposed by CodecJni instead of AudioRecord.
 * start launches a thread that starts native recording and reports status 0. The thread then polls
 * the native side every few milliseconds for full frames of audioParam.framesPerBuffer samples and
 * passes each one on as op 2 with its level. stop clears isStarted and joins the thread, which
 * stops native recording and reports status 1.
 */
package com.norletix.audio.base;

import android.os.Process;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.utils.AudioDataUtils;

public class AudioRecordJniImpl extends BaseAudioRecord<short[]> {

    /**
     * 录音线程
     */
    private Thread recordThread;
    private short[] frameBuffer;

    @Override
    public void addData(short[] data) {
    }

    @Override
    public void start() {
        if (isStarted) {
            MLog.i(AudioRecordJniImpl.class.getCanonicalName() + " had start");
            return;
        }
        MLog.i("audio record jni start");
        isStarted = true;
        super.start();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                MLog.d("AudioRecorderHandler start run() tid=" + Thread.currentThread().getId());
                // Obtained on the record thread; a null codec ends the thread at once with error
                // 2.
                CodecJni codecJni = CodecManager.getInstance().getCodecJni();
                if (codecJni != null) {
                    int retVal = codecJni.process_opensles_recordstart();
                    MLog.i("record process_opensles_recordstart");
                    // Native start returns 0 on success; any other value is logged, followed by a
                    // native stop call and error 2.
                    if (retVal == 0) {
                        if (audioStatusCallback != null) {
                            audioStatusCallback.onStatus(0, "录音开始", statusExtra);
                        }
                        frameBuffer = new short[audioParam.framesPerBuffer];
                        while (isStarted) {
                            // Only calls that fill the whole frame are delivered; frameBuffer is
                            // reused, so listeners must copy it.
                            if (codecJni.process_opensles_getrecorddata(frameBuffer) == frameBuffer.length) {
                                if (audioDataCallback != null) {
                                    audioDataCallback.onData(2, frameBuffer, AudioDataUtils.computeLevel(frameBuffer));
                                }
                            }
                            try {
                                // Pause between polls so the loop does not spin while the native
                                // side has no new frame.
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        MLog.i("record process_opensles_recordstop");
                        codecJni.process_opensles_recordstop();
                        if (audioStatusCallback != null) {
                            audioStatusCallback.onStatus(1, "录音结束", statusExtra);
                        }
                        MLog.d("录音器释放");
                    } else {
                        MLog.e("process_opensles_recordstart return value : " + retVal);
                        // Native stop is called even after a failed start so the native recorder
                        // is not left partly initialised.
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
        });
        recordThread.setName("Rtv Record");
        recordThread.start();
    }

    @Override
    public void stop() {
        // Cleared before join so the poll loop exits within about one sleep interval.
        isStarted = false;
        MLog.i("audio record jni stop");
        super.stop();
        resume();
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Dropping the joined thread lets the next start create a new one.
            recordThread = null;
        }
        MLog.i("audio record jni stop finish ");
    }
}
