package com.lanvoro.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Asks for the members of the troops.
 */
@TlvMsg(msgCode = 0x2003)
public class TroopsListReq extends TlvSignal {
}
