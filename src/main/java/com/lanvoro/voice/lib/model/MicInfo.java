package com.lanvoro.voice.lib.model;

/**
 * A user on the mic of a room; micStatus 1 is on the mic.
 */
public class MicInfo {
    private String roomId;
    private String userId;
    private int micStatus;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMicStatus(int micStatus) {
        this.micStatus = micStatus;
    }
}
