/*
 * Lets JavaScript in a WebView drive a voice session and reports results back by calling named
 * global JavaScript functions. config must run before any @JavascriptInterface method, because
 * those methods dereference quadaTraLib and throw NullPointerException while it is unset. Incoming
 * JSON strings become model objects through DataJsonTranslation and go to quadaTraLib or its voice
 * file service. Callback objects are created with a reference to this bridge. The notify methods
 * serialize results to JSON and pass them through callJavascript. release drops the WebView and
 * unregisters the message callback.
 */
package com.lanvoro.voice.lib;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lanvoro.voice.lib.session.LoginSession;
import com.lanvoro.voice.lib.model.Info;
import com.lanvoro.voice.lib.model.RecordParam;
import com.lanvoro.voice.lib.model.VoiceFileInfo;
import com.lanvoro.voice.lib.model.VoiceParam;
import com.lanvoro.voice.lib.model.msg.Login;
import com.lanvoro.voice.lib.model.msg.Logout;
import com.lanvoro.voice.lib.model.msg.MicReq;
import com.lanvoro.voice.lib.model.msg.MultiMessage;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

public class VoiceJsBridge {
    /**
     * Holds the Login parsed by the last cmdType 1 message; it is set to null on logout and on
     * release.
     */
    Login login;
    private WebView webView;
    QuadaTraLib quadaTraLib;
    /**
     * Built once per bridge so the same object is passed to addMessageCallback in config and to
     * removeMessageCallback in release.
     */
    private MessageCallback messageCallback = new BridgeMessageCallback(this);


    @JavascriptInterface
    public void init(String appid, String messageBody){
        MLog.d("appid : "+appid + ", init  param : "+messageBody);
        // The context passed on comes from the CommonLib singleton, not from the WebView.
        VoiceParam voiceParam = DataJsonTranslation.jsonToObject(messageBody, VoiceParam.class);
        quadaTraLib.init(CommonLib.getInstance().getContext(),appid,voiceParam);
    }

    @JavascriptInterface
    public void sendMessage(String cmdType, String messageBody) {
        MLog.d("messageId : "+cmdType+", jsonMessage : "+messageBody);
        if (!TextUtils.isEmpty(messageBody)) {
            // Integer.valueOf throws NumberFormatException for a non-numeric cmdType such as
            // "login", and cmdType is only parsed when messageBody is non-empty; codes other than
            // 1, 3, 5 and 18 are ignored without any log.
            switch (Integer.valueOf(cmdType)) {
                case 1: // login
                    login = DataJsonTranslation.jsonToObject(messageBody, Login.class);
                    // The room id is stored in LoginSession before the login message is sent.
                    LoginSession.getInstance().setRoomId(login.getRoomId());
                    quadaTraLib.sendMessage(login);
                    break;
                case 3: // logout
                    login = null;
                    Logout logout = DataJsonTranslation.jsonToObject(messageBody, Logout.class);
                    quadaTraLib.sendMessage(logout);
                    break;
                case 5: // mic request
                    MicReq micReq = DataJsonTranslation.jsonToObject(messageBody, MicReq.class);
                    quadaTraLib.sendMessage(micReq);
                    break;
                case 18: // multi message
                    MultiMessage multiMessage = DataJsonTranslation.jsonToObject(messageBody, MultiMessage.class);
                    quadaTraLib.sendMessage(multiMessage);
                    break;
                default:
                    break;
            }
        } else {
            MLog.d("jsonMessage is empty");
        }

    }


    @JavascriptInterface
    public void startPush(){

        quadaTraLib.startPush();
    }

    @JavascriptInterface
    public void stopPush() {

        quadaTraLib.stopPush();
    }

    @JavascriptInterface
    public void startPull() {

        quadaTraLib.startPull();
    }

    @JavascriptInterface
    public void stopPull() {

        quadaTraLib.stopPull();
    }

    /**
     * JavaScript calls with one argument reach this overload, while calls with none reach the
     * no-argument startPull above; stopPull is split the same way.
     */
    @JavascriptInterface
    public void startPull(String  userId) {
        MLog.d("startPull userId : "+userId);
        quadaTraLib.startPull(userId);


    }

    @JavascriptInterface
    public void stopPull(String userId) {
        MLog.d("stopPull userId : "+userId);
        quadaTraLib.stopPull(userId);


    }

    @JavascriptInterface
    public void startVoiceRecord(String recordParamJson) {
        MLog.d("jsonRecordParam : "+recordParamJson);

        // A null or empty JSON string falls back to a RecordParam built with mode 3; otherwise the
        // whole parameter set comes from the JSON.
        RecordParam recordParam = TextUtils.isEmpty(recordParamJson)?
                RecordParam.create().setMode(3).builder():
                DataJsonTranslation.jsonToObject(recordParamJson,RecordParam.class);

        quadaTraLib.getVoiceFileService().startVoiceRecord(recordParam,new VoiceRecordCallback(this));

    }

    @JavascriptInterface
    public void stopVoiceRecord() {
        quadaTraLib.getVoiceFileService().stopVoiceRecord();
    }

    @JavascriptInterface
    public void startPlayVoice(String voiceFilePath) {
        MLog.d("voiceFilePath : "+voiceFilePath);
        quadaTraLib.getVoiceFileService().startPlayVoice(voiceFilePath,new VoicePlayCallback(this));
    }

    @JavascriptInterface
    public void startPlayVoiceByUrl(String voiceFileUrl) {
        MLog.d("voiceFileUrl : "+voiceFileUrl);
        quadaTraLib.getVoiceFileService().startPlayVoiceByUrl(voiceFileUrl,null,new UrlPlayCallback(this));
    }

    @JavascriptInterface
    public void stopPlayVoice() {
        quadaTraLib.getVoiceFileService().stopPlayVoice();
    }


    final void notifyPlayStop(){
        callJavascript("onPlayStop",null);
    }

    final void notifyPlayStart(){
        callJavascript("onPlayStart",null);
    }

    final void notifyPlayStopWithInfo(int code,String msg){

        // For example, code 404 and msg "not found" reach onPlayStop as the single string "404 :
        // not found", while notifyPlayStop calls the same function with no argument.
        callJavascript("onPlayStop",String.valueOf(code)+" : "+msg);
    }

    public void config(WebView webView,QuadaTraLib quadaTraLib) {
        MLog.d("config webview");
        this.webView = webView;
        this.quadaTraLib = quadaTraLib;

        // From here on, messages from quadaTraLib reach this bridge through BridgeMessageCallback.
        this.quadaTraLib.addMessageCallback(messageCallback);

    }

    public void notifyStatus(int status,String statusDes) {
        Info info = new Info(status,statusDes);
        // onStatus receives the Info object as a JSON string, not as a parsed object.
        callJavascript("onStatus",DataJsonTranslation.objectToJson(info));
    }

    public void notifyError(int errorCode, String errorDes) {
        Info info = new Info(errorCode, errorDes);
        callJavascript("onError",DataJsonTranslation.objectToJson(info));

    }

    /**
     * Only msg reaches JavaScript; messageId is not passed on.
     */
    public <Msg extends BaseMessage> void notifyMessage(int messageId, Msg msg) {

        callJavascript("onMessage",DataJsonTranslation.objectToJson(msg));
    }

    /**
     * Only the message reaches JavaScript; success and messageId are not passed on.
     */
    public  <Msg extends BaseMessage> void notifySend(boolean success, int messageId, Msg message) {

        callJavascript("onSend",DataJsonTranslation.objectToJson(message));

    }

    void notifyRecordStart(){
        callJavascript("onRecordStart",null);
    }
    void notifyRecordFinish(VoiceFileInfo voiceFileInfo){
        callJavascript("onRecordFinish",DataJsonTranslation.objectToJson(voiceFileInfo));
    }

    void notifyRecordError(int code, String msg) {
        Info info = new Info(code, msg);

        callJavascript("onRecordError", DataJsonTranslation.objectToJson(info));


    }

    /**
     * Only logs when webView is null, and does nothing at all below KitKat, since both branches
     * require evaluateJavascript. The WebView requires evaluateJavascript to be called on its UI
     * thread.
     */
    private void callJavascript(String methodName,String arg) {

        if(webView != null){

            // A null arg means the JavaScript function is called with no arguments, e.g.
            // "onPlayStart()".
            if(arg == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:"+methodName+"()",new NoArgJsCallback(VoiceJsBridge.this));

            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // escape the argument so it stays inside the single-quoted JS string literal
                String escapedArg = arg.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                // The JSON is passed as a single-quoted JavaScript string. Backslashes are escaped
                // first so the backslashes added by the later replacements are not doubled; for
                // example, {"a":"it's"} arrives as the string '{"a":"it\'s"}'.
                webView.evaluateJavascript("javascript:("+methodName+")('"+escapedArg+"')",new ArgJsCallback(VoiceJsBridge.this));


            }

        }else {
            MLog.d("mWebView  null");
        }
    }


    /**
     * After release, notify calls only log. quadaTraLib is checked because release may run
     * before config.
     */
    public void release(){
        // With webView null, every later notify call only logs.
        webView = null;
        login = null;

        if(quadaTraLib != null)
            quadaTraLib.removeMessageCallback(messageCallback);
    }


}
