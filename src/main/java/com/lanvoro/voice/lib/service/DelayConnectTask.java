package com.lanvoro.voice.lib.service;

/**
 * Tries the room server again once the network wait is over.
 */
class DelayConnectTask implements Runnable {
    private final VoiceServiceImpl service;

    DelayConnectTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.reconnectTcp();
    }
}
