/*
 * Base for room-scoped messages: subclasses pass their message id up, and the app, room and user
 * ids are plain strings, each null until its setter runs.
 */
package com.lanvoro.voice.lib.model.msg.base;

/**
 * A request about one user in one room of one app.
 */
public class RoomMessage extends BaseMessage {
    private String appId;
    private String roomId;
    private String userId;

    /**
     * Protected, so only subclasses choose the message id.
     */
    protected RoomMessage(int messageId) {
        super(messageId);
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
