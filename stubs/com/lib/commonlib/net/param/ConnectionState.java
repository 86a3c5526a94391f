/*
 * Stand-in replacement for the common library's connection state (com.lib.commonlib.net.param.ConnectionState).
 */
package com.lib.commonlib.net.param;

public class ConnectionState {

    public static final int CONNECTED = 0;
    /** The connection could not be opened. */
    public static final int CONNECT_FAILED = 2;
    /** An open connection broke (read error or closed by the peer). */
    public static final int CONNECTION_LOST = 5;
    /** Too many heartbeats went unanswered. */
    public static final int HEARTBEAT_TIMEOUT = 8;

    public int connectionState;

    public ConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}
