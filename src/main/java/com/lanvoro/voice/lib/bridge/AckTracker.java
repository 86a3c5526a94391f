package com.lanvoro.voice.lib.bridge;

import com.lib.commonlib.dispatch.MessageDispatch;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the page messages sent as signals, by the signal's message id, until the connection
 * reports the send; the report reaches the page as onSend.
 */
class AckTracker {

    private final Map<Long, BaseMessage> pending = new ConcurrentHashMap<>();
    private volatile boolean running;

    void start() {
        running = true;
    }

    void stop() {
        running = false;
        pending.clear();
    }

    /**
     * Call before the signal is sent, since a failed send is reported at once.
     */
    void track(Long messageId, BaseMessage message) {
        if (running) {
            pending.put(messageId, message);
        }
    }

    void onMessageSent(Long messageId, boolean success) {
        BaseMessage message = pending.remove(messageId);
        if (message != null) {
            MessageDispatch.getInstance().dispatchSend(success, message.getMessageId(), message);
        }
    }
}
