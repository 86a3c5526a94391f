/*
 * Room event pushed by the server, code 8. MessageDecoder copies room, user and event into the
 * page's own RoomNotify class. That class has the same simple name, so the two are told apart by
 * package.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * What a member of the room did: event 0 mic down, 1 mic up, 2 left.
 */
@TlvMsg(msgCode = 8)
public class RoomNotify extends TlvSignal {
    @TlvField(tag = 1)
    private String roomId;
    @TlvField(tag = 2)
    private String userId;
    @TlvField(tag = 3)
    private Byte event;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Byte getEvent() {
        return event;
    }

    public void setEvent(Byte event) {
        this.event = event;
    }
}
