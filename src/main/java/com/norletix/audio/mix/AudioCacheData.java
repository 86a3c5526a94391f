/*
 * Buffers one stream's short PCM frames in a queue bounded at 100 and holds reads back after a
 * start or an underrun. A reader gets frames once ten are queued, or once 200 ms pass after the
 * last put that renewed the delay.
 */
package com.norletix.audio.mix;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**单个音量流，用以缓存数据
 */
public class AudioCacheData {

    private static int defaultThreshold=10;
    private long nextPollTime =0;
    private int threshold=defaultThreshold;
    private long lastPutTime;

    private long fillCount=1;

    private BlockingQueue<short[]> queue;
    private AtomicBoolean started=new AtomicBoolean(false);
    private int frameCount=0;
    public AudioCacheData() {
        queue=new LinkedBlockingQueue<>(100);
    }

    /**
     * Returns null while fewer than threshold frames wait and put's delay has not run out. Finding
     * the queue empty resets fillCount to 0, so each of the next nine puts pushes the delay 200 ms
     * ahead again.
     */
    public short[] poll(){
        if(queue.size()<threshold&&System.currentTimeMillis()< nextPollTime){
            return null;
        }
        nextPollTime=System.currentTimeMillis();
        short[] poll = queue.poll();
        if(poll!=null){
            return poll;
        }else {
            fillCount=0;
            return null;
        }

    }
    public void put(short[] data){
        lastPutTime=System.currentTimeMillis();
        queue.offer(data);
        fillCount++;
        if(fillCount<threshold){
            nextPollTime=System.currentTimeMillis()+200;
        }
    }
}
