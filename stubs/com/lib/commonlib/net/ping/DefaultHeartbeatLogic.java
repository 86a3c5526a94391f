/*
 * Stand-in replacement for the common library's heartbeat (com.lib.commonlib.net.ping.DefaultHeartbeatLogic):
 * asks for a heartbeat every PERIOD_MS on the handler and reports a timeout after MAX_MISSED
 * heartbeats without a reply.
 */
package com.lib.commonlib.net.ping;

import android.os.Handler;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.net.intefaces.HeartBeatLogic;

public class DefaultHeartbeatLogic implements HeartBeatLogic {

    public static final long PERIOD_MS = 5000;
    public static final int MAX_MISSED = 3;

    private EventCallback callback;
    private Handler handler;
    private volatile int missed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (missed >= MAX_MISSED) {
                if (callback != null) {
                    callback.onHeartBeatTimeout();
                }
                return;
            }
            missed++;
            if (callback != null) {
                callback.sendHeartBeat();
            }
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    @Override
    public void setEventCallback(EventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void startHeartBeat() {
        if (handler == null) {
            handler = new Handler(CommonLib.getInstance().getBackLooper());
        }
        handler.removeCallbacks(tick);
        missed = 0;
        handler.post(tick);
    }

    @Override
    public synchronized void stopHeartBeat() {
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
    }

    @Override
    public void notifyRes() {
        missed = 0;
    }
}
