package com.norletix.audio.model;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Frames of one speaker waiting to be mixed, oldest first; holds at most 100 (later ones are
 * dropped).
 */
public class ByteAudioCacheData {
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(100);

    public void put(byte[] data) {
        queue.offer(data);
    }

    public byte[] poll() {
        return queue.poll();
    }
}
