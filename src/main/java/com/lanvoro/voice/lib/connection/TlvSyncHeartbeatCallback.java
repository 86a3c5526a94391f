package com.lanvoro.voice.lib.connection;

import com.lib.commonlib.net.intefaces.HeartBeatLogic;
import com.lib.commonlib.net.param.ConnectionState;
import com.lanvoro.voice.lib.tlv.MessageBuilder;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatReq;

/**
 * Sends the UDP connection's heartbeats; a heartbeat timeout is reported as state 8.
 */
class TlvSyncHeartbeatCallback implements HeartBeatLogic.EventCallback {
    private final TlvSyncConnection connection;

    TlvSyncHeartbeatCallback(TlvSyncConnection connection) {
        this.connection = connection;
    }

    @Override
    public void sendHeartBeat() {
        if (connection.heartbeatReq == null) {
            connection.heartbeatReq = new HeartbeatReq();
        }
        connection.heartbeatReq.setTimestamp(System.currentTimeMillis());
        // The session tells the server where this member's voice comes from and goes to.
        connection.heartbeatReq.setSessionId(connection.getConnectionParam().getSessionId());
        connection.sendData(MessageBuilder.withHeader(connection.heartbeatReq));
    }

    @Override
    public void onHeartBeatTimeout() {
        connection.onConnectionStatus(new ConnectionState(ConnectionState.HEARTBEAT_TIMEOUT));
    }
}
