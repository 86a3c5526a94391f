package com.lanvoro.voice.lib;

import android.content.Context;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.norletix.audio.interfaces.VolumeCallback;
import com.lanvoro.voice.lib.interfaces.VoiceService;
import com.lanvoro.voice.lib.model.VoiceParam;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.voicefile.VoiceFileService;

/**
 * The voice library's entry: runs the voice service of the page's protocol version, takes the
 * page callbacks onto the shared MessageDispatch, and gives the voice-file service. Calls before
 * init do nothing.
 */
public class QuadaTraLib {
    private VoiceService voiceService;
    private final VoiceFileService voiceFileService = new VoiceFileService();

    /**
     * Version 1 runs the v1 bridge.VoiceServiceImpl, any other the v0 service.VoiceServiceImpl. A
     * service running from an earlier init is released first.
     */
    public synchronized void init(Context context, String appId, VoiceParam param) {
        release();
        if (param.getVersion() == 1) {
            voiceService = new com.lanvoro.voice.lib.bridge.VoiceServiceImpl();
        } else {
            voiceService = new com.lanvoro.voice.lib.service.VoiceServiceImpl();
        }
        voiceService.init(context, appId, param);
    }

    /**
     * Ends voice file recording and playback, which use the service's codec, and waits until the
     * service's background looper has run its release, so that a following init does not find its
     * codec and engine being taken down.
     */
    public synchronized void release() {
        voiceFileService.stopVoiceRecord();
        voiceFileService.stopPlayVoice();
        if (voiceService != null) {
            Thread backThread = CommonLib.getInstance().getBackLooper().getThread();
            voiceService.release();
            voiceService = null;
            if (backThread != Thread.currentThread()) {
                try {
                    backThread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public <Msg extends BaseMessage> void sendMessage(Msg message) {
        if (voiceService != null) {
            voiceService.sendMessage(message);
        }
    }

    public void startPush() {
        if (voiceService != null) {
            voiceService.startPush();
        }
    }

    public void stopPush() {
        if (voiceService != null) {
            voiceService.stopPush();
        }
    }

    public void startPull() {
        if (voiceService != null) {
            voiceService.startPull();
        }
    }

    public void stopPull() {
        if (voiceService != null) {
            voiceService.stopPull();
        }
    }

    public void startPull(String userId) {
        if (voiceService != null) {
            voiceService.startPull(userId);
        }
    }

    public void stopPull(String userId) {
        if (voiceService != null) {
            voiceService.stopPull(userId);
        }
    }

    /** Speaking levels of the room's users. */
    public void setVolumeCallback(VolumeCallback volumeCallback) {
        if (voiceService != null) {
            voiceService.setVolumeCallback(volumeCallback);
        }
    }

    public void addMessageCallback(MessageCallback messageCallback) {
        MessageDispatch.getInstance().addMessageCallback(messageCallback);
    }

    public void removeMessageCallback(MessageCallback messageCallback) {
        MessageDispatch.getInstance().removeMessageCallback(messageCallback);
    }

    public VoiceFileService getVoiceFileService() {
        return voiceFileService;
    }
}
