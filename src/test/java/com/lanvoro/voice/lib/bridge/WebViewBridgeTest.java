/*
 * Drives WebViewBridge the way the page does and checks the JavaScript callbacks it hands back,
 * against a TroopsServer listening on loopback. setUp clears the TlvManagerV1 singleton, starts
 * the server and points the register URL at it. It then attaches the bridge to a Page whose loaded
 * scripts collect in scripts, and waits for onStatus code 2. Each test sends numbered messages
 * through sendMessage and uses await to take the matching callback script out of that list. Peer
 * acts as a second member in room r1, whose received signals the tests read with next. tearDown
 * undoes setUp in reverse and resets the singleton again.
 */
package com.lanvoro.voice.lib.bridge;

import static com.lanvoro.voice.lib.Page.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;
import com.lanvoro.voice.lib.Page;
import com.lanvoro.voice.lib.QuadaTraLib;
import com.lanvoro.voice.lib.audio.AudioManager2;
import com.lanvoro.voice.lib.connection.TlvV1Connection;
import com.lanvoro.voice.lib.model.msgv1.Login;
import com.lanvoro.voice.lib.tlv.MessageBuilderV1;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginReq;
import com.lanvoro.voice.lib.tlv.protocolv1.LoginResp;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.lanvoro.voice.lib.tlv.protocolv1.message.TextMessage;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.lanvoro.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.lanvoro.voice.server.TroopsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The page's calls on WebViewBridge against the v1 servers stand-in on loopback; a second member
 * of the troops is played by Peer with the project's own register helper and connection.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    /**
     * The page message used both to log in (id 1) and to log out (id 3): user u1 in room r1, the
     * same room Peer joins as u2.
     */
    static final String LOGIN = "{\"roomId\":\"r1\",\"userId\":\"u1\"}";
    /**
     * The page's list of loaded javascript: URLs; await removes each script it matches, so no
     * script is counted twice.
     */
    List<String> scripts;
    final WebViewBridge bridge = new WebViewBridge();
    final QuadaTraLib lib = new QuadaTraLib();
    /**
     * Replaced by startServer whenever a test needs a different troops host; tearDown closes
     * whichever one is current.
     */
    TroopsServer server;
    /**
     * Stays null unless login() ran, which is why tearDown checks it before disconnecting.
     */
    Peer peer;

    /** Another member of the troops: registers, connects and logs in. */
    class Peer implements IConnectCallBack<TlvSignal>, HttpRequestCallback<GetTroopsInfoResp> {
        final TlvV1Connection tcp = new TlvV1Connection();
        /**
         * Every signal the peer receives, in arrival order; next consumes it from the test thread
         * while onReceive fills it from the connection side.
         */
        final BlockingQueue<TlvSignal> received = new LinkedBlockingQueue<>();
        /**
         * Set by onResult during register; the constructor reads it on the very next lines, so
         * register must have called back before it returns or this is still null.
         */
        GetTroopsInfoResp info;

        Peer() throws Exception {
            new RegisterHelper().register(DataJsonTranslation.jsonToObject("{\"roomId\":\"r1\",\"userId\":\"u2\"}", Login.class), this);
            tcp.setTcpClient(new DefaultTcpClient());
            tcp.setConnectCallBack(this);
            // Connects to loopback on the port the register answer gave, not on a fixed port.
            tcp.setConfigParam(ConnectionParam.create().setAddress("127.0.0.1", info.getPort()).setType("TCP").build());
            tcp.connect();
            // Waits for the socket before sending, so the login request is not sent on a
            // connection still being set up.
            awaitTrue(tcp::isConnected);
            LoginReq login = MessageBuilderV1.buildLoginReq();
            login.setTroopsId(info.getTroopsId());
            login.setToken(info.getToken());
            login.setUserInfo("{\"yunvaId\":\"u2\"}");
            tcp.sendData(login);
            // next skips any other signals until a LoginResp arrives; a result of 0 is what a
            // successful login gives here.
            assertEquals(0, next(LoginResp.class).getResult().intValue());
        }

        <T> T next(Class<T> type) throws InterruptedException {
            // One 10-second deadline for the whole search: each poll waits only for the time still
            // left, so a stream of unwanted signals cannot stretch the wait.
            long end = System.currentTimeMillis() + 10000;
            TlvSignal signal;
            // poll returns null once the time left runs out, ending the loop; signals of other
            // types are dropped here, so a later next call will not see them.
            while ((signal = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (type.isInstance(signal)) {
                    return type.cast(signal);
                }
            }
            throw new AssertionError("peer got no " + type.getSimpleName());
        }

        @Override
        public void onResult(GetTroopsInfoResp result) {
            info = result;
        }

        @Override
        public void onError(Exception e) {
            // A register failure turns into an AssertionError thrown from the callback.
            throw new AssertionError(e);
        }

        @Override
        public void onReceive(TlvSignal message) {
            received.add(message);
        }

        @Override
        public void onSend(boolean success, TlvSignal message) {
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
        }
    }

    /** TlvManagerV1 learns signal classes on its first addTypeMetaCache only: each test starts fresh. */
    static void newTlvManager() throws Exception {
        // Nulls the static instance field by reflection so the next use of TlvManagerV1 starts
        // with an empty signal-type cache.
        java.lang.reflect.Field instance = TlvManagerV1.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void startServer(String troopsHost) throws Exception {
        if (server != null) {
            // Only one server is kept, so the earlier one is closed before a new one takes its
            // place.
            server.close();
        }
        // Port 0 is passed and the register port is read back from the server, so the URL below
        // follows whichever port it got; troopsHost is passed through to the server, and the
        // logout test sets it to bad values.
        server = new TroopsServer(0, troopsHost);
        // Sends the library's register request to this server; tearDown clears the property again.
        System.setProperty("voice.online.register", "http://127.0.0.1:" + server.getRegisterPort() + "/troops/register");
    }

    @Before
    public void setUp() throws Exception {
        // Reset first, before any TLV signal is built in this test.
        newTlvManager();
        Application app = RuntimeEnvironment.getApplication();
        CommonLib.getInstance().init(app);
        startServer("127.0.0.1");
        Page page = new Page(app, false);
        scripts = page.scripts;
        bridge.attach(page, lib);
        bridge.init("app1", "{\"env\":1}");
        // init counts as done only once the page gets onStatus with code 2; await also consumes
        // that script, which the logout check later relies on.
        await("onStatus", "\"code\":2");
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            // The peer disconnects first, while the server it talks to is still open.
            peer.tcp.disConnect();
        }
        bridge.release();
        lib.release();
        server.close();
        System.clearProperty("voice.online.register");
        newTlvManager();
    }

    /** Waits for the page to be called with function and an argument holding part; gives the script. */
    String await(String function, String part) {
        // A one-element array lets the lambda hand the matching script back out.
        String[] found = new String[1];
        awaitTrue(() -> {
            for (String script : scripts) {
                // Scripts have the form javascript:(name)(…), so the prefix picks the callback and
                // part picks the call.
                if (script.startsWith("javascript:(" + function + ")") && script.contains(part)) {
                    // Removing inside the for-each is safe only because the loop returns straight
                    // afterwards, before the iterator moves on.
                    scripts.remove(script);
                    found[0] = script;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    void login() throws Exception {
        // Id 1 logs in; the answer comes back as onMessage with messageId 2 and result 0.
        bridge.sendMessage("1", LOGIN);
        await("onMessage", "\"result\":0,\"msg\":\"login success\",\"messageId\":2");
        // The peer joins only after u1 is in, so both are members when the test body starts.
        peer = new Peer();
    }

    @Test
    public void logsInToTroopsAndOut() throws Exception {
        bridge.sendMessage("1", LOGIN);
        // A login also reports onStatus code 3 before its answer.
        await("onStatus", "\"code\":3");
        await("onMessage", "\"result\":0,\"msg\":\"login success\",\"messageId\":2");
        awaitTrue(() -> server.getMembers().contains("u1"));
        // Id 3 logs out; the bridge echoes it as onSend with messageId 3, and the server must then
        // record u1's logout and have no members left.
        bridge.sendMessage("3", LOGIN);
        await("onSend", "\"messageId\":3");
        awaitTrue(() -> server.logouts.equals(List.of("u1")) && server.getMembers().isEmpty());
        // The connection reports its loss after the logout: no reconnect follows.
        Field service = QuadaTraLib.class.getDeclaredField("voiceService");
        service.setAccessible(true);
        ((VoiceServiceImpl) service.get(lib)).tcpConnection.onConnectionStatus(new ConnectionState(ConnectionState.CONNECTION_LOST));
        // awaitTrue is used here as a plain 500 ms wait; every onStatus script so far has already
        // been removed by await, so any onStatus now could only come from a reconnect.
        long end = System.currentTimeMillis() + 500;
        awaitTrue(() -> System.currentTimeMillis() > end);
        assertTrue(scripts.toString(), scripts.stream().noneMatch(s -> s.contains("onStatus")));

        // For each bad troops host, a fresh server is started and a new login must end in onError
        // code 2.
        for (String badHost : new String[]{"", "localhost"}) {
            startServer(badHost);
            bridge.sendMessage("1", LOGIN);
            await("onError", "\"code\":2");
        }
    }

    @Test
    public void troopsListModeMicAndMultiMessage() throws Exception {
        login();
        // Id 7 with an empty body asks for the member list; the answer, messageId 8, must carry
        // both members' user info.
        bridge.sendMessage("7", "{}");
        String list = await("onMessage", "\"messageId\":8");
        assertTrue(list, list.contains("{\"yunvaId\":\"u1\"}") && list.contains("{\"yunvaId\":\"u2\"}"));
        bridge.sendMessage("22", "{\"micMode\":2,\"leaderMode\":0}");
        // The reply is expected to show leaderMode 1 even though 0 was sent.
        await("onMessage", "\"micMode\":2,\"leaderMode\":1,\"result\":0");
        bridge.sendMessage("5", "{\"micType\":1}");
        await("onMessage", "\"micType\":1,\"result\":0");
        // Id 18 sends text: the bridge echoes it through onSend and the peer must receive it as a
        // TextMessage from u1.
        bridge.sendMessage("18", "{\"content\":\"hello troops\"}");
        await("onSend", "\"content\":\"hello troops\"");
        TextMessage text = peer.next(TextMessage.class);
        assertEquals("u1", text.getUserId());
        assertEquals("hello troops", text.getContent());
    }

    @Test
    public void realTimeVoiceOverTcp() throws Exception {
        // Recording needs RECORD_AUDIO; the shadowed source fills each read with a sine of
        // amplitude 8000 (one cycle per about 25 samples, since i / 4 radians), so the sound is
        // never silent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i / 4.0));
                }
                return size;
            }
        });
        boolean[] heard = new boolean[1];
        // The player reports levels for what it plays; |= keeps heard true once any level above 0
        // has come through.
        AudioManager2.getInstance().getPlayer().setAudioDataCallback((op, data, level) -> heard[0] |= level > 0);
        login();
        bridge.startPush();
        // Pushing must reach the peer as a VoiceMessageNotify tagged with u1.
        VoiceMessageNotify voice = peer.next(VoiceMessageNotify.class);
        assertEquals("u1", voice.getYunvaId());
        bridge.stopPush();

        // The peer sends the same voice payload back, resending on every check until the player
        // reports an audible level.
        VoiceMessageReq echo = new VoiceMessageReq();
        echo.setMsg(voice.getMsg());
        awaitTrue(() -> {
            peer.tcp.sendData(echo);
            return heard[0];
        });
        // With the permission taken away, startPush is expected to give onStatus code 6 instead of
        // streaming.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startPush();
        await("onStatus", "\"code\":6");
    }
}
