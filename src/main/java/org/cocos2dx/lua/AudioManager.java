/*
 * Bridges the IMClient voice-messaging library to Lua: each library callback becomes a named event
 * sent through AppInterface.jsonCallbackRunGL. The payload is a string whose first comma-separated
 * field is "0" on success or the error code. init must run first, because it creates the IMClient
 * instance every other method fetches, registers the incoming-message listener and logs in. A
 * successful buildAudioMsg chains straight into sendMsg, so one call yields a build event and then
 * a send event.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.util.Log;

import com.iflytek.cloud.im.IMClient;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.PostRltText;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.im.listener.MsgListener;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.record.AudioPlayer;
import com.iflytek.cloud.im.record.PcmRecorder;

import java.util.Date;

import org.json.JSONException;

public class AudioManager {
    public static final String CALL_AUDIO_SDK_LOGIN = "call_audio_sdk_login";

    // 语音部分
    public static final String FUN_EVENT_AUDIO_SDK_LOGIN_RESULT = "event_audio_sdk_login_result";
    public static final String CALL_AUDIO_SDK_LOGOUT = "call_audio_sdk_logout";
    public static final String FUN_EVENT_AUDIO_SDK_LOGOUT_RESULT = "event_audio_sdk_logout_result";
    public static final String CALL_AUDIO_SET_PATH = "call_audio_set_path";
    public static final String CALL_AUDIO_START_RECORD = "call_audio_start_record";
    public static final String FUN_EVENT_AUDIO_RECORD_START = "event_audio_record_start";
    /**
     * The record result payload is "0,pcmPath,mp3Path" on success, or just the error code on
     * failure.
     */
    public static final String FUN_EVENT_AUDIO_RECORD_RESULT = "event_audio_record_result";
    public static final String CALL_AUDIO_END_RECORD = "call_audio_end_record";
    public static final String CALL_AUDIO_BUILD_MSG = "call_audio_build_msg";
    /**
     * The build result payload is "0,filePath,msgId" on success, or "code,filePath" on failure.
     */
    public static final String FUN_EVENT_AUDIO_BUILD_RESULT = "event_audio_build_result";
    /**
     * The send result payload is "0,filePath,msgId" or "code,filePath,msgId", so Lua can pair it
     * with the build event by message id.
     */
    public static final String FUN_EVENT_AUDIO_SEND_RESULT = "event_audio_send_result";
    /**
     * The play result is "0" on completion or the player error code, while the start and stop
     * events carry an empty payload.
     */
    public static final String FUN_EVENT_AUDIO_PLAY_RESULT = "event_audio_play_result";
    public static final String FUN_EVENT_AUDIO_START_PLAY = "event_audio_start_play";
    public static final String FUN_EVENT_AUDIO_STOP_PLAY = "event_audio_stop_play";
    /**
     * The parse result is "0,msgId,text" for a parsed incoming message, or "1,msgId" when parsing
     * throws.
     */
    public static final String FUN_EVENT_AUDIO_PARSE_RESULT = "event_audio_parse_result";

    /**
     * Replaced at every login and passed as the sender to buildAudioMsg, so messages built before
     * login use this initial value.
     */
    private String _uid = "www";
    /**
     * The token handed to IMClient.login on every login.
     */
    private static String APPToken = "YOUR_APP_TOKEN";

    public static final int BITRATE = 128;
    public static final int MODE = 1;
    public static final int QUALITY = 8;
    public static final int NUM_CHANNELS = 1;
    public static final int SAMPLE_RATE = 8000;






    /**
     * Creates the IMClient singleton that every other method uses through getInstance, so it must
     * be called before anything else here.
     */
    public void init(Context context) {
        IMClient.createInstance(context);
        IMClient.getInstance().setAudioPath(AppConfig.EXTERNAL_CACHE_DIR); // 临时文件存放路径
        // 初始化消息监听器
        initMsgRecvListner();
        // 登陆IM
        login("abc", "cde");
    }

    public void login(String appid, String token) {
        // Each login builds a new id from "uid:" plus the current time in milliseconds, so
        // successive logins use different ids.
        _uid = "uid:" + (new Date()).getTime();
        User user = new User(_uid, "name", "props", "icon");

        // The outcome arrives in the callback rather than as a return value, and Lua receives "0"
        // or the numeric error code as text.
        IMClient.getInstance().login(
                user,
                true,
                APPToken,
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String userId) {
                        Log.d(GameActivity.Tag, "onSuccess: 登陆成功");
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_SDK_LOGIN_RESULT, "", "0");
                    }

                    @Override
                    public void onError(int errorCode) {
                        Log.e(GameActivity.Tag, "onError: 登陆失败：" + errorCode);
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_SDK_LOGIN_RESULT, "", Integer.toString(errorCode));
                    }
                }
        );
    }

    public void logout() {
        // The outcome is reported under the logout event with the same "0" or error-code payload
        // as login.
        IMClient.getInstance().logout(
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String userId) {
                        Log.d(GameActivity.Tag, "onSuccess: 登陆成功");
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_SDK_LOGOUT_RESULT, "", "0");
                    }

                    @Override
                    public void onError(int errorCode) {
                        Log.e(GameActivity.Tag, "onError: 注销失败：" + errorCode);
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_SDK_LOGOUT_RESULT, "", Integer.toString(errorCode));
                    }
                },
                true
        );
    }

    /**
     * Replaces the temporary-file directory that init set from AppConfig.EXTERNAL_CACHE_DIR.
     */
    public void setAudioPath(String path) {
        IMClient.getInstance().setAudioPath(path);
    }

    public void play(String filePath) {

        // The player is set up with the file and listener first and then started by startPlay.
        // onPause forwards nothing to Lua.
        IMClient.getInstance().initPlayer(filePath,
                new AudioPlayer.PlayerListener() {
                    @Override
                    public void onStart() {
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_START_PLAY, "", "");
                    }
                    @Override
                    public void onStop() {
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_STOP_PLAY, "", "");
                    }
                    @Override
                    public void onPause() {
                    }
                    @Override
                    public void onCompleted() {
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_PLAY_RESULT, "", "0");
                    }
                    @Override
                    public void onError(int code) {
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_PLAY_RESULT, "", Integer.toString(code));
                    }
                }
        );

        IMClient.getInstance().startPlay();
    }

    public void stop() {
        IMClient.getInstance().stopPlay();
    }

    /**
     * If startRecording throws, the recorder is stopped and Lua hears a failed start.
     */
    public void startRecord(final String filePath) {
        try {
            IMClient.getInstance().startRecording(
                    filePath,
                    new PcmRecorder.PcmRecordListener() {

                        @Override
                        public void onRecordStarted(boolean recordSuccess) {
                            Log.d(GameActivity.Tag, "onRecordStarted: 开始录制");
                            AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_RECORD_START, "", Boolean.toString(recordSuccess));
                        }

                        @Override
                        public void onRecordFinished(String pcmFilePath) {
                            Log.d(GameActivity.Tag, "onRecordFinished: 录制完成：" + pcmFilePath);
                            // Cuts the path at its last ".pcm" and appends ".mp3", so /c/a.pcm
                            // becomes /c/a.mp3 and /c/a.pcm.tmp also becomes /c/a.mp3. The path
                            // must contain ".pcm" or substring throws.
                            String mp3FileName = pcmFilePath.substring(0, pcmFilePath.lastIndexOf(".pcm")) + ".mp3";
                            AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_RECORD_RESULT, "", String.format("%s,%s,%s", "0", pcmFilePath, mp3FileName));
                        }

                        @Override
                        public void onError(int errorCode) {
                            Log.e(GameActivity.Tag, "onError: 录制错误" + errorCode);
                            // The failure payload is the bare code with no paths, so Lua tells
                            // outcomes apart by the first field.
                            AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_RECORD_RESULT, "", Integer.toString(errorCode));

                        }

                        @Override
                        public void onRecordBuffer(int currentTimeMills, double acount) {
                            /*
                             *  获取到录音的实时时间
                             */
                        }
                    }
            );
        } catch (Exception e) {
            IMClient.getInstance().stopRecord();
            AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_RECORD_START, "", "false");
        }
    }

    public void endRecord() {
        IMClient.getInstance().stopRecord();
    }

    public void buildAudioMsg(final String filePath) {
        Log.d(GameActivity.Tag, "onSuccess: 开始构建消息 " + filePath);
        // The sender is the current _uid, and filePath is captured so both callbacks can echo it
        // back to Lua.
        IMClient.getInstance().buildAudioMsg(
                _uid,
                filePath,
                false,
                2,
                "",

                new BuildMsgResultCallback<CommonMsgContent>() {
                    @Override
                    public void onSuccess(CommonMsgContent message) {
                        Log.d(GameActivity.Tag, "onSuccess: 构建消息成功：" + message.getMsgBody() + " " + filePath);
                        // The build event is issued before sendMsg starts, so Lua hears of a
                        // successful build ahead of the matching send result.
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_BUILD_RESULT, "", String.format("0,%s,%s", filePath, message.getCMsgID()));
                        sendMsg(message, filePath);
                    }

                    @Override
                    public void onError(Object o, int errorCode) {
                        Log.e(GameActivity.Tag, "onError: 构建消息失败，错误码：" + errorCode);
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_BUILD_RESULT, "", String.format("%d,%s", errorCode, filePath));
                    }
                }
        );
    }

    private void sendMsg(final CommonMsgContent message, final String filePath) {
        // message and filePath are captured so both send outcomes can report the path and the
        // message id.
        IMClient.getInstance().sendMessage(
                message,

                4000L,
                new SendMessageCallback<String>() {
                    @Override
                    public void onSuccess(String s, long l) {
                        Log.d(GameActivity.Tag, "onSuccess: 发送消息成功：" + s + " " + filePath);
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_SEND_RESULT, "", String.format("0,%s,%s", filePath, message.getCMsgID()));
                    }

                    @Override
                    public void onFaile(String s, int errorCode) {
                        Log.e(GameActivity.Tag, "onFail: 发送消息失败，错误码：" + errorCode);
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_SEND_RESULT, "", String.format("%d,%s,%s", errorCode, filePath, message.getCMsgID()));
                    }
                }
        );
    }

    // 消息监听
    private void initMsgRecvListner() {
        IMClient.getInstance().regMsgListener(new MsgListener() {
            @Override
            public void onMsg(MessageContent messageContent) {
                // Only CommonMsgContent messages are handled, and any other MessageContent is
                // dropped without an event.
                if (messageContent instanceof CommonMsgContent) {
                    // 通用消息
                    CommonMsgContent content = (CommonMsgContent) messageContent;
                    // 通用消息解析
                    try {
                        // parse2PostTextRlt can throw JSONException, which becomes a "1,msgId"
                        // parse event instead of escaping the listener.
                        PostRltText postRltText = IMClient.getInstance().parse2PostTextRlt(content);
                        Log.d(GameActivity.Tag, "onParse ok: " + postRltText.getText());
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_PARSE_RESULT, "", String.format("0,%s,%s", content.getCMsgID(), postRltText.getText()));

                    } catch (JSONException e) {
                        AppInterface.jsonCallbackRunGL(FUN_EVENT_AUDIO_PARSE_RESULT, "", String.format("1,%s", content.getCMsgID()));
                    }
                }
            }
        });
    }

    public void destroy() {
    }
}
