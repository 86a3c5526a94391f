/*
 * Stand-in for the instant-messaging SDK's client (com.iflytek.cloud.im.IMClient): it records and
 * plays PCM files (PcmRecorder, AudioPlayer), builds a voice message from a recorded file and sends
 * messages through ImServer, the in-process stand-in of the messaging server.
 */
package com.iflytek.cloud.im;

import android.content.Context;
import android.util.Base64;

import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.PostRltText;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.im.listener.MsgListener;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.record.AudioPlayer;
import com.iflytek.cloud.im.record.PcmRecorder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMClient {

    public static final int ERROR_NOT_LOGGED_IN = 10001;
    public static final int ERROR_FILE = 10002;

    private static IMClient instance;

    final List<MsgListener> listeners = new CopyOnWriteArrayList<MsgListener>();
    private String audioPath;
    private User user;
    private PcmRecorder recorder;
    private AudioPlayer player;

    /** A new client replaces the process's one, whose connection to the server closes. */
    public static synchronized void createInstance(Context context) {
        if (instance != null) {
            ImServer.leave(instance);
        }
        instance = new IMClient();
    }

    public static synchronized IMClient getInstance() {
        return instance;
    }

    public void setAudioPath(String path) {
        audioPath = path;
    }

    public void login(User user, boolean autoLogin, String appToken, ResultCallback<String> callback) {
        this.user = user;
        ImServer.join(this);
        callback.onSuccess(user.getUserId());
    }

    public void logout(ResultCallback<String> callback, boolean notifyServer) {
        if (user == null) {
            callback.onError(ERROR_NOT_LOGGED_IN);
            return;
        }
        ImServer.leave(this);
        String userId = user.getUserId();
        user = null;
        callback.onSuccess(userId);
    }

    public void regMsgListener(MsgListener listener) {
        listeners.add(listener);
    }

    /** Records to name + ".pcm" in the audio path. */
    public void startRecording(String name, PcmRecorder.PcmRecordListener listener) {
        stopRecord();
        recorder = new PcmRecorder(new File(audioPath, name + ".pcm").getPath(), listener);
        recorder.start();
    }

    public void stopRecord() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
    }

    public void initPlayer(String filePath, AudioPlayer.PlayerListener listener) {
        stopPlay();
        player = new AudioPlayer(filePath, listener);
    }

    public void startPlay() {
        player.start();
    }

    public void stopPlay() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * The body is JSON: the sender, the text sent along and the recorded audio in Base64.
     */
    public void buildAudioMsg(String senderId, String filePath, boolean group, int type, String text,
                              BuildMsgResultCallback<CommonMsgContent> callback) {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            byte[] audio = new byte[(int) file.length()];
            file.readFully(audio);
            String body = new JSONObject().put("from", senderId).put("text", text)
                    .put("audio", Base64.encodeToString(audio, Base64.NO_WRAP)).toString();
            callback.onSuccess(new CommonMsgContent(UUID.randomUUID().toString(), body));
        } catch (IOException | JSONException e) {
            callback.onError(filePath, ERROR_FILE);
        }
    }

    public void sendMessage(CommonMsgContent message, long timeoutMillis, SendMessageCallback<String> callback) {
        if (user == null) {
            callback.onFaile(message.getCMsgID(), ERROR_NOT_LOGGED_IN);
            return;
        }
        ImServer.deliver(message);
        callback.onSuccess(message.getCMsgID(), System.currentTimeMillis());
    }

    public PostRltText parse2PostTextRlt(CommonMsgContent content) throws JSONException {
        return new PostRltText(new JSONObject(content.getMsgBody()).getString("text"));
    }
}
