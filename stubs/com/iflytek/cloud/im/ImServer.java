/*
 * In-process stand-in of the instant-messaging server behind IMClient: it knows the clients logged
 * in and hands each sent message to their listeners.
 */
package com.iflytek.cloud.im;

import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.MsgListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ImServer {

    private static final List<IMClient> online = new CopyOnWriteArrayList<IMClient>();

    static void join(IMClient client) {
        if (!online.contains(client)) {
            online.add(client);
        }
    }

    static void leave(IMClient client) {
        online.remove(client);
    }

    static void deliver(MessageContent message) {
        for (IMClient client : online) {
            for (MsgListener listener : client.listeners) {
                listener.onMsg(message);
            }
        }
    }
}
