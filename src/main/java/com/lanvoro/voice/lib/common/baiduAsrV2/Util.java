package com.lanvoro.voice.lib.common.baiduAsrV2;

public class Util {

    /**
     * The 4-byte big-endian length prefix of a frame.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
