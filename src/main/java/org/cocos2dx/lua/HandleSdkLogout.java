/*
 * Handles a logout call from the script layer by posting the game SDK's sdkLogout onto the
 * activity's UI thread, then returns an empty string at once.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.taibai.gamesdk.core.open.TaiBaiSdk;

class HandleSdkLogout implements IHandler {

    @Override
    public String handle(AppInterface appInterface, String callFun, final String arg1, final String arg2) throws Exception {
        appInterface._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("HandleSdkLogin", "SdkLogout");
                TaiBaiSdk.getInstance().getSdk().sdkLogout();
            }
        });
        return "";
    }
}
