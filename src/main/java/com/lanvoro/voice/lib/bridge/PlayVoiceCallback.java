/*
 * Relays voice file playback start, stop and error events to the WebViewBridge.
 */
package com.lanvoro.voice.lib.bridge;

import com.lanvoro.voice.lib.voicefile.VoiceFileService;

/**
 * Tells the page how a voice file playback goes.
 */
class PlayVoiceCallback implements VoiceFileService.PlayCallback {
    private final WebViewBridge bridge;

    PlayVoiceCallback(WebViewBridge bridge) {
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
     * An error reaches the page through the stop notification that carries the code and message.
     */
    @Override
    public void onPlayError(int code, String msg) {
        bridge.notifyPlayStopError(code, msg);
    }
}
