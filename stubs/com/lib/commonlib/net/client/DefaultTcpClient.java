/*
 * Stand-in replacement for the common library's TCP client (com.lib.commonlib.net.client.DefaultTcpClient):
 * a real socket to the ConnectionParam address; the stream is cut into packets by the big-endian
 * 4-byte length (whole packet, header included) that every packet starts with.
 */
package com.lib.commonlib.net.client;

import com.lib.commonlib.net.param.ConnectionParam;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DefaultTcpClient extends SocketClient {

    static final int CONNECT_TIMEOUT_MS = 10000;

    @Override
    Link open(ConnectionParam param) throws IOException {
        final Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(param.getHost(), param.getPort()), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final OutputStream out = socket.getOutputStream();
        return new Link() {
            @Override
            public byte[] read() throws IOException {
                return readPacket(in);
            }

            @Override
            public void write(byte[] packet) throws IOException {
                out.write(packet);
                out.flush();
            }

            @Override
            public void close() {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        };
    }

    /**
     * The next packet of the stream, its length field included; null at the stream's end.
     */
    public static byte[] readPacket(DataInputStream in) throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 4) {
            throw new IOException("bad packet length " + length);
        }
        byte[] packet = new byte[length];
        packet[0] = (byte) (length >>> 24);
        packet[1] = (byte) (length >>> 16);
        packet[2] = (byte) (length >>> 8);
        packet[3] = (byte) length;
        in.readFully(packet, 4, length - 4);
        return packet;
    }
}
