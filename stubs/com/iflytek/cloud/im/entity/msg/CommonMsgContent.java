/*
 * Stand-in for the IM SDK's common message (see IMClient): a message with a text body.
 */
package com.iflytek.cloud.im.entity.msg;

public class CommonMsgContent extends MessageContent {
    private final String msgBody;

    public CommonMsgContent(String cMsgID, String msgBody) {
        super(cMsgID);
        this.msgBody = msgBody;
    }

    public String getMsgBody() {
        return msgBody;
    }
}
