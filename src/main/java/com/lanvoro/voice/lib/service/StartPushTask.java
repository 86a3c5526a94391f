package com.lanvoro.voice.lib.service;

/**
 * Starts recording and sending the local voice.
 */
class StartPushTask implements Runnable {
    private final VoiceServiceImpl service;

    StartPushTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.audioManager.getRecorder().start();
    }
}
