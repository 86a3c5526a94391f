/*
 * Links the heartbeat logic to a TCP connection: each beat stamps one request kept on the
 * connection with the current time, wraps it with a header and sends it, and a timeout is passed
 * back as a connection state.
 */
package com.lanvoro.voice.lib.connection;

import com.lib.commonlib.net.intefaces.HeartBeatLogic;
import com.lib.commonlib.net.param.ConnectionState;
import com.lanvoro.voice.lib.tlv.MessageBuilder;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatReq;

/**
 * Sends the TCP connection's heartbeats; a heartbeat timeout is reported as state 8.
 */
class TlvHeartbeatCallback implements HeartBeatLogic.EventCallback {
    private final TlvConnection connection;

    TlvHeartbeatCallback(TlvConnection connection) {
        this.connection = connection;
    }

    @Override
    public void sendHeartBeat() {
        // Made once on the first beat and then reused, so later beats only reset its timestamp.
        if (connection.heartbeatReq == null) {
            connection.heartbeatReq = new HeartbeatReq();
        }
        connection.heartbeatReq.setTimestamp(System.currentTimeMillis());
        connection.sendData(MessageBuilder.withHeader(connection.heartbeatReq));
    }

    @Override
    public void onHeartBeatTimeout() {
        connection.onConnectionStatus(new ConnectionState(ConnectionState.HEARTBEAT_TIMEOUT));
    }
}
