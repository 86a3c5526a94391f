package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.RoomMessage;

/**
 * What another member of the room did: event 0 mic down, 1 mic up, 2 left the room.
 */
public class RoomNotify extends RoomMessage {
    private Byte event;

    public RoomNotify() {
        super(8);
    }

    public void setEvent(Byte event) {
        this.event = event;
    }
}
