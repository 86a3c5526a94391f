package com.lanvoro.voice.lib;

import android.webkit.ValueCallback;

import com.lib.commonlib.utils.MLog;

/**
 * Logs what the page's script returned.
 */
class ArgJsCallback implements ValueCallback<String> {
    private final VoiceJsBridge bridge;

    ArgJsCallback(VoiceJsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onReceiveValue(String value) {
        MLog.d("javascript returned : " + value);
    }
}
