package com.lanvoro.voice.lib.model.msgv1;

/**
 * The troops server's answer to a login; result 0 is success.
 */
public class LoginRes extends com.lanvoro.voice.lib.model.msg.LoginRes {
}
