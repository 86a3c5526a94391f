/*
 * Carries version-1 TLV signals over a TCP client, encoding and decoding through TlvManagerV1.
 * Sending is synchronized and reuses one NetMessage that is refilled on every send, and it logs
 * each outgoing signal except those with two excluded codes. On receive, code 0x0002 goes only to
 * the heartbeat logic, while every other decoded frame with a header goes to the callback. The
 * status handler comes from setHandler or is created on the background looper at connect, and only
 * setHandler also passes a handler to the heartbeat logic.
 */
package com.lanvoro.voice.lib.connection;

import android.os.Handler;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.HeartBeatLogic;
import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.net.ping.DefaultHeartbeatLogic;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;
import com.lanvoro.voice.lib.tlv.protocolv1.HeartbeatReq;

public class TlvV1Connection implements IConnect<TlvSignal>, IConnectCallBack<NetMessage> {

    private IConnect<NetMessage> tcpClient = new DefaultTcpClient();

    private Handler handler;

    volatile boolean connectRequested = false;

    IConnectCallBack<TlvSignal> callBack;

    private HeartBeatLogic.EventCallback eventCallback = new TlvV1HeartbeatCallback(this);

    HeartBeatLogic heartbeatLogic = new DefaultHeartbeatLogic();

    HeartbeatReq heartbeatReq;

    private NetMessage lastMessage;

    public TlvV1Connection(){
        heartbeatLogic.setEventCallback(eventCallback);
    }

    @Override
    public void connect() {

        connectRequested = true;

        if(handler == null){
            handler = new Handler(CommonLib.getInstance().getBackLooper());
        }

        openConnection();

    }

    @Override
    public void disConnect() {
        connectRequested = false;
        closeConnection();
    }

    @Override
    public ConnectionParam getConnectionParam() {
        return tcpClient.getConnectionParam();
    }

    @Override
    public boolean isConnected() {
        return tcpClient.isConnected();
    }

    @Override
    public void onConnectionStatus(ConnectionState state) {
        // Requires connect or setHandler to have run, because handler is null until one of them
        // sets it.
        handler.post(new TlvV1StatusTask(this,state));
    }

    @Override
    public void setConfigParam(ConnectionParam params) {
        tcpClient.setConfigParam(params);
    }

    @Override
    public void setConnectCallBack(IConnectCallBack callBack) {

        this.callBack = callBack;
    }

    private void openConnection(){
        tcpClient.setConnectCallBack(this);

        tcpClient.connect();

    }

    private void closeConnection(){
        heartbeatLogic.stopHeartBeat();

        tcpClient.disConnect();
    }

    public void setTcpClient(IConnect tcpClient){
        this.tcpClient = tcpClient;
    }

    /**
     * Call before connect so status tasks and heartbeat events share one handler. connect keeps a
     * handler that is already set.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        heartbeatLogic.setHandler(handler);
    }

    public void startHeartbeat(){

        heartbeatLogic.startHeartBeat();
    }

    @Override
    public synchronized void sendData(TlvSignal data) {
        // A null signal is never encoded. It takes the failure branch and reaches the callback as
        // a failed send with null.
        if (tcpClient.isConnected() && data != null) {

            // The code is read from the signal itself, while the receive path reads it from the
            // header.
            int msgCode = data.getMsgCode();
            //msgCode 为 0x0001 和 0x1007 的信号不打印
            if(msgCode != 0x0001 && msgCode != 0x1007){
                MLog.d(data.getClass().getSimpleName() + "  sendData ： " + DataJsonTranslation.objectToJson(data));
            }

            // The message is created empty and always filled through fromData, so the first send
            // and later sends take the same path.
            if(lastMessage == null){
                lastMessage = new NetMessage();
            }
            lastMessage.fromData(TlvManagerV1.getInstance().encodeData(data));

            tcpClient.sendData(lastMessage);
        }
        else if(callBack != null){
            // With no callback set, a send that is not made is dropped without notice.
            callBack.onSend(false,data);
        }

    }

    @Override
    public void onReceive(NetMessage message) {
        TlvSignal signal = TlvManagerV1.getInstance().decode(message.getBytes());

        if (signal == null || signal.getHeader() == null) return;

        // Frames with code 0x0002 only call notifyRes and are not forwarded, so the callback never
        // sees them.
        if(signal.getHeader().getMsgCode() == 0x0002){
            heartbeatLogic.notifyRes();
        } else {
            if(callBack != null){
                callBack.onReceive(signal);
            }
        }
    }

    @Override
    public void onSend(boolean success, NetMessage message) {
        // The sent bytes are decoded again with TlvManagerV1 so the callback receives the signal
        // object. Undecodable frames produce no notification.
        TlvSignal signal = TlvManagerV1.getInstance().decode(message.getBytes());
        if (signal == null || signal.getHeader() == null) return;
        signal.getHeader().getMsgCode().intValue();
        if(callBack != null){
            callBack.onSend(success,signal);
        }
    }
}
