/*
 * Starts the TaiBai SDK login from Lua on the UI thread and relays outcomes through
 * AppInterface.jsonCallbackRunGL. handle returns an empty string at once, and results arrive later
 * in the callback. Login success sends a JSON object with token, userId and userName, and logout
 * success sends an empty payload.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.taibai.gamesdk.core.open.TaiBaiSdk;
import com.taibai.gamesdk.core.open.entity.TaiBaiUserInfo;
import com.taibai.gamesdk.core.open.listener.TaiBaiLoginCallback;

import org.json.JSONException;
import org.json.JSONObject;

class HandleSdkLogin implements  IHandler {
    /**
     * The event names Lua receives for login success and for logout success.
     */
    public static final String FUN_EVENT_SDK_LOGIN_SUCC = "event_sdk_login_succ";
    public static final String FUN_EVENT_SDK_LOGOUT_RESULT = "event_sdk_logout_result";

    @Override
    public String handle(AppInterface ai, String funName, String arg01, String arg02) throws Exception {
        ai._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("HandleSdkLogin", "SdkLogin");
                TaiBaiSdk.getInstance().getSdk().sdkLogin(new TaiBaiLoginCallback<TaiBaiUserInfo>() {
                    @Override
                    public void onLoginSuccess(TaiBaiUserInfo taiBaiUserInfo) {
                        String userName = taiBaiUserInfo.getUserName();
                        String userId = taiBaiUserInfo.getUserId();
                        String token = taiBaiUserInfo.getToken();
                        // A JSONException while building the object only prints a stack trace, so
                        // Lua then gets no login event.
                        try {
                            JSONObject userInfoObj = new JSONObject();
                            userInfoObj.put("token", token);
                            userInfoObj.put("userId", userId);
                            userInfoObj.put("userName", userName);
                            AppInterface.jsonCallbackRunGL(FUN_EVENT_SDK_LOGIN_SUCC, "", userInfoObj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoginFail(int code, String msg) {

                    }

                    @Override
                    public void onLogoutSuccess() {
                        // Logout success is delivered through this same login callback, with an
                        // empty payload.
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_SDK_LOGOUT_RESULT, "", "");
                    }

                    @Override
                    public void onLogoutFail(int code, String msg) {

                    }
                });
            }
        });
        return "";
    }
}
