package com.lanvoro.voice.lib.interfaces;

import android.content.Context;

import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;
import com.lanvoro.voice.lib.model.VoiceParam;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

/**
 * A real-time voice service (the v0 service.VoiceServiceImpl or the v1 bridge.VoiceServiceImpl):
 * page messages go to the server, and the local voice is pushed and the room's voice pulled.
 */
public interface VoiceService {

    void init(Context context, String appKey, VoiceParam param);

    void release();

    <Msg extends BaseMessage> void sendMessage(Msg message);

    void startPush();

    void stopPush();

    void startPull();

    void stopPull();

    void startPull(String userId);

    void stopPull(String userId);

    void adjustUserVolume(String userId, float volume);

    /** Speaking levels of the users being played. */
    void setVolumeCallback(VolumeCallback volumeCallback);

    /** Level of the local recording. */
    void setVolumeSizeCallback(VolumeSizeCallback volumeSizeCallback);
}
