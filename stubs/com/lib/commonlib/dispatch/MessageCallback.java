/*
 * Stand-in replacement for the common library's dispatch listener
 * (com.lib.commonlib.dispatch.MessageCallback): what MessageDispatch delivers on the main thread.
 */
package com.lib.commonlib.dispatch;

public interface MessageCallback<M> {

    void onStatus(int status, String statusDes);

    void onError(int errorCode, String errorDes);

    void onMessage(int messageId, M message);

    /** The send report of a message: success is whether it went out. */
    void onSend(boolean success, int messageId, M message);
}
