/*
 * Runs one real-time voice session behind the VoiceService interface. init picks the environment,
 * starts a background handler thread and calls initComponents, which wires the codec, the audio
 * engine, a TLV-over-TCP connection, a network-status receiver, an ack tracker and log storage;
 * init must run before any other call, since it creates the handlers. handleTroopsInfo checks the
 * server host, then either connects or resends the login; a CONNECTED state sends the login, and a
 * LoginRes with result 0 sets loggedIn, starts the heartbeat and starts the pull. Incoming voice
 * frames go straight to the audio engine, while other frames are converted and dispatched on the
 * background thread. Dropped connections reconnect while started and the network is up, and a
 * returning network re-registers the kept login.
 */
package com.lanvoro.voice.lib.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.IpUtils;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.norletix.audio.buffer.AudioBufferJavaImplNew;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;
import com.lanvoro.voice.lib.core.LoginSession;
import com.lanvoro.voice.lib.core.SdkSetup;
import com.lanvoro.voice.lib.env.EnvConfig;
import com.lanvoro.voice.lib.env.OfflineEnvironment;
import com.lanvoro.voice.lib.env.OnlineEnvironment;
import com.lanvoro.voice.lib.interfaces.VoiceService;
import com.lanvoro.voice.lib.model.VoiceParam;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.model.msgv1.Login;
import com.lanvoro.voice.lib.model.msgv1.LoginRes;
import com.lanvoro.voice.lib.model.msgv1.UserMicInfo;
import com.lanvoro.voice.lib.tlv.MessageBuilderV1;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginReq;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.smart.audio.SmartCodecJni;

public class VoiceServiceImpl implements VoiceService {
    /**
     * 操作的Handler;
     */
    Handler mainHandler;
    /**
     * Runs outgoing sends, received-message dispatch, network-status tasks and delayed reconnects
     * on CommonLib's back looper, and is also handed to the TCP connection, so this work shares
     * one thread.
     */
    private Handler backgroundHandler;
    /**
     * 语音引擎
     */
    com.lanvoro.voice.lib.audio.AudioManager2 voiceEngine;

    /**
     * Turns every received TlvSignal except voice frames into a BaseMessage before it is
     * dispatched.
     */
    private MessageConverter messageConverter;
    /**
     * tcp连接
     */
    com.lanvoro.voice.lib.connection.TlvV1Connection tcpConnection;
    /**
     * 注册
     */
    private RegisterHelper registrar;
    /**
     * 网络状态接收器
     */
    private NetworkStatusReceiver networkReceiver;
    private NetStatusListener netStatusCallback;
    /**
     * 事件跟踪
     */
    AckTracker ackTracker;

    /**
     * 用户的登录信息
     */
    Login loginInfo;
    /**
     * Supplies the troops id and token copied into each login request.
     */
    GetTroopsInfoResp troopsInfo;
    private AudioParam audioParam;
    private LogStorage logStorage;
    private VoiceParam param;
    String sessionKey;

    VoiceMessageReq voiceMessageReq;


    /**
     * True from the end of init until release; it makes release run only once and gates every
     * reconnect path.
     */
    boolean started = false;
    private volatile boolean busy = false;
    int retryCount = 0;
    Byte voiceEncodeType = 0;

    volatile boolean recording = false;
    /**
     * Set only when a LoginRes with result 0 arrives and cleared in release; volatile because
     * startPull reads it on the caller's thread while the background thread writes it.
     */
    volatile boolean loggedIn = false;
    VolumeCallback volumeCallback;

    @Override
    public void init(Context context, String appId, VoiceParam param) {
        MLog.i("voice service config : " + DataJsonTranslation.objectToJson(param));
        this.param = param;
        LoginSession.getInstance().setAppId(appId);
        // Registers the message class list with the TLV manager before any connection exists, so
        // incoming frames can be matched to those classes.
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());

        // Env 0 selects the offline environment and env 1 the online one; any other value leaves
        // the environment EnvConfig already holds.
        switch (param.getEnv()) {
            case 0:
                EnvConfig.getInstance().setEnvironment(new OfflineEnvironment());
                break;
            case 1:
                EnvConfig.getInstance().setEnvironment(new OnlineEnvironment());
                break;
        }
        SdkSetup.init(context, appId);
        CommonLib.getInstance().initHandlerThread();
        backgroundHandler = new Handler(CommonLib.getInstance().getBackLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        initComponents();
        started = true;
        // Status 2 is sent only after every component is built, so a listener may start sending
        // messages from then on.
        MessageDispatch.getInstance().dispatchStatus(2,"init finish");
    }

    @Override
    public void release() {
        if (started) {
            started = false;
            backgroundHandler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacksAndMessages(null);
            networkReceiver.unRegister();
            voiceEngine.release();
            voiceEngine.setVolumeCallback(null);
            tcpConnection.disConnect();
            ackTracker.stop();
            logStorage.stop();
            loggedIn = false;
            recording = false;
            CodecManager.getInstance().release();
            CommonLib.getInstance().releaseHandlerThread();
        }
    }

    @Override
    public <Msg extends BaseMessage> void sendMessage(Msg msg) {
        // SendMessageTask runs on the background thread, so it is ordered with received messages
        // and reconnects.
        backgroundHandler.post(new SendMessageTask(this, msg));
    }


    /**
     * Field initializers run before init, so both callbacks already exist when initComponents
     * hands them to the audio engine.
     */
    private AudioDataCallback audioDataCallback = new PushAudioDataCallback(this);

    @Override
    public void adjustUserVolume(String userId, float volume) {

    }

    private VolumeCallback volumeListener = new SpeakVolumeCallback(this);


    @Override
    public void setVolumeSizeCallback(VolumeSizeCallback callback) {

    }

    @Override
    public void setVolumeCallback(VolumeCallback callback) {
        this.volumeCallback = callback;
    }


    @Override
    public void startPull() {
        // Needs both an engine and an accepted login; onLoginResponse calls this right after
        // loggedIn is set, so the automatic pull always passes this check.
        if (!(voiceEngine != null && loggedIn)) {
            MLog.i("no login, not start pull");
            return;
        }

        MLog.i("startPull");
        backgroundHandler.post(new StartPullTask(this));
    }

    @Override
    public void startPush() {
        if (voiceEngine != null) {
            // Without record permission, status 6 is dispatched and the recorder is never started;
            // otherwise the session user id is set on the engine before recording starts.
            if (!PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchStatus(6,"had not recrord aduio permission,please request first");
                return;
            }

            voiceEngine.setUserId(LoginSession.getInstance().getUserId());

            voiceEngine.getRecorder().start();
        }
    }

    @Override
    public void stopPull() {
        if (voiceEngine != null) {
            voiceEngine.getPlayer().stop();
        }
    }

    @Override
    public void stopPush() {
        if (voiceEngine != null) {
            voiceEngine.getRecorder().stop();
        }
    }

    @Override
    public void stopPull(String userId) {
        if (voiceEngine != null) {
            MLog.i("stop pull : " + userId);
            voiceEngine.stopPull(userId);
        }
    }

    /**
     * Configures 8000 Hz audio with 160 frames per buffer, which gives 20 ms per frame (160 / 8000
     * = 0.02 s), then copies the same values into the codec parameters so the codec and the engine
     * agree. The codec is initialized before the engine.
     */
    private void initComponents() {
        this.audioParam = new AudioParam();
        audioParam.audioCodeFormat = 1;
        audioParam.sampleSizeInHz = 8000;
        audioParam.setStreamType(param.getStreamType());
        audioParam.aecLoopCount = 1;
        // FRAMES_PER_BUFFER is static, so this value also applies to every other AudioParam user
        // in the process.
        AudioParam.FRAMES_PER_BUFFER = 160;
        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;

        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        codecParam.sampleSizeInHz = audioParam.sampleSizeInHz;
        codecParam.audioCodeFormat = audioParam.audioCodeFormat;
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;
        CodecManager.getInstance().setCodecParam(codecParam);
        CodecManager.getInstance().setJniSoName("smartvoice");
        CodecManager.getInstance().setCodecJni(new SmartCodecJni());
        CodecManager.getInstance().init();

        voiceEngine = com.lanvoro.voice.lib.audio.AudioManager2.getInstance();
        voiceEngine.setAudioParam(audioParam);
        voiceEngine.setAudioDataCallback(audioDataCallback);
        voiceEngine.setVolumeCallback(volumeListener);
        voiceEngine.setAudioBuffer(new AudioBufferJavaImplNew());
        voiceEngine.init();


        messageConverter = new MessageConverter();
        ackTracker = new AckTracker();
        ackTracker.start();

        tcpConnection = new com.lanvoro.voice.lib.connection.TlvV1Connection();
        tcpConnection.setTcpClient(new DefaultTcpClient());
        tcpConnection.setConnectCallBack(new ConnectListener());
        // Connection callbacks and heartbeat work use the same background thread as the rest of
        // this class.
        tcpConnection.setHandler(backgroundHandler);

        networkReceiver = new NetworkStatusReceiver();
        netStatusCallback = new NetStatusListener();
        networkReceiver.setNetStatusCallback(netStatusCallback);
        networkReceiver.setEnable(true);
        // Registered here and unregistered in release; its callbacks arrive through
        // NetStatusListener.
        networkReceiver.register(CommonLib.getInstance().getContext());
        MLog.setLogTag("RealTimeVoice");
        logStorage = new LogStorage();
        logStorage.setContext(CommonLib.getInstance().getContext());
        logStorage.setLogFilePath("Log");
        logStorage.setLogTag("RealTimeVoice");


    }

    /**
     * The user info is sent as a JSON string inside the login request, and the uid and nickname
     * are filled only when the login carries a third-party user. Called on CONNECTED and from
     * handleTroopsInfo when the connection is already up.
     */
    private void sendLoginMessage() {
        MLog.d("sendLoginMessage");
        if (loginInfo != null && troopsInfo != null) {

            LoginReq loginReq = MessageBuilderV1.buildLoginReq();
            loginReq.setTroopsId(troopsInfo.getTroopsId());
            loginReq.setToken(troopsInfo.getToken());
            UserMicInfo userMicInfo = new UserMicInfo();
            userMicInfo.setActionType(null);
            userMicInfo.setYunvaId(loginInfo.getUserId());
            if (loginInfo.getThirdUser() != null) {
                userMicInfo.setUid(loginInfo.getThirdUser().getUid());
                userMicInfo.setNickname(loginInfo.getThirdUser().getNickname());
            }
            loginReq.setUserInfo(DataJsonTranslation.objectToJson(userMicInfo));
            tcpConnection.sendData(loginReq);
        } else {
            MLog.i("have not register");
        }
    }

    /**
     * Guarded by isConnected, so a failure state that arrives after the link is already down does
     * not call disConnect a second time.
     */
    final void disconnectTcp() {
        if (tcpConnection.isConnected()) {
            tcpConnection.disConnect();
        } else {
            MLog.i("tcpNetServic is not connected");
        }
    }

    @Override
    public void startPull(String userId) {
        if (voiceEngine != null) {
            MLog.i("start pull : " + userId);
            voiceEngine.startPull(userId);
        }
    }


    class ConnectListener implements IConnectCallBack<TlvSignal> {

        @Override
        public void onReceive(TlvSignal receiveMsg) {
            if (receiveMsg == null) {
                MLog.i("onReceive messageReceived == null");
                return;
            }
            // Frames with message code 4104 are dropped here, with no log and no dispatch.
            if (receiveMsg.getHeader().getMsgCode() == 4104) {
                return;
            }

            // Voice frames skip the converter and the handler: a pooled buffer is filled with the
            // payload, marked encode type 1 and 8000 Hz, tagged with the sender id as its context,
            // and queued into the engine on the receiving thread.
            if (receiveMsg instanceof VoiceMessageNotify) {
                VoiceMessageNotify voiceMessageNotify = (VoiceMessageNotify) receiveMsg;
                ByteAudioData byteAudioData = voiceEngine.getAudioDataPool().obtain();
                byteAudioData.setData(voiceMessageNotify.getMsg());
                byteAudioData.setVoiceEncodeType((byte) 1);
                byteAudioData.setContext(String.valueOf(voiceMessageNotify.getYunvaId()));
                byteAudioData.setSampleRate(8000);

                voiceEngine.putAudioData(byteAudioData);

                return;
            }

            MLog.d(receiveMsg.getClass().getSimpleName() + " onReceive \uff1a " + DataJsonTranslation.objectToJson(receiveMsg));

            BaseMessage baseMessage = messageConverter.convert(receiveMsg);
            MLog.d("onReceive message : " + DataJsonTranslation.objectToJson(baseMessage));

            // Only the converted message crosses to the background thread, where
            // ReceiveMessageTask handles login state and dispatch.
            backgroundHandler.post(new ReceiveMessageTask(this, baseMessage));
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
            MLog.i(" Connection State : " + state.connectionState);
            switch (state.connectionState) {
                // On CONNECTED the login is sent before status 3. On the three failure states, and
                // only while started, the link is closed first and reconnected at once if the
                // device has a network; otherwise NetStatusTask re-registers once the network
                // returns.
                case ConnectionState.CONNECTED:
                    sendLoginMessage();
                    MessageDispatch.getInstance().dispatchStatus(3,"connect server success");
                    break;
                case ConnectionState.CONNECT_FAILED:
                case ConnectionState.CONNECTION_LOST:
                case ConnectionState.HEARTBEAT_TIMEOUT:
                    if (started) {
                        disconnectTcp();
                        if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                            MLog.i("tcp reconnect");
                            tcpConnection.connect();
                        } else {
                            MLog.i("net is not connected ,not reconnect");
                        }
                    }
                    break;
            }
        }

        @Override
        public void onSend(boolean success, TlvSignal msg) {
            // Frames with no header or no message id are not tracked.
            if (msg != null && msg.getHeader() != null && msg.getHeader().getMessageId() != null) {
                ackTracker.onMessageSent(msg.getHeader().getMessageId(), success);
            }
        }

    }

    /**
     * The registrar is created on first use and reused afterwards; each call passes the login to a
     * new RegisterCallback.
     */
    void doRegister(Login login) {
        MLog.d("doRegister");
        if (registrar == null) {
            registrar = new RegisterHelper();
        }

        registrar.register(login, new RegisterCallback(this, login));
    }

    class NetStatusListener implements NetworkStatusReceiver.NetStatusCallback {
        @Override
        public void onStatus(int netStatus) {
            // Moves the status change onto the background thread so that NetStatusTask reads the
            // connection state there.
            backgroundHandler.post(new NetStatusTask(this, netStatus));
        }
    }

    /**
     * Queues one reconnect 4000 ms later, only while a login is kept and the service is started;
     * release removes any reconnect still queued.
     */
    final void scheduleReconnect() {
        if ((loginInfo != null) && started) {
            backgroundHandler.postDelayed(new ReconnectTask(this), 4000L);
        }
    }


    /**
     * Resets the engine, then rejects an empty host or a host that is not IPv4 with error 2. Only
     * the host is compared with the current connection: for example, a move from host A to host B
     * disconnects and then connects to B, while the same host at a new port on a live link just
     * resends the login.
     */
    void handleTroopsInfo(GetTroopsInfoResp getTroopsInfoResp) {
        voiceEngine.reset();
        if (TextUtils.isEmpty(getTroopsInfoResp.getHost())) {
            MessageDispatch.getInstance().dispatchError(2,"ip address is empty");
            return;
        }
        if (!IpUtils.checkIsIpv4(getTroopsInfoResp.getHost())) {
            MessageDispatch.getInstance().dispatchError(2,"ip address format error");
            return;
        }
        if (tcpConnection.getConnectionParam()
                != null && !getTroopsInfoResp.getHost().equals(tcpConnection.getConnectionParam().getHost())) {
            MLog.i("ip address change,  disconnect");
            tcpConnection.disConnect();
        }

        if (tcpConnection.isConnected()) {
            sendLoginMessage();
        } else {
            connectTcp(getTroopsInfoResp.getHost(), getTroopsInfoResp.getPort());
        }
    }

    /**
     * Stores the new address before connecting, so later reconnects through tcpConnection.connect
     * use it.
     */
    private void connectTcp(String ip, int port) {
        ConnectionParam param = ConnectionParam.create()
                .setAddress(ip, port).setType("TCP").build();
        tcpConnection.setConfigParam(param);
        tcpConnection.connect();
    }

    /**
     * The heartbeat starts only once the server has accepted the login, and the pull starts at the
     * same point.
     */
    private void onLoginResponse(LoginRes loginRes) {
        tcpConnection.startHeartbeat();
        startPull();
    }

    /**
     * Hands a received page message to the page; a successful login reply first marks the service
     * logged in and starts the heartbeat and the pull.
     */
    class ReceiveMessageTask implements Runnable {
        private final BaseMessage message;

        ReceiveMessageTask(ConnectListener listener, BaseMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            if (message == null) {
                return;
            }
            if (message instanceof LoginRes && ((LoginRes) message).getResult() == 0) {
                // loggedIn must be set before onLoginResponse, because the startPull it calls
                // returns early when loggedIn is false.
                loggedIn = true;
                onLoginResponse((LoginRes) message);
            }
            // Every converted message reaches the page, including login replies with a non-zero
            // result.
            MessageDispatch.getInstance().dispatchMessage(message.getMessageId(), message);
        }
    }

    /**
     * When the network returns while a login is kept and the connection is down, the login is
     * registered again, which reconnects.
     */
    class NetStatusTask implements Runnable {
        private final int netStatus;

        NetStatusTask(NetStatusListener listener, int netStatus) {
            this.netStatus = netStatus;
        }

        @Override
        public void run() {
            if (netStatus == NetworkStatusReceiver.NET_CONNECTED && started && loginInfo != null
                    && !tcpConnection.isConnected()) {
                doRegister(loginInfo);
            }
        }
    }
}
