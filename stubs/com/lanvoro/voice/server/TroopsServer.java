/*
 * Stand-in for the v1 voice servers that bridge.VoiceServiceImpl speaks to, on loopback: the
 * register endpoint (HTTP) and the troops server (TCP), speaking the project's own v1 signals
 * (MessageBuilderV1). Registering gives troops info that points at the troops server, with a
 * token; the troops server answers login, heartbeats, mic, mode and troops-list requests and
 * relays text and voice to the troops' other members.
 */
package com.lanvoro.voice.server;

import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;
import com.lanvoro.voice.lib.model.msgv1.UserMicInfo;
import com.lanvoro.voice.lib.tlv.MessageBuilderV1;
import com.lanvoro.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.lanvoro.voice.lib.tlv.protocolv1.HeartbeatResp;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginReq;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginResp;
import com.lanvoro.voice.lib.tlv.protocolv1.LogoutReq;
import com.lanvoro.voice.lib.tlv.protocolv1.MicStateReq;
import com.lanvoro.voice.lib.tlv.protocolv1.MicStateResp;
import com.lanvoro.voice.lib.tlv.protocolv1.ModeReq;
import com.lanvoro.voice.lib.tlv.protocolv1.ModeResp;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.lanvoro.voice.lib.tlv.protocolv1.info.TroopsListReq;
import com.lanvoro.voice.lib.tlv.protocolv1.info.TroopsListResp;
import com.lanvoro.voice.lib.tlv.protocolv1.message.TextMessage;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TroopsServer {

    private final HttpServer register;
    private final ServerSocket troops;
    private final String troopsHost;
    /** Troops id of each token given out. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Member> members = new CopyOnWriteArrayList<>();
    /** The yunvaIds of the members that logged out, in order. */
    public final List<String> logouts = new CopyOnWriteArrayList<>();

    /**
     * Register endpoint on registerPort (0: any free port; any path); its answers point at
     * troopsHost and the troops server's own port.
     */
    public TroopsServer(int registerPort, String troopsHost) throws IOException {
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
        this.troopsHost = troopsHost;
        troops = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        register = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), registerPort), 0);
        register.createContext("/", this::register);
        register.start();
        Thread accept = new Thread(this::accept, "TroopsServer");
        accept.setDaemon(true);
        accept.start();
    }

    public void close() throws IOException {
        register.stop(0);
        troops.close();
        for (Member member : members) {
            member.socket.close();
        }
    }

    public int getRegisterPort() {
        return register.getAddress().getPort();
    }

    /** The logged-in members' yunvaIds. */
    public List<String> getMembers() {
        List<String> ids = new ArrayList<>();
        for (Member member : members) {
            ids.add(member.userId);
        }
        return ids;
    }

    private void register(HttpExchange exchange) throws IOException {
        TlvSignal signal = TlvManagerV1.getInstance().decode(exchange.getRequestBody().readAllBytes());
        GetTroopsInfoResp resp = new GetTroopsInfoResp();
        if (!(signal instanceof GetTroopsInfoReq) || isEmpty(((GetTroopsInfoReq) signal).getRoomId())
                || isEmpty(((GetTroopsInfoReq) signal).getYunvaId())) {
            resp.setResult(1);
            resp.setMsg("room and user are needed");
        } else {
            GetTroopsInfoReq req = (GetTroopsInfoReq) signal;
            resp.setResult(0);
            resp.setHost(troopsHost);
            resp.setPort(troops.getLocalPort());
            resp.setTroopsId(req.getAppId() + "/" + req.getRoomId());
            resp.setToken(UUID.randomUUID().toString());
            tokens.put(resp.getToken(), resp.getTroopsId());
        }
        byte[] body = TlvManagerV1.getInstance().encodeData(resp);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void accept() {
        try {
            while (true) {
                Thread reader = new Thread(new Member(troops.accept()), "TroopsMember");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Sends signal to the members of from's troops other than from. */
    private void relay(Member from, TlvSignal signal) {
        byte[] packet = TlvManagerV1.getInstance().encodeData(signal);
        for (Member member : members) {
            if (member != from && from.troopsId.equals(member.troopsId)) {
                member.write(packet);
            }
        }
    }

    private class Member implements Runnable {
        final Socket socket;
        String troopsId;
        String userId;
        String userInfo;

        Member(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                byte[] packet;
                while ((packet = DefaultTcpClient.readPacket(in)) != null) {
                    handle(TlvManagerV1.getInstance().decode(packet));
                }
            } catch (IOException e) {
                // the member left
            } finally {
                members.remove(this);
            }
        }

        void write(byte[] packet) {
            try {
                synchronized (this) {
                    socket.getOutputStream().write(packet);
                }
            } catch (IOException e) {
                // the reader sees the broken socket
            }
        }

        void send(TlvSignal signal) {
            write(TlvManagerV1.getInstance().encodeData(signal));
        }

        void handle(TlvSignal signal) throws IOException {
            if (signal instanceof HeartbeatReq) {
                HeartbeatResp resp = new HeartbeatResp();
                resp.setTimestamp(((HeartbeatReq) signal).getTimestamp());
                send(resp);
            } else if (signal instanceof LoginReq) {
                login((LoginReq) signal);
            } else if (troopsId == null) {
                return;
            } else if (signal instanceof LogoutReq) {
                logouts.add(userId);
                socket.close();
            } else if (signal instanceof MicStateReq) {
                MicStateResp resp = new MicStateResp();
                resp.setResult(0);
                resp.setMicType(((MicStateReq) signal).getMicType());
                send(resp);
            } else if (signal instanceof ModeReq) {
                ModeResp resp = new ModeResp();
                resp.setResult(0);
                resp.setMicMode(((ModeReq) signal).getMicMode());
                resp.setLeaderMode(((ModeReq) signal).getLeaderMode());
                send(resp);
            } else if (signal instanceof TroopsListReq) {
                List<String> infos = new ArrayList<>();
                for (Member member : members) {
                    if (troopsId.equals(member.troopsId)) {
                        infos.add(member.userInfo);
                    }
                }
                TroopsListResp resp = new TroopsListResp();
                resp.setResult(0);
                resp.setUserList("[" + String.join(",", infos) + "]");
                send(resp);
            } else if (signal instanceof TextMessage) {
                ((TextMessage) signal).setUserId(userId);
                relay(this, signal);
            } else if (signal instanceof VoiceMessageReq) {
                VoiceMessageNotify notify = new VoiceMessageNotify();
                notify.setYunvaId(userId);
                notify.setMsg(((VoiceMessageReq) signal).getMsg());
                relay(this, notify);
            }
        }

        private void login(LoginReq req) {
            LoginResp resp = new LoginResp();
            if (req.getTroopsId() == null || !req.getTroopsId().equals(tokens.get(req.getToken()))) {
                resp.setResult(1);
                resp.setMsg("troops token refused");
            } else {
                troopsId = req.getTroopsId();
                userInfo = req.getUserInfo();
                userId = DataJsonTranslation.jsonToObject(userInfo, UserMicInfo.class).getYunvaId();
                if (!members.contains(this)) {
                    members.add(this);
                }
                resp.setResult(0);
                resp.setMsg("login success");
            }
            send(resp);
        }
    }
}
