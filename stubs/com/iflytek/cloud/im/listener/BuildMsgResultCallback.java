/*
 * Stand-in for the IM SDK's listener of a message build's outcome (see IMClient).
 */
package com.iflytek.cloud.im.listener;

public interface BuildMsgResultCallback<T> {
    void onSuccess(T message);

    void onError(Object target, int errorCode);
}
