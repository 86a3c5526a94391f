package com.norletix.audio.constants;

import java.nio.charset.StandardCharsets;

public class AudioConstants {
    /**
     * File headers written before the first frame of an AMR (8000 Hz) and AMR-WB (16000 Hz) file.
     */
    public static final byte[] AMR_HEAD = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] AMR_HEAD_WB = "#!AMR-WB\n".getBytes(StandardCharsets.US_ASCII);
}
