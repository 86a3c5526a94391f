/*
 * Forwards each error code and message from the audio engine to the page, unchanged, through the
 * message dispatcher. The given service is not kept.
 */
package com.lanvoro.voice.lib.service;

import com.lib.commonlib.dispatch.MessageDispatch;
import com.norletix.audio.interfaces.AudioErrorCallback;

/**
 * Tells the page of the audio engine's errors.
 */
class AudioErrorListener implements AudioErrorCallback {
    AudioErrorListener(VoiceServiceImpl service) {
    }

    @Override
    public void onError(int code, String msg) {
        MessageDispatch.getInstance().dispatchError(code, msg);
    }
}
