/*
 * Two tagged fields, an Integer result at tag 1 and a String msg at tag 2; result can be set and
 * read, while msg can only be set.
 */
package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Answer to LoginReq; result 0 is success.
 */
@TlvMsg(msgCode = 0x1002)
public class LoginResp extends TlvSignal {

    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private String msg;

    /**
     * If tag 1 was never set this returns null, and comparing it with an int unboxes it and
     * throws.
     */
    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
