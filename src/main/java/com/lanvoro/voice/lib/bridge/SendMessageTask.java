package com.lanvoro.voice.lib.bridge;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.renvatec.tlv.v1.TlvSignal;
import com.lanvoro.voice.lib.core.LoginSession;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.model.msgv1.Login;
import com.lanvoro.voice.lib.tlv.MessageBuilderV1;
import com.lanvoro.voice.lib.tlv.protocolv1.LogoutReq;
import com.lanvoro.voice.lib.tlv.protocolv1.MicStateReq;
import com.lanvoro.voice.lib.tlv.protocolv1.ModeReq;
import com.lanvoro.voice.lib.tlv.protocolv1.info.TroopsListReq;
import com.lanvoro.voice.lib.tlv.protocolv1.message.TextMessage;

/**
 * Handles one page message on the service's looper: a login (1) is registered first; a logout (3)
 * is sent and disconnects; mic (5), troops list (7), multi message (18) and mode setting (22) go out
 * as their signals, with the fields of the same names. The send reports of all but the login
 * reach the page.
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
        Class<? extends TlvSignal> signalType;
        switch (message.getMessageId()) {
            case 1:
                Login login = (Login) message;
                LoginSession.getInstance().setUserId(login.getUserId());
                service.doRegister(login);
                return;
            case 3:
                service.loginInfo = null;
                service.troopsInfo = null;
                service.loggedIn = false;
                service.stopPush();
                service.stopPull();
                TlvSignal logout = MessageBuilderV1.build(new LogoutReq());
                service.ackTracker.track(logout.getHeader().getMessageId(), message);
                service.tcpConnection.sendData(logout);
                service.tcpConnection.disConnect();
                return;
            case 5:
                signalType = MicStateReq.class;
                break;
            case 7:
                signalType = TroopsListReq.class;
                break;
            case 18:
                signalType = TextMessage.class;
                break;
            case 22:
                signalType = ModeReq.class;
                break;
            default:
                return;
        }
        TlvSignal signal = MessageBuilderV1.build(DataJsonTranslation.jsonToObject(DataJsonTranslation.objectToJson(message), signalType));
        service.ackTracker.track(signal.getHeader().getMessageId(), message);
        service.tcpConnection.sendData(signal);
    }
}
