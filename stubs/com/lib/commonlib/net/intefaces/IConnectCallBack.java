/*
 * Stand-in replacement for the common library's connection listener
 * (com.lib.commonlib.net.intefaces.IConnectCallBack).
 */
package com.lib.commonlib.net.intefaces;

import com.lib.commonlib.net.param.ConnectionState;

public interface IConnectCallBack<T> {

    void onReceive(T message);

    void onSend(boolean success, T message);

    void onConnectionStatus(ConnectionState state);
}
