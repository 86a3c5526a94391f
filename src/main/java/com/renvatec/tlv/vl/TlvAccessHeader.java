package com.renvatec.tlv.vl;

/**
 * Header of the vl protocol, 10 bytes big-endian: length (4, the whole packet's, header included),
 * msgCode (1, unsigned), moduleId (1, unsigned), msgId (4).
 */
public class TlvAccessHeader {

    private Integer length;
    private Integer msgCode;
    private Integer moduleId;
    private Integer msgId;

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

    public Integer getMsgId() {
        return msgId;
    }

    public void setMsgId(Integer msgId) {
        this.msgId = msgId;
    }
}
