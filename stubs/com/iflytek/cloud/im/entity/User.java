/*
 * Stand-in for the IM SDK's user (see IMClient).
 */
package com.iflytek.cloud.im.entity;

public class User {
    private final String userId;

    public User(String userId, String name, String props, String icon) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
