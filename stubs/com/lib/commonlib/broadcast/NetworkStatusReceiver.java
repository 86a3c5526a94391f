/*
 * Stand-in replacement for the common library's network receiver
 * (com.lib.commonlib.broadcast.NetworkStatusReceiver): reports connectivity changes.
 */
package com.lib.commonlib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lib.commonlib.utils.network.NetworkUtil;

public class NetworkStatusReceiver extends BroadcastReceiver {

    public static final int NET_DISCONNECTED = 0;
    public static final int NET_CONNECTED = 1;

    public interface NetStatusCallback {
        /** NET_CONNECTED or NET_DISCONNECTED. */
        void onStatus(int status);
    }

    private NetStatusCallback callback;
    private volatile boolean enable;
    private Context context;

    public void setNetStatusCallback(NetStatusCallback callback) {
        this.callback = callback;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public synchronized void register(Context context) {
        if (this.context == null) {
            this.context = context;
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void unRegister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state at registration time is not a change.
        if (isInitialStickyBroadcast() || !enable || callback == null) {
            return;
        }
        callback.onStatus(NetworkUtil.isNetworkConnected(context) ? NET_CONNECTED : NET_DISCONNECTED);
    }
}
