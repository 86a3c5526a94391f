/*
 * Stand-in replacement for the common library's audio route receiver
 * (com.lib.commonlib.broadcast.AudioStatusReceiver): reports wired-headset and Bluetooth headset
 * changes. It registers itself with CommonLib's context when a callback is set; the sticky
 * headset broadcast then reports the current wired state at once.
 */
package com.lib.commonlib.broadcast;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lib.commonlib.CommonLib;

public class AudioStatusReceiver extends BroadcastReceiver {

    public static final int WIRED_HEADSET_OUT = 0;
    public static final int WIRED_HEADSET_IN = 1;
    public static final int BLUETOOTH_CONNECTED = 2;
    public static final int BLUETOOTH_DISCONNECTED = 3;
    /** A Bluetooth headset is connecting or disconnecting. */
    public static final int BLUETOOTH_CHANGING = 4;

    public interface StatusCallback {
        void onStatus(int status);
    }

    private StatusCallback callback;
    private Context context;

    public synchronized void setStatusCallback(StatusCallback callback) {
        this.callback = callback;
        if (context == null && callback != null) {
            context = CommonLib.getInstance().getContext();
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(this, filter);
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
        StatusCallback cb = callback;
        if (cb == null) {
            return;
        }
        if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            cb.onStatus(intent.getIntExtra("state", 0) == 1 ? WIRED_HEADSET_IN : WIRED_HEADSET_OUT);
            return;
        }
        switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
            case BluetoothProfile.STATE_CONNECTED:
                cb.onStatus(BLUETOOTH_CONNECTED);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                cb.onStatus(BLUETOOTH_DISCONNECTED);
                break;
            default:
                cb.onStatus(BLUETOOTH_CHANGING);
                break;
        }
    }
}
