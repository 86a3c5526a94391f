package com.lanvoro.voice.lib.session;

/**
 * The app, room and user of the current login, shared by both voice services and bridges.
 */
public class LoginSession {
    private static final LoginSession INSTANCE = new LoginSession();

    private volatile String appId;
    private volatile String roomId;
    private volatile String userId;

    public static LoginSession getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
