package com.lanvoro.voice.lib.model.msgv1;

/**
 * A text message to the troops' other members; received with the sender's userId.
 */
public class MultiMessage extends com.lanvoro.voice.lib.model.msg.MultiMessage {
}
