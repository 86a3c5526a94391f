/*
 * Base of the recognition tasks that SpeechRecognitionServiceImpl submits to its executor: run
 * calls onStart, execute and onStop in turn. Results and errors are posted to the main thread;
 * a result goes to the callback set when the post runs, so a detached task reports nothing more.
 * Both carry the ext of the task's params.
 */
package com.quadatra.speech.recognition.task;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.jni.RecognitonJniManager;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;

public abstract class RecognitionBaseTask implements Runnable {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final RecognitonJniManager recognitonJniManager = RecognitonJniManager.getInstance();
    protected volatile RecognitionCallback recognitionCallback;
    protected RecongnitionParam recongnitionParam;

    public void setRecognitionCallback(RecognitionCallback recognitionCallback) {
        this.recognitionCallback = recognitionCallback;
    }

    public void setRecongnitionParam(RecongnitionParam recongnitionParam) {
        this.recongnitionParam = recongnitionParam;
    }

    @Override
    public void run() {
        onStart();
        try {
            execute();
        } finally {
            onStop();
        }
    }

    protected void onStart() {
    }

    protected abstract void execute();

    protected void onStop() {
    }

    private String ext() {
        return recongnitionParam != null ? recongnitionParam.getExt() : null;
    }

    protected void callbackError(final int errorCode, final String errorInfo,
                                 final RecognitionCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && recognitionCallback != null) {
                    RecognitionError error = new RecognitionError();
                    error.setErrorCode(errorCode);
                    error.setErrorInfo(errorInfo);
                    error.setExt(ext());
                    callback.onError(error);
                }
            }
        });
    }

    protected void callBackResult(final int result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RecognitionCallback callback = recognitionCallback;
                if (callback != null) {
                    callback.onResult(result, ext());
                }
            }
        });
    }
}
