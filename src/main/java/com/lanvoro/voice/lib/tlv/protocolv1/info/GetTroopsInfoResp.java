/*
 * Six tagged fields: result at tag 1 and msg at tag 2 report the outcome, while host, port,
 * troopsId and token at tags 3 to 6 carry what the client needs next, troopsId and token being the
 * values LoginReq sends. Every field has a getter and a setter.
 */
package com.lanvoro.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Register answer: the troops server's host and port, the troops id and the login token.
 */
@TlvMsg(msgCode = 0x2002)
public class GetTroopsInfoResp extends TlvSignal {

    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private String msg;

    @TlvField(tag = 3)
    private String host;

    /**
     * Boxed Integer: an unset port reads back as null, and unboxing it into an int to open a
     * socket would throw.
     */
    @TlvField(tag = 4)
    private Integer port;

    @TlvField(tag = 5)
    private String troopsId;

    @TlvField(tag = 6)
    private String token;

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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
