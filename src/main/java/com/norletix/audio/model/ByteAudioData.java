package com.norletix.audio.model;

/**
 * An encoded frame; voiceEncodeType is the codec type (0 AMR, 1 Opus, 3 AAC, 4 AMR-WB).
 */
public class ByteAudioData extends AudioData<byte[]> {
    private byte voiceEncodeType;

    public byte getVoiceEncodeType() {
        return voiceEncodeType;
    }

    public void setVoiceEncodeType(byte voiceEncodeType) {
        this.voiceEncodeType = voiceEncodeType;
    }
}
