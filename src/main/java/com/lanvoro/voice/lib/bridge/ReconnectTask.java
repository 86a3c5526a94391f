package com.lanvoro.voice.lib.bridge;

/**
 * Registers the kept login again after a failure, while the service runs and is not connected.
 */
class ReconnectTask implements Runnable {

    private final VoiceServiceImpl service;

    ReconnectTask(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.started && service.loginInfo != null && !service.tcpConnection.isConnected()) {
            service.doRegister(service.loginInfo);
        }
    }
}
