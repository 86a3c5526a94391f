package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Leaves the troops; the server drops the member.
 */
@TlvMsg(msgCode = 0x1003)
public class LogoutReq extends TlvSignal {
}
