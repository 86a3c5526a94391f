/*
 * Stand-in for the v0 voice room server that VoiceJsBridge's service (service.VoiceServiceImpl)
 * speaks to: listens on loopback, TCP for signalling and UDP for voice, with the project's own
 * protocol classes (tlv.protocol, TlvManager). A login is answered with the UDP address and a
 * session; heartbeats are answered; logout and mic requests are told to the room's other members
 * (a mic up is answered too); multi messages are relayed to them over TCP; over UDP a
 * member's heartbeat gives its address, and its frames (voice and text) go to the room's others.
 */
package com.lanvoro.voice.server;

import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.tlv.MessageBuilder;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatReq;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatResp;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomReq;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomResp;
import com.lanvoro.voice.lib.tlv.protocol.LogoutRoomReq;
import com.lanvoro.voice.lib.tlv.protocol.MicOperateReq;
import com.lanvoro.voice.lib.tlv.protocol.MicOperateResp;
import com.lanvoro.voice.lib.tlv.protocol.RoomNotify;
import com.lanvoro.voice.lib.tlv.protocol.SendMessageReq;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomServer {

    private static class Member {
        final Socket socket;
        volatile String roomId;
        volatile String userId;
        volatile String sessionId;
        volatile SocketAddress udpAddress;

        Member(Socket socket) {
            this.socket = socket;
        }
    }

    private final ServerSocket tcpSocket;
    private final DatagramSocket udpSocket;
    private final List<Member> members = new CopyOnWriteArrayList<>();
    /** Requests (login, mic) still to leave unanswered, as if they were lost on the way. */
    public volatile int requestsToLose;

    /**
     * Listens on 127.0.0.1 at tcpPort and at a free UDP port (0 takes a free TCP port too).
     */
    public RoomServer(int tcpPort) throws IOException {
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcpSocket = new ServerSocket(tcpPort, 50, loopback);
        udpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        daemon(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        daemon(new Runnable() {
            @Override
            public void run() {
                udpLoop();
            }
        });
    }

    public int getTcpPort() {
        return tcpSocket.getLocalPort();
    }

    /** Drops every member's TCP connection, as a server restart would. */
    public void dropConnections() {
        for (Member member : members) {
            close(member);
        }
    }

    public void close() {
        try {
            tcpSocket.close();
        } catch (IOException ignored) {
        }
        udpSocket.close();
        dropConnections();
    }

    private void acceptLoop() {
        while (!tcpSocket.isClosed()) {
            try {
                final Member member = new Member(tcpSocket.accept());
                members.add(member);
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        readLoop(member);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Member member) {
        try {
            DataInputStream in = new DataInputStream(member.socket.getInputStream());
            byte[] packet;
            while ((packet = DefaultTcpClient.readPacket(in)) != null) {
                onTcpSignal(member, TlvManager.getInstance().decode(packet), packet);
            }
        } catch (IOException e) {
            // closed by the member or by dropConnections
        }
        close(member);
    }

    private void onTcpSignal(Member member, TlvSignal signal, byte[] packet) {
        if (signal instanceof HeartbeatReq) {
            HeartbeatResp resp = new HeartbeatResp();
            resp.setTimestamp(((HeartbeatReq) signal).getTimestamp());
            send(member, resp);
        } else if (signal instanceof LoginRoomReq && !loseRequest()) {
            LoginRoomReq req = (LoginRoomReq) signal;
            member.roomId = req.getRoomId();
            member.userId = req.getUserId();
            member.sessionId = UUID.randomUUID().toString();
            LoginRoomResp resp = new LoginRoomResp();
            resp.setResult(0);
            resp.setMsg("login success");
            resp.setUdpHost(udpSocket.getLocalAddress().getHostAddress());
            resp.setUdpPort(udpSocket.getLocalPort());
            resp.setSessionId(member.sessionId);
            resp.setSerialNum(req.getSerialNum());
            send(member, resp);
        } else if (signal instanceof LogoutRoomReq) {
            close(member);
        } else if (signal instanceof MicOperateReq && !loseRequest()) {
            MicOperateReq req = (MicOperateReq) signal;
            // Only mic up is answered: the client answers mic down itself.
            if (req.getMicType() == 1) {
                MicOperateResp resp = new MicOperateResp();
                resp.setResult(0);
                resp.setMsg("mic up success");
                resp.setMicType(req.getMicType());
                resp.setSerialNum(req.getSerialNum());
                send(member, resp);
            }
            tellRoom(member, req.getMicType());
        } else if (signal instanceof SendMessageReq) {
            for (Member other : members) {
                if (other != member && other.roomId != null && other.roomId.equals(member.roomId)) {
                    write(other, packet);
                }
            }
        }
    }

    private synchronized boolean loseRequest() {
        if (requestsToLose > 0) {
            requestsToLose--;
            return true;
        }
        return false;
    }

    private void udpLoop() {
        byte[] buffer = new byte[DefaultUdpClient.MAX_DATAGRAM];
        while (!udpSocket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                udpSocket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            TlvSignal signal = TlvManager.getInstance().decode(java.util.Arrays.copyOf(buffer, datagram.getLength()));
            if (signal instanceof HeartbeatReq) {
                HeartbeatReq req = (HeartbeatReq) signal;
                for (Member member : members) {
                    if (req.getSessionId() != null && req.getSessionId().equals(member.sessionId)) {
                        member.udpAddress = datagram.getSocketAddress();
                        HeartbeatResp resp = new HeartbeatResp();
                        resp.setTimestamp(req.getTimestamp());
                        sendUdp(TlvManager.getInstance().encodeData(MessageBuilder.withHeader(resp)), member.udpAddress);
                    }
                }
            } else if (signal instanceof SendMessageReq) {
                SendMessageReq req = (SendMessageReq) signal;
                for (Member member : members) {
                    if (member.udpAddress != null && req.getRoomId() != null && req.getRoomId().equals(member.roomId)
                            && !member.udpAddress.equals(datagram.getSocketAddress())) {
                        sendUdp(java.util.Arrays.copyOf(buffer, datagram.getLength()), member.udpAddress);
                    }
                }
            }
        }
    }

    private void sendUdp(byte[] packet, SocketAddress address) {
        try {
            udpSocket.send(new DatagramPacket(packet, packet.length, address));
        } catch (IOException ignored) {
        }
    }

    /** Tells the room's other members what member did: 0 mic down, 1 mic up, 2 left. */
    private void tellRoom(Member member, byte event) {
        if (member.roomId == null) {
            return;
        }
        for (Member other : members) {
            if (other != member && member.roomId.equals(other.roomId)) {
                RoomNotify notify = new RoomNotify();
                notify.setRoomId(member.roomId);
                notify.setUserId(member.userId);
                notify.setEvent(event);
                send(other, notify);
            }
        }
    }

    private void send(Member member, TlvSignal signal) {
        write(member, TlvManager.getInstance().encodeData(MessageBuilder.withHeader(signal)));
    }

    private void write(Member member, byte[] packet) {
        synchronized (member) {
            try {
                OutputStream out = member.socket.getOutputStream();
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                // the read loop ends it
            }
        }
    }

    private void close(Member member) {
        if (members.remove(member)) {
            tellRoom(member, (byte) 2);
            try {
                member.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "RoomServer");
        thread.setDaemon(true);
        thread.start();
    }
}
