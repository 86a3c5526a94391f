package com.lanvoro.voice.lib.service;

/**
 * Every EXPIRY_MS empties the mic cache, so it holds the users heard since; each voice frame puts
 * its user back.
 */
class MicExpiryTask implements Runnable {
    static final long EXPIRY_MS = 5000;
    private final MicCache micCache;

    MicExpiryTask(MicCache micCache) {
        this.micCache = micCache;
    }

    @Override
    public void run() {
        micCache.clearMicInfos();
        micCache.handler.postDelayed(this, EXPIRY_MS);
    }
}
