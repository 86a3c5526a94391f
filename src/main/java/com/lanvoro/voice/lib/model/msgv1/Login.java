package com.lanvoro.voice.lib.model.msgv1;

/**
 * A page's login to troops: app, room and user as in the v0 login, and the user's optional
 * account in the host app (thirdUser).
 */
public class Login extends com.lanvoro.voice.lib.model.msg.Login {
    private ThirdUser thirdUser;

    public ThirdUser getThirdUser() {
        return thirdUser;
    }

    public static class ThirdUser {
        private String uid;
        private String nickname;

        public String getUid() {
            return uid;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
