/*
 * Answers each resend from the queue by passing the same page message back to the service's
 * sendMessage.
 */
package com.lanvoro.voice.lib.service;

import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.queue.MessageQueue;

/**
 * Sends again a request that is still unanswered.
 */
class QueueListener implements MessageQueue.QueueCallback {
    private final VoiceServiceImpl service;

    QueueListener(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onResend(BaseMessage message) {
        service.sendMessage(message);
    }
}
