/*
 * Takes frames from the audio engine and sends each encoded voice frame to the room over UDP. It
 * fills one SendMessageReq kept on the service with the session's room and the frame's fields. It
 * then gives that signal a new header and hands it to the service's UDP link.
 */
package com.lanvoro.voice.lib.service;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.model.ByteAudioData;
import com.lanvoro.voice.lib.session.LoginSession;
import com.lanvoro.voice.lib.tlv.MessageBuilder;
import com.lanvoro.voice.lib.tlv.protocol.SendMessageReq;

/**
 * Sends each encoded frame of the local voice to the room over UDP, in one reused signal.
 */
class AudioDataListener implements AudioDataCallback {
    private final VoiceServiceImpl service;

    AudioDataListener(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onData(int op, Object data, int decibel) {
        // Other data types are dropped unsent, and so is every frame while the service has no UDP
        // link.
        if (!(data instanceof ByteAudioData) || service.udpService == null) {
            return;
        }
        ByteAudioData frame = (ByteAudioData) data;
        // Built once and reused for every frame, so each field below is set again per frame.
        // msgType 0 marks it as voice.
        if (service.pendingSendReq == null) {
            service.pendingSendReq = new SendMessageReq();
            service.pendingSendReq.setMsgType((byte) 0);
        }
        SendMessageReq req = service.pendingSendReq;
        req.setRoomId(LoginSession.getInstance().getRoomId());
        req.setUserId(frame.getContext());
        req.setSampleRate(frame.getSampleRate());
        req.setVoiceEncodeType(frame.getVoiceEncodeType());
        req.setTimestemp(frame.getTimeStamp());
        req.setAgvPower(String.valueOf(frame.getAgvPower()));
        req.setMsgBody(frame.getData());
        service.udpService.sendData(MessageBuilder.withHeader(req));
    }
}
