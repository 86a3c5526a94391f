package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.RoomMessage;

/**
 * A text message to the room's other members.
 */
public class MultiMessage extends RoomMessage {
    private String content;

    public MultiMessage() {
        super(18);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
