package com.lanvoro.voice.lib.service;

import com.norletix.audio.interfaces.VolumeCallback;

/**
 * Passes the speaking levels of the room's users to the callback the app set.
 */
class VolumeListener implements VolumeCallback {
    private final VoiceServiceImpl service;

    VolumeListener(VoiceServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onVolume(String context, int level) {
        VolumeCallback callback = service.volumeCallback;
        if (callback != null) {
            callback.onVolume(context, level);
        }
    }
}
