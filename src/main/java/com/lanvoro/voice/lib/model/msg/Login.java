/*
 * Room message of id 1; the v1 Login extends it.
 */
package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.RoomMessage;

public class Login extends RoomMessage {
    public Login() {
        super(1);
    }
}
