package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Heartbeat sent on the troops connection; the server answers HeartbeatResp with the same time.
 */
@TlvMsg(msgCode = 0x0001)
public class HeartbeatReq extends TlvSignal {

    @TlvField(tag = 1)
    private Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
