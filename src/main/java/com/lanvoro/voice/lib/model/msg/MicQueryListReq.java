package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

/**
 * Asks who is on the mic; answered from the local mic cache as MicQueryListRes.
 */
public class MicQueryListReq extends BaseMessage {
    public MicQueryListReq() {
        super(9);
    }
}
