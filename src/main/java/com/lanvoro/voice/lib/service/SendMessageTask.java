package com.lanvoro.voice.lib.service;

import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.model.msg.Login;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.session.LoginSession;
import com.lanvoro.voice.lib.tlv.MessageBuilder;

/**
 * Sends a page message on the background looper: a login names the session's room and user, and
 * the signal is remembered so its send report reaches the page.
 */
class SendMessageTask implements Runnable {
    private final VoiceServiceImpl service;
    private final BaseMessage message;

    SendMessageTask(VoiceServiceImpl service, BaseMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        if (message instanceof Login) {
            LoginSession.getInstance().setRoomId(((Login) message).getRoomId());
            LoginSession.getInstance().setUserId(((Login) message).getUserId());
        }
        TlvSignal signal = MessageBuilder.build(message);
        if (signal != null) {
            service.messageDecoder.track(signal.getHeader().getMsgId(), message);
        }
        service.handleOutgoing(message, signal);
    }
}
