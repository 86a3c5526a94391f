/*
 * Stand-in for the IM SDK's message base (see IMClient).
 */
package com.iflytek.cloud.im.entity.msg;

public abstract class MessageContent {
    private final String cMsgID;

    protected MessageContent(String cMsgID) {
        this.cMsgID = cMsgID;
    }

    public String getCMsgID() {
        return cMsgID;
    }
}
