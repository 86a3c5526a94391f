package com.lanvoro.voice.lib.audio;

import com.norletix.audio.model.ByteAudioData;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Received frames to fill; a frame goes back once it is decoded. A reused frame keeps the values
 * it last held until they are set again.
 */
public class AudioDataPool {
    private static final int MAX_FREE = 200;
    private final ConcurrentLinkedQueue<ByteAudioData> free = new ConcurrentLinkedQueue<>();

    public ByteAudioData obtain() {
        ByteAudioData data = free.poll();
        return data != null ? data : new ByteAudioData();
    }

    void recycle(ByteAudioData data) {
        if (free.size() < MAX_FREE) {
            free.offer(data);
        }
    }
}
