/*
 * Looks up AMR and AMR-WB frame sizes from the 4-bit frame type held in bits 3 to 6 of each
 * frame's header byte. Each length adds one to the table value for that header byte.
 * getEncodeAudio also copies one whole frame, and other helpers map rate indices to byte counts
 * and sample rates to frame durations.
 */
package com.norletix.audio.codec.utils;

public class Pcm2AmrRateLevel
{

    /**
     * LEVEL_n pairs with rate n in the comments of getBytesPer100Ms.
     */
    public static final float LEVEL_0 = (float) 4.75;
    public static final float LEVEL_1 = (float) 5.15;
    public static final float LEVEL_2 = (float) 5.9;
    public static final float LEVEL_3 = (float) 6.7;
    public static final float LEVEL_4 = (float) 7.4;
    public static final float LEVEL_5 = (float) 7.95;
    public static final float LEVEL_6 = (float) 10.2;
    public static final float LEVEL_7 = (float) 12.2;

    /**
     * 16 entries, so any 4-bit frame type is in range; types 9 to 15 hold 0, which gives a 1-byte
     * frame.
     */
    private static int[]      amrLength  = new int[]
                                      {
        12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0
                                      };

    /**
     * The -1 entries make the computed length 0 for types 10 to 15.
     */
    private static int[]      amrWbLength = new int[]
                                      {
        17, 23, 32, 36, 40, 46, 50, 58, 60, 5, -1, -1, -1, -1, -1, -1, 0
                                      };

    /**
     * Identity table for modes 0 to 8; the encoder passes element 4.
     */
    public static int         amrWbMode[]      = new int[]
                                               {
        0, 1, 2, 3, 4, 5, 6, 7,
        8
                                               };

    /**
     * Valid rates are 0..8, and the result is amrWbLength[rate] + 1. Rates outside that range return
     * -1.
     */
    public static int getAmrwbLenBytesPer100Ms(int rate) {
        if (rate < 0 || rate > 8) {
            return -1;
        }
        // For example, rate 2 gives 32 + 1 = 33.
        return amrWbLength[rate] + 1;
    }

    /**
     * Returns a copy of one frame starting at offset, including the header byte. It returns null
     * for bad input or when fewer than amrLength[type] + 1 bytes remain. A zero entry gives a 1-byte
     * frame.
     */
    public static byte[] getEncodeAudio(byte[] in, final int offset) {
        if (in == null || offset < 0 || offset >= in.length) {
            return null;
        }
        // The mask removes sign extension, so header 0x3C and header 0xBC both give type 7:
        // amrLength[7] = 31, and the frame is 32 bytes.
        int type = (in[offset] >> 3) & 0x0F;
        int frame_len = amrLength[type] + 1;//总长度
        byte[] encData = null;
        if (frame_len > 0 && frame_len <= in.length - offset) {
            encData = new byte[frame_len];
            System.arraycopy(in, offset, encData, 0, encData.length);
        }
        return encData;
    }

    /**
     * No bounds or null checks, so a bad offset throws; types 10 to 15 return 0.
     */
    public static int getEncodeAudioAmrwbLen(byte[] in, final int offset) {
        int type = (in[offset] >> 3) & 0x0F;
        return amrWbLength[type] + 1;//总长度
    }

    /**
     * Unchecked like the AMR-WB variant; for example, type 0 gives 12 + 1 = 13 bytes.
     */
    public static int getEncodeAudioLen(byte[] in, final int offset) {
        int type = (in[offset] >> 3) & 0x0F;
        return amrLength[type] + 1;//总长度
    }

    /**
     * 按照rate获取每100MS的数据长度
     * @param rate 0..7 对应 LEVEL_0..LEVEL_7
     * @return 数据长度，rate无效时返回-1
     */
    public static int getBytesPer100Ms(int rate) {
        // Each value equals amrLength[rate] + 1; for example, rate 6 gives 26 + 1 = 27.
        if (rate == 7) { // 12.2
            return 32;
        } else if (rate == 6) { // 10.2
            return 27;
        } else if (rate == 5) { // 7.95
            return 21;
        } else if (rate == 4) { // 7.4
            return 20;
        } else if (rate == 3) { // 6.7
            return 18;
        } else if (rate == 2) { // 5.9
            return 16;
        } else if (rate == 1) { // 5.15
            return 14;
        } else if (rate == 0) { // 4.75
            return 13;
        } else {
            return -1;
        }
    }

    public static long getPerFrameTime(int sampleRate) {
        // Any rate other than 8000 or 16000 keeps the 20 default.
        long time = 20;
        if (sampleRate == 8000) {
            time = 20;
        } else if (sampleRate == 16000) {
            time = 10;
        }
        return time;
    }
}
