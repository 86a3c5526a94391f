package com.lanvoro.voice.lib.bridge;

import android.webkit.ValueCallback;

import com.lib.commonlib.utils.MLog;

/**
 * Logs what the page's function without argument returned.
 */
class EvalNoArgCallback implements ValueCallback<String> {

    EvalNoArgCallback(WebViewBridge bridge) {
    }

    @Override
    public void onReceiveValue(String value) {
        MLog.d("js result : " + value);
    }
}
