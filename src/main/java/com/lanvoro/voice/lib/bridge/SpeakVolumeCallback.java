package com.lanvoro.voice.lib.bridge;

import com.norletix.audio.interfaces.VolumeCallback;

/**
 * Passes the engine's speaking levels to the volume callback the page's host set.
 */
class SpeakVolumeCallback implements VolumeCallback {

    private final VoiceServiceImpl service;

    SpeakVolumeCallback(VoiceServiceImpl service) {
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
