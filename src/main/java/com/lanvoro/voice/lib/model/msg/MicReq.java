/*
 * Room message of id 5; micType is a boxed Byte, so it stays null until set.
 */
package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.RoomMessage;

/**
 * Mic up (micType 1) or down (0).
 */
public class MicReq extends RoomMessage {
    private Byte micType;

    public MicReq() {
        super(5);
    }

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }
}
