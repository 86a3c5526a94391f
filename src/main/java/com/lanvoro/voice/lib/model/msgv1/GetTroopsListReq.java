package com.lanvoro.voice.lib.model.msgv1;

import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

/**
 * Asks for the troops' members.
 */
public class GetTroopsListReq extends BaseMessage {
    public GetTroopsListReq() {
        super(7);
    }
}
