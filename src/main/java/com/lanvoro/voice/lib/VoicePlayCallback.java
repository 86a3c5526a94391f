/*
 * Relays voice file playback start, stop and error events to the VoiceJsBridge.
 */
package com.lanvoro.voice.lib;

import com.lanvoro.voice.lib.voicefile.VoiceFileService;

/**
 * Tells the page how a voice file playback goes.
 */
class VoicePlayCallback implements VoiceFileService.PlayCallback {
    private final VoiceJsBridge bridge;

    VoicePlayCallback(VoiceJsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPlayStart() {
        bridge.notifyPlayStart();
    }

    @Override
    public void onPlayStop() {
        bridge.notifyPlayStop();
    }

    /**
     * An error reaches the page as a stop that carries the code and message, not as a separate
     * error event.
     */
    @Override
    public void onPlayError(int code, String msg) {
        bridge.notifyPlayStopWithInfo(code, msg);
    }
}
