package com.lanvoro.voice.lib.bridge;

/**
 * Tells the page how the playback of a downloaded voice file goes, download errors included.
 */
class PlayVoiceUrlCallback extends PlayVoiceCallback {
    PlayVoiceUrlCallback(WebViewBridge bridge) {
        super(bridge);
    }
}
