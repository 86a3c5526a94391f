package com.lanvoro.voice.lib.model.msgv1;

import com.lanvoro.voice.lib.model.msg.base.BaseResMessage;

/**
 * The troops' modes after a mode setting.
 */
public class ModeSettingRes extends BaseResMessage {
    private Byte micMode;
    private Byte leaderMode;

    public ModeSettingRes() {
        super(23);
    }
}
