/*
 * Launches GameActivity under Robolectric and drives it as Lua does, through
 * AppInterface.callJava, then reads back what was sent to Lua from Cocos2dxLuaJavaBridge.calls,
 * whose second string is JSON with "event" and "arg2". heard idles the main looper before
 * collecting, and await repeats heard for up to five seconds until the event shows up. Microphone
 * and speaker run at device pace through a shadow record source and a track listener, and micBytes
 * lets a test wait for enough recorded audio. answer() stands in for the system reply to
 * permission requests. Further tests cover payment and role mapping against the SDK instance's
 * recorded lists, notch checks, download progress and the start-up bootstrap.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.iflytek.cloud.im.IMClient;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.norvivia.android.core.AppBootstrap;
import com.norvivia.android.core.AppBootstrapThread;
import com.norvivia.android.utils.DeviceUuidHelper;
import com.norvivia.android.utils.Init;
import com.norvivia.android.utils.SdkSettings;
import com.taibai.gamesdk.core.open.TaiBaiSdk;
import com.taibai.gamesdk.core.open.entity.TaiBaiPayInfo;
import com.taibai.gamesdk.core.open.entity.TaiBaiRoleInfo;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Microphone and speaker at the pace of a device: 16 bytes a millisecond (8000 Hz, 16 bits). */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) -> pace(data.length);

    private GameActivity activity;
    /** Bytes the microphone has given. */
    private final AtomicLong micBytes = new AtomicLong();
    /**
     * Payments and role reports collect in lists on this instance; the tests that read them clear
     * them first so that earlier calls don't count.
     */
    private final TaiBaiSdk.Sdk sdk = TaiBaiSdk.getInstance().getSdk();

    @Before
    public void launch() {
        // Emptying the Lua call log means heard() sees only events from this test.
        Cocos2dxLuaJavaBridge.calls.clear();
        AppBootstrap.instance = null; // a fresh process
        // Each read waits as long as the same amount of real audio would take, counts the bytes
        // and always fills the whole request.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                pace(size);
                micBytes.addAndGet(size);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
        // setup() takes the activity through creation and resume, which issues the start-up
        // permission request checked below.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void quiet() {
        // The listener is registered statically, so it is removed here to keep it from reaching
        // later tests.
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
    }

    @Test
    public void startAsksInitPermissionsAndLogsIntoIm() throws Exception {
        // The start-up request uses code 10010, and the voice SDK login reports "0" exactly once.
        assertEquals(10010, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Collections.singletonList("0"), heard(AudioManager.FUN_EVENT_AUDIO_SDK_LOGIN_RESULT));
    }

    @Test
    public void sdkSignInAndOut() throws Exception {
        call(AppInterface.CALL_SDK_LOGIN, "");
        // Sign-in must yield JSON with a non-empty token, userId and userName; logout then reports
        // an empty arg2.
        JSONObject user = new JSONObject(await(HandleSdkLogin.FUN_EVENT_SDK_LOGIN_SUCC));
        assertFalse(user.getString("token").isEmpty() || user.getString("userId").isEmpty() || user.getString("userName").isEmpty());
        call(AppInterface.CALL_SDK_LOGOUT, "");
        assertEquals(Collections.singletonList(""), heard(HandleSdkLogin.FUN_EVENT_SDK_LOGOUT_RESULT));
    }

    @Test
    public void payReachesBillingInWholeYuan() throws Exception {
        // The amount 1999 must arrive as price "19": dividing by 100 as integers drops the
        // remaining 99.
        sdk.orders.clear();
        JSONObject order = new JSONObject().put("amount", 1999).put("productname", "Gems").put("productId", "p1")
                .put("productdesc", "60 gems").put("roleid", "r1").put("rolename", "Hero").put("rolelevel", 12)
                .put("orderid", "o1").put("serverid", "s1").put("servername", "S1").put("ext", "x").put("hasYB", 0)
                .put("viplevel", "3").put("userId", "u1");
        assertEquals("", call(AppInterface.CALL_SDK_PAY, order.toString()));
        TaiBaiPayInfo pay = sdk.orders.get(0);
        assertEquals("o1 p1 Gems 60 gems 19 CNY x", String.join(" ", pay.cpOrderId, pay.productId, pay.productName,
                pay.productDesc, pay.productPrice, pay.currency, pay.extString));
        TaiBaiRoleInfo role = pay.roleInfo;
        assertEquals("5 r1 Hero s1 S1 12 3 0", String.join(" ", role.event, role.roleId, role.roleName, role.serverId,
                role.serverName, role.roleLevel, role.roleVip, role.combatNum));
        // Without userId the order never reaches billing, so the list still holds one entry.
        order.remove("userId");
        call(AppInterface.CALL_SDK_PAY, order.toString());
        assertEquals(1, sdk.orders.size());
    }

    @Test
    public void roleReportMapsLogIds() throws Exception {
        sdk.roleReports.clear();
        JSONObject role = new JSONObject().put("roleId", "r1").put("rolename", "Hero").put("rolelevel", "12")
                .put("serverid", 7).put("servername", "S7").put("YB", 100).put("viplevel", "3").put("guildName", "G");
        // The same JSON object is updated with each logId; six ids produce four reports with
        // events 2, 1, 3, 3, so two of the ids report nothing.
        for (int logId = 1; logId <= 6; logId++) {
            call(AppInterface.CALL_SDK_LOG, role.put("logId", logId).toString());
        }
        List<String> events = new ArrayList<>();
        for (TaiBaiRoleInfo info : sdk.roleReports) {
            events.add(info.event);
        }
        assertEquals(Arrays.asList("2", "1", "3", "3"), events);
        TaiBaiRoleInfo info = sdk.roleReports.get(0);
        // serverid 7 is given as a number and comes back as the string "7"; combatNum is "0" even
        // though YB is 100.
        assertEquals("r1 Hero 7 S7 12 3 0", String.join(" ", info.roleId, info.roleName, info.serverId,
                info.serverName, info.roleLevel, info.roleVip, info.combatNum));
    }

    @Test
    public void appIdAndQueryPrevent() {
        assertEquals("1017", call(AppInterface.CALL_GET_SDK_APP_ID, ""));
        assertEquals("0", call(AppInterface.CALL_GET_QUERY_PREVENT, ""));
    }

    @Test
    public void imVoiceRecordSendPlay() throws Exception {
        // All three permissions are granted up front, so recording starts without any request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        call(AudioManager.CALL_AUDIO_START_RECORD, "v1");
        assertEquals("true", await(AudioManager.FUN_EVENT_AUDIO_RECORD_START));
        // Waits until the microphone has given 8000 bytes, which is 0.5 s at 16 bytes per
        // millisecond, or until 5 s have passed.
        for (int i = 0; i < 500 && micBytes.get() < 8000; i++) {
            Thread.sleep(10);
        }
        call(AudioManager.CALL_AUDIO_END_RECORD, "");
        String pcm = AppConfig.EXTERNAL_CACHE_DIR + "/v1.pcm";
        // The record result is 0, then the pcm path, then an mp3 path in the same cache dir.
        assertEquals("0," + pcm + "," + AppConfig.EXTERNAL_CACHE_DIR + "/v1.mp3", await(AudioManager.FUN_EVENT_AUDIO_RECORD_RESULT));
        assertTrue(new File(pcm).length() >= 1600);

        call(AudioManager.CALL_AUDIO_BUILD_MSG, pcm);
        String built = await(AudioManager.FUN_EVENT_AUDIO_BUILD_RESULT);
        // The id is whatever follows "0,<pcm>,"; the next assertion checks that the prefix really
        // is there.
        String id = built.substring(("0," + pcm + ",").length());
        assertEquals("0," + pcm + "," + id, built);
        assertEquals(built, await(AudioManager.FUN_EVENT_AUDIO_SEND_RESULT));
        // The built message is sent and then parsed back, reporting "0,<id>,".
        assertEquals("0," + id + ",", await(AudioManager.FUN_EVENT_AUDIO_PARSE_RESULT));
        // Content that is not JSON makes the parse report "1,m2"; the send callbacks are left
        // empty because only that event is checked.
        IMClient.getInstance().sendMessage(new CommonMsgContent("m2", "not json"), 0, new SendMessageCallback<String>() {
            @Override
            public void onSuccess(String msgId, long time) {
            }

            @Override
            public void onFaile(String msgId, int errorCode) {
            }
        });
        assertEquals("1,m2", await(AudioManager.FUN_EVENT_AUDIO_PARSE_RESULT));

        call(AppInterface.CALL_AUDIO_PLAY, pcm);
        assertEquals("", await(AudioManager.FUN_EVENT_AUDIO_START_PLAY));
        assertEquals("0", await(AudioManager.FUN_EVENT_AUDIO_PLAY_RESULT));
        // A second play stopped straight away reports one stop event and adds no play result, so
        // the count stays at one.
        call(AppInterface.CALL_AUDIO_PLAY, pcm);
        call(AppInterface.CALL_AUDIO_STOP, "");
        assertEquals(Collections.singletonList(""), heard(AudioManager.FUN_EVENT_AUDIO_STOP_PLAY));
        assertEquals(1, heard(AudioManager.FUN_EVENT_AUDIO_PLAY_RESULT).size());

        call(AudioManager.CALL_AUDIO_SDK_LOGOUT, "");
        assertEquals("0", await(AudioManager.FUN_EVENT_AUDIO_SDK_LOGOUT_RESULT));
    }

    @Test
    public void refusedPermissionsWarnAndGrantedOnesGoOn() throws Exception {
        // Denying the start-up request (10010) shows the alert dialog whose title is checked
        // below.
        assertEquals(10010, answer(PackageManager.PERMISSION_DENIED));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("游戏授权提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        call(AudioManager.CALL_AUDIO_START_RECORD, "v2");
        // The recording request uses code 10011; denying it shows a toast and reports "false" for
        // record start.
        assertEquals(10011, answer(PackageManager.PERMISSION_DENIED));
        assertEquals("使用语音的权限未允许，将无法正常使用语音功能", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("false"), heard(AudioManager.FUN_EVENT_AUDIO_RECORD_START));

        call(AudioManager.CALL_AUDIO_START_RECORD, "v2");
        // Granting the repeated request lets recording start; ending it afterwards closes the
        // recording.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("true", await(AudioManager.FUN_EVENT_AUDIO_RECORD_START));
        call(AudioManager.CALL_AUDIO_END_RECORD, "");
    }

    /** Answers the last permission request as the system does, every permission alike; gives its code. */
    private int answer(int result) {
        // Builds a results array with the same value for every requested permission, returns it as
        // the result of the activity the request started, and gives back the request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request.requestCode;
    }

    @Test
    public void notch() {
        // Under Robolectric none of the vendor checks finds a notch, while the status bar height
        // is still positive.
        assertFalse(NotchPhoneUtils.hasNotchHuawei() || NotchPhoneUtils.hasNotchXiaoMi() || NotchPhoneUtils.hasNotchVivo()
                || NotchPhoneUtils.hasNotchOPPO() || NotchPhoneUtils.hasNotchMeiZu() || NotchPhoneUtils.hasNotchLenovo()
                || NotchPhoneUtils.hasNotchSamsung() || NotchPhoneUtils.hasNotchLg());
        assertTrue(NotchPhoneUtils.getStatusBarHeight() > 0);
        assertFalse(NotchPhoneUtils.hasNotchGoogle(activity));
        // Places insets with an 80-pixel-high top cutout in the view root's last-insets field, so
        // the cutout check then finds it and smHeight returns 80.
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(0, 0, 100, 80), null, null))
                .build());
        assertTrue(NotchPhoneUtils.hasNotchGoogle(activity));
        assertEquals(80, NotchPhoneUtils.smHeight());
    }

    @Test
    public void downloadProgressUntilSuccess() {
        // The row holds bytes so far (null means the cursor has no row), a total of 2048 and the
        // status; queries counts how many times query is called.
        final Object[] row = {null, 2048, DownloadManager.STATUS_RUNNING};
        final int[] queries = {0};
        final DownloadManager manager = new DownloadManager(activity) {
            @Override
            public Cursor query(Query query) {
                queries[0]++;
                MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES, COLUMN_STATUS});
                if (row[0] != null) cursor.addRow(row);
                return cursor;
            }
        };
        final List<Integer> posted = new ArrayList<>();
        // The handler records the what of each message posted to it, and the wrapper context hands
        // out the fake manager for DOWNLOAD_SERVICE; the download id is 1.
        DownloadObserver observer = new DownloadObserver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(msg.what);
            }
        }, new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return DOWNLOAD_SERVICE.equals(name) ? manager : super.getSystemService(name);
            }
        }, 1L);
        // The first change has no row and posts nothing; next, 512 of 2048 posts 25; then success
        // at 2048 posts 100. The fourth change makes no query, so there are three queries in all.
        observer.onChange(false);
        row[0] = 512;
        observer.onChange(false);
        row[0] = 2048;
        row[2] = DownloadManager.STATUS_SUCCESSFUL;
        observer.onChange(false);
        observer.onChange(false);
        // Runs the messages posted to the main looper, including any delayed by up to 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(25, 100), posted);
        assertEquals(3, queries[0]);
    }

    @Test
    public void sdkInitStartsOnceAndKeepsDeviceId() throws Exception {
        AppBootstrap bootstrap = AppBootstrap.instance;
        // The launch has already started the bootstrap, with app id 1017 and the key from
        // resources.
        assertTrue(bootstrap.started);
        assertEquals("1017 " + activity.getString(R.string.sdk_app_key), SdkSettings.appId + " " + SdkSettings.appKey);
        joinBootstrap();
        assertEquals(DeviceUuidHelper.getDeviceUuid(activity), bootstrap.deviceId);
        // After the device id is cleared, a second Init updates the key but leaves deviceId null,
        // so the bootstrap does not run again.
        bootstrap.deviceId = null;
        Init.Init(activity, "1017", "k2");
        joinBootstrap();
        assertNull(bootstrap.deviceId);
        assertEquals("k2", SdkSettings.appKey);
    }

    /**
     * Waits up to 5 s for each live AppBootstrapThread to finish.
     */
    private static void joinBootstrap() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AppBootstrapThread) {
                thread.join(5000);
            }
        }
    }

    /**
     * Sleeps bytes / 16 ms, so 3200 bytes take 200 ms; an interrupt is not swallowed, and the
     * thread's flag is set again.
     */
    private static void pace(int bytes) {
        try {
            Thread.sleep(bytes / 16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String call(String name, String arg01) {
        // Lua's third argument is always empty here.
        return AppInterface.callJava(name, arg01, "");
    }

    /** The arg2 of each event Lua heard under this name, after the GL thread's queue has run. */
    private static List<String> heard(String event) throws Exception {
        // Running the main looper first lets events still queued there reach the call log.
        ShadowLooper.idleMainLooper();
        List<String> args = new ArrayList<>();
        for (String[] luaCall : Cocos2dxLuaJavaBridge.calls) {
            JSONObject json = new JSONObject(luaCall[1]);
            if (json.getString("event").equals(event)) {
                args.add(json.getString("arg2"));
            }
        }
        return args;
    }

    /** The last arg2 of the event, waiting up to five seconds for it. */
    private static String await(String event) throws Exception {
        // Tries up to 500 times with 10 ms between tries, then returns the most recent arg2.
        for (int i = 0; i < 500 && heard(event).isEmpty(); i++) {
            Thread.sleep(10);
        }
        List<String> args = heard(event);
        assertFalse("no " + event, args.isEmpty());
        return args.get(args.size() - 1);
    }
}
