/*
 * Runs GameActivity under Robolectric and then calls AppInterface.callJava with each call name in
 * turn, printing what each call returns. The microphone and speaker shadows are set up first:
 * reads are filled with a sine wave, and both reads and writes sleep for as long as the audio
 * would last. Permissions are granted before the activity is built. The SDK calls run first:
 * login, role log, pay and logout. Then the audio calls: login, set path, a half-second recording,
 * building a message from it, and playback. The main looper is idled after every call, so work
 * posted to the main thread runs before the next call.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Not a test: starts the game (README, "Start the program") with `mvn -o -q test -Dtest=GameStart`
 * and plays Lua's part, one call per call name; each answer is printed here, each event back to
 * Lua by the Lua bridge stand-in. The microphone hears a 440 Hz tone; sound plays at a device's pace.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * Running sample index shared by every read and never reset, so the sine wave continues across
     * buffers instead of restarting at phase zero.
     */
    private static int sample;

    @Test
    public void start() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each sample fills two bytes. The i + 1 bound keeps both bytes of a sample inside
                // the span that was asked for.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // Amplitude 8000 out of 32767 at 8000 samples per second. For example, sample
                    // 2 gives 8000 * sin(2π * 440 * 2 / 8000) = 8000 * sin(0.691) ≈ 5097.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
                    // Low byte first, then high byte: 16-bit little-endian PCM.
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                // Blocks like a real microphone would: 320 bytes take 20 ms.
                pace(size);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pace(data.length));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // Emptied so the wait loop below only sees events from this run.
        Cocos2dxLuaJavaBridge.calls.clear();
        System.out.println("== GameActivity starts");
        Robolectric.buildActivity(GameActivity.class).setup();

        lua(AppInterface.CALL_GET_SDK_APP_ID, "");
        lua(AppInterface.CALL_GET_QUERY_PREVENT, "");
        lua(AppInterface.CALL_SDK_LOGIN, "");
        JSONObject role = new JSONObject().put("logId", 2).put("roleId", "r1").put("rolename", "Hero").put("rolelevel", "12")
                .put("serverid", 7).put("servername", "S7").put("YB", 100).put("viplevel", "3").put("guildName", "G");
        lua(AppInterface.CALL_SDK_LOG, role.toString());
        lua(AppInterface.CALL_SDK_PAY, new JSONObject().put("amount", 600).put("productname", "Gems").put("productId", "p1")
                .put("productdesc", "60 gems").put("roleid", "r1").put("rolename", "Hero").put("rolelevel", 12)
                .put("orderid", "o1").put("serverid", "7").put("servername", "S7").put("ext", "").put("hasYB", 100)
                .put("viplevel", "3").put("userId", "1").toString());
        lua(AppInterface.CALL_SDK_LOGOUT, "");

        lua(AudioManager.CALL_AUDIO_SDK_LOGIN, "abc");
        lua(AudioManager.CALL_AUDIO_SET_PATH, AppConfig.EXTERNAL_CACHE_DIR);
        // The recording lands in the path set just above, named after this argument plus .pcm,
        // which is where the file is read back below.
        lua(AudioManager.CALL_AUDIO_START_RECORD, "hello");
        // At 16 bytes per millisecond of pacing, this is roughly 8000 bytes of audio.
        Thread.sleep(500);
        lua(AudioManager.CALL_AUDIO_END_RECORD, "");
        String pcm = AppConfig.EXTERNAL_CACHE_DIR + "/hello.pcm";
        System.out.println("== recorded " + new File(pcm).length() + " bytes");
        lua(AudioManager.CALL_AUDIO_BUILD_MSG, pcm);
        lua(AppInterface.CALL_AUDIO_PLAY, pcm);
        // Polls for up to 500 rounds of 10 ms or more each. Each round idles the main looper, so
        // that main-thread callbacks can reach the bridge, until a recorded call's second string
        // names the play-result event.
        for (int i = 0; i < 500 && Cocos2dxLuaJavaBridge.calls.stream()
                .noneMatch(c -> c[1].contains(AudioManager.FUN_EVENT_AUDIO_PLAY_RESULT)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Played again and stopped right away, so the stop call meets a playback that is still
        // running.
        lua(AppInterface.CALL_AUDIO_PLAY, pcm);
        lua(AppInterface.CALL_AUDIO_STOP, "");
        lua(AudioManager.CALL_AUDIO_SDK_LOGOUT, "");
    }

    /**
     * Sends an empty second argument, as each call here needs only one.
     */
    private static void lua(String name, String arg01) {
        System.out.println("Lua -> " + name + "(\"" + arg01 + "\", \"\") = \"" + AppInterface.callJava(name, arg01, "") + "\"");
        ShadowLooper.idleMainLooper();
    }

    /**
     * 16-bit mono at 8000 Hz is 16000 bytes per second, so 16 bytes per millisecond. Integer
     * division makes fewer than 16 bytes sleep 0 ms.
     */
    private static void pace(int bytes) {
        try {
            Thread.sleep(bytes / 16);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
