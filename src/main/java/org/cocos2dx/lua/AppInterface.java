/*
 * Routes Lua calls to Java. The constructor fills a name-to-handler map once, and callJava looks
 * up the name and returns the handler's string. jsonCallbackRunGL posts an event back to Lua on
 * the GL thread. One static instance, set by init, holds the activity and the map, so init must
 * run before either static method; GameActivity calls it early in onCreate.
 */
package org.cocos2dx.lua;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lua's way into Java: callJava runs the handler registered under a call name and answers its
 * string. Java answers later through jsonCallbackRunGL, which calls Lua's global function
 * jsonCallback on the GL thread with {"event", "arg1", "arg2"} as JSON.
 */
public class AppInterface {
    public static final String CALL_SDK_LOGIN = "call_sdk_login";
    public static final String CALL_SDK_LOGOUT = "call_sdk_logout";
    public static final String CALL_SDK_PAY = "call_sdk_pay";
    public static final String CALL_SDK_LOG = "call_sdk_log";
    public static final String CALL_GET_SDK_APP_ID = "call_get_sdk_app_id";
    public static final String CALL_GET_QUERY_PREVENT = "call_get_query_prevent";
    public static final String CALL_AUDIO_PLAY = "call_audio_play";
    public static final String CALL_AUDIO_STOP = "call_audio_stop";
    public static final String LUA_CALLBACK = "jsonCallback";

    /**
     * Null until init; callJava and jsonCallbackRunGL both dereference it.
     */
    private static AppInterface instance;

    GameActivity _activity;
    /**
     * Filled only in the constructor and only read afterwards.
     */
    private final Map<String, IHandler> handlers = new HashMap<String, IHandler>();

    private AppInterface(GameActivity activity) {
        _activity = activity;
        // The login handler is wrapped, so the permission request runs before every login call.
        final IHandler login = new HandleSdkLogin();
        handlers.put(CALL_SDK_LOGIN, new IHandler() {
            @Override
            public String handle(AppInterface ai, String funName, String arg01, String arg02) throws Exception {
                // 登录时请求权限; a refusal only warns, the login goes on
                PermissionUtils.getInstance().checkPermission(ai._activity, PermissionUtils.LOGIN, GameActivity.LOG_PERMISSION);
                return login.handle(ai, funName, arg01, arg02);
            }
        });
        handlers.put(CALL_SDK_LOGOUT, new HandleSdkLogout());
        handlers.put(CALL_SDK_PAY, new HandleSdkPay());
        handlers.put(CALL_SDK_LOG, new HandleSdkLog());
        handlers.put(CALL_GET_SDK_APP_ID, new HandleGetSdkAppId());
        handlers.put(CALL_GET_QUERY_PREVENT, new HandleGetQueryPrevent());
        // One HandleAudio instance serves all eight audio names and tells them apart by funName.
        IHandler audio = new HandleAudio();
        for (String name : new String[]{AudioManager.CALL_AUDIO_SDK_LOGIN, AudioManager.CALL_AUDIO_SDK_LOGOUT,
                AudioManager.CALL_AUDIO_SET_PATH, AudioManager.CALL_AUDIO_START_RECORD, AudioManager.CALL_AUDIO_END_RECORD,
                AudioManager.CALL_AUDIO_BUILD_MSG, CALL_AUDIO_PLAY, CALL_AUDIO_STOP}) {
            handlers.put(name, audio);
        }
    }

    public static void init(GameActivity activity) {
        instance = new AppInterface(activity);
    }

    /**
     * The entry point Lua calls. An unknown name or a failing handler answers "".
     */
    public static String callJava(String funName, String arg01, String arg02) {
        IHandler handler = instance.handlers.get(funName);
        if (handler == null) {
            Log.e(GameActivity.Tag, "unknown call: " + funName);
            return "";
        }
        try {
            return handler.handle(instance, funName, arg01, arg02);
        } catch (Exception e) {
            Log.e(GameActivity.Tag, "call failed: " + funName, e);
            return "";
        }
    }

    public static void jsonCallbackRunGL(String event, String arg1, String arg2) {
        // The JSON is built on the calling thread, and only the finished string is handed to the
        // GL thread. With Android's JSONObject, a null argument leaves its key out.
        final JSONObject json = new JSONObject();
        try {
            json.put("event", event).put("arg1", arg1).put("arg2", arg2);
        } catch (JSONException e) {
            Log.e(GameActivity.Tag, "event not sent: " + event, e);
            // If building the JSON fails, Lua gets no event at all.
            return;
        }
        // The Lua call is queued on the GL thread, so this method returns before Lua sees the
        // event.
        instance._activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LUA_CALLBACK, json.toString());
            }
        });
    }
}
