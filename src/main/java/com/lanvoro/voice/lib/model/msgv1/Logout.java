package com.lanvoro.voice.lib.model.msgv1;

/**
 * Leaves the troops and disconnects.
 */
public class Logout extends com.lanvoro.voice.lib.model.msg.Logout {
}
