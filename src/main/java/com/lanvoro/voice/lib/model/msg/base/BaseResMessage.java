package com.lanvoro.voice.lib.model.msg.base;

/**
 * A response: result 0 is success, other values are error codes explained by msg.
 */
public class BaseResMessage extends BaseMessage {
    private int result;
    private String msg;

    protected BaseResMessage(int messageId) {
        super(messageId);
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
