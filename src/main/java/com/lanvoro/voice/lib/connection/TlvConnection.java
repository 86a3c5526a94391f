/*
 * Adapts a NetMessage TCP client into a connection that sends and receives TlvSignal objects,
 * encoding outgoing signals and decoding incoming bytes through the TlvManager singleton.
 * openConnection registers this object as the client's callback, so raw receive, send and status
 * events come back here, are decoded, and are passed on to the TlvSignal callback given to
 * setConnectCallBack. Status changes are posted to the handler. connect creates that handler on
 * the shared background looper unless setHandler supplied one first. Heartbeat logic is wired to a
 * callback that holds this instance, and it is stopped on disConnect.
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
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatReq;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatResp;

public class TlvConnection implements IConnect<TlvSignal>,IConnectCallBack<NetMessage> {

    /**
     * Default transport. A client given to setTcpClient must be installed before connect, because
     * openConnection registers this object only on the client present at that moment.
     */
    private IConnect<NetMessage> tcpClient = new DefaultTcpClient();

    private Handler handler;

    /**
     * Set by connect and cleared by disConnect. Volatile, so a write here is visible to other
     * threads that read the field.
     */
    volatile boolean connectRequested = false;

    IConnectCallBack<TlvSignal> callBack;

    private HeartBeatLogic.EventCallback eventCallback = new TlvHeartbeatCallback(this);

    HeartBeatLogic heartbeatLogic = new DefaultHeartbeatLogic();

    HeartbeatReq heartbeatReq;

    public TlvConnection(){
        heartbeatLogic.setEventCallback(eventCallback);
    }

    @Override
    public void connect() {

        connectRequested = true;

        // Only the first connect creates a handler. A handler installed earlier through setHandler
        // is kept.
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
        // Status handling runs on the handler's looper rather than on the client's thread. This
        // requires connect or setHandler to have run first, since handler is null until then.
        handler.post(new TlvStatusTask(this,state));
    }

    @Override
    public void setConfigParam(ConnectionParam params) {
        tcpClient.setConfigParam(params);
    }

    /**
     * The raw callback is stored as an IConnectCallBack<TlvSignal>, so the caller must pass one
     * that accepts TlvSignal objects.
     */
    @Override
    public void setConnectCallBack(IConnectCallBack callBack) {

        this.callBack = callBack;
    }

    private void openConnection(){
        // Registration happens before connect, so status events raised during the connect attempt
        // already reach onConnectionStatus.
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

    public void setHandler(Handler handler) {
        this.handler = handler;
        // The heartbeat logic gets the same handler, so its events and the posted status tasks run
        // on one looper.
        heartbeatLogic.setHandler(handler);
    }

    public void startHeartbeat(){

        heartbeatLogic.startHeartBeat();
    }

    @Override
    public void sendData(TlvSignal data) {
        // When disconnected, nothing is encoded. The callback is told the send failed and is given
        // the original signal. With no callback set, the signal is dropped without notice.
        if (tcpClient.isConnected()) {

            data.getHeader().getMsgCode().intValue();

            // Each send wraps the encoded frame in a new NetMessage.
            NetMessage msg = new NetMessage(TlvManager.getInstance().encodeData(data));
            tcpClient.sendData(msg);
        }
        else if(callBack != null){
            callBack.onSend(false,data);
        }

    }

    @Override
    public void onReceive(NetMessage message) {
        // Frames that fail to decode or carry no header are dropped and never reach the callback.
        TlvSignal signal = TlvManager.getInstance().decode(message.getBytes());

        if (signal == null || signal.getHeader() == null) return;

        // A code-153 frame is cast to HeartbeatResp, so the decoder must produce that type for it.
        // The heartbeat logic is notified, and the frame is still forwarded to the callback below
        // like any other signal.
        if(signal.getHeader().getMsgCode() != 153){
            "TCP".equals(getConnectionParam().getType());
        } else {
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
        // The sent bytes are decoded again so the callback receives the signal object. A frame
        // that fails to decode produces no onSend notification.
        TlvSignal signal = TlvManager.getInstance().decode(message.getBytes());
        if (signal == null || signal.getHeader() == null) return;
        signal.getHeader().getMsgCode().intValue();
        if(callBack != null){
            callBack.onSend(success,signal);
        }
    }
}
