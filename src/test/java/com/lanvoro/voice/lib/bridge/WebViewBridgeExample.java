package com.lanvoro.voice.lib.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.lanvoro.voice.lib.QuadaTraLib;
import com.lanvoro.voice.lib.env.EnvConfig;
import com.lanvoro.voice.server.TroopsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library example (README), v1: a page's script drives WebViewBridge in a WebView against the
 * v1 servers stand-in on loopback, and each call into the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeExample {
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonLib.getInstance().init(app);
        URI register = URI.create(EnvConfig.getInstance().getRegisterUrl());
        TroopsServer server = new TroopsServer(register.getPort(), register.getHost());
        System.out.println("v1 servers stand-in: register at " + register);

        WebViewBridge bridge = new WebViewBridge();
        QuadaTraLib lib = new QuadaTraLib();
        bridge.attach(new WebView(app) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                System.out.println("  page <- " + script);
                calls.add(script);
            }
        }, lib);

        System.out.println("page -> init");
        bridge.init("demoApp", "{\"env\":1}");
        pageWaitsFor("onStatus");
        send(bridge, "1", "{\"roomId\":\"room1\",\"userId\":\"alice\",\"thirdUser\":{\"uid\":\"7\",\"nickname\":\"Alice\"}}", "login success");
        send(bridge, "7", "{}", "onMessage");
        send(bridge, "22", "{\"micMode\":2,\"leaderMode\":0}", "onMessage");
        send(bridge, "5", "{\"micType\":1}", "onMessage");
        send(bridge, "18", "{\"content\":\"hello troops\"}", "onSend");
        System.out.println("page -> sendMessage(3, {})");
        bridge.sendMessage("3", "{}");
        long end = System.currentTimeMillis() + 10000;
        while (!server.getMembers().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("alice did not leave the troops server");
            }
            Thread.sleep(10);
        }
        System.out.println("troops server: alice left");
        bridge.release();
        lib.release();
        server.close();
    }

    private void send(WebViewBridge bridge, String id, String json, String answer) {
        System.out.println("page -> sendMessage(" + id + ", " + json + ")");
        bridge.sendMessage(id, json);
        pageWaitsFor(answer);
    }

    /** Runs the main looper, where the page is called, until it is called with text. */
    private void pageWaitsFor(String text) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : calls) {
                if (call.contains(text)) {
                    calls.clear();
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the page was not called with " + text);
    }
}
