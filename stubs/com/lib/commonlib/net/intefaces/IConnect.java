/*
 * Stand-in replacement for the common library's connection interface (com.lib.commonlib.net.intefaces.IConnect).
 */
package com.lib.commonlib.net.intefaces;

import com.lib.commonlib.net.param.ConnectionParam;

public interface IConnect<T> {

    void connect();

    void disConnect();

    boolean isConnected();

    void sendData(T data);

    void setConfigParam(ConnectionParam param);

    ConnectionParam getConnectionParam();

    void setConnectCallBack(IConnectCallBack<T> callBack);
}
