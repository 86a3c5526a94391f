package com.lanvoro.voice.lib.bridge;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.model.ByteAudioData;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageReq;

/**
 * Sends each encoded frame of the engine to the troops as a VoiceMessageReq while logged in.
 */
class PushAudioDataCallback implements AudioDataCallback {

    private final VoiceServiceImpl service;

    PushAudioDataCallback(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onData(int op, Object data, int decibel) {
        if (!service.loggedIn || !(data instanceof ByteAudioData)) {
            return;
        }
        // One signal is refilled for every frame; the connection encodes it before the next send.
        if (service.voiceMessageReq == null) {
            service.voiceMessageReq = new VoiceMessageReq();
        }
        service.voiceMessageReq.setMsg(((ByteAudioData) data).getData());
        service.tcpConnection.sendData(service.voiceMessageReq);
    }
}
