/*
 * Request with two bytes, micMode at tag 1 and leaderMode at tag 2; it offers only getters, so the
 * receiving side reads what the sender set.
 */
package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Sets the troops' mic mode and leader mode.
 */
@TlvMsg(msgCode = 0x100C)
public class ModeReq extends TlvSignal {

    @TlvField(tag = 1)
    private Byte micMode;

    @TlvField(tag = 2)
    private Byte leaderMode;

    public Byte getMicMode() {
        return micMode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }
}
