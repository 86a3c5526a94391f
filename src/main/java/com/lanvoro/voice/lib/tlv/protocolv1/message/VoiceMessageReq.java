package com.lanvoro.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * One encoded voice frame of the speaking user, sent to the troops.
 */
@TlvMsg(msgCode = 0x1007)
public class VoiceMessageReq extends TlvSignal {

    @TlvField(tag = 1)
    private byte[] msg;

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }
}
