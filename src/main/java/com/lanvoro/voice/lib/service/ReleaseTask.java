package com.lanvoro.voice.lib.service;

import com.norletix.audio.codec.CodecManager;

/**
 * Takes the service down on its background looper: connections, resends, network listening, mic
 * cache, audio engine, codec and log file.
 */
class ReleaseTask implements Runnable {
    private final VoiceServiceImpl service;

    ReleaseTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.cancelDelayConnect();
        service.cachedLogin = null;
        service.micUp = false;
        service.resetConnections();
        service.messageQueue.stop();
        service.networkReceiver.unRegister();
        service.micCache.stop();
        service.audioManager.release();
        CodecManager.getInstance().release();
        if (service.logStorage != null) {
            service.logStorage.stop();
        }
    }
}
