/*
 * Stand-in replacement for the common library's entry point (com.lib.commonlib.CommonLib):
 * one shared instance holding the application Context and a background looper.
 */
package com.lib.commonlib;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

public class CommonLib {

    private static final CommonLib INSTANCE = new CommonLib();

    private Context context;
    private HandlerThread handlerThread;

    public static CommonLib getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void initHandlerThread() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("CommonLibBack");
            handlerThread.start();
        }
    }

    public synchronized Looper getBackLooper() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            initHandlerThread();
        }
        return handlerThread.getLooper();
    }

    public synchronized void releaseHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }
}
