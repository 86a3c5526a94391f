package com.lanvoro.voice.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The page of the bridges' tests and examples: a WebView that keeps each script the bridge sends it
 * (printing it when asked), and waits for them on the main looper, where the bridge calls it.
 */
public class Page extends WebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    private final boolean print;

    public Page(Context context, boolean print) {
        super(context);
        this.print = print;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (print) {
            System.out.println("  page <- " + script);
        }
        scripts.add(script);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a script holding text; gives it and forgets every script received so far. */
    public String waitFor(String text) {
        String[] found = new String[1];
        awaitTrue(() -> {
            for (String script : scripts) {
                if (script.contains(text)) {
                    found[0] = script;
                    scripts.clear();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
