package com.lanvoro.voice.lib.model.msgv1;

import com.lanvoro.voice.lib.model.msg.base.BaseMessage;

/**
 * Sets the troops' mic mode (0, 1 or 2) and leader mode (0 or 1).
 */
public class ModeSettingReq extends BaseMessage {
    private Byte micMode;
    private Byte leaderMode;

    public ModeSettingReq() {
        super(22);
    }

    public Byte getMicMode() {
        return micMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }
}
