/*
 * Stand-in replacement for the common library's byte helper (com.lib.commonlib.utils.bytes.ByteTools).
 */
package com.lib.commonlib.utils.bytes;

public class ByteTools {

    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
