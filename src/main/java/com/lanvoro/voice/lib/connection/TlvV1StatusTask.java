package com.lanvoro.voice.lib.connection;

import com.lib.commonlib.net.param.ConnectionState;

/**
 * Passes a connection state, while a connection is requested, to the connection's callback on
 * the connection's handler; the heartbeat stops when the connection is not up.
 */
class TlvV1StatusTask implements Runnable {

    private final TlvV1Connection connection;
    private final ConnectionState state;

    TlvV1StatusTask(TlvV1Connection connection, ConnectionState state) {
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
