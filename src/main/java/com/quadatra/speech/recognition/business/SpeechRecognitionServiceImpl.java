/*
 * Runs gender recognition from the microphone, a local file or a network file on one background
 * thread, and reports errors back on the main thread. init queues a copy of the model.dat asset
 * into the app's files directory on the same single-thread executor, so any task started
 * afterwards runs only after that copy has finished. startGenderRecongnition picks a task by
 * recognition type and keeps its Future in curFuture, and only one run may be pending at a time.
 * stopGenderRecongnition detaches the task's callback and cancels the Future with interruption,
 * and release also drops any queued main-thread error posts.
 */
package com.quadatra.speech.recognition.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.interfaces.SpeechRecognitionService;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;
import com.quadatra.speech.recognition.task.FileRecognitionTask;
import com.quadatra.speech.recognition.task.NetFileRecognitionTask;
import com.quadatra.speech.recognition.task.RecognitionBaseTask;
import com.quadatra.speech.recognition.task.RecordRecognitonTask;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SpeechRecognitionServiceImpl implements SpeechRecognitionService {
    /**
     * Single worker thread, so submitted work runs strictly in order: the model copy from init,
     * then each recognition task, never two at once.
     */
    private ExecutorService executorService;
    /**
     * Bound to the main looper; callbackError posts through it, so onError always runs on the UI
     * thread whatever thread reported the error.
     */
    private Handler handler;
    /**
     * Future of the last submitted task; while it is non-null and not done, new starts are refused
     * with error 1000.
     */
    private Future<?> curFuture;
    /**
     * Holds the type 0 task so stop can clear its callback; recognitionBaseTask plays the same
     * role for types 1 and 2.
     */
    private RecordRecognitonTask recognitionTask;
    private RecognitionBaseTask recognitionBaseTask;
    /**
     * Last accepted params; callbackError reads this field when its post runs, so an error's ext
     * comes from whichever params are current at that moment.
     */
    private RecongnitionParam recongnitionParam;

    public SpeechRecognitionServiceImpl() {
        executorService = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void init(Context context, SpeechParams speechParams) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Copies the bundled model.dat asset into the app's private files directory, off
                // the main thread.
                String modelDatFilePath = CommonLib.getInstance().getContext().getFilesDir().getPath() + "/model.dat";
                FileUtil.copyFilesFassets(CommonLib.getInstance().getContext(), "model.dat",
                        modelDatFilePath);
            }
        });
    }

    @Override
    public void release() {
        // Stopping first and then clearing every pending post on the handler means queued error
        // callbacks never fire after release. The worker thread ends with the executor.
        stopGenderRecongnition();
        executorService.shutdown();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void startGenderRecongnition(final RecongnitionParam recongnitionParam,
                                        final RecognitionCallback callback) {
        // isDone is true after completion, failure or cancel, so a finished or stopped run lets a
        // new one start. The params field is not replaced yet, so the 1000 error carries the
        // running job's ext.
        if (curFuture != null && !curFuture.isDone()) {
            MLog.i("recognition is running");
            callbackError(1000, "recognition is running,please call  stopGenderRecongnition first",
                    callback);
            return;
        }
        this.recongnitionParam = recongnitionParam;
        // Type 0 records from the mic, 1 decodes a local file, 2 a network file; every failure
        // path reports an error instead of submitting, leaving curFuture unchanged.
        switch (recongnitionParam.getRecognitionType()) {
            case 0: // 录音识别
                // Permission is checked before any task is built; without it the caller gets error
                // 1004 and nothing is submitted.
                boolean hadRecordPermission =
                        PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext());
                if (hadRecordPermission) {
                    recognitionTask = new RecordRecognitonTask(recongnitionParam, callback);
                    curFuture = executorService.submit(recognitionTask);
                } else {
                    MLog.i("had not recrord aduio permission,please request first");
                    callbackError(1004, "had not recrord aduio permission,please request first",
                            callback);
                }
                break;
            case 1: // 本地文件识别
                // A null or empty path is rejected with 1001 before a task is created.
                if (!TextUtils.isEmpty(recongnitionParam.getFilePath())) {
                    recognitionBaseTask = new FileRecognitionTask(recongnitionParam.getFilePath());
                    recognitionBaseTask.setRecognitionCallback(callback);
                    recognitionBaseTask.setRecongnitionParam(recongnitionParam);
                    curFuture = executorService.submit(recognitionBaseTask);
                } else {
                    MLog.i("filePath is empty");
                    callbackError(1001, "filePath is empty",
                            callback);
                }
                break;
            case 2: // 网络文件识别
                if (!TextUtils.isEmpty(recongnitionParam.getFilePath())) {
                    recognitionBaseTask = new NetFileRecognitionTask(recongnitionParam.getFilePath());
                    recognitionBaseTask.setRecognitionCallback(callback);
                    recognitionBaseTask.setRecongnitionParam(recongnitionParam);
                    curFuture = executorService.submit(recognitionBaseTask);
                } else {
                    MLog.i("url is empty");
                    callbackError(1001, "url is empty", callback);
                }
                break;
            default:
                MLog.i("unkown recognition type");
                callbackError(1005, "unkown recognition type", callback);
        }

    }

    /**
     * Always posts, even when called on the main thread; the null check on callback happens later,
     * at run time on the main thread.
     */
    private void callbackError(int errorCode, String errorInfo,
                               RecognitionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    RecognitionError errorEntity = new RecognitionError();
                    errorEntity.setErrorCode(errorCode);
                    errorEntity.setErrorInfo(errorInfo);
                    if (recongnitionParam != null) {
                        errorEntity.setExt(recongnitionParam.getExt());
                    }

                    callback.onError(errorEntity);
                }
            }
        });
    }

    @Override
    public void stopGenderRecongnition() {
        MLog.i("stopGenderRecongnition start");
        // Clearing the callback before cancelling keeps a task that is still finishing its current
        // step from reporting back to the caller.
        if (recongnitionParam != null) {
            switch (recongnitionParam.getRecognitionType()) {
                case 0:
                    if (recognitionTask != null) {
                        recognitionTask.setRecognitionCallback(null);
                        recognitionTask = null;
                    }
                    break;
                case 1:
                case 2:
                    if (recognitionBaseTask != null) {
                        recognitionBaseTask.setRecognitionCallback(null);
                        recognitionBaseTask = null;
                    }
                    break;
            }
        }

        if (curFuture != null) {
            // cancel(true) interrupts the worker thread; the file decode loop checks the interrupt
            // flag on each pass, then exits and releases its codec.
            curFuture.cancel(true);
            curFuture = null;
        }
        MLog.i("stopGenderRecongnition finish");
    }

}
