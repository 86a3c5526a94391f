/*
 * Connects a WebView page to the voice library in both directions. The JavascriptInterface methods
 * parse JSON strings from the page into parameter or message objects and forward them to voiceLib,
 * while the notify methods serialize results to JSON and call named global page functions through
 * callJs. attach must run before the page calls in, since it sets voiceLib and registers the
 * message callback; after release, webView is null, so later notifications are only logged.
 */
package com.lanvoro.voice.lib.bridge;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lanvoro.voice.lib.QuadaTraLib;
import com.lanvoro.voice.lib.core.LoginSession;
import com.lanvoro.voice.lib.model.Info;
import com.lanvoro.voice.lib.model.RecordParam;
import com.lanvoro.voice.lib.model.VoiceFileInfo;
import com.lanvoro.voice.lib.model.VoiceParam;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.model.msgv1.GetTroopsListReq;
import com.lanvoro.voice.lib.model.msgv1.Login;
import com.lanvoro.voice.lib.model.msgv1.Logout;
import com.lanvoro.voice.lib.model.msgv1.MicReq;
import com.lanvoro.voice.lib.model.msgv1.ModeSettingReq;
import com.lanvoro.voice.lib.model.msgv1.MultiMessage;

public class WebViewBridge {

    private WebView webView;
    /**
     * Registered with the library in attach and removed in release.
     */
    private MessageCallback messageCallback = new BridgeMessageCallback(this);
    QuadaTraLib voiceLib;
    /**
     * Holds the last login the page sent; a logout message and release both clear it.
     */
    Login login;


    public void attach(WebView mWebView, QuadaTraLib voiceLib) {
        MLog.d("config webview");
        this.webView = mWebView;
        this.voiceLib = voiceLib;
        this.voiceLib.addMessageCallback(messageCallback);
    }

    /**
     * 状态消息
     */
    public void notifyStatus(int status, String statusMessage) {
        // The status code and text travel as one JSON object to the page's onStatus.
        Info info = new Info(status, statusMessage);
        callJs("onStatus", DataJsonTranslation.objectToJson(info));
    }

    /**
     * 开始录音
     */
    void notifyRecordStart() {
        callJs("onRecordStart", null);
    }

    /**
     * 录音完成
     */
    void notifyRecordFinish(VoiceFileInfo voiceFileInfo) {
        callJs("onRecordFinish", DataJsonTranslation.objectToJson(voiceFileInfo));
    }

    void notifyRecordError(int errorCode, String errorMessage) {
        Info info = new Info(errorCode, errorMessage);
        callJs("onRecordError", DataJsonTranslation.objectToJson(info));
    }

    final void notifyPlayStart() {
        callJs("onPlayStart", null);
    }

    final void notifyPlayStopError(int errorCode, String errorMessage) {
        // Both outcomes call onPlayStop: a normal stop passes no argument, while an error passes
        // plain text rather than JSON, for example code 3 and "timeout" become "3 : timeout".
        callJs("onPlayStop", String.valueOf(errorCode) + " : " + errorMessage);
    }

    final void notifyPlayStop() {
        callJs("onPlayStop", null);
    }

    /**
     * 消除引用，避免内存泄漏
     */
    public void release() {
        webView = null;
        login = null;
        if (voiceLib != null) {
            voiceLib.removeMessageCallback(messageCallback);
        }
    }

    public void notifyError(int errorCode, String errorMessage) {
        Info error = new Info(errorCode, errorMessage);
        callJs("onError", DataJsonTranslation.objectToJson(error));
    }

    /**
     * messageId is not passed to the page; only the message JSON is sent.
     */
    public <Msg extends BaseMessage> void notifyMessage(int messageId, Msg msg) {
        callJs("onMessage", DataJsonTranslation.objectToJson(msg));
    }

    @JavascriptInterface
    public void init(String appId, String param) {
        MLog.d("appid : " + appId + ", init  param : " + param);
        VoiceParam voiceParam = DataJsonTranslation.jsonToObject(param, VoiceParam.class);
        voiceParam.setVersion(1);
        voiceParam.setAudioFormat((byte) 1);
        voiceParam.setSampleSize(8000);

        voiceLib.init(CommonLib.getInstance().getContext(), appId, voiceParam);
    }

    @JavascriptInterface
    public void sendMessage(String messageId, String jsonMessage) {
        MLog.d("messageId : " + messageId + ", jsonMessage : " + jsonMessage);

        if (!TextUtils.isEmpty(jsonMessage)) {

            switch (Integer.valueOf(messageId)) {
                case 1:
                    login = DataJsonTranslation.jsonToObject(jsonMessage, Login.class);
                    LoginSession.getInstance().setRoomId(login.getRoomId());
                    voiceLib.sendMessage(login);
                    break;
                case 3:
                    login = null;
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonMessage, Logout.class));
                    break;
                case 7:
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonMessage, GetTroopsListReq.class));
                    break;
                case 5:
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonMessage, MicReq.class));
                    break;
                case 22:
                    ModeSettingReq modeSettingReq = DataJsonTranslation.jsonToObject(jsonMessage, ModeSettingReq.class);

                    // Mic modes 0 and 1 both map to leader mode 0 and mode 2 to 1; any other mode
                    // keeps the leader mode parsed from the JSON.
                    switch (modeSettingReq.getMicMode()) {
                        case 0:
                            modeSettingReq.setLeaderMode((byte) 0);
                            break;
                        case 1:
                            modeSettingReq.setLeaderMode((byte) 0);
                            break;
                        case 2:
                            modeSettingReq.setLeaderMode((byte) 1);
                            break;
                    }
                    voiceLib.sendMessage(modeSettingReq);
                    break;
                case 18:
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonMessage, MultiMessage.class));
                    break;
            }
        } else {
            MLog.d("jsonMessage is empty");
        }
    }

    @JavascriptInterface
    public void startVoiceRecord(String jsonRecordParam) {
        MLog.d("jsonRecordParam : " + jsonRecordParam);
        RecordParam recordParam = null;
        // An empty argument records with a default parameter built with mode 3.
        if (TextUtils.isEmpty(jsonRecordParam)) {
            recordParam = RecordParam.create().setMode(3).builder();
        } else {
            recordParam = DataJsonTranslation.jsonToObject(jsonRecordParam, RecordParam.class);
        }
        voiceLib.getVoiceFileService().startVoiceRecord(recordParam, new RecordFileCallback(this));
    }

    @JavascriptInterface
    public void stopVoiceRecord() {
        voiceLib.getVoiceFileService().stopVoiceRecord();
    }

    @JavascriptInterface
    public void startPlayVoice(String voiceFilePath) {
        MLog.d("voiceFilePath : " + voiceFilePath);
        voiceLib.getVoiceFileService().startPlayVoice(voiceFilePath,new PlayVoiceCallback(this));
    }

    @JavascriptInterface
    public void startPlayVoiceByUrl(String voiceFileUrl) {
        MLog.d("voiceFileUrl : " + voiceFileUrl);
        voiceLib.getVoiceFileService().startPlayVoiceByUrl(voiceFileUrl,null,new PlayVoiceUrlCallback(this));
    }

    @JavascriptInterface
    public void stopPlayVoice() {
        voiceLib.getVoiceFileService().stopPlayVoice();
    }

    @JavascriptInterface
    public void startPull() {
        voiceLib.startPull();
    }

    @JavascriptInterface
    public void stopPull() {
        voiceLib.stopPull();
    }

    @JavascriptInterface
    public void startPush() {
         voiceLib.startPush();
    }

    @JavascriptInterface
    public void stopPush() {
    voiceLib.stopPush();
    }

    @JavascriptInterface
    public void startPull(String userId) {
        MLog.d("startPull userId : " + userId);
        voiceLib.startPull(userId);
    }

    @JavascriptInterface
    public void stopPull(String userId) {
        MLog.d("stopPull userId : " + userId);
        voiceLib.stopPull(userId);
    }

    /**
     * Only the message JSON reaches onSend; the success flag and the message id are not passed to
     * the page.
     */
    public <Msg extends BaseMessage> void notifySend(boolean success, int messageId, Msg msg) {
        callJs("onSend", DataJsonTranslation.objectToJson(msg));
    }

    /**
     * With no argument the function is called bare, as in onPlayStart(); otherwise it is wrapped
     * in parentheses and given one quoted string, for example onStatus with {"a":1} becomes
     * javascript:(onStatus)('{"a":1}'). Both branches require KitKat or later, where
     * evaluateJavascript exists.
     */
    private void callJs(String function, String params) {
        if (webView != null) {
            if (params == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:" + function + "()", new EvalNoArgCallback(this));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // escape the argument so it stays a single JS string literal
                String escapedParams = params.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                webView.evaluateJavascript("javascript:(" + function + ")('" + escapedParams + "')", new EvalWithArgCallback(this));
            }

        } else {
            MLog.d("mWebView  null");
        }
    }
}
