/*
 * Response message of id 2; the v1 LoginRes extends it.
 */
package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.BaseResMessage;

public class LoginRes extends BaseResMessage {
    public LoginRes() {
        super(2);
    }
}
