/*
 * One process-wide instance: callers set the CodecJni, and optionally the CodecParam, and then
 * call init, which builds the codec only when a CodecJni is present and no codec exists yet.
 * getAudioCodec returns null before that and after release.
 */
package com.norletix.audio.codec;

import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.interfaces.CodecJni;

/**
 * The shared codec: holds the CodecParam and CodecJni, builds the AudioCodecImpl in init() and
 * closes it in release().
 */
public class CodecManager {
    private static final CodecManager INSTANCE = new CodecManager();

    private CodecParam codecParam = new CodecParam();
    private CodecJni codecJni;
    private AudioCodecImpl audioCodec;
    /**
     * Name of the native library that a real device loads for CodecJni.
     */
    private String jniSoName;

    public static CodecManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        // Returns without change both when a codec is already built, so repeated init calls keep
        // the first one, and when no CodecJni was set, leaving getAudioCodec null.
        if (audioCodec != null || codecJni == null) {
            return;
        }
        audioCodec = new AudioCodecImpl(codecJni);
        audioCodec.setParams(codecParam);
        audioCodec.init();
    }

    public synchronized void release() {
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
        // Clearing codecJni too means a later init does nothing until setCodecJni is called again.
        codecJni = null;
    }

    public CodecParam getCodecParam() {
        return codecParam;
    }

    public void setCodecParam(CodecParam codecParam) {
        this.codecParam = codecParam;
    }

    public CodecJni getCodecJni() {
        return codecJni;
    }

    public void setCodecJni(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    public AudioCodecImpl getAudioCodec() {
        return audioCodec;
    }

    public void setJniSoName(String jniSoName) {
        this.jniSoName = jniSoName;
    }
}
