package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Keeps a connection alive; over UDP its session tells the server where to send the room's voice.
 */
@TlvMsg(msgCode = 152)
public class HeartbeatReq extends TlvSignal {
    @TlvField(tag = 1)
    private Long timestamp;
    @TlvField(tag = 2)
    private String sessionId;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
