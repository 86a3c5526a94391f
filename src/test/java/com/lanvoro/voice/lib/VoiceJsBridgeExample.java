/*
 * Runs one scripted session through VoiceJsBridge the way a page would, printing every call into
 * the page, against a RoomServer on the port EnvConfig gives. After init reports onStatus, alice
 * logs into room1, takes the mic and sends a text, records a short clip from the emulated
 * microphone, plays the file back by its path, then logs out. Each step waits for its answer on
 * the Page before the next is sent, and the bridge, lib and server are released at the end.
 */
package com.lanvoro.voice.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lib.commonlib.CommonLib;
import com.lanvoro.voice.lib.env.EnvConfig;
import com.lanvoro.voice.server.RoomServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;


/**
 * The library example (README): a page's script drives VoiceJsBridge in a WebView against the v0
 * room server stand-in on loopback, and each call into the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJsBridgeExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants no permissions on its own, so RECORD_AUDIO is granted before the
        // bridge needs the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CommonLib.getInstance().init(app);
        // Installed before any recording starts, so every microphone read gets the tone.
        speakIntoMicrophone();
        // Bound to EnvConfig's port, not a free one, so the bridge finds it without the
        // voice.online.port property the tests set.
        RoomServer server = new RoomServer(EnvConfig.getInstance().getPort());
        System.out.println("room server stand-in on 127.0.0.1:" + server.getTcpPort());

        VoiceJsBridge bridge = new VoiceJsBridge();
        QuadaTraLib lib = new QuadaTraLib();
        Page page = new Page(app, true);
        bridge.config(page, lib);

        System.out.println("page -> init");
        bridge.init("demoApp", "{\"version\":0,\"env\":0,\"sampleSize\":8000,\"audioFormat\":1}");
        page.waitFor("onStatus");
        // Message ids as the page sends them: 1 logs in, 5 with micType 1 takes the mic, 18 sends
        // text and 3 logs out.
        send(page, bridge, "1", "{\"roomId\":\"room1\",\"userId\":\"alice\"}", "onMessage");
        send(page, bridge, "5", "{\"micType\":1,\"roomId\":\"room1\",\"userId\":\"alice\"}", "onMessage");
        send(page, bridge, "18", "{\"content\":\"hello room\"}", "onSend");

        System.out.println("page -> startVoiceRecord");
        bridge.startVoiceRecord("");
        page.waitFor("onRecordStart");
        // Lets about twenty 10 ms microphone reads through before stopping, so the clip has frames
        // in it.
        Thread.sleep(200);
        System.out.println("page -> stopVoiceRecord");
        bridge.stopVoiceRecord();
        String info = page.waitFor("onRecordFinish");
        // The page is called as name('json'), so the JSON lies between the first (' and the last
        // ') and filePath is read from it.
        String path = new JSONObject(info.substring(info.indexOf("('") + 2, info.lastIndexOf("')"))).getString("filePath");
        System.out.println("page -> startPlayVoice");
        bridge.startPlayVoice(path);
        page.waitFor("onPlayStop");

        send(page, bridge, "3", "{\"roomId\":\"room1\",\"userId\":\"alice\"}", "onMessage");
        bridge.release();
        lib.release();
        server.close();
    }

    /** The emulated microphone hears a tone, in real time (10 ms a read). */
    static void speakIntoMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Each read takes 10 ms, pacing the microphone like real hardware.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of throwing, so the reading thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
                // Fills size samples of a sine with amplitude 8000 that restarts at each read;
                // each sample adds 0.25 rad, so one cycle spans about 25 samples.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i / 4.0));
                }
                return size;
            }
        });
    }

    /**
     * Prints the call, sends it, and blocks until a script containing answer arrives, clearing
     * what the page held.
     */
    private void send(Page page, VoiceJsBridge bridge, String id, String json, String answer) {
        System.out.println("page -> sendMessage(" + id + ", " + json + ")");
        bridge.sendMessage(id, json);
        page.waitFor(answer);
    }
}
