/*
 * Stand-in for the IM SDK's listener of a login or logout outcome (see IMClient).
 */
package com.iflytek.cloud.im.listener;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(int errorCode);
}
