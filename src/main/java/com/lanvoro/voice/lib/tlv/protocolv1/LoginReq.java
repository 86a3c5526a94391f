package com.lanvoro.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Login to the troops server with the troops id and token the register step gave; userInfo is the user's UserMicInfo as JSON.
 */
@TlvMsg(msgCode = 0x1001)
public class LoginReq extends TlvSignal {

    @TlvField(tag = 1)
    private String troopsId;

    @TlvField(tag = 2)
    private String token;

    @TlvField(tag = 3)
    private String userInfo;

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

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
