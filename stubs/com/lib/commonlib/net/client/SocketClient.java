/*
 * Part of the stand-in replacement for the common library's network clients
 * (com.lib.commonlib.net.client): what the TCP and UDP clients share. Each connection reads on its
 * own thread and writes on another; callbacks come from those threads.
 */
package com.lib.commonlib.net.client;

import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.MLog;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

abstract class SocketClient implements IConnect<NetMessage> {

    /** One open socket. */
    interface Link {
        /** Blocks for the next packet; null when the peer closed. */
        byte[] read() throws IOException;

        void write(byte[] packet) throws IOException;

        void close();
    }

    private ConnectionParam param;
    private volatile IConnectCallBack<NetMessage> callBack;
    private Session session;

    abstract Link open(ConnectionParam param) throws IOException;

    @Override
    public synchronized void connect() {
        if (session == null) {
            session = new Session(param);
            Thread reader = new Thread(session, getClass().getSimpleName() + "-read");
            reader.setDaemon(true);
            reader.start();
        }
    }

    @Override
    public void disConnect() {
        Session s;
        synchronized (this) {
            s = session;
        }
        if (s != null) {
            drop(s);
        }
    }

    /** Closes s if it is still the current session; false when it was not. */
    private boolean drop(Session s) {
        synchronized (this) {
            if (session != s) {
                return false;
            }
            session = null;
        }
        s.close();
        return true;
    }

    @Override
    public synchronized boolean isConnected() {
        return session != null && session.link != null;
    }

    @Override
    public void sendData(NetMessage data) {
        final byte[] packet = data.getBytes();
        final Session s;
        synchronized (this) {
            s = session;
        }
        if (s == null || s.link == null) {
            report(false, packet);
            return;
        }
        try {
            s.writer.execute(new Runnable() {
                @Override
                public void run() {
                    boolean ok;
                    try {
                        s.link.write(packet);
                        ok = true;
                    } catch (IOException e) {
                        ok = false;
                    }
                    report(ok, packet);
                }
            });
        } catch (RejectedExecutionException e) {
            report(false, packet);
        }
    }

    @Override
    public void setConfigParam(ConnectionParam param) {
        this.param = param;
    }

    @Override
    public ConnectionParam getConnectionParam() {
        return param;
    }

    @Override
    public void setConnectCallBack(IConnectCallBack<NetMessage> callBack) {
        this.callBack = callBack;
    }

    private void report(boolean success, byte[] packet) {
        IConnectCallBack<NetMessage> cb = callBack;
        if (cb != null) {
            cb.onSend(success, new NetMessage(packet));
        }
    }

    private void status(int state) {
        IConnectCallBack<NetMessage> cb = callBack;
        if (cb != null) {
            cb.onConnectionStatus(new ConnectionState(state));
        }
    }

    private class Session implements Runnable {

        final ConnectionParam param;
        final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, SocketClient.this.getClass().getSimpleName() + "-write");
                thread.setDaemon(true);
                return thread;
            }
        });
        volatile Link link;
        volatile boolean closed;

        Session(ConnectionParam param) {
            this.param = param;
        }

        @Override
        public void run() {
            Link l;
            try {
                l = open(param);
            } catch (IOException | RuntimeException e) {
                if (drop(this)) {
                    status(ConnectionState.CONNECT_FAILED);
                }
                return;
            }
            link = l;
            if (closed) {
                l.close();
                return;
            }
            status(ConnectionState.CONNECTED);
            try {
                byte[] packet;
                while ((packet = l.read()) != null) {
                    IConnectCallBack<NetMessage> cb = callBack;
                    if (cb != null) {
                        cb.onReceive(new NetMessage(packet));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // reported below unless disConnect() closed the socket
                MLog.i(getClass().getSimpleName() + " read ended: " + e);
            }
            if (drop(this)) {
                status(ConnectionState.CONNECTION_LOST);
            }
        }

        /** The socket closes after the writes queued before it have gone out. */
        void close() {
            closed = true;
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    Link l = link;
                    if (l != null) {
                        l.close();
                    }
                }
            });
            writer.shutdown();
        }
    }
}
