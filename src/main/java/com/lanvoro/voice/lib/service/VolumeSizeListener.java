package com.lanvoro.voice.lib.service;

import com.norletix.audio.interfaces.VolumeSizeCallback;

/**
 * Passes the level of the local recording to the callback the app set.
 */
class VolumeSizeListener implements VolumeSizeCallback {
    private final VoiceServiceImpl service;

    VolumeSizeListener(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onVolumeSize(int level) {
        VolumeSizeCallback callback = service.volumeSizeCallback;
        if (callback != null) {
            callback.onVolumeSize(level);
        }
    }
}
