// Stand-in for the native jitter buffer behind JitterBuffer: per handle, packets are kept in
// timestamp order and handed out oldest first; late ones (not newer than the last handed out) are
// dropped, and past the span set by request 0 the oldest are dropped.
package com.norletix.audio.buffer;

import com.norletix.audio.interfaces.JitterBuffer;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NativeJitterBuffer implements JitterBuffer {
    private static class State {
        final TreeMap<Integer, byte[]> packets = new TreeMap<>();
        int maxSpan;
        int span;
        Integer last;
    }

    private final AtomicLong handles = new AtomicLong();
    private final Map<Long, State> states = new ConcurrentHashMap<>();

    @Override
    public long audio_buffer_init(int frameSize) {
        long handle = handles.incrementAndGet();
        State state = new State();
        state.maxSpan = frameSize * 10;
        states.put(handle, state);
        return handle;
    }

    @Override
    public void audio_buffer_ctl(long handle, int request, int[] value) {
        State state = states.get(handle);
        if (state != null && request == 0) {
            state.maxSpan = value[0];
        }
    }

    @Override
    public void audio_buffer_destroy(long handle) {
        states.remove(handle);
    }

    @Override
    public void audio_buffer_put(long handle, JitterBufferPackage packet) {
        State state = states.get(handle);
        if (state == null || (state.last != null && packet.timestamp <= state.last)) {
            return;
        }
        byte[] data = new byte[packet.len];
        System.arraycopy(packet.data, 0, data, 0, packet.len);
        byte[] old = state.packets.put(packet.timestamp, data);
        state.span += data.length - (old == null ? 0 : old.length);
        while (state.span > state.maxSpan && !state.packets.isEmpty()) {
            state.span -= state.packets.pollFirstEntry().getValue().length;
        }
    }

    @Override
    public int audio_buffer_get(long handle, JitterBufferPackage packet, int desiredSpan, int[] startOffset) {
        State state = states.get(handle);
        Map.Entry<Integer, byte[]> first = state == null ? null : state.packets.pollFirstEntry();
        if (first == null) {
            packet.len = 0;
            return 1;
        }
        state.span -= first.getValue().length;
        state.last = first.getKey();
        packet.len = Math.min(first.getValue().length, Math.min(desiredSpan, packet.data.length));
        System.arraycopy(first.getValue(), 0, packet.data, 0, packet.len);
        packet.timestamp = first.getKey();
        return 0;
    }

    @Override
    public int audio_buffer_update_delay(long handle, JitterBufferPackage packet, int[] startOffset) {
        return 0;
    }

    @Override
    public void audio_buffer_tick(long handle) {
    }
}
