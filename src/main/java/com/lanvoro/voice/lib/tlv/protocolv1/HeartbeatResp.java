/*
 * A TLV message with one boxed Long under tag 1; it offers only a setter, so a sender fills it in
 * rather than reading it back.
 */
package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Answer to HeartbeatReq.
 */
@TlvMsg(msgCode = 0x0002)
public class HeartbeatResp extends TlvSignal {

    @TlvField(tag = 1)
    private Long timestamp;

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
