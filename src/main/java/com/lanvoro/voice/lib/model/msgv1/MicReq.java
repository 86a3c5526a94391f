package com.lanvoro.voice.lib.model.msgv1;

/**
 * Mic up (micType 1) or down (0) in the troops; answered by the v0 MicReqRes.
 */
public class MicReq extends com.lanvoro.voice.lib.model.msg.MicReq {
}
