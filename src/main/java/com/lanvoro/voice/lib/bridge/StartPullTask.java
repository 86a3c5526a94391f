/*
 * Prepares the service's shared voice engine and then starts its playback; prepare always runs
 * before startPlay.
 */
package com.lanvoro.voice.lib.bridge;

/**
 * Starts playing the troops' voice after login.
 */
class StartPullTask implements Runnable {

    private final VoiceServiceImpl service;

    StartPullTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.voiceEngine.prepare();
        service.voiceEngine.startPlay();
    }
}
