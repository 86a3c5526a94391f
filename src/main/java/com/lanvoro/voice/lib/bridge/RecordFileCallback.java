/*
 * Relays voice file recording start, finish and error events to the WebViewBridge, with one notify
 * call for each.
 */
package com.lanvoro.voice.lib.bridge;

import com.lanvoro.voice.lib.model.VoiceFileInfo;
import com.lanvoro.voice.lib.voicefile.VoiceFileService;

/**
 * Tells the page how a voice file recording goes.
 */
class RecordFileCallback implements VoiceFileService.RecordCallback {
    private final WebViewBridge bridge;

    RecordFileCallback(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onRecordStart() {
        bridge.notifyRecordStart();
    }

    /**
     * The finished recording's VoiceFileInfo is handed over as received.
     */
    @Override
    public void onRecordFinish(VoiceFileInfo voiceFileInfo) {
        bridge.notifyRecordFinish(voiceFileInfo);
    }

    @Override
    public void onRecordError(int code, String msg) {
        bridge.notifyRecordError(code, msg);
    }
}
