/*
 * Reply with an Integer result code at tag 1 and a mic type byte at tag 2; only setters are given,
 * so it is filled in before it is sent.
 */
package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Answer to MicStateReq; result 0 is success.
 */
@TlvMsg(msgCode = 0x1006)
public class MicStateResp extends TlvSignal {

    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private Byte micType;

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }
}
