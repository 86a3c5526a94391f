/*
 * Response message of id 4, carrying the base result and msg.
 */
package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.BaseResMessage;

public class LogoutRes extends BaseResMessage {
    public LogoutRes() {
        super(4);
    }
}
