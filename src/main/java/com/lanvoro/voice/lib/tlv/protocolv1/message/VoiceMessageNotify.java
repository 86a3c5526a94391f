/*
 * Pairs a sender's yunvaId string at tag 1 with the raw frame bytes at tag 2; getMsg and setMsg
 * hand over the array reference itself, so a change made through either side is shared.
 */
package com.lanvoro.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A voice frame of another member (yunvaId), relayed by the troops server.
 */
@TlvMsg(msgCode = 0x1009)
public class VoiceMessageNotify extends TlvSignal {

    @TlvField(tag = 1)
    private String yunvaId;

    @TlvField(tag = 2)
    private byte[] msg;

    public String getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }
}
