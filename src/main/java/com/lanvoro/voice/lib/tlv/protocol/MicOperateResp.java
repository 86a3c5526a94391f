/*
 * Answer to a mic request, code 7. MessageDecoder copies micType, result, msg and serialNum into a
 * MicReqRes for the page.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Answer to a mic request: result 0 is success.
 */
@TlvMsg(msgCode = 7)
public class MicOperateResp extends TlvSignal {
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;
    /**
     * The mic type this answer refers to, passed to the page unchanged.
     */
    @TlvField(tag = 3)
    private Byte micType;
    /**
     * A null serial number reaches the page as 0, the same as in the login answer.
     */
    @TlvField(tag = 4)
    private Integer serialNum;

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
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
