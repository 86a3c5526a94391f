package com.norletix.audio.interfaces;

/**
 * Jitter buffer over handles: put timestamped packets, get the one due at the current tick.
 */
public interface JitterBuffer {

    class JitterBufferPackage {
        public byte[] data;
        public int len;
        public int timestamp;
        public int span;
    }

    long audio_buffer_init(int frameSize);

    /**
     * request 0 sets the maximum buffered span from value[0].
     */
    void audio_buffer_ctl(long handle, int request, int[] value);

    void audio_buffer_destroy(long handle);

    void audio_buffer_put(long handle, JitterBufferPackage packet);

    /**
     * Copies the due packet into packet.data and sets packet.len; 0 on success.
     */
    int audio_buffer_get(long handle, JitterBufferPackage packet, int desiredSpan, int[] startOffset);

    int audio_buffer_update_delay(long handle, JitterBufferPackage packet, int[] startOffset);

    void audio_buffer_tick(long handle);
}
