package com.lanvoro.voice.lib.connection;

import com.lib.commonlib.net.param.ConnectionState;

/**
 * Passes a UDP connection state on, while a connection is requested, from the connection's
 * handler. Once connected the heartbeat starts, its first one at once, so the server learns this
 * member's address before any voice; it stops when the connection fails.
 */
class TlvSyncStatusTask implements Runnable {
    private final TlvSyncConnection connection;
    private final ConnectionState state;

    TlvSyncStatusTask(TlvSyncConnection connection, ConnectionState state) {
        this.connection = connection;
        this.state = state;
    }

    @Override
    public void run() {
        if (state.connectionState == ConnectionState.CONNECTED) {
            connection.startHeartbeat();
        } else {
            connection.heartbeatLogic.stopHeartBeat();
        }
        if (connection.connectRequested && connection.callBack != null) {
            connection.callBack.onConnectionStatus(state);
        }
    }
}
