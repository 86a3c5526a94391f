package com.lanvoro.voice.lib.queue;

import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

/**
 * Requests waiting for their responses, one per message id.
 */
public interface MessageQueue {

    interface QueueCallback {
        /** A request went unanswered for a while and is due again. */
        void onResend(BaseMessage message);
    }

    void setCallback(QueueCallback callback);

    void start();

    void stop();

    void addMessage(int messageId, BaseMessage message);

    void removeMessage(int messageId);

    void removeAllMessage();
}
