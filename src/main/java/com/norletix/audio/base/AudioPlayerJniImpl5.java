/*
 * Separates fetching from playback with a bounded queue. A play thread pulls blocks from
 * dataObtain every 5 ms and copies them into pcmQueue; an OpenslEs wrapper, with this object
 * registered as its data source, takes them back out through getData. The first getData after
 * start blocks on syncLock until one of three things happens: more than 50 blocks are queued, the
 * source returns nothing while blocks are queued, or stop runs. This builds up buffered audio
 * before playback starts draining it. Later calls poll in 5 ms steps until a block arrives or the
 * player stops. stop clears isStarted, wakes any waiter, joins the thread, then clears and drops
 * the queue.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 音频播放
 * 使用getData 写入pcm 通过C语言调用opensl es 播放
 *
 */
public class AudioPlayerJniImpl5 extends BaseAudioPlayer<short[]>
        implements AudioDataObtain<short[]> {
    /**
     * Created per start and joined by stop before the queue is cleared.
     */
    private Thread playThread;
    //音频数据缓存队列
    private ArrayBlockingQueue<short[]> pcmQueue;
    /**
     * Monitor of this player alone: the play thread and stop wake the first getData on it.
     */
    private final Object syncLock = new Object();
    /**
     * 初始第一次等待
     */
    private boolean initialWait = true;

    @Override
    public void start() {
        if (isStarted) {
            MLog.i(AudioPlayerJniImpl5.class.getCanonicalName() + " had start");
            return;
        }
        isStarted = true;
        // Reset on every start so the first getData of each run waits for the buffered lead again.
        initialWait = true;
        if (pcmQueue == null) {
            // Capacity 100 blocks: once full, put blocks the play thread until getData takes one
            // out.
            pcmQueue = new ArrayBlockingQueue<>(100);
        }

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //调整线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                MLog.d("audio play start run() tid=" + Thread.currentThread().getId());

                OpenslEs openslEs = new OpenslEs();
                // Registered before the native start and cleared at the end of run on both the
                // success and the failure path.
                openslEs.setAudioDataObtain(AudioPlayerJniImpl5.this);
                int result = openslEs.process_opensles_playstart();
                MLog.i("audio play process_opensles_playstart");
                if (result == 0) {
                    if (statusCallback != null) {
                        statusCallback.onStatus(0
                                , "audio player start", "");
                    }
                    try {
                        short[] midData = new short[audioParam.framesPerBuffer];
                        while (isStarted) {
                            //读取新数据
                            short[] data = null;
                            if (dataObtain != null) {
                                data = dataObtain.getData();
                            }

                            if (data != null && data.length > 0) {
                                if (pcmQueue != null) {
                                    // Each block gets its own array, so the queued block does not
                                    // share the array the source returned.
                                    midData = new short[data.length];
                                    System.arraycopy(data, 0, midData, 0, data.length);
                                    pcmQueue.put(midData);
                                    // With the threshold at 50, the first getData is released once
                                    // the 51st block is queued; notify wakes at most one waiter.
                                    if (pcmQueue.size() > 50) {
                                        synchronized (syncLock) {
                                            syncLock.notify();
                                        }
                                    }
                                }
                            } else if (pcmQueue != null && !pcmQueue.isEmpty()) {
                                // The source has nothing more for now: wake the first getData so
                                // a short clip plays what is buffered.
                                synchronized (syncLock) {
                                    syncLock.notify();
                                }
                            }

                            // Paces fetching; an interrupt here leaves the loop through the catch
                            // and still stops native playback.
                            Thread.sleep(5);
                        }
                    } catch (Exception e1) {
                        MLog.e("play audio error", e1);
                    }
                    MLog.i("record process_opensles_playstop");
                    openslEs.process_opensles_playstop();
                    MLog.d("audio player impl release finish");
                    if (statusCallback != null) {
                        statusCallback.onStatus(1
                                , "audio player finish", "");
                    }
                } else {
                    MLog.e("process_opensles_playstart return value : " + result);
                    openslEs.process_opensles_playstop();
                    AudioErrorCallback initErrorCallback = errorCallback;
                    if (initErrorCallback != null) {
                        initErrorCallback.onError(2, "init audio play error");
                    }
                }
                openslEs.setAudioDataObtain(null);
            }
        });
        playThread.setName("audio player impl Thread");
        playThread.start();
    }

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        // Cleared first so both the play loop and the polling loop in getData see the stop.
        isStarted = false;
        MLog.i("pcmPlayQueue.notifyAll() start");
        synchronized (syncLock) {
            // notifyAll releases a getData still in its first wait; it then polls once and returns
            // a block or null, since isStarted is now false.
            syncLock.notifyAll();
        }
        MLog.i("pcmPlayQueue.notifyAll() finish");
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared only after join, so the play thread no longer puts into it.
        pcmQueue.clear();
        pcmQueue = null;
    }

    @Override
    public void addData(short[] data) {
    }

    @Override
    public short[] getData() {
        if (isStarted && pcmQueue != null) {
            try {
                // Only the first call after start waits. The size is checked under the lock, so
                // a notify cannot slip in before the wait. An interrupt while waiting is logged
                // and null is returned.
                synchronized (syncLock) {
                    // With 10 blocks queued and initialWait true the caller waits here; with 60
                    // queued, or on any later call, it goes straight to polling.
                    if (isStarted && pcmQueue.size() < 50 && initialWait) {
                        syncLock.wait();
                    }
                    initialWait = false;
                }

                MLog.i("pcmPlayQueue.size : " + pcmQueue.size());
                short[] temp;
                // poll waits up to 5 ms for a block, so this retries until a block arrives or the
                // player stops, when null is returned.
                do {
                    temp = pcmQueue.poll(5, TimeUnit.MILLISECONDS);
                } while (temp == null && isStarted);
                // Null here means the player stopped while no block was queued.
                return temp;
            } catch (InterruptedException e) {
                e.printStackTrace();
                MLog.e("pcmPlayQueue.take() error", e);
            }
        }
        return null;
    }
}
