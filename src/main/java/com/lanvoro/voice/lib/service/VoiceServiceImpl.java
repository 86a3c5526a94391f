/*
 * Implements the voice service: a TCP link for signalling, a UDP link for audio and control
 * messages, a resend queue, the audio engine and a mic cache, with most work posted to one
 * background-looper handler. init() stores the parameters, picks the environment, creates the
 * handlers and posts InitTask. handleOutgoing acts on each outgoing message by id: it answers some
 * locally, queues some for resend, and forwards the rest over TCP. TCP replies reach ReceiveTask,
 * where a successful login reply starts playback, the heartbeat and the UDP link. TCP loss resets
 * both links and retries after five seconds; with no network, retries wait ten seconds.
 */
package com.lanvoro.voice.lib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.lib.commonlib.utils.network.TelephonyUtil;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.audio.AudioManager2;
import com.lanvoro.voice.lib.connection.TlvConnection;
import com.lanvoro.voice.lib.connection.TlvSyncConnection;
import com.lanvoro.voice.lib.contants.VoiceLoginConstant;
import com.lanvoro.voice.lib.env.EnvConfig;
import com.lanvoro.voice.lib.env.OfflineEnvironment;
import com.lanvoro.voice.lib.env.OnlineEnvironment;
import com.lanvoro.voice.lib.interfaces.VoiceService;
import com.lanvoro.voice.lib.logging.LogFileNamer;
import com.lanvoro.voice.lib.logging.LogManager;
import com.lanvoro.voice.lib.model.MicInfo;
import com.lanvoro.voice.lib.model.VoiceParam;
import com.lanvoro.voice.lib.model.msg.Login;
import com.lanvoro.voice.lib.model.msg.LoginRes;
import com.lanvoro.voice.lib.model.msg.LogoutRes;
import com.lanvoro.voice.lib.model.msg.MicReq;
import com.lanvoro.voice.lib.model.msg.MicReqRes;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.queue.MessageQueue;
import com.lanvoro.voice.lib.session.LoginSession;
import com.lanvoro.voice.lib.session.ResendQueue;
import com.lanvoro.voice.lib.tlv.MessageBuilder;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomResp;
import com.lanvoro.voice.lib.tlv.protocol.MicOperateResp;
import com.lanvoro.voice.lib.tlv.protocol.SendMessageReq;
import com.smart.audio.SmartCodecJni;

public class VoiceServiceImpl implements VoiceService {
    /**
     * 服务初始化标志位
     */
    private boolean initialized = false;
    /**
     * 服务信息配置
     */
    private VoiceParam voiceParam;
    /**
     * 服务相关环境信息
     */
    private Context context;
    /**
     * Tcp连接服务
     */
    TlvConnection tcpService;
    /**
     * UDP连接服务
     */
    TlvSyncConnection udpService;
    /**
     * 音频管理器
     */
    AudioManager2 audioManager;
    /**
     * Built in setupServices from the VoiceParam. Incoming UDP voice frames are kept only when
     * their sample rate and encode type equal its sampleSizeInHz and audioCodeFormat.
     */
    private AudioParam audioParam;
    /**
     * 上次登录信息
     */
    Login cachedLogin;
    /**
     * 网络状态监听器
     */
    NetworkStatusReceiver networkReceiver;
    /**
     * Registered with the network receiver; each status it gets is moved onto the background
     * handler as a NetStatusTask.
     */
    private NetStatusListener networkListener;
    /**
     * 上麦用户缓存信息
     */
    MicCache micCache;
    /**
     * 消息队列回调
     */
    private MessageQueue.QueueCallback queueListener = new QueueListener (this);
    /**
     * 消息队列
     */
    MessageQueue messageQueue;
    /**
     * 消息解码器
     */
    MessageDecoder messageDecoder;
    /**
     * 工作线程
     */
    private Handler workHandler;
    Handler mainHandler;

    private AudioDataCallback audioDataCallback = new AudioDataListener (this);

    /**
     * One shared instance, so cancelDelayConnect removes exactly the task that
     * scheduleDelayConnect posted.
     */
    private Runnable delayConnectTask = new DelayConnectTask (this);

    /**
     * Limits the format-mismatch status to one per run of bad frames. The first mismatched frame
     * sets it, and the next matching frame clears it. It is written from the UDP receive callback.
     */
    private volatile boolean formatMismatchWarned = false;

    SendMessageReq pendingSendReq;
    /**
     * Makes LogManager.init run only for the first login message handled, naming the log file from
     * that login's user id and app id.
     */
    private boolean loginLogged = false;

    @Override
    public void adjustUserVolume(String userId, float volume) {
        if (initialized) {
            if (audioManager != null) {
                this.audioManager.adjustUserVolume(userId, volume);
            }
        }
    }

    @Override
    public void init(Context context, String appKey, VoiceParam param) {
        if (!initialized) {
            VoiceLoginConstant.audioFormat = param.getAudioFormat();
            VoiceLoginConstant.sampleRate = param.getSampleSize();
            initialized = true;
            voiceParam = param;
            LoginSession.getInstance().setAppId(appKey);
            this.context = context;
            switch (voiceParam.getEnv()) {
                case 0:
                    EnvConfig.getInstance().setEnvironment(new OnlineEnvironment());
                    break;
                case 1:
                    EnvConfig.getInstance().setEnvironment(new OfflineEnvironment());
                    break;
            }
            MLog.i("sdk build time : 20201104");
            CommonLib.getInstance().initHandlerThread();
            workHandler = new Handler(CommonLib.getInstance().getBackLooper());
            mainHandler = new Handler(Looper.getMainLooper());
            workHandler.post(new InitTask(this));
        } else {
            MLog.i("VoiceServiceImpl  is not init");
        }
    }

    @Override
    public void release() {
        MLog.i("voice service release");
        if (initialized) {
            initialized = false;
            volumeCallback = null;
            volumeSizeCallback = null;
            workHandler.post(new ReleaseTask(this));
            CommonLib.getInstance().releaseHandlerThread();
        }
    }

    @Override
    public <Msg extends BaseMessage> void sendMessage(final Msg message) {
        workHandler.post(new SendMessageTask(this, message));
    }

    @Override
    public void setVolumeCallback(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }

    @Override
    public void setVolumeSizeCallback(VolumeSizeCallback volumeSizeCallback) {
        this.volumeSizeCallback = volumeSizeCallback;
    }

    /**
     * 开启拉取用户的音频数据
     */
    @Override
    public void startPull() {
        // Needs the audio manager and a successful login; loggedIn is set only by handleLoginResp
        // with result 0 and cleared by resetConnections.
        if (audioManager != null && loggedIn) {
            MLog.i("startPull");
            workHandler.post(new StartPullTask(this));
        } else {
            MLog.i("no login, not start pull");
        }
    }

    /**
     * 开启发送本地音频数据到服务器
     */
    @Override
    public void startPush() {
        // Checks run in order: audio manager present, record permission, then micUp, which only a
        // successful mic-up reply sets. Without permission, error 10006 is dispatched; without mic
        // up, it only logs. The login session's user id is set on the audio manager even when push
        // does not start.
        if (audioManager != null) {
            this.audioManager.setUserId(LoginSession.getInstance().getUserId());
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                if (micUp) {
                    MLog.i("startPush");
                    workHandler.post(new StartPushTask(this));
                } else {
                    MLog.i("not mic up,cannot start push");
                }
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchError(10006, "had not recrord audio permission,please request first");
            }
        }

    }

    /**
     * 停止拉取用户音频数据
     */
    @Override
    public void stopPull() {
        if (audioManager != null) {
            MLog.i("stopPull");
            workHandler.post(new StopPullTask(this));
        }
    }

    /**
     * 停止推送本地音频数据到服务器
     */
    @Override
    public void stopPush() {
        if (audioManager != null) {
            // Also needs record permission; without it, the same 10006 error as startPush is
            // dispatched and nothing is stopped. Logout calls this too.
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                MLog.i("stopPush");
                workHandler.post(new StopPushTask(this));
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchError(10006, "had not recrord audio permission,please request first");
            }
        }
    }

    /**
     * Runs from ReconnectTask and NetStatusTask. With no network it does not connect and instead
     * schedules a retry in 10 s.
     */
    final void reconnectTcp() {
        if (initialized) {
            if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                MLog.i("tcp reconnect");
                this.tcpService.connect();
            } else {
                MLog.i("net is not connected ,not reconnect");
                scheduleDelayConnect();
            }
        } else {
            MLog.i("no init,not reconnect");
        }
    }

    /**
     * Drops every queued resend and marks the session logged out before closing the links, so
     * startPull is refused until a new login reply. Only connected links are closed. cachedLogin
     * is kept, so the next TCP CONNECTED event logs in again.
     */
    final void resetConnections() {
        this.messageQueue.removeAllMessage();
        loggedIn = false;
        if (tcpService.isConnected())
            tcpService.disConnect();
        else
            MLog.i("tcpNetServic is not connected");
        if (udpService.isConnected())
            udpService.disConnect();
        else
            MLog.i("udpNetService is not connected");
    }

    final void setupServices() {
        // Message classes are registered with TlvManager before any link exists. Then the code
        // builds the TCP and UDP links, resend queue, decoder, audio and codec settings, audio
        // manager, network receiver, mic cache and optional file log. Only the TCP link is given
        // the background handler.
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        this.tcpService = new TlvConnection();
        this.tcpService.setTcpClient(new DefaultTcpClient());
        this.tcpService.setConnectCallBack(new TcpCallback());
        this.tcpService.setHandler(workHandler);
        this.udpService = new TlvSyncConnection();
        this.udpService.setTcpClient(new DefaultUdpClient());
        this.udpService.setConnectCallBack(new UdpCallback());

        messageQueue = new ResendQueue();
        messageQueue.setCallback(this.queueListener);
        messageQueue.start();

        this.messageDecoder = new MessageDecoder();
        this.messageDecoder.init();

        audioParam = new AudioParam();
        audioParam.audioCodeFormat = voiceParam.getAudioFormat();
        audioParam.sampleSizeInHz = voiceParam.getSampleSize();
        audioParam.setStreamType(voiceParam.getStreamType());
        // Sample size 16000 with format 1 uses 320-frame buffers and two AEC loops; any other pair
        // uses 160 and one. For example, 320 frames at 16000 Hz is 20 ms of audio.
        // FRAMES_PER_BUFFER is static, so every AudioParam shares it.
        if (voiceParam.getSampleSize() == 16000 && voiceParam.getAudioFormat() == 1) {
            AudioParam.FRAMES_PER_BUFFER = 320;
            audioParam.aecLoopCount = 2;
        } else {
            audioParam.aecLoopCount = 1;
            AudioParam.FRAMES_PER_BUFFER = 160;
        }
        MLog.i("cpu type : " + TelephonyUtil.getCpuType() + " , cpu Name : " + TelephonyUtil.getCpuName() + " ,  cpu Name 2 : " + TelephonyUtil.getCpuName2() + "_");
        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;
        audioParam.setJniPlayRecordFlag(true);
        if (!TextUtils.isEmpty(TelephonyUtil.getCpuName2()) && TelephonyUtil.getCpuName2().equals("MT6753")) {
            MLog.i("Rtv  jni record");
            audioParam.setJniPlayRecordFlag(true);
        }
        //默认采用smartcodec 进行编解码
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        // The codec copies the audio settings just chosen, so codec and audio engine agree on
        // rate, format, buffer size, AEC loops and the JNI flag. The codec is initialized before
        // the audio manager.
        codecParam.sampleSizeInHz = voiceParam.getSampleSize();
        codecParam.audioCodeFormat = voiceParam.getAudioFormat();
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;
        codecParam.jniPlayRecordFlag = audioParam.getJniPlayRecordFlag();
        CodecManager.getInstance().setCodecParam(codecParam);
        CodecManager.getInstance().setJniSoName("smartvoice");
        CodecManager.getInstance().setCodecJni(new SmartCodecJni());
        CodecManager.getInstance().init();

        audioManager = AudioManager2.getInstance();
        this.audioManager.setAudioParam(this.audioParam);
        this.audioManager.setAudioDataCallback(this.audioDataCallback);
        this.audioManager.setVolumeCallback(this.localVolumeCallback);
        this.audioManager.setVolumeSizeCallback(this.volumeSizeListener);
        this.audioManager.init();
        // The error listener is attached to the audio engine after the audio manager's init() has
        // run.
        this.audioManager.getAudioEngine().setAudioErrorCallback(this.audioErrorListener);
        // The receiver's status changes reach NetStatusListener, which moves them onto the
        // background handler.
        this.networkReceiver = new NetworkStatusReceiver();
        this.networkListener = new NetStatusListener();
        this.networkReceiver.setNetStatusCallback(networkListener);
        this.networkReceiver.setEnable(true);
        this.networkReceiver.register(CommonLib.getInstance().getContext());

        micCache = new MicCache();
        // Starting the cache also posts its expiry task on the same background looper.
        micCache.start();

        MLog.setLogTag("RealTimeVoice");
        // File logging runs only when MLog.logSaveToFileFlag is set; otherwise logStorage stays
        // null.
        if (MLog.logSaveToFileFlag) {
            logStorage = new LogStorage();
            MLog.i("debug version , open log save file ");
            logStorage.setContext(CommonLib.getInstance().getContext());
            logStorage.setLogFilePath("Log");
            logStorage.setLogTag("RealTimeVoice");
            logStorage.start();
        }
    }

    private void scheduleDelayConnect() {
        MLog.i("delayConnect");
        // Ten-second retry used while the network is down; NetStatusTask cancels it when the
        // network returns.
        this.workHandler.postDelayed(delayConnectTask, 10000);
    }

    /**
     * Volatile because public calls such as startPull and startPush read these while handlers and
     * callbacks write them.
     */
    volatile boolean micUp = false;
    volatile boolean loggedIn = false;

    final void connectTcp() {
        // Host and port come from the environment chosen in init. Later reconnects call connect()
        // again on the same service.
        ConnectionParam tcpConfigParam = ConnectionParam.create().setAddress(EnvConfig.getInstance().getHost(), EnvConfig.getInstance().getPort()).setType("TCP").build();
        this.tcpService.setConfigParam(tcpConfigParam);
        this.tcpService.connect();
    }

    /**
     * 取消订阅某个用户的语音
     *
     * @param userId 需要取消的用户ID
     */
    @Override
    public void stopPull(String userId) {
        if (audioManager != null) {
            MLog.i("stop pull : " + userId);
            this.audioManager.stopPull(userId);
        }
    }

    /**
     * 订阅某个用户
     *
     * @param userId 需要订阅的用户Id
     */
    @Override
    public void startPull(String userId) {
        if (audioManager != null) {
            MLog.i("start pull : " + userId);
            this.audioManager.startPull(userId);
        }
    }


    final void handleOutgoing(BaseMessage message, TlvSignal signal) {
        // Ids 1, 3, 5 and 9 are handled here; any other id is sent over TCP as it is. Login and
        // mic-up requests wait in the resend queue until ReceiveTask removes them on reply.
        switch (message.getMessageId()) {
            case 1: {
                MLog.i("login");
                // Cached before validation so a later TCP CONNECTED event can send it again;
                // cleared if the room or user id is empty.
                cachedLogin = (Login) message;
                if (!loginLogged) {
                    LogManager.init(LogFileNamer.getFilePath(LogFileNamer.buildFileName(this.context, cachedLogin.getUserId(), cachedLogin.getAppId())));
                    loginLogged = true;
                }

                // An empty room id or user id is answered locally with result 10000, and nothing
                // is sent or queued.
                if (TextUtils.isEmpty(cachedLogin.getRoomId()) || TextUtils.isEmpty(cachedLogin.getUserId())) {
                    MLog.i("useId and roomId can not be null");
                    LoginRes loginRes = new LoginRes();
                    loginRes.setMessageSerialNum(cachedLogin.getMessageSerialNum());
                    loginRes.setResult(10000);
                    loginRes.setMsg("useId and roomId can not be null");
                    MessageDispatch.getInstance().dispatchMessage(loginRes.getMessageId(), loginRes);
                    cachedLogin = null;
                    return;
                }
                // If TCP is down, the login is not queued. It stays in cachedLogin and is sent by
                // TcpCallback once CONNECTED arrives.
                if (this.tcpService.isConnected()) {
                    tcpService.sendData(signal);
                    messageQueue.addMessage(message.getMessageId(), message);
                } else {
                    MLog.i("login , not connect ,connect first");
                    connectTcp();
                }
                break;
            }
            case 3: {
                MLog.i("logout  disconnect net");
                // micUp and cachedLogin are cleared first so reconnects and mic-up recovery do not
                // bring the session back. The signal goes out only if TCP is up, and success is
                // reported locally without waiting for a reply.
                micUp = false;
                cachedLogin = null;
                if (this.tcpService.isConnected()) {
                    tcpService.sendData(signal);
                }
                messageQueue.removeAllMessage();
                stopPull();
                stopPush();
                resetConnections();
                LogoutRes logoutRes = new LogoutRes();
                logoutRes.setResult(0);
                logoutRes.setMessageSerialNum(message.getMessageSerialNum());
                logoutRes.setMsg("logout success");
                MessageDispatch.getInstance().dispatchMessage(logoutRes.getMessageId(), logoutRes);
                break;
            }
            case 5: {
                MicReq micReq = (MicReq) message;
                if (loggedIn) {
                    // Mic type 0 (down) is finished locally: micUp is cleared, push stops, the
                    // user leaves the cache and success is dispatched. Any other type waits in the
                    // resend queue. Both kinds are still sent to the server.
                    if (micReq.getMicType().byteValue() == 0) {
                        MLog.i("mic down");
                        micUp = false;
                        this.stopPush();
                        micCache.removeMicInfo(micReq.getUserId());
                        MicReqRes micReqRes = new MicReqRes();
                        micReqRes.setMicType((byte) 0);
                        micReqRes.setMessageSerialNum(micReq.getMessageSerialNum());
                        micReqRes.setResult(0);
                        micReqRes.setMsg("mic down success");
                        MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                    } else {
                        messageQueue.addMessage(message.getMessageId(), message);
                    }
                    tcpService.sendData(signal);
                } else {
                    // Before a successful login, no mic request is sent; result 10004 is returned
                    // with the caller's mic type.
                    MLog.i("have not login,please login first");
                    MicReqRes micReqRes = new MicReqRes();
                    micReqRes.setMicType(micReq.getMicType());
                    micReqRes.setMessageSerialNum(micReq.getMessageSerialNum());
                    micReqRes.setResult(10004);
                    micReqRes.setMsg("have not login,please login first");
                    MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                }
                break;
            }
            case 9:
                // The mic list is answered from the local cache as message id 16; nothing goes to
                // the server.
                MessageDispatch.getInstance().dispatchMessage(16, micCache.getMicList());
                break;
            default:
                this.tcpService.sendData(signal);
                break;
        }
    }

    /**
     * 处理登录房间的响应，成功后开始播放并连接UDP
     */
    private void handleLoginResp(LoginRoomResp resp) {
        // Result 0 starts local playback, the TCP heartbeat and a UDP link to the host, port and
        // session id in the reply. Any other result leaves loggedIn false.
        if (resp.getResult().intValue() == 0) {
            loggedIn = true;
            MLog.i("login success ,start play");
            this.audioManager.prepare();
            this.audioManager.startPlay();
            this.tcpService.startHeartbeat();
            ConnectionParam udpConfigParam = ConnectionParam.create().setAddress(resp.getUdpHost(), resp.getUdpPort()).setType("UDP").setSessionId(resp.getSessionId()).build();
            this.udpService.setConfigParam(udpConfigParam);
            this.udpService.connect();
            // resetConnections does not clear micUp, so a user who was on the mic asks for mic up
            // again after a fresh login.
            if (micUp) {
                MLog.i("forward is mic up status, recover mic up");
                sendMicReq((byte) 1);
            }
        } else {
            loggedIn = false;
            MLog.i("login fail : " + resp.getMsg());
        }
    }

    private void sendMicReq(byte micType) {
        // Ids come from LoginSession rather than cachedLogin. The request goes through sendMessage
        // like any caller's request.
        MicReq micReq = new MicReq();
        micReq.setMicType(micType);
        micReq.setAppId(LoginSession.getInstance().getAppId());
        micReq.setRoomId(LoginSession.getInstance().getRoomId());
        micReq.setUserId(LoginSession.getInstance().getUserId());
        sendMessage(micReq);
    }

    final void cancelDelayConnect() {
        MLog.i("cancerDelayConnect");
        this.workHandler.removeCallbacks(delayConnectTask);
    }

    LogStorage logStorage;

    //>  **********************************音频数据相关**********************************
    private VolumeCallback localVolumeCallback = new VolumeListener(this);
    VolumeCallback volumeCallback;
    private AudioErrorCallback audioErrorListener = new AudioErrorListener(this);
    private VolumeSizeCallback volumeSizeListener = new VolumeSizeListener(this);

    VolumeSizeCallback volumeSizeCallback;
    //< **********************************音频数据相关**********************************

    //>  **********************************网络回调**********************************
    class NetStatusListener implements NetworkStatusReceiver.NetStatusCallback {

        @Override
        public void onStatus(int status) {
            // The status is copied into a task so it is handled on the background handler with the
            // other connection work.
            workHandler.post(new NetStatusTask(this, status));
        }
    }

    private class UdpCallback implements IConnectCallBack<TlvSignal> {
        @Override
        public void onReceive(TlvSignal signal) {
            // Only signals with message code 5 are read; the rest are dropped. Type 0 is voice,
            // and any other type is decoded and dispatched like a TCP message.
            if (signal != null && signal.getHeader().getMsgCode() == 5) {
                SendMessageReq message = (SendMessageReq) signal;
                if (message.getMsgType() == 0) {//语音类型消息
                    // A frame whose sample rate or encode type differs from audioParam is dropped,
                    // for example an 8000 Hz frame while playing at 16000 Hz.
                    if (message.getSampleRate() == audioParam.sampleSizeInHz && message.getVoiceEncodeType() == audioParam.audioCodeFormat) {
                        // A pooled frame is filled with the payload, sender id and timestamp, then
                        // handed to putAudioData.
                        ByteAudioData frame = audioManager.getAudioDataPool().obtain();
                        frame.setData(message.getMsgBody());
                        frame.setContext(message.getUserId());
                        frame.setTimeStamp(message.getTimestemp());
                        // If the power string fails to parse, the frame keeps the power it already
                        // had. The level is power times ten, truncated, so 0.57 gives 5.
                        if (message.getAgvPower() != null) {
                            try{
                                frame.setAgvPower(Float.valueOf(message.getAgvPower()));
                            }catch (NumberFormatException e){

                            }
                            frame.setLevel((int) (frame.getAgvPower() * 10));
                        }
                        frame.setSampleRate(message.getSampleRate());
                        frame.setVoiceEncodeType(message.getVoiceEncodeType());
                        audioManager.putAudioData(frame);
                        // Each accepted voice frame registers its sender in the mic cache.
                        addMicUser(message);
                        formatMismatchWarned = false;
                    } else {
                        if (!formatMismatchWarned) {
                            MLog.i("audio simaple rate or format not match");
                            MessageDispatch.getInstance().dispatchStatus(5, "audio simaple rate or format not match");
                        }
                        formatMismatchWarned = true;
                    }
                } else {
                    handleIncoming(message);
                }
            }
        }

        @Override
        public void onConnectionStatus(ConnectionState connectionState) {
            // On UDP failure or loss while initialized, the link is closed and reconnected at
            // once, with no delay, unlike TCP.
            switch (connectionState.connectionState) {
                case ConnectionState.CONNECT_FAILED:
                case ConnectionState.CONNECTION_LOST: {
                    if (initialized) {
                        MLog.i("Udp reconnect");
                        udpService.disConnect();
                        udpService.connect();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onSend(boolean success, TlvSignal signal) {
            if (signal instanceof SendMessageReq) {
                SendMessageReq sendMessageReq = (SendMessageReq) signal;
                // Voice frames (type 0) and signals with no header or message id are not reported.
                // Other sends report success or failure to the decoder by message id.
                if (sendMessageReq == null || sendMessageReq.getHeader() == null || sendMessageReq.getHeader().getMsgId() == null || sendMessageReq.getMsgType() == 0)
                    return;
                messageDecoder.onSendResult(sendMessageReq.getHeader().getMsgId(), success);
            }
        }
    }

    class TcpCallback implements IConnectCallBack<TlvSignal> {
        @Override
        public void onReceive(final TlvSignal signal) {
            // Received signals are moved onto the background handler. Status changes are handled
            // on the thread that reports them.
            workHandler.post(new ReceiveTask(this, signal));
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
            MLog.i(" Connection State : " + state.connectionState);
            switch (state.connectionState) {
                case ConnectionState.CONNECT_FAILED:
                case ConnectionState.CONNECTION_LOST:
                // Failure, loss or heartbeat timeout resets both links and posts a reconnect 5 s
                // later, but only while initialized.
                case ConnectionState.HEARTBEAT_TIMEOUT: {
                    if (initialized) {
                        resetConnections();
                        workHandler.postDelayed(new ReconnectTask(this), 5 * 1000);
                    } else {
                        MLog.i("no init,not reconnect");
                    }
                    break;
                }
                case ConnectionState.CONNECTED: {
                    // On connect, a cached login is sent again through sendMessage; otherwise
                    // status 3 tells the app the server is reachable.
                    if (cachedLogin != null) {
                        MLog.i("cacheLogin != null, login");
                        sendMessage(cachedLogin);
                    } else {
                        MLog.i("cacheLogin == null, callback connect server success");
                        MessageDispatch.getInstance().dispatchStatus(3, "connect server success");
                    }
                    break;
                }
            }
        }

        @Override
        public void onSend(boolean success, TlvSignal signal) {
            // Signals without a header or message id are skipped; the others report the send
            // result to the decoder by id.
            if (signal != null){
                if (signal.getHeader() != null) {
                    if (signal.getHeader().getMsgId() != null) {
                        messageDecoder.onSendResult(signal.getHeader().getMsgId(), success);
                    }
                }
            }
        }
    }
    //< **********************************网络回调**********************************

    private void handleIncoming(TlvSignal msg) {
        // Signals the decoder turns into null are dropped; the others are logged as JSON and
        // dispatched by message id.
        if (messageDecoder != null) {
            BaseMessage message = messageDecoder.decode(msg);
            if (message != null) {
                MLog.d("receive message :  " + message.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(message));
                MessageDispatch.getInstance().dispatchMessage(message.getMessageId(), message);
            }
        }
    }


    private void addMicUser(SendMessageReq message) {
        // An existing entry is left unchanged, so only the first frame from a user creates one,
        // with mic status 1.
        MicInfo micInfo = micCache.getMicInfo(message.getUserId());
        if (micInfo == null) {
            micInfo = new MicInfo();
            micInfo.setMicStatus(1);
            micInfo.setRoomId(message.getRoomId());
            micInfo.setUserId(message.getUserId());
            micCache.putMicInfo(micInfo);
        }
    }

    /**
     * Network back while a login is kept and TCP is down: connect again now.
     */
    class NetStatusTask implements Runnable {
        private final int status;

        NetStatusTask(NetStatusListener listener, int status) {
            this.status = status;
        }

        @Override
        public void run() {
            if (status == NetworkStatusReceiver.NET_CONNECTED && cachedLogin != null && !tcpService.isConnected()) {
                // The pending ten-second retry is removed first so it does not start a second
                // connect.
                cancelDelayConnect();
                reconnectTcp();
            }
        }
    }

    /**
     * Posted by TcpCallback 5 s after a link failure. reconnectTcp rechecks initialized and the
     * network when it runs.
     */
    class ReconnectTask implements Runnable {
        ReconnectTask(TcpCallback callback) {
        }

        @Override
        public void run() {
            reconnectTcp();
        }
    }

    /**
     * A TCP signal on the background looper: a response ends its request's resends, a login
     * response starts the room's voice, a successful mic up allows pushing; the page gets the
     * message.
     */
    class ReceiveTask implements Runnable {
        private final TlvSignal signal;

        ReceiveTask(TcpCallback callback, TlvSignal signal) {
            this.signal = signal;
        }

        @Override
        public void run() {
            if (signal instanceof LoginRoomResp) {
                // Each reply removes its request, id 1 or 5, from the resend queue before the
                // reply is handled.
                messageQueue.removeMessage(1);
                handleLoginResp((LoginRoomResp) signal);
            } else if (signal instanceof MicOperateResp) {
                MicOperateResp resp = (MicOperateResp) signal;
                messageQueue.removeMessage(5);
                // micUp becomes true only for result 0 with mic type 1. A failed reply leaves it
                // unchanged, so startPush is still refused.
                if (resp.getResult() == 0 && resp.getMicType() == 1) {
                    micUp = true;
                }
            }
            // Every TCP signal, including login and mic replies, is also decoded and dispatched to
            // the app.
            handleIncoming(signal);
        }
    }
}
