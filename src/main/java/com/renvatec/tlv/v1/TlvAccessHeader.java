package com.renvatec.tlv.v1;

/**
 * Header of the v1 protocol, 14 bytes big-endian: length (4, the whole packet's, header included),
 * msgCode (4), moduleId (2, unsigned), messageId (4, unsigned).
 */
public class TlvAccessHeader {

    private Integer length;
    private Integer msgCode;
    private Integer moduleId;
    private Long messageId;

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(Integer msgCode) {
        this.msgCode = msgCode;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
