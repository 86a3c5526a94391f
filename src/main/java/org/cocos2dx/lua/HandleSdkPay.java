/*
 * Handles a pay call whose first argument is a JSON order. On the activity's UI thread it reads
 * the order and role fields, builds a role object and a pay object from them, and passes both to
 * the game SDK's sdkPay. The call returns an empty string before the payment task even runs. A
 * parse failure only prints a stack trace, so the caller learns nothing of the outcome through
 * this return value.
 */
package org.cocos2dx.lua;

import android.text.TextUtils;
import android.util.Log;

import com.taibai.gamesdk.core.open.TaiBaiSdk;
import com.taibai.gamesdk.core.open.entity.TaiBaiPayInfo;
import com.taibai.gamesdk.core.open.entity.TaiBaiRoleInfo;
import com.taibai.gamesdk.core.open.listener.TaiBaiCallback;

import org.json.JSONException;
import org.json.JSONObject;

class HandleSdkPay implements IHandler {

    protected final static String FUN_EVENT_SDK_PAY = "event_sdk_pay";

    @Override
    public String handle(AppInterface appInterface, String callFun, final String arg1, final String arg2) throws Exception {

        appInterface._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("HandleSdkLogin", "SdkPay");
                // An empty or null argument ends the task after the log line, without reading
                // fields or asking the SDK for a payment.
                if (TextUtils.isEmpty(arg1)) {
                    return;
                }
                // Every key read below must be present with a fitting type. The first missing or
                // mistyped one throws JSONException, the catch prints it, and sdkPay is never
                // called.
                try {
                    JSONObject json = new JSONObject(arg1);
                    int amount = json.getInt("amount");
                    // Integer division drops any remainder, so an amount of 600 becomes 6. That
                    // figure, not the raw amount, is sent as the product price.
                    int amountr = amount / 100;
                    String productname = json.getString("productname");
                    String productid = json.getString("productId");
                    String productdesc = json.getString("productdesc");
                    String roleid = json.getString("roleid");
                    String rolename = json.getString("rolename");
                    // rolelevel must be a JSON number or a numeric string, since getInt accepts
                    // either; it is then turned into text for the role object.
                    String rolelevel = json.getInt("rolelevel")+"";
                    String orderid = json.getString("orderid");
                    String serverid = json.getString("serverid");
                    String servername = json.getString("servername");
                    String ext = json.getString("ext");
                    json.getInt("hasYB");
                    String viplevel = json.getString("viplevel");
                    json.getString("userId");

                    Log.i("SDK：", "Pay-amount:" + amount + "rmb:" + amountr + "productName:" + productname + "productId:" + productid + "productdesc:" + productdesc +
                            "roleId:" + roleid + "rolename:" + rolename + "rolelevel:" + rolelevel + "orderid:" + orderid + "serverid:" + serverid + "servername:" + servername + "ext:" + ext);

                    final String amount1 = amountr + "";
                    // The pay object carries the role object, so the order, product and role
                    // details all reach the SDK in the single sdkPay call below.
                    TaiBaiRoleInfo taiBaiRoleInfo = new TaiBaiRoleInfo().setEvent("5")
                            .setRoleId(roleid)
                            .setRoleName(rolename)
                            .setServerId(serverid)
                            .setServerName(servername)
                            .setRoleLevel(String.valueOf(rolelevel))
                            .setRoleVip(viplevel)
                            .setCombatNum("0");
                    TaiBaiPayInfo taiBaiPayInfo = new TaiBaiPayInfo().setCurrency("CNY")
                            .setCpOrderId(orderid)
                            .setProductId(productid)
                            .setProductName(productname)
                            .setProductDesc(productdesc)
                            .setProductPrice(String.valueOf(amount1))
                            .setExtString(ext)
                            .setRoleInfo(taiBaiRoleInfo);
                    TaiBaiSdk.getInstance().getSdk().sdkPay(taiBaiPayInfo, new TaiBaiCallback<Void>() {

                        @Override
                        public void onSuccess(Void data) {

                        }

                        @Override
                        public void onFail(int code, String reason) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        return "";
    }
}
