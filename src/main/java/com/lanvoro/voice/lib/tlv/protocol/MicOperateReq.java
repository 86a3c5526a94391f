/*
 * Mic request, code 6, built by MessageBuilder.build from a page message with id 5. Its answer is
 * MicOperateResp, code 7.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Mic up (micType 1) or down (0) (TCP).
 */
@TlvMsg(msgCode = 6)
public class MicOperateReq extends TlvSignal {
    @TlvField(tag = 1)
    private String appId;
    @TlvField(tag = 2)
    private String roomId;
    @TlvField(tag = 3)
    private String userId;
    /**
     * Copied from the MicReq unchanged; nothing here checks that it is 0 or 1.
     */
    @TlvField(tag = 4)
    private Byte micType;
    /**
     * Serial number of the MicReq page message.
     */
    @TlvField(tag = 5)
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

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }

    public Integer getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(Integer serialNum) {
        this.serialNum = serialNum;
    }
}
