package com.lanvoro.voice.lib.service;

/**
 * Empties the mic cache when it runs; each voice frame heard after that puts its user back.
 */
class MicExpiryTask implements Runnable {
    private final MicCache micCache;

    MicExpiryTask(MicCache micCache) {
        this.micCache = micCache;
    }

    @Override
    public void run() {
        micCache.clearMicInfos();
    }
}
