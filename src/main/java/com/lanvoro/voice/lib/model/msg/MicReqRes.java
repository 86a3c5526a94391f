/*
 * Response of id 6 holding a boxed micType, null unless set, beside the base result.
 */
package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.msg.base.BaseResMessage;

public class MicReqRes extends BaseResMessage {
    private Byte micType;

    public MicReqRes() {
        super(6);
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }
}
