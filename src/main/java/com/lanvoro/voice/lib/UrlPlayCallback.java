package com.lanvoro.voice.lib;

/**
 * Tells the page how the playback of a downloaded voice file goes, download errors included.
 */
class UrlPlayCallback extends VoicePlayCallback {
    UrlPlayCallback(VoiceJsBridge bridge) {
        super(bridge);
    }
}
