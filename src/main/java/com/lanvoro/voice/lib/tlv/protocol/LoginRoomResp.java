/*
 * Login answer, code 2. MessageDecoder gives the page only result, msg and serialNum as a
 * LoginRes, so the UDP host, port and session id are available only from this signal itself.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Answer to a login: result 0 is success; gives the UDP address and the session for voice.
 */
@TlvMsg(msgCode = 2)
public class LoginRoomResp extends TlvSignal {
    /**
     * Boxed, so an absent result stays null. MessageDecoder copies it as it is, without checking
     * for 0.
     */
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;
    @TlvField(tag = 3)
    private String udpHost;
    @TlvField(tag = 4)
    private Integer udpPort;
    @TlvField(tag = 5)
    private String sessionId;
    /**
     * A null serial number reaches the page as 0.
     */
    @TlvField(tag = 6)
    private Integer serialNum;

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUdpHost() {
        return udpHost;
    }

    public void setUdpHost(String udpHost) {
        this.udpHost = udpHost;
    }

    public Integer getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(Integer udpPort) {
        this.udpPort = udpPort;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(Integer serialNum) {
        this.serialNum = serialNum;
    }
}
