/*
 * Checked exception that wraps the cause of a failed response read.
 */
package com.iflytek.cloud.im.core.exception;

/**
 * 读取响应失败
 */
public class ResponseException extends Exception {

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
