/*
 * Stand-in for the TaiBai sign-in and billing SDK (com.taibai.gamesdk): sign-in succeeds with a new
 * user, sign-out answers through the login callback, payment answers unpaid, and orders and role
 * reports are kept.
 */
package com.taibai.gamesdk.core.open;

import com.taibai.gamesdk.core.open.entity.TaiBaiPayInfo;
import com.taibai.gamesdk.core.open.entity.TaiBaiRoleInfo;
import com.taibai.gamesdk.core.open.entity.TaiBaiUserInfo;
import com.taibai.gamesdk.core.open.listener.TaiBaiCallback;
import com.taibai.gamesdk.core.open.listener.TaiBaiLoginCallback;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaiBaiSdk {

    public static final int CODE_UNPAID = 1;

    private static final TaiBaiSdk INSTANCE = new TaiBaiSdk();

    private final Sdk sdk = new Sdk();

    public static TaiBaiSdk getInstance() {
        return INSTANCE;
    }

    public Sdk getSdk() {
        return sdk;
    }

    public static class Sdk {
        public final List<TaiBaiPayInfo> orders = new CopyOnWriteArrayList<TaiBaiPayInfo>();
        public final List<TaiBaiRoleInfo> roleReports = new CopyOnWriteArrayList<TaiBaiRoleInfo>();
        private TaiBaiLoginCallback<TaiBaiUserInfo> loginCallback;
        private int users;

        public void sdkLogin(TaiBaiLoginCallback<TaiBaiUserInfo> callback) {
            loginCallback = callback;
            String userId = String.valueOf(++users);
            callback.onLoginSuccess(new TaiBaiUserInfo(userId, "player" + userId, UUID.randomUUID().toString()));
        }

        /** Answers the callback of the last sign-in; without one there is no one to tell. */
        public void sdkLogout() {
            TaiBaiLoginCallback<TaiBaiUserInfo> callback = loginCallback;
            loginCallback = null;
            if (callback != null) {
                callback.onLogoutSuccess();
            }
        }

        public void sdkPay(TaiBaiPayInfo payInfo, TaiBaiCallback<Void> callback) {
            orders.add(payInfo);
            System.out.println("TaiBai pay: order " + payInfo.cpOrderId + ", " + payInfo.productPrice + " "
                    + payInfo.currency + " for role " + payInfo.roleInfo.roleId + ": unpaid");
            callback.onFail(CODE_UNPAID, "unpaid");
        }

        public void sdkReportRoleInfo(TaiBaiRoleInfo roleInfo) {
            roleReports.add(roleInfo);
            System.out.println("TaiBai role report: event " + roleInfo.event + ", role " + roleInfo.roleId);
        }
    }
}
