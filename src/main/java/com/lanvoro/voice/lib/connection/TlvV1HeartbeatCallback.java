package com.lanvoro.voice.lib.connection;

import com.lib.commonlib.net.intefaces.HeartBeatLogic;
import com.lib.commonlib.net.param.ConnectionState;
import com.lanvoro.voice.lib.tlv.protocolv1.HeartbeatReq;

/**
 * Sends the connection's heartbeat when the heartbeat logic asks, and reports a heartbeat timeout
 * as a connection state, on which the service reconnects.
 */
class TlvV1HeartbeatCallback implements HeartBeatLogic.EventCallback {

    private final TlvV1Connection connection;

    TlvV1HeartbeatCallback(TlvV1Connection connection) {
        this.connection = connection;
    }

    @Override
    public void sendHeartBeat() {
        if (connection.heartbeatReq == null) {
            connection.heartbeatReq = new HeartbeatReq();
        }
        connection.heartbeatReq.setTimestamp(System.currentTimeMillis());
        connection.sendData(connection.heartbeatReq);
    }

    @Override
    public void onHeartBeatTimeout() {
        connection.onConnectionStatus(new ConnectionState(ConnectionState.HEARTBEAT_TIMEOUT));
    }
}
