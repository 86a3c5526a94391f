/*
 * Sends each audio call name to one AudioManager method and always answers Lua with an empty
 * string. Lua therefore learns any result only from later events.
 */
package org.cocos2dx.lua;

/**
 * The IM voice calls, passed to the activity's AudioManager; results reach Lua as its events.
 */
class HandleAudio implements IHandler {
    @Override
    public String handle(AppInterface ai, String funName, final String arg01, String arg02) throws Exception {
        final AudioManager audio = ai._activity.audioManager;
        if (AudioManager.CALL_AUDIO_SDK_LOGIN.equals(funName)) {
            // The permission check runs, but login is called straight after it, not from a
            // callback.
            GtVoicePermissionHelper.checkPermissionAllGranted(ai._activity);
            audio.login(arg01, arg02);
        } else if (AudioManager.CALL_AUDIO_SDK_LOGOUT.equals(funName)) {
            audio.logout();
        } else if (AudioManager.CALL_AUDIO_SET_PATH.equals(funName)) {
            audio.setAudioPath(arg01);
        } else if (AudioManager.CALL_AUDIO_START_RECORD.equals(funName)) {
            // 录音时请求权限; without them no recording starts
            PermissionUtils.getInstance().checkPermission(ai._activity, PermissionUtils.AUDIO, new PermissionUtils.PermissionCallBack() {
                @Override
                public void onSuccess() {
                    audio.startRecord(arg01);
                }

                @Override
                public void onFailed() {
                    // On refusal, Lua gets the record-start event with an empty first argument and
                    // "false" as its second.
                    AppInterface.jsonCallbackRunGL(AudioManager.FUN_EVENT_AUDIO_RECORD_START, "", "false");
                }
            });
        } else if (AudioManager.CALL_AUDIO_END_RECORD.equals(funName)) {
            audio.endRecord();
        } else if (AudioManager.CALL_AUDIO_BUILD_MSG.equals(funName)) {
            audio.buildAudioMsg(arg01);
        } else if (AppInterface.CALL_AUDIO_PLAY.equals(funName)) {
            audio.play(arg01);
        } else if (AppInterface.CALL_AUDIO_STOP.equals(funName)) {
            audio.stop();
        }
        // A name that matches no branch does nothing.
        return "";
    }
}
