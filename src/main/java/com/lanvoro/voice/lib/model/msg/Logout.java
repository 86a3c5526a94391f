/*
 * Room message of id 3; the v1 Logout extends it.
 */
package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.RoomMessage;

public class Logout extends RoomMessage {
    public Logout() {
        super(3);
    }
}
