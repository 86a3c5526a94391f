package com.lanvoro.voice.lib.core;

/**
 * The v1 name of the one login session (com.lanvoro.voice.lib.session.LoginSession).
 */
public class LoginSession {
    public static com.lanvoro.voice.lib.session.LoginSession getInstance() {
        return com.lanvoro.voice.lib.session.LoginSession.getInstance();
    }
}
