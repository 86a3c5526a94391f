package com.lanvoro.voice.lib.service;

/**
 * Builds the service's parts on its background looper, then connects to the room server.
 */
class InitTask implements Runnable {
    private final VoiceServiceImpl service;

    InitTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.setupServices();
        service.connectTcp();
    }
}
