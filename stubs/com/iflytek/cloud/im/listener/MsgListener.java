/*
 * Stand-in for the IM SDK's listener of received messages (see IMClient).
 */
package com.iflytek.cloud.im.listener;

import com.iflytek.cloud.im.entity.msg.MessageContent;

public interface MsgListener {
    void onMsg(MessageContent messageContent);
}
