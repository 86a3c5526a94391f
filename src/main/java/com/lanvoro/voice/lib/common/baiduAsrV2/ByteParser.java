package com.lanvoro.voice.lib.common.baiduAsrV2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts a stream of frames (4-byte big-endian length, then that many bytes) into frame bodies. A
 * frame split across reads is kept until its remaining bytes arrive.
 */
public class ByteParser {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public List<byte[]> readAll(byte[] buf, int offset, int len) {
        pending.write(buf, offset, len);
        byte[] data = pending.toByteArray();
        List<byte[]> frames = new ArrayList<>();
        int pos = 0;
        while (data.length - pos >= 4) {
            int size = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                    | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            if (data.length - pos - 4 < size) {
                break;
            }
            frames.add(Arrays.copyOfRange(data, pos + 4, pos + 4 + size));
            pos += 4 + size;
        }
        pending.reset();
        pending.write(data, pos, data.length - pos);
        return frames;
    }
}
