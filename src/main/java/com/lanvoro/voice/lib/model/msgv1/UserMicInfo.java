package com.lanvoro.voice.lib.model.msgv1;

/**
 * A troops member as the login tells the server and the troops list tells the page: voice user
 * id (yunvaId), the host app's uid and nickname, and the member's last action.
 */
public class UserMicInfo {
    private Integer actionType;
    private String yunvaId;
    private String uid;
    private String nickname;

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public String getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
