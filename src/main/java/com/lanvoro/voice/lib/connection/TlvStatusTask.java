package com.lanvoro.voice.lib.connection;

import com.lib.commonlib.net.param.ConnectionState;

/**
 * Passes a TCP connection state on, while a connection is requested, from the connection's
 * handler; the heartbeat stops when the connection fails.
 */
class TlvStatusTask implements Runnable {
    private final TlvConnection connection;
    private final ConnectionState state;

    TlvStatusTask(TlvConnection connection, ConnectionState state) {
        this.connection = connection;
        this.state = state;
    }

    @Override
    public void run() {
        if (state.connectionState != ConnectionState.CONNECTED) {
            connection.heartbeatLogic.stopHeartBeat();
        }
        if (connection.connectRequested && connection.callBack != null) {
            connection.callBack.onConnectionStatus(state);
        }
    }
}
