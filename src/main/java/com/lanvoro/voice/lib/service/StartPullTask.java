/*
 * A runnable that asks the service's audio manager to start playback. It keeps no state of its
 * own.
 */
package com.lanvoro.voice.lib.service;

/**
 * Starts playing the room's voice.
 */
class StartPullTask implements Runnable {
    private final VoiceServiceImpl service;

    StartPullTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.audioManager.startPlay();
    }
}
