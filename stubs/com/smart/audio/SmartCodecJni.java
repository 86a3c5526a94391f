// Stand-in for the native codec library (libsmartvoice): no native code is loaded. Encoders make
// frames whose header and length follow Pcm2AmrRateLevel's tables (AMR: 160 samples a frame,
// AMR-WB: 320), payload being the frame's samples averaged down to one mu-law byte each; other
// types make a length-prefixed frame of the samples; decoders invert them. The resampler is
// linear; echo cancellation, gain and noise suppression pass samples through; voice detection
// says voiced when the block's level passes VAD_LEVEL; OpenSL ES goes through OpenslEs.
package com.smart.audio;

import com.norletix.audio.base.OpenslEs;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SmartCodecJni implements CodecJni {
    static final int VAD_LEVEL = 40;
    private static final int[] AMR_PAYLOAD = {12, 13, 15, 17, 19, 20, 26, 31};
    private static final int[] AMRWB_PAYLOAD = {17, 23, 32, 36, 40, 46, 50, 58, 60};
    private static final int AAC_SAMPLES = 1024;

    private final AtomicLong handles = new AtomicLong();
    private final Map<Long, int[]> resamplers = new ConcurrentHashMap<>();
    private final OpenslEs openslEs = new OpenslEs();
    private int agcLevel;
    private int vadDecision;

    @Override
    public void init(int sampleRate, int aecEnabled, int playRecordMode, int vadEnabled, int agcMode,
                     int aecMode, int nsMode, int delayMs, boolean jniPlayRecordFlag) {
    }

    @Override
    public void close() {
        openslEs.process_opensles_playstop();
        openslEs.process_opensles_recordstop();
        resamplers.clear();
    }

    @Override
    public void ProcessCaptureData(short[] data, int offset, int channels, int voice) {
    }

    @Override
    public void ProcessRenderData(short[] data, int offset) {
    }

    @Override
    public void AGCSetAnalogLevel(int level) {
        agcLevel = level;
    }

    @Override
    public int AGCAnalogLevel() {
        return agcLevel;
    }

    @Override
    public int VADActiveVoice() {
        return vadDecision;
    }

    @Override
    public int VADActiveVoiceRun(short[] pcmData, int num) {
        short[] block = new short[Math.min(num, pcmData.length)];
        System.arraycopy(pcmData, 0, block, 0, block.length);
        vadDecision = AudioDataUtils.computeLevel(block) > VAD_LEVEL ? 1 : 0;
        return vadDecision;
    }

    @Override
    public void bw_run(short[] in, short[] out, int len) {
        System.arraycopy(in, 0, out, 0, Math.min(len, out.length));
    }

    @Override
    public long AMREncodeCreate(int level) {
        return handles.incrementAndGet();
    }

    /**
     * Encodes every whole 160-sample frame of in at the mode modeIndex (0..7).
     */
    @Override
    public int AMREncodeRun(long handle, short[] in, byte[] out, int level, int modeIndex) {
        return encodeFrames(in, out, 160, AMR_PAYLOAD, modeIndex);
    }

    @Override
    public void AMREncodeClose(long handle) {
    }

    @Override
    public long AMRDecodeCreate() {
        return handles.incrementAndGet();
    }

    @Override
    public int AMRDecodeRun(long handle, byte[] in, short[] out, int[] sampleSize) {
        return decodeFrames(in, out, sampleSize, 160, false);
    }

    @Override
    public void AMRDecodeClose(long handle) {
    }

    @Override
    public long AmrwbEncoder_open() {
        return handles.incrementAndGet();
    }

    /**
     * Encodes every whole 320-sample frame of in at the mode modeIndex (0..8).
     */
    @Override
    public int AmrwbEncoder_pcm2amr(long handle, short[] in, byte[] out, int level, int modeIndex) {
        return encodeFrames(in, out, 320, AMRWB_PAYLOAD, modeIndex);
    }

    @Override
    public void AmrwbEncoder_close(long handle) {
    }

    @Override
    public long AmrwbDecoder_open() {
        return handles.incrementAndGet();
    }

    @Override
    public int AmrwbDecoder_amr2pcm(long handle, byte[] in, short[] out, int[] sampleSize) {
        return decodeFrames(in, out, sampleSize, 320, true);
    }

    @Override
    public void AmrwbDecoder_close(long handle) {
    }

    @Override
    public long OpusEncodeCreat(int sampleRate, int channels) {
        return handles.incrementAndGet();
    }

    @Override
    public void OpusEncodeInit(long handle, int bitRate, int complexity) {
    }

    @Override
    public int OpusEncodeRun(long handle, short[] in, byte[] out) {
        return encodePrefixed(in, in.length, out);
    }

    @Override
    public void OpusEncodeClose(long handle) {
    }

    @Override
    public long OpusDecodeCreat(int sampleRate) {
        return handles.incrementAndGet();
    }

    @Override
    public int OpusDecodeRun(long handle, byte[] in, short[] out) {
        return decodePrefixed(in, in.length, out);
    }

    @Override
    public void OpusDecodeClose(long handle) {
    }

    @Override
    public long AACEncoder_open(int sampleRate, int bitRate, int channels, int[] sampleSize) {
        sampleSize[0] = AAC_SAMPLES;
        sampleSize[1] = 2 + AAC_SAMPLES * 2;
        return handles.incrementAndGet();
    }

    @Override
    public int AACEncoder_run(long handle, short[] in, int inLen, byte[] out, int outLen) {
        return encodePrefixed(in, Math.min(inLen, in.length), out);
    }

    @Override
    public void AACEncoder_close(long handle) {
    }

    @Override
    public long AACDecoder_open() {
        return handles.incrementAndGet();
    }

    @Override
    public int AACDecoder_run(long handle, byte[] in, int inLen, int flags, short[] out, int[] info) {
        info[0] = Math.max(decodePrefixed(in, inLen, out), 0);
        return info[0] > 0 ? 0 : -1;
    }

    @Override
    public void AACDecoder_close(long handle) {
    }

    @Override
    public long ResampleCreate(int srcSampleRate, int dstSampleRate) {
        long handle = handles.incrementAndGet();
        resamplers.put(handle, new int[]{srcSampleRate, dstSampleRate});
        return handle;
    }

    /**
     * Linear interpolation from the source to the destination rate; returns the samples written.
     */
    @Override
    public int ResampleRun(long handle, short[] in, int len, short[] out) {
        int[] rates = resamplers.get(handle);
        if (rates == null || len <= 0) {
            return 0;
        }
        int outLen = (int) Math.min((long) len * rates[1] / rates[0], out.length);
        for (int i = 0; i < outLen; i++) {
            double pos = (double) i * rates[0] / rates[1];
            int idx = (int) pos;
            int next = Math.min(idx + 1, len - 1);
            double frac = pos - idx;
            out[i] = (short) Math.round(in[idx] * (1 - frac) + in[next] * frac);
        }
        return outLen;
    }

    @Override
    public void ResampleClose(long handle) {
        resamplers.remove(handle);
    }

    @Override
    public int process_opensles_playstart() {
        return openslEs.process_opensles_playstart();
    }

    @Override
    public void process_opensles_putplaydata(short[] data, int len) {
        openslEs.process_opensles_putplaydata(data, len);
    }

    @Override
    public void process_opensles_playstop() {
        openslEs.process_opensles_playstop();
    }

    @Override
    public void setAudioDataObtain(AudioDataObtain<short[]> obtain) {
        openslEs.setAudioDataObtain(obtain);
    }

    @Override
    public int process_opensles_recordstart() {
        return openslEs.process_opensles_recordstart();
    }

    @Override
    public int process_opensles_getrecorddata(short[] data) {
        return openslEs.process_opensles_getrecorddata(data);
    }

    @Override
    public void process_opensles_recordstop() {
        openslEs.process_opensles_recordstop();
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback callback) {
        openslEs.setAudioDataCallback(callback);
    }

    private static int encodeFrames(short[] in, byte[] out, int frameSamples, int[] payloads, int mode) {
        mode = Math.max(0, Math.min(mode, payloads.length - 1));
        int payload = payloads[mode];
        int written = 0;
        for (int start = 0; start + frameSamples <= in.length && written + payload + 1 <= out.length;
             start += frameSamples) {
            // The header byte follows the AMR storage format, with the mode in bits 3 to 6 and the
            // quality bit set. The payload holds mu-law levels, though, not AMR speech bits, so a
            // standard AMR decoder would not reproduce the audio from these frames.
            out[written++] = (byte) ((mode << 3) | 0x04);
            for (int p = 0; p < payload; p++) {
                int from = start + p * frameSamples / payload;
                int to = start + (p + 1) * frameSamples / payload;
                long sum = 0;
                for (int i = from; i < to; i++) {
                    sum += in[i];
                }
                out[written++] = muLaw((int) (sum / (to - from)));
            }
        }
        return written;
    }

    /**
     * sampleSize[0] gets the bytes read, sampleSize[1] the samples written; returns the latter.
     */
    private static int decodeFrames(byte[] in, short[] out, int[] sampleSize, int frameSamples, boolean wb) {
        int off = 0;
        int samples = 0;
        while (off < in.length && samples + frameSamples <= out.length) {
            int frameLen = wb ? Pcm2AmrRateLevel.getEncodeAudioAmrwbLen(in, off)
                    : Pcm2AmrRateLevel.getEncodeAudioLen(in, off);
            if (frameLen <= 0 || off + frameLen > in.length) {
                break;
            }
            int payload = frameLen - 1;
            for (int i = 0; i < frameSamples; i++) {
                if (payload == 0) {
                    out[samples + i] = 0;
                    continue;
                }
                // Each payload byte holds the mean of its segment; interpolate between centres.
                double pos = (i + 0.5) * payload / frameSamples - 0.5;
                int idx = (int) Math.max(0, Math.floor(pos));
                int next = Math.min(idx + 1, payload - 1);
                double frac = Math.max(0, pos - idx);
                double v = muLawDecode(in[off + 1 + idx]) * (1 - frac) + muLawDecode(in[off + 1 + next]) * frac;
                out[samples + i] = (short) Math.round(v);
            }
            samples += frameSamples;
            off += frameLen;
        }
        if (sampleSize != null) {
            sampleSize[0] = off;
            sampleSize[1] = samples;
        }
        return samples;
    }

    private static int encodePrefixed(short[] in, int n, byte[] out) {
        n = Math.min(n, (out.length - 2) / 2);
        out[0] = (byte) (n >> 8);
        out[1] = (byte) n;
        for (int i = 0; i < n; i++) {
            out[2 + 2 * i] = (byte) in[i];
            out[3 + 2 * i] = (byte) (in[i] >> 8);
        }
        return 2 + 2 * n;
    }

    private static int decodePrefixed(byte[] in, int len, short[] out) {
        if (len < 2) {
            return -1;
        }
        int n = Math.min(((in[0] & 0xFF) << 8) | (in[1] & 0xFF), Math.min((len - 2) / 2, out.length));
        for (int i = 0; i < n; i++) {
            out[i] = (short) ((in[2 + 2 * i] & 0xFF) | (in[3 + 2 * i] << 8));
        }
        return n;
    }

    private static byte muLaw(int sample) {
        double x = Math.max(-1, Math.min(1, sample / 32768.0));
        double y = Math.signum(x) * Math.log1p(255 * Math.abs(x)) / Math.log(256);
        return (byte) Math.round(y * 127);
    }

    private static double muLawDecode(byte b) {
        double y = b / 127.0;
        return Math.signum(y) * (Math.pow(256, Math.abs(y)) - 1) / 255 * 32768;
    }
}
