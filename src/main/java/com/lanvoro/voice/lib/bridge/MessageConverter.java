/*
 * Looks up the page message class registered for a received v1 signal's exact runtime class. It
 * then copies the fields by writing the signal to JSON and reading that JSON back as the page
 * class. A TroopsListResp also has its user list, which is held as JSON text, parsed into
 * UserMicInfo objects and set on the result.
 */
package com.lanvoro.voice.lib.bridge;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.renvatec.tlv.v1.TlvSignal;
import com.lanvoro.voice.lib.model.msg.MicReqRes;
import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.model.msgv1.GetTroopsListRes;
import com.lanvoro.voice.lib.model.msgv1.LoginRes;
import com.lanvoro.voice.lib.model.msgv1.ModeSettingRes;
import com.lanvoro.voice.lib.model.msgv1.MultiMessage;
import com.lanvoro.voice.lib.model.msgv1.UserMicInfo;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginResp;
import com.lanvoro.voice.lib.tlv.protocolv1.MicStateResp;
import com.lanvoro.voice.lib.tlv.protocolv1.ModeResp;
import com.lanvoro.voice.lib.tlv.protocolv1.info.TroopsListResp;
import com.lanvoro.voice.lib.tlv.protocolv1.message.TextMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns received v1 signals into the page's messages. Page messages and signals name their
 * fields alike, so the fields are carried over through JSON.
 */
class MessageConverter {

    /**
     * Keyed by exact class, so a subclass of a listed signal finds no entry and converts to null.
     */
    private static final Map<Class<?>, Class<?>> PAGE_TYPES = new HashMap<>();

    static {
        PAGE_TYPES.put(LoginResp.class, LoginRes.class);
        PAGE_TYPES.put(MicStateResp.class, MicReqRes.class);
        PAGE_TYPES.put(ModeResp.class, ModeSettingRes.class);
        PAGE_TYPES.put(TroopsListResp.class, GetTroopsListRes.class);
        PAGE_TYPES.put(TextMessage.class, MultiMessage.class);
    }

    /**
     * Null for a signal the page has no message for.
     */
    BaseMessage convert(TlvSignal signal) {
        Class<?> pageType = PAGE_TYPES.get(signal.getClass());
        if (pageType == null) {
            return null;
        }
        BaseMessage message = (BaseMessage) DataJsonTranslation.jsonToObject(DataJsonTranslation.objectToJson(signal), pageType);
        // The user list is parsed on its own as a JSON array of UserMicInfo; when it is null,
        // setUsers is skipped and users stay as the JSON copy left them.
        if (signal instanceof TroopsListResp && ((TroopsListResp) signal).getUserList() != null) {
            UserMicInfo[] users = DataJsonTranslation.jsonToObject(((TroopsListResp) signal).getUserList(), UserMicInfo[].class);
            ((GetTroopsListRes) message).setUsers(Arrays.asList(users));
        }
        return message;
    }
}
