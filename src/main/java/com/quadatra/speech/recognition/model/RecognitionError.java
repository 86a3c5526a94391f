package com.quadatra.speech.recognition.model;

/**
 * An error of a recognition run: 1000 already running, 1001 empty path or URL, 1004 no record
 * permission, 1005 no result (missing, short or unreadable audio, unknown type).
 */
public class RecognitionError {
    private int errorCode;
    private String errorInfo;
    private String ext;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
