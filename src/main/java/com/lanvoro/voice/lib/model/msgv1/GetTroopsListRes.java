/*
 * Response of id 8 whose users list, of UserMicInfo entries, stays null until setUsers stores it.
 */
package com.lanvoro.voice.lib.model.msgv1;

import com.lanvoro.voice.lib.model.msg.base.BaseResMessage;

import java.util.List;

/**
 * The troops' members.
 */
public class GetTroopsListRes extends BaseResMessage {
    private List<UserMicInfo> users;

    public GetTroopsListRes() {
        super(8);
    }

    public void setUsers(List<UserMicInfo> users) {
        this.users = users;
    }
}
