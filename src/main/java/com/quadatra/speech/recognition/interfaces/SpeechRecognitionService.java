package com.quadatra.speech.recognition.interfaces;

import android.content.Context;

import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;

/**
 * Gender recognition from the microphone, a local file or a network file; one run at a time.
 */
public interface SpeechRecognitionService {
    void init(Context context, SpeechParams speechParams);

    void release();

    void startGenderRecongnition(RecongnitionParam recongnitionParam, RecognitionCallback callback);

    void stopGenderRecongnition();
}
