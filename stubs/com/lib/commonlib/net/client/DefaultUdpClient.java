/*
 * Stand-in replacement for the common library's UDP client (com.lib.commonlib.net.client.DefaultUdpClient):
 * a real datagram socket bound to the ConnectionParam address; one datagram is one packet.
 */
package com.lib.commonlib.net.client;

import com.lib.commonlib.net.param.ConnectionParam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.Arrays;

public class DefaultUdpClient extends SocketClient {

    public static final int MAX_DATAGRAM = 65507;

    @Override
    Link open(ConnectionParam param) throws IOException {
        final DatagramSocket socket = new DatagramSocket();
        try {
            socket.connect(new InetSocketAddress(param.getHost(), param.getPort()));
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw new IOException(e);
        }
        return new Link() {
            private final byte[] buffer = new byte[MAX_DATAGRAM];

            @Override
            public byte[] read() throws IOException {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                while (true) {
                    try {
                        socket.receive(datagram);
                        return Arrays.copyOf(buffer, datagram.getLength());
                    } catch (PortUnreachableException e) {
                        // no one listens there yet; datagrams may still come later
                    }
                }
            }

            @Override
            public void write(byte[] packet) throws IOException {
                socket.send(new DatagramPacket(packet, packet.length));
            }

            @Override
            public void close() {
                socket.close();
            }
        };
    }
}
