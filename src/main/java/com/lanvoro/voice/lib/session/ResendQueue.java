/*
 * Stores pending requests with a due time each and runs one daemon thread. That thread sleeps
 * until the earliest due time, hands due requests to the callback outside the lock, and moves
 * their due time RESEND_MS further on. Entries leave only through removeMessage, removeAllMessage
 * or stop, so an unanswered request keeps being resent.
 */
package com.lanvoro.voice.lib.session;

import com.lanvoro.voice.lib.model.msg.base.BaseMessage;
import com.lanvoro.voice.lib.queue.MessageQueue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each queued request back to the callback every RESEND_MS until its response removes it.
 * A request added again under the same id replaces the queued one and starts its wait anew.
 */
public class ResendQueue implements MessageQueue {
    /**
     * Public and not final, so a change affects only due times set after it.
     */
    public static long RESEND_MS = 3000;

    /**
     * messages and dueTimes always hold the same keys, and both change only under this object's
     * lock.
     */
    private final Map<Integer, BaseMessage> messages = new LinkedHashMap<>();
    private final Map<Integer, Long> dueTimes = new LinkedHashMap<>();
    private QueueCallback callback;
    private Thread thread;

    @Override
    public void setCallback(QueueCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "ResendQueue");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        if (thread != null) {
            // The interrupt ends wait() with InterruptedException, or stops the loop at its next
            // check. Clearing thread lets a later start create a new one.
            thread.interrupt();
            thread = null;
        }
        removeAllMessage();
    }

    @Override
    public synchronized void addMessage(int messageId, BaseMessage message) {
        messages.put(messageId, message);
        dueTimes.put(messageId, System.currentTimeMillis() + RESEND_MS);
        // Wakes the waiting loop so it recomputes its wake time with the new entry.
        notifyAll();
    }

    @Override
    public synchronized void removeMessage(int messageId) {
        messages.remove(messageId);
        dueTimes.remove(messageId);
    }

    @Override
    public synchronized void removeAllMessage() {
        messages.clear();
        dueTimes.clear();
    }

    private void loop() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                List<BaseMessage> due = new ArrayList<>();
                synchronized (this) {
                    long now = System.currentTimeMillis();
                    // The wait is never longer than RESEND_MS. For example, entries due at now+800
                    // and now+2000 give an 800 ms wait.
                    long next = now + RESEND_MS;
                    for (Map.Entry<Integer, Long> entry : dueTimes.entrySet()) {
                        if (entry.getValue() <= now) {
                            due.add(messages.get(entry.getKey()));
                            entry.setValue(now + RESEND_MS);
                        }
                        next = Math.min(next, entry.getValue());
                    }
                    if (due.isEmpty()) {
                        // At least 1 ms, because wait(0) would block until notified. The loop
                        // waits only when nothing was due; otherwise it resends and scans again at
                        // once.
                        wait(Math.max(1, next - now));
                    }
                }
                // Runs outside the lock, so other threads can add or remove entries while resends
                // are under way.
                for (BaseMessage message : due) {
                    if (callback != null) {
                        callback.onResend(message);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
