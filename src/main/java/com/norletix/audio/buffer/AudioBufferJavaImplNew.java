package com.norletix.audio.buffer;

import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Java receive buffer: one AudioSortCache per speaking user (context); each getData() takes one
 * frame per user, decodes it with CodecManager's codec and mixes the users into one block (null when
 * nobody has a frame due).
 */
public class AudioBufferJavaImplNew implements IAudioBuffer<ByteAudioData, short[], ByteAudioData, AudioParam> {
    private final Map<String, AudioSortCache> caches = new ConcurrentHashMap<>();
    /**
     * Per user: decode handle and the codec type it was made for.
     */
    private final Map<String, long[]> decoders = new ConcurrentHashMap<>();
    /**
     * Frames sent without a timestamp are ordered by arrival.
     */
    private final AtomicLong arrival = new AtomicLong();
    private final short[] decoded = new short[8192];

    @Override
    public void init() {
    }

    @Override
    public synchronized void release() {
        for (String context : decoders.keySet()) {
            destroyDecoder(context);
        }
        caches.clear();
    }

    @Override
    public void cache(ByteAudioData data) {
        addData(data);
    }

    @Override
    public void addBuffer(String context) {
        caches.putIfAbsent(context, new AudioSortCache());
    }

    @Override
    public synchronized void removeBuffer(String context) {
        caches.remove(context);
        destroyDecoder(context);
    }

    @Override
    public void addData(ByteAudioData data) {
        if (data == null || data.getContext() == null || data.getData() == null) {
            return;
        }
        if (data.getTimeStamp() == 0) {
            data.setTimeStamp(arrival.incrementAndGet());
        }
        addBuffer(data.getContext());
        caches.get(data.getContext()).add(data);
    }

    @Override
    public synchronized short[] getData() {
        AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
        if (codec == null) {
            return null;
        }
        int[] mix = null;
        int mixLength = 0;
        for (Map.Entry<String, AudioSortCache> entry : caches.entrySet()) {
            ByteAudioData frame = entry.getValue().get();
            if (frame == null) {
                continue;
            }
            int type = frame.getVoiceEncodeType();
            long[] decoder = decoders.get(entry.getKey());
            if (decoder == null || decoder[1] != type) {
                destroyDecoder(entry.getKey());
                decoder = new long[]{codec.createDecodeHandle(type), type};
                decoders.put(entry.getKey(), decoder);
            }
            int count = codec.decode(decoder[0], type, frame.getData(), decoded);
            onDecoded(frame);
            if (count <= 0) {
                continue;
            }
            if (mix == null) {
                mix = new int[decoded.length];
            }
            float scale = volumeOf(entry.getKey());
            for (int i = 0; i < count; i++) {
                mix[i] += Math.round(decoded[i] * scale);
            }
            mixLength = Math.max(mixLength, count);
        }
        if (mixLength == 0) {
            return null;
        }
        short[] block = new short[mixLength];
        for (int i = 0; i < mixLength; i++) {
            block[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
        }
        return block;
    }

    @Override
    public void setParam(AudioParam param) {
    }

    @Override
    public ByteAudioData obtain() {
        return new ByteAudioData();
    }

    /**
     * How loud the user is in the mix: 1 leaves the samples as they are, 0 silences them.
     */
    protected float volumeOf(String context) {
        return 1f;
    }

    /**
     * The frame has been decoded and is no longer needed.
     */
    protected void onDecoded(ByteAudioData frame) {
    }

    private void destroyDecoder(String context) {
        long[] decoder = decoders.remove(context);
        AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
        if (decoder != null && codec != null) {
            codec.destroyDecodeHandle(decoder[0], (int) decoder[1]);
        }
    }
}
