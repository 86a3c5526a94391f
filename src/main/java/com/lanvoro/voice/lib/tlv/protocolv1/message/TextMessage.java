package com.lanvoro.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A page's multi message: sent to the troops, relayed to the other members with the sender's userId.
 */
@TlvMsg(msgCode = 0x100A)
public class TextMessage extends TlvSignal {

    @TlvField(tag = 1)
    private String userId;

    @TlvField(tag = 2)
    private String content;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }
}
