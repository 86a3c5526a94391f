package com.lanvoro.voice.lib.speech;

import android.util.Base64;

public class Base64Encoder {

    /**
     * Standard Base64 with padding and no line breaks.
     */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
