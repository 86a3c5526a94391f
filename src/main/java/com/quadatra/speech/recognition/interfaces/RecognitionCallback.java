package com.quadatra.speech.recognition.interfaces;

import com.quadatra.speech.recognition.model.RecognitionError;

/**
 * Receives, on the main thread, each recognition result (the native library's gender value and
 * the ext of the params that started the run) and errors.
 */
public interface RecognitionCallback {
    void onResult(int result, String ext);

    void onError(RecognitionError error);
}
