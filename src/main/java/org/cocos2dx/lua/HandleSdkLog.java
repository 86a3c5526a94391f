/*
 * Forwards a role report from Lua to the TaiBai game SDK. arg01 carries a JSON object, which is
 * parsed and logged on the UI thread. It is then filtered by logId and mapped to the SDK's event
 * code before sdkReportRoleInfo is called. handle itself returns an empty string at once, without
 * waiting for that work.
 */
package org.cocos2dx.lua;

import android.text.TextUtils;
import android.util.Log;

import com.taibai.gamesdk.core.open.TaiBaiSdk;
import com.taibai.gamesdk.core.open.entity.TaiBaiRoleInfo;

import org.json.JSONException;
import org.json.JSONObject;

class HandleSdkLog implements  IHandler {
    @Override
    public String handle(AppInterface ai, String funName, String arg01, String arg02) throws Exception {
        ai._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("HandleSdkLogin", "SdkLog");

                // A null or empty arg01 does nothing.
                if (!TextUtils.isEmpty(arg01)) {
                    JSONObject roleInfoObj = null;
                    try {
                        roleInfoObj = new JSONObject(arg01);
                        // Every key read here must be present with the right type, even YB and
                        // guildName, which are not sent to the SDK. A missing key throws
                        // JSONException and the whole report is skipped.
                        int nDataType = roleInfoObj.getInt("logId");
                        String roleid = roleInfoObj.getString("roleId");
                        String rolename = roleInfoObj.getString("rolename");
                        String rolelevel = roleInfoObj.getString("rolelevel");
                        int serverid = roleInfoObj.getInt("serverid");
                        String ServerName = roleInfoObj.getString("servername");
                        int nMoney = roleInfoObj.getInt("YB");
                        String viplevel = roleInfoObj.getString("viplevel");
                        String gamehall = roleInfoObj.getString("guildName");

                        Log.i("SDK：", "角色上报dataType:"+nDataType+"roleId:"+roleid+"rolename:"+rolename+"rolelevel:"+rolelevel+"serverid:"+serverid+"ServerName:"+ServerName+"nMoney:"+nMoney);

                        // Only logId 2 to 5 reach the SDK, so values such as 1 or 6 return without
                        // a call.
                        if (nDataType < 2 || nDataType > 5) { // 无需上报角色信息
                            return;
                        }

                        String event;
                        // Maps logId to the SDK event code: 2 gives "2", 3 gives "1", and 4 or 5
                        // give "3".
                        if (nDataType == 2) {
                            event = "2";
                        } else if (nDataType == 3) {
                            event = "1";
                        } else {
                            event = "3";
                        }

                        // serverid was read as an int and is sent as its decimal string, so 12
                        // becomes "12".
                        TaiBaiSdk.getInstance().getSdk().sdkReportRoleInfo(
                                new TaiBaiRoleInfo()
                                        .setEvent(event)
                                        .setRoleId(roleid)
                                        .setRoleName(rolename)
                                        .setServerId(String.valueOf(serverid))
                                        .setServerName(ServerName)
                                        .setRoleLevel(rolelevel)
                                        .setRoleVip(viplevel)
                                        .setCombatNum("0")  // combatNum 没有，默认为 0
                        );

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return "";
    }
}
