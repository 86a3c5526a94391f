/*
 * Stand-in replacement for the common library's heartbeat interface (com.lib.commonlib.net.intefaces.HeartBeatLogic).
 */
package com.lib.commonlib.net.intefaces;

import android.os.Handler;

public interface HeartBeatLogic {

    interface EventCallback {

        /** Time to send one heartbeat. */
        void sendHeartBeat();

        /** Too many heartbeats went unanswered. */
        void onHeartBeatTimeout();
    }

    void setEventCallback(EventCallback callback);

    /** The handler the heartbeat runs on. */
    void setHandler(Handler handler);

    void startHeartBeat();

    void stopHeartBeat();

    /** Records a heartbeat reply. */
    void notifyRes();
}
