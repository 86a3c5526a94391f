/*
 * Maps the room server's signals to page messages and reports send outcomes back to the page.
 * Before a page message goes out, track records it under its signal's message id. onSendResult
 * later removes that entry and dispatches success or failure together with the page message.
 * decode converts login and mic answers, room notices and text frames, and returns null for any
 * other signal.
 */
package com.lanvoro.voice.lib.service;

import com.lib.commonlib.dispatch.MessageDispatch;
import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.model.msg.LoginRes;
import com.lanvoro.voice.lib.model.msg.MicReqRes;
import com.lanvoro.voice.lib.model.msg.MultiMessage;
import com.lanvoro.voice.lib.model.msg.RoomNotify;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomResp;
import com.lanvoro.voice.lib.tlv.protocol.MicOperateResp;
import com.lanvoro.voice.lib.tlv.protocol.SendMessageReq;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the room server's signals into page messages, and reports to the page whether each page
 * message it was given went out.
 */
public class MessageDecoder {
    /**
     * Keyed by the signal header's message id. An entry stays until its send report arrives or
     * init clears the map.
     */
    private final Map<Long, BaseMessage> sending = new ConcurrentHashMap<>();

    /**
     * Drops every message still waiting, so none of their reports will reach the page.
     */
    public void init() {
        sending.clear();
    }

    /**
     * Remembers the page message that the signal with this message id carries.
     */
    public void track(Long msgId, BaseMessage message) {
        sending.put(msgId, message);
    }

    public void onSendResult(Long msgId, boolean success) {
        // remove makes each report count once. A second report for the same id, or a report for an
        // id never tracked, finds nothing and is ignored.
        BaseMessage message = sending.remove(msgId);
        if (message != null) {
            MessageDispatch.getInstance().dispatchSend(success, message.getMessageId(), message);
        }
    }

    /**
     * Null for signals the page is not told of (heartbeats, voice).
     */
    public BaseMessage decode(TlvSignal signal) {
        if (signal instanceof LoginRoomResp) {
            LoginRoomResp resp = (LoginRoomResp) signal;
            LoginRes loginRes = new LoginRes();
            loginRes.setResult(resp.getResult());
            loginRes.setMsg(resp.getMsg());
            // A missing serial number is passed on as 0.
            loginRes.setMessageSerialNum(resp.getSerialNum() == null ? 0 : resp.getSerialNum());
            return loginRes;
        }
        if (signal instanceof MicOperateResp) {
            MicOperateResp resp = (MicOperateResp) signal;
            MicReqRes micReqRes = new MicReqRes();
            micReqRes.setMicType(resp.getMicType());
            micReqRes.setResult(resp.getResult());
            micReqRes.setMsg(resp.getMsg());
            micReqRes.setMessageSerialNum(resp.getSerialNum() == null ? 0 : resp.getSerialNum());
            return micReqRes;
        }
        if (signal instanceof com.lanvoro.voice.lib.tlv.protocol.RoomNotify) {
            com.lanvoro.voice.lib.tlv.protocol.RoomNotify notify = (com.lanvoro.voice.lib.tlv.protocol.RoomNotify) signal;
            RoomNotify roomNotify = new RoomNotify();
            roomNotify.setRoomId(notify.getRoomId());
            roomNotify.setUserId(notify.getUserId());
            roomNotify.setEvent(notify.getEvent());
            return roomNotify;
        }
        // msgType 0 marks a voice frame, which is not a page message and falls through to null.
        if (signal instanceof SendMessageReq && ((SendMessageReq) signal).getMsgType() != 0) {
            SendMessageReq req = (SendMessageReq) signal;
            MultiMessage multiMessage = new MultiMessage();
            multiMessage.setRoomId(req.getRoomId());
            multiMessage.setUserId(req.getUserId());
            // A frame without a body becomes an empty string. Otherwise its bytes are read as
            // UTF-8, the same charset MessageBuilder uses to write text.
            multiMessage.setContent(req.getMsgBody() == null ? "" : new String(req.getMsgBody(), StandardCharsets.UTF_8));
            return multiMessage;
        }
        return null;
    }
}
