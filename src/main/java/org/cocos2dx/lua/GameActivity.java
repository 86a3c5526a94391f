/*
 * Sets up the Java side in onCreate in a fixed order, and passes permission results and teardown
 * to the helpers that need them.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.util.Log;

import com.norvivia.android.utils.Init;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: starts the game's Java side that Lua reaches through AppInterface.
 */
public class GameActivity extends Cocos2dxActivity {
    public static final String Tag = "GameActivity";

    /** For permission groups whose outcome only needs logging. */
    static final PermissionUtils.PermissionCallBack LOG_PERMISSION = new PermissionUtils.PermissionCallBack() {
        @Override
        public void onSuccess() {
            Log.d(Tag, "permissions granted");
        }

        @Override
        public void onFailed() {
            Log.d(Tag, "permissions refused");
        }
    };

    AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the cache folder is known before anything below starts.
        AppConfig.EXTERNAL_CACHE_DIR = getExternalCacheDir().getAbsolutePath();
        // Must come before the callJava below, which reads AppInterface's static instance.
        AppInterface.init(this);
        new NotchPhoneUtils(this);
        // HandleAudio reads this field on every audio call.
        audioManager = new AudioManager();
        audioManager.init(this);
        PermissionUtils.getInstance().checkPermission(this, PermissionUtils.INIT, LOG_PERMISSION);
        // The app id comes from the same handler Lua reaches by CALL_GET_SDK_APP_ID, called with
        // empty arguments. callJava answers "" if the handler fails.
        Init.Init(this, AppInterface.callJava(AppInterface.CALL_GET_SDK_APP_ID, "", ""), getString(R.string.sdk_app_key));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both helpers are given every permission result.
        PermissionUtils.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        GtVoicePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Audio is shut down before the activity's own teardown.
        audioManager.destroy();
        super.onDestroy();
    }
}
