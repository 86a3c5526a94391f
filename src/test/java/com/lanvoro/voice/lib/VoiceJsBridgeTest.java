/*
 * Drives VoiceJsBridge as a page does, through a Page whose script list the test shares, against a
 * RoomServer on a free loopback port that voice.online.port passes to the bridge. Each test begins
 * with a fresh TlvManager, RECORD_AUDIO granted, the tone microphone, and a bridge that has
 * reported onStatus code 3; the codec's native layer is then swapped for Jni so that played,
 * encoded and decoded frames can be counted. Peer joins as u2 over TCP and UDP to receive what u1
 * sends and to send voice back. await removes each script it matches, so every expected callback
 * is matched once. tearDown undoes the peer, bridge, server, port property and resend interval.
 */
package com.lanvoro.voice.lib;

import static com.lanvoro.voice.lib.Page.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.norletix.audio.codec.CodecManager;
import com.renvatec.tlv.signal.TlvSignal;
import com.lanvoro.voice.lib.connection.TlvConnection;
import com.lanvoro.voice.lib.connection.TlvSyncConnection;
import com.lanvoro.voice.lib.model.msg.MicQueryListReq;
import com.lanvoro.voice.lib.session.ResendQueue;
import com.lanvoro.voice.lib.tlv.MessageBuilder;
import com.lanvoro.voice.lib.tlv.protocol.HeartbeatResp;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomReq;
import com.lanvoro.voice.lib.tlv.protocol.LoginRoomResp;
import com.lanvoro.voice.lib.tlv.protocol.SendMessageReq;
import com.lanvoro.voice.server.RoomServer;
import com.smart.audio.SmartCodecJni;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The page's calls on VoiceJsBridge against the v0 room server stand-in on loopback; a second
 * member of the room is played by Peer with the project's own connections.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJsBridgeTest {
    /**
     * Login and logout both use room r1 as u1; Peer joins the same room.
     */
    static final String LOGIN = "{\"roomId\":\"r1\",\"userId\":\"u1\"}";
    /**
     * The Page's own list: the bridge appends to it, and await removes what it matches.
     */
    List<String> scripts;
    final VoiceJsBridge bridge = new VoiceJsBridge();
    final QuadaTraLib lib = new QuadaTraLib();
    /**
     * Placed into CodecManager in setUp, after init, so the bridge's codec calls reach it.
     */
    final Jni jni = new Jni();
    RoomServer server;
    Peer peer;

    /** The native codec stand-in, counting what reaches the player and the AMR decoder. */
    static class Jni extends SmartCodecJni {
        /**
         * Played frames whose middle sample is non-zero, used as the sign that voice was heard.
         */
        final AtomicInteger heard = new AtomicInteger();
        final AtomicInteger amrFrames = new AtomicInteger();
        final AtomicInteger amrEncoded = new AtomicInteger();
        /**
         * Delay before each AMR frame decode; zero unless a test wants playback slowed.
         */
        volatile int amrFrameMs;

        @Override
        public void process_opensles_putplaydata(short[] data, int len) {
            if (data[len / 2] != 0) {
                heard.incrementAndGet();
            }
            super.process_opensles_putplaydata(data, len);
        }

        @Override
        public int AMREncodeRun(long handle, short[] in, byte[] out, int level, int modeIndex) {
            amrEncoded.incrementAndGet();
            return super.AMREncodeRun(handle, in, out, level, modeIndex);
        }

        @Override
        public int AMRDecodeRun(long handle, byte[] in, short[] out, int[] sampleSize) {
            amrFrames.incrementAndGet();
            // Sleeping before the decode stretches file playback so a stop can land in the middle
            // of it.
            sleep(amrFrameMs);
            return super.AMRDecodeRun(handle, in, out, sampleSize);
        }
    }

    /** Another member of the room: logs in over TCP, then registers its UDP address. */
    class Peer implements IConnectCallBack<TlvSignal> {
        final TlvConnection tcp = new TlvConnection();
        final TlvSyncConnection udp = new TlvSyncConnection();
        final BlockingQueue<TlvSignal> received = new LinkedBlockingQueue<>();

        /**
         * Connects TCP and waits for it, logs in as userId, then opens UDP with the udpHost,
         * udpPort and sessionId from the LoginRoomResp; the constructor returns only after a
         * HeartbeatResp has come back.
         */
        Peer(String userId) throws Exception {
            tcp.setTcpClient(new DefaultTcpClient());
            tcp.setConnectCallBack(this);
            tcp.setConfigParam(ConnectionParam.create().setAddress("127.0.0.1", server.getTcpPort()).setType("TCP").build());
            tcp.connect();
            awaitTrue(tcp::isConnected);
            LoginRoomReq login = new LoginRoomReq();
            login.setRoomId("r1");
            login.setUserId(userId);
            tcp.sendData(MessageBuilder.withHeader(login));
            LoginRoomResp resp = next(LoginRoomResp.class);
            udp.setTcpClient(new DefaultUdpClient());
            udp.setConnectCallBack(this);
            udp.setConfigParam(ConnectionParam.create().setAddress(resp.getUdpHost(), resp.getUdpPort())
                    .setType("UDP").setSessionId(resp.getSessionId()).build());
            udp.connect();
            next(HeartbeatResp.class);
        }

        <T> T next(Class<T> type) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            TlvSignal signal;
            while ((signal = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (type.isInstance(signal)) {
                    return type.cast(signal);
                }
            }
            throw new AssertionError("peer got no " + type.getSimpleName());
        }

        /**
         * Encodes one 160-sample tone frame once with CodecManager's codec, which wraps Jni after
         * setUp, and sends it frames times over UDP as u2's voice in r1, timestamps 1 to frames,
         * 10 ms apart. Only sampleRate changes between calls; the volume test expects level 65 for
         * u2 from these frames.
         */
        void sendVoice(int sampleRate, int frames) {
            short[] pcm = new short[160];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (8000 * Math.sin(i / 4.0));
            }
            // Only the size bytes the encoder reports are sent, not the whole 1024-byte buffer.
            byte[] out = new byte[1024];
            int size = CodecManager.getInstance().getAudioCodec().encoder(
                    CodecManager.getInstance().getAudioCodec().createEncodeHandle(1, 1), 1, pcm, out, 0);
            for (int i = 1; i <= frames; i++) {
                SendMessageReq req = new SendMessageReq();
                req.setMsgType((byte) 0);
                req.setRoomId("r1");
                req.setUserId("u2");
                req.setSampleRate(sampleRate);
                req.setVoiceEncodeType((byte) 1);
                req.setTimestemp((long) i);
                req.setAgvPower("6.5");
                req.setMsgBody(java.util.Arrays.copyOf(out, size));
                udp.sendData(MessageBuilder.withHeader(req));
                sleep(10);
            }
        }

        @Override
        public void onReceive(TlvSignal message) {
            // Both connections report here, so received mixes TCP and UDP signals and next picks
            // them out by type.
            received.add(message);
        }

        @Override
        public void onSend(boolean success, TlvSignal message) {
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
        }
    }

    /**
     * TlvManager learns signal classes on its first addTypeMetaCache only, and Robolectric keeps it
     * across test classes: each test starts and leaves with none.
     */
    static void newTlvManager() throws Exception {
        // Nulling the private static field by reflection lets the next use build a new manager.
        java.lang.reflect.Field instance = com.renvatec.tlv.TlvManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Done before CommonLib or the bridge touch TLV, so the classes they register reach a new
        // manager.
        newTlvManager();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CommonLib.getInstance().init(app);
        VoiceJsBridgeExample.speakIntoMicrophone();
        // Port 0 takes a free port, and the property must be set before init so the bridge
        // connects to it.
        server = new RoomServer(0);
        System.setProperty("voice.online.port", String.valueOf(server.getTcpPort()));
        Page page = new Page(app, false);
        scripts = page.scripts;
        bridge.config(page, lib);
        bridge.init("app1", "{\"env\":0,\"sampleSize\":8000,\"audioFormat\":1}");
        // Waits for onStatus with code 3, so init has finished before the codec below is released
        // and rebuilt.
        await("onStatus", "\"code\":3");
        // release, setCodecJni, then init: the rebuilt codec runs on Jni, so the counters see
        // every frame after setUp.
        CodecManager.getInstance().release();
        CodecManager.getInstance().setCodecJni(jni);
        CodecManager.getInstance().init();
    }

    @After
    public void tearDown() throws Exception {
        // peer is set only by login, so tests that never log in have no peer connections to close.
        if (peer != null) {
            peer.tcp.disConnect();
            peer.udp.disConnect();
        }
        bridge.release();
        lib.release();
        server.close();
        System.clearProperty("voice.online.port");
        // A static that resendsARequestUntilItIsAnswered shortens; without this reset it would
        // carry into later tests.
        ResendQueue.RESEND_MS = 3000;
        // Leaves no manager behind for the next test or test class.
        newTlvManager();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the page to be called with function and an argument holding part; gives the argument. */
    String await(String function, String part) {
        String[] found = new String[1];
        awaitTrue(() -> {
            for (String script : scripts) {
                // && binds tighter than ||: a javascript:name() script matches whatever part is,
                // while a javascript:(name) script must also contain part.
                if (script.startsWith("javascript:" + function + "()")
                        || script.startsWith("javascript:(" + function + ")") && script.contains(part)) {
                    // Removing the match means a second await for the same callback needs a second
                    // call; removing while looping is allowed because the list is copy-on-write.
                    scripts.remove(script);
                    int start = script.indexOf("('");
                    // The argument is the text between the first (' and the last '), or an empty
                    // string when the script has no ('.
                    found[0] = start < 0 ? "" : script.substring(start + 2, script.lastIndexOf("')"));
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Logs u1 into r1 through the bridge and waits for the answer, then brings u2 in as Peer so
     * the room has two members.
     */
    void login() throws Exception {
        bridge.sendMessage("1", LOGIN);
        // The answer to message 1 carries messageId 2, just as logout, message 3, is answered with
        // 4.
        await("onMessage", "\"result\":0,\"msg\":\"login success\",\"messageId\":2");
        peer = new Peer("u2");
    }

    @Test
    public void joinsAndLeavesARoom() {
        bridge.sendMessage("1", LOGIN);
        await("onMessage", "\"result\":0,\"msg\":\"login success\",\"messageId\":2");
        bridge.sendMessage("3", LOGIN);
        await("onMessage", "\"result\":0,\"msg\":\"logout success\",\"messageId\":4");
        bridge.sendMessage("1", "{\"roomId\":\"\",\"userId\":\"u1\"}");
        // A login with an empty roomId must be refused with result 10000.
        await("onMessage", "\"result\":10000");
    }

    @Test
    public void micAndMultiMessage() throws Exception {
        bridge.sendMessage("5", "{\"micType\":1}");
        // Asking for the mic before any login is answered with result 10004.
        await("onMessage", "\"micType\":1,\"result\":10004");
        login();
        bridge.sendMessage("5", "{\"micType\":1,\"roomId\":\"r1\",\"userId\":\"u1\"}");
        await("onMessage", "\"micType\":1,\"result\":0,\"msg\":\"mic up success\"");
        bridge.sendMessage("5", "{\"micType\":0,\"roomId\":\"r1\",\"userId\":\"u1\"}");
        await("onMessage", "\"micType\":0,\"result\":0,\"msg\":\"mic down success\"");
        bridge.sendMessage("18", "{\"content\":\"hello room\"}");
        await("onSend", "\"content\":\"hello room\"");
        // The text reaches the other member as a SendMessageReq from u1 whose body is the UTF-8
        // content.
        SendMessageReq text = peer.next(SendMessageReq.class);
        assertEquals("u1", text.getUserId());
        assertEquals("hello room", new String(text.getMsgBody(), StandardCharsets.UTF_8));
        bridge.sendMessage("5", "{\"micType\":1,\"roomId\":\"r1\",\"userId\":\"u1\"}");
        await("onMessage", "\"micType\":1,\"result\":0,\"msg\":\"mic up success\"");
        // The mic down answer was already removed by its await, so any script still mentioning mic
        // down would be a second answer.
        assertTrue(scripts.stream().noneMatch(s -> s.contains("mic down"))); // answered once
    }

    @Test
    public void realTimeVoiceBothWays() throws Exception {
        login();
        List<String> speakers = new CopyOnWriteArrayList<>();
        lib.setVolumeCallback((user, level) -> speakers.add(user + ":" + level));
        bridge.sendMessage("5", "{\"micType\":1,\"roomId\":\"r1\",\"userId\":\"u1\"}");
        await("onMessage", "\"msg\":\"mic up success\"");
        // With the mic up, startPush must send u1's voice to the peer as a message of type 0.
        bridge.startPush();
        SendMessageReq voice = peer.next(SendMessageReq.class);
        assertEquals(0, voice.getMsgType().intValue());
        assertEquals("u1", voice.getUserId());
        bridge.stopPush();

        // Twenty frames at 8000 Hz, the rate init set, must be played with sound and reported for
        // u2 at level 65.
        peer.sendVoice(8000, 20);
        awaitTrue(() -> jni.heard.get() > 0 && speakers.contains("u2:65"));
        // The query goes straight through lib, yet its answer reaches the page through the bridge.
        lib.sendMessage(new MicQueryListReq());
        await("onMessage", "\"userId\":\"u2\",\"micStatus\":1");

        // With the permission withdrawn, startPush must report onError code 10006.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startPush();
        await("onError", "\"code\":10006");
    }

    @Test
    public void recordsAndPlaysVoiceFiles() throws Exception {
        bridge.startVoiceRecord(null);
        await("onRecordStart", "");
        // At least ten frames are encoded before stopping, so the file cannot be empty.
        awaitTrue(() -> jni.amrEncoded.get() >= 10);
        bridge.stopVoiceRecord();
        JSONObject info = new JSONObject(await("onRecordFinish", "filePath"));
        byte[] file = Files.readAllBytes(Paths.get(info.getString("filePath")));
        assertEquals(file.length, info.getLong("fileSize"));
        // Six bytes of "#!AMR\n" open an AMR file, which the file-size arithmetic below counts.
        assertTrue(new String(file, 0, 6, StandardCharsets.US_ASCII).equals("#!AMR\n") && info.getLong("duration") > 0);
        // Each frame covers 20 ms and, at 6.7 kbit/s, takes 18 bytes, so 500 ms gives 25 frames
        // and 6 + 450 = 456 bytes.
        int frames = (int) (info.getLong("duration") / 20);
        assertEquals(6 + 18 * frames, file.length); // mode 3 (6.7 kbit/s) when the page gives none

        bridge.startPlayVoice(info.getString("filePath"));
        await("onPlayStart", "");
        await("onPlayStop", "");
        // Playback decodes each frame once; getAndSet(0) also resets the count for the next check.
        assertEquals(frames, jni.amrFrames.getAndSet(0));

        // Serves the same file at /v.amr; /slow.amr holds the request until released, then answers
        // 404.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v.amr", exchange -> {
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        });
        CountDownLatch downloadHeld = new CountDownLatch(1);
        http.createContext("/slow.amr", exchange -> {
            try {
                downloadHeld.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        http.start();
        try {
            bridge.startPlayVoiceByUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/v.amr");
            await("onPlayStart", "");
            await("onPlayStop", "");
            assertEquals(frames, jni.amrFrames.getAndSet(0));

            bridge.startPlayVoiceByUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/slow.amr");
            bridge.stopPlayVoice(); // during the download, which waits for this stop to be heard
            // The stop during the download is answered by onPlayStop with an empty argument.
            assertEquals("", await("onPlayStop", ""));
            // Released only after the stop, so the download is pending the whole time.
            downloadHeld.countDown();
        } finally {
            http.stop(0);
        }

        jni.amrFrameMs = 300; // the whole file takes seconds to play: stop lands within it
        bridge.startPlayVoice(info.getString("filePath"));
        await("onPlayStart", "");
        bridge.stopPlayVoice();
        await("onPlayStop", "");
        // Fewer decodes than frames shows the stop cut playback short; the count was reset after
        // the URL playback.
        assertTrue(jni.amrFrames.get() < frames);
    }

    @Test
    public void reconnectsAndLogsInAgainAfterTheConnectionFails() throws Exception {
        login();
        // After the drop, a new login success must appear without any page call; the first one was
        // removed by login's await.
        server.dropConnections();
        awaitTrue(() -> {
            // Each poll moves the main looper clock on one second, so retry delays posted there
            // elapse without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return scripts.stream().anyMatch(s -> s.contains("login success"));
        });
    }

    @Test
    public void resendsARequestUntilItIsAnswered() throws Exception {
        login();
        // Resends after 200 ms instead of 3000, while the server has one request to lose, so the
        // answer has to come from a resend.
        ResendQueue.RESEND_MS = 200;
        server.requestsToLose = 1;
        bridge.sendMessage("5", "{\"micType\":1,\"roomId\":\"r1\",\"userId\":\"u1\"}");
        await("onMessage", "\"msg\":\"mic up success\"");
    }

    @Test
    public void reportsAFrameOfAnotherRateOnce() throws Exception {
        login();
        peer.sendVoice(16000, 3);
        // Three frames at 16000 Hz differ from the 8000 Hz set by init and raise onStatus code 5.
        await("onStatus", "\"code\":5");
        AtomicInteger taken = new AtomicInteger();
        lib.setVolumeCallback((user, level) -> taken.incrementAndGet());
        peer.sendVoice(8000, 1); // taken after the three frames before it
        awaitTrue(() -> taken.get() > 0);
        // Flushes page calls still queued, so a second code 5 report would be in scripts before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The first code 5 was removed by await, so any code 5 left would be a repeat report.
        assertTrue(scripts.stream().noneMatch(s -> s.contains("\"code\":5")));
    }
}
