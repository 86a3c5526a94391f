package com.lanvoro.voice.lib.bridge;

/**
 * Logs what the page's function called with one argument returned.
 */
class EvalWithArgCallback extends EvalNoArgCallback {

    EvalWithArgCallback(WebViewBridge bridge) {
        super(bridge);
    }
}
