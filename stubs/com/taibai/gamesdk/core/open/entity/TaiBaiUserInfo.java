/*
 * Stand-in for the TaiBai SDK's signed-in user (see TaiBaiSdk).
 */
package com.taibai.gamesdk.core.open.entity;

public class TaiBaiUserInfo {
    private final String userId;
    private final String userName;
    private final String token;

    public TaiBaiUserInfo(String userId, String userName, String token) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}
