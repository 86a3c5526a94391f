/*
 * Stand-in for the TaiBai SDK's result callback (see TaiBaiSdk).
 */
package com.taibai.gamesdk.core.open.listener;

public interface TaiBaiCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String reason);
}
