/*
 * Carries three strings, appId at tag 1, yunvaId at tag 2 and roomId at tag 3, each with a getter
 * and a setter, so one class serves both the side that fills it and the side that reads it; any
 * field left unset is null.
 */
package com.lanvoro.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Register request, posted to the register endpoint: which app, user and room wants troops.
 */
@TlvMsg(msgCode = 0x2001)
public class GetTroopsInfoReq extends TlvSignal {

    @TlvField(tag = 1)
    private String appId;

    @TlvField(tag = 2)
    private String yunvaId;

    @TlvField(tag = 3)
    private String roomId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
