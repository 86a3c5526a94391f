package com.lanvoro.voice.lib.model.msg.base;

/**
 * A message between the page and the voice service. messageId names its kind and goes into its
 * JSON, so the page can tell what it receives; a response carries its request's serial number.
 */
public class BaseMessage {
    protected int messageId;
    private int messageSerialNum;

    protected BaseMessage(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getMessageSerialNum() {
        return messageSerialNum;
    }

    public void setMessageSerialNum(int messageSerialNum) {
        this.messageSerialNum = messageSerialNum;
    }
}
