/*
 * Lists the v0 signal classes and turns outgoing page messages into them. build picks a signal by
 * the page message's id and copies its fields plus the session's app id. It then passes the signal
 * through withHeader, which reads the class's TlvMsg code and asks TlvManager for a header.
 * AudioDataListener uses the same withHeader for voice frames.
 */
package com.lanvoro.voice.lib.tlv;

import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.model.msg.Login;
import com.lanvoro.voice.lib.model.msg.Logout;
import com.lanvoro.voice.lib.model.msg.MicReq;
import com.lanvoro.voice.lib.model.msg.MultiMessage;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.session.LoginSession;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatReq;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatResp;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomReq;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomResp;
import com.lanvoro.voice.lib.tlv.protocol.LogoutRoomReq;
import com.lanvoro.voice.lib.tlv.protocol.MicOperateReq;
import com.lanvoro.voice.lib.tlv.protocol.MicOperateResp;
import com.lanvoro.voice.lib.tlv.protocol.RoomNotify;
import com.lanvoro.voice.lib.tlv.protocol.SendMessageReq;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The v0 signals, and the signal that carries each page message to the room server.
 */
public class MessageBuilder {

    /**
     * Returns the nine signal classes of this protocol, requests and answers alike, as a
     * fixed-size list.
     */
    public static List<Class> builderMessageClassList() {
        return Arrays.<Class>asList(LoginRoomReq.class, LoginRoomResp.class, LogoutRoomReq.class,
                SendMessageReq.class, MicOperateReq.class, MicOperateResp.class, RoomNotify.class,
                HeartbeatReq.class, HeartbeatResp.class);
    }

    /**
     * Gives the signal a header with its class's message code and the next message id.
     */
    public static <S extends TlvSignal> S withHeader(S signal) {
        // The signal class must carry a TlvMsg annotation. Without one, getAnnotation gives null
        // and the next line throws a NullPointerException.
        TlvMsg tlvMsg = signal.getClass().getAnnotation(TlvMsg.class);
        signal.setHeader(TlvManager.getInstance().buildHeader(tlvMsg.msgCode()));
        return signal;
    }

    /**
     * Login 1, logout 3, mic request 5 and multi message 18 go to the server; any other message
     * gives null. Requests carry the session's app; a multi message comes from the session's user
     * in its room.
     */
    public static TlvSignal build(BaseMessage message) {
        // Read once up front. If no app id has been set, the requests carry null.
        String appId = LoginSession.getInstance().getAppId();
        switch (message.getMessageId()) {
            case 1: {
                // Assumes that a message with id 1 is a Login; any other class with that id throws
                // ClassCastException. The other cases cast in the same way.
                Login login = (Login) message;
                LoginRoomReq req = new LoginRoomReq();
                req.setAppId(appId);
                req.setRoomId(login.getRoomId());
                req.setUserId(login.getUserId());
                req.setSerialNum(login.getMessageSerialNum());
                return withHeader(req);
            }
            case 3: {
                Logout logout = (Logout) message;
                LogoutRoomReq req = new LogoutRoomReq();
                req.setAppId(appId);
                req.setRoomId(logout.getRoomId());
                req.setUserId(logout.getUserId());
                req.setSerialNum(logout.getMessageSerialNum());
                return withHeader(req);
            }
            case 5: {
                MicReq micReq = (MicReq) message;
                MicOperateReq req = new MicOperateReq();
                req.setAppId(appId);
                req.setRoomId(micReq.getRoomId());
                req.setUserId(micReq.getUserId());
                req.setMicType(micReq.getMicType());
                req.setSerialNum(micReq.getMessageSerialNum());
                return withHeader(req);
            }
            case 18: {
                MultiMessage multiMessage = (MultiMessage) message;
                SendMessageReq req = new SendMessageReq();
                // msgType 1 marks text, so MessageDecoder on the receiving side turns the frame
                // into a MultiMessage instead of skipping it as voice.
                req.setMsgType((byte) 1);
                // Room and user come from the session, which SendMessageTask sets when a Login is
                // sent, and not from the page message.
                req.setRoomId(LoginSession.getInstance().getRoomId());
                req.setUserId(LoginSession.getInstance().getUserId());
                // String.valueOf turns a null content into the text "null" rather than failing.
                req.setMsgBody(String.valueOf(multiMessage.getContent()).getBytes(StandardCharsets.UTF_8));
                return withHeader(req);
            }
            default:
                // Page messages with other ids have no v0 signal. SendMessageTask then tracks
                // nothing for them.
                return null;
        }
    }
}
