/*
 * Logout request, code 3, filled by MessageBuilder.build from a Logout page message. It has
 * setters only.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Leaves the room (TCP).
 */
@TlvMsg(msgCode = 3)
public class LogoutRoomReq extends TlvSignal {
    @TlvField(tag = 1)
    private String appId;
    @TlvField(tag = 2)
    private String roomId;
    @TlvField(tag = 3)
    private String userId;
    /**
     * Taken from the Logout's serial number.
     */
    @TlvField(tag = 4)
    private Integer serialNum;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSerialNum(Integer serialNum) {
        this.serialNum = serialNum;
    }
}
