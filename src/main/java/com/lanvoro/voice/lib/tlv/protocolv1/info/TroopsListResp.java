/*
 * Reply with an Integer result at tag 1 and the whole member list as one String at tag 2; the list
 * has a getter and a setter, while result can only be set.
 */
package com.lanvoro.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * The troops' members: userList is a JSON array of UserMicInfo.
 */
@TlvMsg(msgCode = 0x2004)
public class TroopsListResp extends TlvSignal {

    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private String userList;

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getUserList() {
        return userList;
    }

    public void setUserList(String userList) {
        this.userList = userList;
    }
}
