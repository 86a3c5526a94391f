/*
 * Checks that AudioCodecImpl sends each codec type to its own CodecJni calls, and that before init
 * it answers -1 without touching CodecJni. It does this with a dynamic proxy that records the name
 * of every method called. A second test checks the frame lengths Pcm2AmrRateLevel derives from AMR
 * and AMR-WB header bytes.
 */
package com.norletix.audio.codec;

import static org.junit.Assert.assertEquals;

import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecImplTest {

    @Test
    public void routesEachTypeToItsNativeCallsAndRefusesBeforeInit() {
        List<String> calls = new ArrayList<>();
        // The proxy records each method name and returns 9 for long results, 0 for int results and
        // null otherwise.
        CodecJni jni = (CodecJni) Proxy.newProxyInstance(CodecJni.class.getClassLoader(),
                new Class[]{CodecJni.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Class<?> r = method.getReturnType();
                    return r == long.class ? (Object) 9L : r == int.class ? (Object) 0 : null;
                });
        AudioCodecImpl codec = new AudioCodecImpl(jni);
        codec.setParams(new CodecParam());
        short[] pcm = new short[160];
        byte[] enc = new byte[64];

        // Before init every entry point returns -1 and no native call is made.
        assertEquals(-1, codec.createEncodeHandle(0, 1));
        assertEquals(-1, codec.encoder(9, 0, pcm, enc, 7));
        assertEquals(-1, codec.createDecodeHandle(0));
        assertEquals(-1, codec.decode(9, 0, enc, pcm));
        assertEquals(-1, codec.resampleInit(16000, 8000));
        assertEquals(List.of(), calls);

        codec.init();
        // Calls made by init itself are cleared so only the per-type calls are compared.
        calls.clear();
        // Types run in the order 0, 1, 3, 4, 2: 0 maps to AMR, 1 to Opus (whose encoder also gets
        // an init call), 3 to AAC and 4 to AMR-WB, while type 2 adds no calls at all.
        for (int type : new int[]{0, 1, 3, 4, 2}) {
            codec.createEncodeHandle(type, 1);
            codec.encoder(9, type, pcm, enc, 7);
            codec.createDecodeHandle(type);
            codec.decode(9, type, enc, pcm);
        }
        assertEquals(Arrays.asList(
                "AMREncodeCreate", "AMREncodeRun", "AMRDecodeCreate", "AMRDecodeRun",
                "OpusEncodeCreat", "OpusEncodeInit", "OpusEncodeRun", "OpusDecodeCreat", "OpusDecodeRun",
                "AACEncoder_open", "AACEncoder_run", "AACDecoder_open", "AACDecoder_run",
                "AmrwbEncoder_open", "AmrwbEncoder_pcm2amr", "AmrwbDecoder_open", "AmrwbDecoder_amr2pcm"), calls);
        // Type 2 still gets -1 after init.
        assertEquals(-1, codec.createDecodeHandle(2));
    }

    @Test
    public void amrFrameLengthsFollowTheHeaderMode() {
        byte[] frames = new byte[40];
        // Header byte 60, mode 7 with bit 0x04 set, gives a 32-byte frame, counted with the header
        // byte.
        frames[0] = (byte) ((7 << 3) | 0x04);
        assertEquals(32, Pcm2AmrRateLevel.getEncodeAudio(frames, 0).length);
        assertEquals(32, Pcm2AmrRateLevel.getEncodeAudioLen(frames, 0));
        frames[30] = frames[0];
        // A 32-byte frame starting at 30 would run past the 40-byte array, so no frame is
        // returned.
        assertEquals(null, Pcm2AmrRateLevel.getEncodeAudio(frames, 30));
        // 8 << 3 is 64, mode 8 without 0x04, which gives a 6-byte frame.
        frames[10] = (byte) (8 << 3);
        assertEquals(6, Pcm2AmrRateLevel.getEncodeAudio(frames, 10).length);
        frames[0] = (byte) ((8 << 3) | 0x04);
        // Read as AMR-WB, mode 8 gives 61 bytes; mode 9 for AMR-WB and mode 8 for AMR both give
        // -1.
        assertEquals(61, Pcm2AmrRateLevel.getEncodeAudioAmrwbLen(frames, 0));
        assertEquals(61, Pcm2AmrRateLevel.getAmrwbLenBytesPer100Ms(8));
        assertEquals(-1, Pcm2AmrRateLevel.getAmrwbLenBytesPer100Ms(9));
        assertEquals(32, Pcm2AmrRateLevel.getBytesPer100Ms(7));
        assertEquals(-1, Pcm2AmrRateLevel.getBytesPer100Ms(8));
    }
}
