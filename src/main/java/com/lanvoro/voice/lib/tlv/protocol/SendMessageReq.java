/*
 * One signal class, code 5, carries both voice and text frames. AudioDataListener fills every
 * field for voice. MessageBuilder sets only msgType, room, user and body for text. MessageDecoder
 * turns received frames with a nonzero msgType into MultiMessage.
 */
package com.lanvoro.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * A frame to the room's other members: msgType 0 is voice (UDP), others text (msgBody in UTF-8).
 */
@TlvMsg(msgCode = 5)
public class SendMessageReq extends TlvSignal {
    /**
     * 0 for voice, and 1 from MessageBuilder for text. MessageDecoder treats any nonzero value as
     * text.
     */
    @TlvField(tag = 1)
    private Byte msgType;
    @TlvField(tag = 2)
    private String roomId;
    @TlvField(tag = 3)
    private String userId;
    /**
     * Sample rate and encode type are set only for voice frames and stay null in text frames from
     * MessageBuilder.
     */
    @TlvField(tag = 4)
    private Integer sampleRate;
    @TlvField(tag = 5)
    private Byte voiceEncodeType;
    @TlvField(tag = 6)
    private Long timestemp;
    /**
     * Carried as a string; AudioDataListener converts the frame's number with String.valueOf.
     */
    @TlvField(tag = 7)
    private String agvPower;
    /**
     * Encoded audio for voice, UTF-8 text for text frames. The setter stores the array it is
     * given.
     */
    @TlvField(tag = 8)
    private byte[] msgBody;

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Integer sampleRate) {
        this.sampleRate = sampleRate;
    }

    public Byte getVoiceEncodeType() {
        return voiceEncodeType;
    }

    public void setVoiceEncodeType(Byte voiceEncodeType) {
        this.voiceEncodeType = voiceEncodeType;
    }

    public Long getTimestemp() {
        return timestemp;
    }

    public void setTimestemp(Long timestemp) {
        this.timestemp = timestemp;
    }

    public String getAgvPower() {
        return agvPower;
    }

    public void setAgvPower(String agvPower) {
        this.agvPower = agvPower;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
    }
}
