/*
 * Stand-in for the IM SDK's listener of a send's outcome (see IMClient).
 */
package com.iflytek.cloud.im.listener;

public interface SendMessageCallback<T> {
    void onSuccess(T msgId, long time);

    void onFaile(T msgId, int errorCode);
}
