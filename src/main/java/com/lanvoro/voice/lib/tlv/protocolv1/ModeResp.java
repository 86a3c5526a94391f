/*
 * Reply with a result code at tag 1 and the mic and leader mode bytes at tags 2 and 3, the same
 * order ModeReq uses at tags 1 and 2; it has only setters.
 */
package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Answer to ModeReq with the troops' modes now in force.
 */
@TlvMsg(msgCode = 0x100D)
public class ModeResp extends TlvSignal {

    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private Byte micMode;

    @TlvField(tag = 3)
    private Byte leaderMode;

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setMicMode(Byte micMode) {
        this.micMode = micMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }
}
