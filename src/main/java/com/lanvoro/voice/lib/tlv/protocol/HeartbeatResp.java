/*
 * The server's answer to a heartbeat, code 153, with a single timestamp under tag 1. The timestamp
 * is boxed, so it is null when absent.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Answer to a heartbeat, with its timestamp.
 */
@TlvMsg(msgCode = 153)
public class HeartbeatResp extends TlvSignal {
    @TlvField(tag = 1)
    private Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
