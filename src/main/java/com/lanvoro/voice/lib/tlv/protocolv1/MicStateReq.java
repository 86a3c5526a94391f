package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Mic request: micType 1 takes the mic, 0 leaves it.
 */
@TlvMsg(msgCode = 0x1005)
public class MicStateReq extends TlvSignal {

    @TlvField(tag = 1)
    private Byte micType;

    public Byte getMicType() {
        return micType;
    }
}
