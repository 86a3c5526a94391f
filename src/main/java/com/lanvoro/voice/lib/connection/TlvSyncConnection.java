/*
 * Carries TlvSignal objects over a TCP client, like the other TlvManager-based connection, but
 * with a synchronized send path that reuses one NetMessage and with JSON debug logging of received
 * frames on TCP connections. The first connect creates both the status handler and a separate
 * heartbeat handler on the background looper; there is no setHandler, so the heartbeat logic gets
 * a handler only then. Incoming frames are decoded by TlvManager. Code 153 also notifies the
 * heartbeat logic, and each decoded frame with a header goes to the registered callback.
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
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatReq;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatResp;

public class TlvSyncConnection implements IConnect<TlvSignal>,IConnectCallBack<NetMessage> {

    private IConnect<NetMessage> tcpClient = new DefaultTcpClient();

    private Handler handler;

    volatile boolean connectRequested = false;

    IConnectCallBack<TlvSignal> callBack;

    private HeartBeatLogic.EventCallback eventCallback = new TlvSyncHeartbeatCallback(this);

    HeartBeatLogic heartbeatLogic = new DefaultHeartbeatLogic();

    HeartbeatReq heartbeatReq;

    /**
     * Created on the first connected send and refilled with fromData on later sends, so every send
     * shares this one instance. It is only touched inside the synchronized sendData.
     */
    private NetMessage lastMessage;

    public TlvSyncConnection(){
        heartbeatLogic.setEventCallback(eventCallback);
    }

    @Override
    public void connect() {

        connectRequested = true;

        // Both handlers are created only while no handler exists, so a reconnect keeps the ones
        // set here.
        if(handler == null){

            handler = new Handler(CommonLib.getInstance().getBackLooper());

            // The heartbeat logic gets its own Handler object on the same background looper as the
            // status handler.
            heartbeatLogic.setHandler(new Handler(CommonLib.getInstance().getBackLooper()));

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
        // handler is set only by connect, so a status event before the first connect would find it
        // null.
        handler.post(new TlvSyncStatusTask(this,state));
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

    /**
     * Must be called before connect, because the client is registered for callbacks only in
     * openConnection.
     */
    public void setTcpClient(IConnect tcpClient){
        this.tcpClient = tcpClient;
    }

    public void startHeartbeat(){

        heartbeatLogic.startHeartBeat();
    }

    @Override
    public synchronized void sendData(TlvSignal data) {
        // The lock covers the isConnected check, the encoding and the hand-off of lastMessage, so
        // concurrent callers send one at a time.
        if (tcpClient.isConnected()) {

            data.getHeader().getMsgCode().intValue();

            // 复用同一个消息对象
            if(lastMessage == null){
                lastMessage = new NetMessage(TlvManager.getInstance().encodeData(data));
            } else {
                lastMessage.fromData(TlvManager.getInstance().encodeData(data));
            }

            tcpClient.sendData(lastMessage);
        }
        else if(callBack != null){
            // Failure path: no bytes are encoded, and the callback receives the original signal
            // with success false.
            callBack.onSend(false,data);
        }

    }

    @Override
    public void onReceive(NetMessage message) {
        TlvSignal signal = TlvManager.getInstance().decode(message.getBytes());

        // This runs before the null check, so it also runs when decoding yields null.
        if("TCP".equals(getConnectionParam().getType())){
            MLog.d( "onReceive ： "+ DataJsonTranslation.objectToJson(signal));
        }

        if (signal == null || signal.getHeader() == null) return;

        // A code-153 frame is cast to HeartbeatResp and notifies the heartbeat logic. It then
        // still falls through to the callback.
        if(signal.getHeader().getMsgCode() == 153){
            HeartbeatResp resp = (HeartbeatResp)signal;
            if(resp.getTimestamp() == resp.getTimestamp()) {
                heartbeatLogic.notifyRes();
            }
        }

        if(callBack != null){
            callBack.onReceive(signal);
        }
    }

    @Override
    public void onSend(boolean success, NetMessage message) {
        // The frame is decoded again so the callback gets the signal object. Undecodable frames
        // produce no onSend notification.
        TlvSignal signal = TlvManager.getInstance().decode(message.getBytes());
        if (signal == null || signal.getHeader() == null) return;
        signal.getHeader().getMsgCode().intValue();
        if(callBack != null){
            callBack.onSend(success,signal);
        }
    }
}
