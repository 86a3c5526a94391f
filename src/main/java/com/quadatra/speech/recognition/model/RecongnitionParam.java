package com.quadatra.speech.recognition.model;

/**
 * One recognition run: type 0 records from the microphone, 1 reads a local file, 2 a network
 * file (filePath then holds its URL); ext is handed back with each result and error.
 */
public class RecongnitionParam {
    private int recognitionType;
    private String filePath;
    private String ext;

    public int getRecognitionType() {
        return recognitionType;
    }

    public void setRecognitionType(int recognitionType) {
        this.recognitionType = recognitionType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
