/*
 * Runs one scripted v1 session through WebViewBridge the way a page would, printing every call
 * into the page, against a TroopsServer on the host and port of EnvConfig's register URL. After
 * init with env 1 reports onStatus, alice logs into room1 with a third-party user record, then
 * messages 7, 22, 5 and 18 are sent and 3 leaves, each waiting for its answer on the Page. The run
 * then waits until the server has no members before releasing the bridge, lib and server.
 */
package com.lanvoro.voice.lib.bridge;

import android.app.Application;

import com.lib.commonlib.CommonLib;
import com.lanvoro.voice.lib.Page;
import com.lanvoro.voice.lib.QuadaTraLib;
import com.lanvoro.voice.lib.env.EnvConfig;
import com.lanvoro.voice.server.TroopsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/**
 * The library example (README), v1: a page's script drives WebViewBridge in a WebView against the
 * v1 servers stand-in on loopback, and each call into the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonLib.getInstance().init(app);
        URI register = URI.create(EnvConfig.getInstance().getRegisterUrl());
        // Listens where the register URL points, so the bridge's env 1 settings reach it without
        // any override.
        TroopsServer server = new TroopsServer(register.getPort(), register.getHost());
        System.out.println("v1 servers stand-in: register at " + register);

        WebViewBridge bridge = new WebViewBridge();
        QuadaTraLib lib = new QuadaTraLib();
        Page page = new Page(app, true);
        bridge.attach(page, lib);

        System.out.println("page -> init");
        bridge.init("demoApp", "{\"env\":1}");
        page.waitFor("onStatus");
        // Waits for the text login success, not just any onMessage, before going on.
        send(page, bridge, "1", "{\"roomId\":\"room1\",\"userId\":\"alice\",\"thirdUser\":{\"uid\":\"7\",\"nickname\":\"Alice\"}}", "login success");
        send(page, bridge, "7", "{}", "onMessage");
        // micMode 2 with leaderMode 0, sent as message 22 before the mic is taken with 5.
        send(page, bridge, "22", "{\"micMode\":2,\"leaderMode\":0}", "onMessage");
        send(page, bridge, "5", "{\"micType\":1}", "onMessage");
        send(page, bridge, "18", "{\"content\":\"hello troops\"}", "onSend");
        send(page, bridge, "3", "{}", "onSend");
        // Leaving is answered through onSend, so the server's empty member list is checked
        // separately to show alice is gone.
        Page.awaitTrue(() -> server.getMembers().isEmpty());
        System.out.println("troops server: alice left");
        bridge.release();
        lib.release();
        server.close();
    }

    private void send(Page page, WebViewBridge bridge, String id, String json, String answer) {
        System.out.println("page -> sendMessage(" + id + ", " + json + ")");
        bridge.sendMessage(id, json);
        page.waitFor(answer);
    }
}
