/*
 * Message of id 16 carrying a list of MicInfo users; the list is stored as given, so null stays
 * null.
 */
package com.lanvoro.voice.lib.model.msg;

import com.lanvoro.voice.lib.model.MicInfo;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

import java.util.List;

public class MicQueryListRes extends BaseMessage {
    private List<MicInfo> micInfoList;

    public MicQueryListRes() {
        super(16);
    }

    public void setMicInfoList(List<MicInfo> micInfoList) {
        this.micInfoList = micInfoList;
    }
}
