/*
 * A runnable that stops only the audio manager's player. Recording and the connections are left as
 * they are.
 */
package com.lanvoro.voice.lib.service;

/**
 * Stops playing the room's voice.
 */
class StopPullTask implements Runnable {
    private final VoiceServiceImpl service;

    StopPullTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.audioManager.getPlayer().stop();
    }
}
