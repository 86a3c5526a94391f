/*
 * Receives the result of a script run in the page and logs it at debug level.
 */
package com.lanvoro.voice.lib;

import android.webkit.ValueCallback;

import com.lib.commonlib.utils.MLog;

/**
 * Logs what the page's script returned.
 */
class ArgJsCallback implements ValueCallback<String> {
    ArgJsCallback(VoiceJsBridge bridge) {
    }

    @Override
    public void onReceiveValue(String value) {
        MLog.d("javascript returned : " + value);
    }
}
