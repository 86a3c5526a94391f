/*
 * Stand-in for the native gender-recognition library's binding (resampler, per-frame voice
 * detection, stream recognition): plain Java computing from its input, loading no native library
 * and reading no model. Voice detection passes a frame whose mean level reaches VAD_LEVEL;
 * recognition estimates the block's pitch by autocorrelation and answers MALE below 165 Hz,
 * else FEMALE.
 */
package com.quadatra.speech.recognition.jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RecognitonJniManager {
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    static final int VAD_LEVEL = 300;

    private static final RecognitonJniManager INSTANCE = new RecognitonJniManager();
    private final AtomicLong nextHandle = new AtomicLong(1);
    private final Map<Long, int[]> resamplers = new ConcurrentHashMap<>();
    private volatile long recognitionHandle;

    public static RecognitonJniManager getInstance() {
        return INSTANCE;
    }

    /** Returns the recognizer handle, created on the first call; the model path is not read. */
    public synchronized long getHandler(String modelPath) {
        if (recognitionHandle == 0) {
            recognitionHandle = nextHandle.getAndIncrement();
        }
        return recognitionHandle;
    }

    public long gender_resample_init(int inRate, int outRate) {
        long handle = nextHandle.getAndIncrement();
        resamplers.put(handle, new int[]{inRate, outRate});
        return handle;
    }

    /** Linear interpolation of len input samples; returns the number of samples written. */
    public int gender_resample_run(long handle, short[] in, int len, short[] out) {
        int[] rates = resamplers.get(handle);
        if (rates == null || len <= 0) {
            return 0;
        }
        int count = (int) Math.min(out.length, (long) len * rates[1] / rates[0]);
        for (int i = 0; i < count; i++) {
            double pos = (double) i * rates[0] / rates[1];
            int j = (int) pos;
            double frac = pos - j;
            int next = Math.min(j + 1, len - 1);
            out[i] = (short) Math.round(in[j] * (1 - frac) + in[next] * frac);
        }
        return count;
    }

    public void gender_resample_close(long handle) {
        resamplers.remove(handle);
    }

    /** Copies the frame to out; returns 1 when it is voiced, else 0. */
    public int gender_recognition_frame_vad(short[] in, short[] out) {
        long sum = 0;
        for (short s : in) {
            sum += Math.abs(s);
        }
        System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
        return in.length > 0 && sum / in.length >= VAD_LEVEL ? 1 : 0;
    }

    /** Decides the gender from the pitch of len samples at sampleRate; -1 for a bad handle. */
    public int gender_recognition_stream(long handle, short[] data, int len, int sampleRate) {
        if (handle == 0 || handle != recognitionHandle) {
            return -1;
        }
        int minLag = sampleRate / 400;
        int maxLag = Math.min(sampleRate / 60, len - 1);
        int bestLag = maxLag;
        double best = Double.NEGATIVE_INFINITY;
        for (int lag = minLag; lag <= maxLag; lag++) {
            double r = 0;
            for (int i = 0; i + lag < len; i++) {
                r += (double) data[i] * data[i + lag];
            }
            if (r > best) {
                best = r;
                bestLag = lag;
            }
        }
        return (double) sampleRate / bestLag < 165 ? MALE : FEMALE;
    }
}
