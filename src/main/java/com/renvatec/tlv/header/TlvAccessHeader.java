package com.renvatec.tlv.header;

/**
 * Header of the first TLV protocol, 12 bytes big-endian: length (4, the whole packet's, header
 * included), msgCode (2, unsigned), moduleId (2, unsigned), msgId (4, unsigned).
 */
public class TlvAccessHeader {

    private Integer length;
    private Integer msgCode;
    private Integer moduleId;
    private Long msgId;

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

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
}
