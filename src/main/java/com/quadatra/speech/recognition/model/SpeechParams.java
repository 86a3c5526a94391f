package com.quadatra.speech.recognition.model;

/**
 * Settings given to SpeechRecognitionService.init; the service reads none yet.
 */
public class SpeechParams {
}
