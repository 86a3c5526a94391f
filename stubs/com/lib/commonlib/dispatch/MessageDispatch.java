/*
 * Stand-in replacement for the common library's dispatcher (com.lib.commonlib.dispatch.MessageDispatch):
 * one shared instance that hands statuses, errors, messages and send reports to every added
 * callback on the main thread.
 */
package com.lib.commonlib.dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MessageDispatch {

    private static final MessageDispatch INSTANCE = new MessageDispatch();

    private final List<MessageCallback> callbacks = new CopyOnWriteArrayList<>();

    public static MessageDispatch getInstance() {
        return INSTANCE;
    }

    public void addMessageCallback(MessageCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeMessageCallback(MessageCallback callback) {
        callbacks.remove(callback);
    }

    public void dispatchStatus(final int status, final String statusDes) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onStatus(status, statusDes);
                }
            }
        });
    }

    public void dispatchError(final int errorCode, final String errorDes) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onError(errorCode, errorDes);
                }
            }
        });
    }

    public void dispatchMessage(final int messageId, final Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onMessage(messageId, message);
                }
            }
        });
    }

    public void dispatchSend(final boolean success, final int messageId, final Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onSend(success, messageId, message);
                }
            }
        });
    }

    private void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
