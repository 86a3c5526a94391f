/*
 * Forwards status, error, received-message and send-result events from the message dispatcher to
 * the matching notify methods of a WebViewBridge, without changing their arguments.
 */
package com.lanvoro.voice.lib.bridge;

import com.lib.commonlib.dispatch.MessageCallback;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

/**
 * Hands what the library dispatches to the bridge's page.
 */
class BridgeMessageCallback implements MessageCallback<BaseMessage> {

    /**
     * The single bridge that every event goes to; set at construction.
     */
    private final WebViewBridge bridge;

    BridgeMessageCallback(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onStatus(int status, String statusDes) {
        bridge.notifyStatus(status, statusDes);
    }

    @Override
    public void onError(int errorCode, String errorDes) {
        bridge.notifyError(errorCode, errorDes);
    }

    @Override
    public void onMessage(int messageId, BaseMessage message) {
        bridge.notifyMessage(messageId, message);
    }

    @Override
    public void onSend(boolean success, int messageId, BaseMessage message) {
        bridge.notifySend(success, messageId, message);
    }
}
