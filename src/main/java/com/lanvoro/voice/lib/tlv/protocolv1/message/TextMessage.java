package com.lanvoro.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A page's multi message: sent to the troops, relayed to the other members with the sender's yunvaId.
 */
@TlvMsg(msgCode = 0x100A)
public class TextMessage extends TlvSignal {

    @TlvField(tag = 1)
    private String yunvaId;

    @TlvField(tag = 2)
    private String msg;

    public String getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
