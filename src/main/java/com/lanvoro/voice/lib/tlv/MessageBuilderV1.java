/*
 * Lists the v1 signal classes and puts a header on a v1 signal. Unlike MessageBuilder, it takes
 * the message code from the signal's own getMsgCode, not from an annotation. The header is built
 * through TlvManagerV1 with a second argument of 0.
 */
package com.lanvoro.voice.lib.tlv;

import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;
import com.lanvoro.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.lanvoro.voice.lib.tlv.protocolv1.HeartbeatResp;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginReq;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginResp;
import com.lanvoro.voice.lib.tlv.protocolv1.LogoutReq;
import com.lanvoro.voice.lib.tlv.protocolv1.MicStateReq;
import com.lanvoro.voice.lib.tlv.protocolv1.MicStateResp;
import com.lanvoro.voice.lib.tlv.protocolv1.ModeReq;
import com.lanvoro.voice.lib.tlv.protocolv1.ModeResp;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.lanvoro.voice.lib.tlv.protocolv1.info.TroopsListReq;
import com.lanvoro.voice.lib.tlv.protocolv1.info.TroopsListResp;
import com.lanvoro.voice.lib.tlv.protocolv1.message.TextMessage;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageReq;

import java.util.Arrays;
import java.util.List;

/**
 * The signals of the v1 protocol, and their building with a fresh message id.
 */
public class MessageBuilderV1 {

    /**
     * Sixteen classes, with requests, answers and notifications together, returned as a fixed-size
     * list.
     */
    public static List<Class> builderMessageClassList() {
        return Arrays.<Class>asList(HeartbeatReq.class, HeartbeatResp.class, LoginReq.class, LoginResp.class,
                LogoutReq.class, MicStateReq.class, MicStateResp.class, ModeReq.class, ModeResp.class,
                GetTroopsInfoReq.class, GetTroopsInfoResp.class, TroopsListReq.class, TroopsListResp.class,
                TextMessage.class, VoiceMessageReq.class, VoiceMessageNotify.class);
    }

    /**
     * Returns a LoginReq that already has its header but no fields set; any fields must be filled
     * in afterwards.
     */
    public static LoginReq buildLoginReq() {
        return build(new LoginReq());
    }

    /**
     * Gives the signal a header with the next message id, by which its send report is known.
     */
    public static <T extends TlvSignal> T build(T signal) {
        // Each call draws a new header. Calling it twice on one signal replaces the message id
        // that its send report is known by.
        signal.setHeader(TlvManagerV1.getInstance().buildHeader(signal.getMsgCode(), 0));
        return signal;
    }
}
