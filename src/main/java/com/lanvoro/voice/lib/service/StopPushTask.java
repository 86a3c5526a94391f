/*
 * A runnable that stops only the audio manager's recorder. Playback and the connections are left
 * as they are.
 */
package com.lanvoro.voice.lib.service;

/**
 * Stops recording the local voice.
 */
class StopPushTask implements Runnable {
    private final VoiceServiceImpl service;

    StopPushTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.audioManager.getRecorder().stop();
    }
}
