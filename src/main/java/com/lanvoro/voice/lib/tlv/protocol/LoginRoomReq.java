/*
 * Login request, code 1, built by MessageBuilder.build from a Login page message and the session's
 * app id. Each field's tag identifies it in the TLV encoding.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Logs a user into a room (TCP).
 */
@TlvMsg(msgCode = 1)
public class LoginRoomReq extends TlvSignal {
    @TlvField(tag = 1)
    private String appId;
    @TlvField(tag = 2)
    private String roomId;
    @TlvField(tag = 3)
    private String userId;
    /**
     * Set from the Login's serial number. LoginRoomResp carries a serial number of its own, and
     * MessageDecoder passes that one to the page.
     */
    @TlvField(tag = 4)
    private Integer serialNum;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(Integer serialNum) {
        this.serialNum = serialNum;
    }
}
