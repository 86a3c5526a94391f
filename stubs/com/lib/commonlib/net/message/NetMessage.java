/*
 * Stand-in replacement for the common library's network message (com.lib.commonlib.net.message.NetMessage):
 * the bytes of one packet.
 */
package com.lib.commonlib.net.message;

public class NetMessage {

    private byte[] bytes;

    public NetMessage() {
    }

    public NetMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Refills this message with another packet. */
    public void fromData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
