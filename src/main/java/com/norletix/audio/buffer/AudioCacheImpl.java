/*
 * Buffers AudioData packets between a producer calling add() and a consumer calling get(), with
 * both synchronized on the instance. setParam() must run before the first add(), because add()
 * reads the sort flag from the stored param. When the sort flag is set, packets are kept in
 * timestamp order and any packet not newer than the last one taken empties the cache. Otherwise
 * packets are appended as they arrive. get() hands out the oldest packet, but holds packets back
 * once the count is below minCount and the timeout has passed. It discards everything when the
 * count exceeds maxCount.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 发送缓存, 当前时间戳 > last消耗的时间戳再进行缓存
 */
public class AudioCacheImpl implements AudioCache<AudioData, AudioData, AudioParam> {

    private List<AudioData> dataList;

    /**
     * Timestamp of the packet most recently returned by get(); in sorted mode an add must carry a
     * larger timestamp to be kept.
     */
    private long lastGotTimeStamp;
    private long lastGetTime;
    private int timeout = 300;
    /**
     * Moved to now + timeout on every accepted add, so it marks how long since the producer last
     * delivered a packet.
     */
    private volatile long expireTime = 0;
    private static int defaultMinCount = 3;
    /**
     * Read by get() without the lock on writes from setParam(), hence volatile; applyParam()
     * recomputes it from the sample rate.
     */
    private volatile int minCount = defaultMinCount;
    private volatile int maxCount = 15;
    private String context;
    private AudioParam param;

    /**
     * Orders packets by ascending timestamp, so index 0 is always the oldest packet get() hands
     * out.
     */
    private Comparator timeStampComparator = new Comparator<AudioData>() {
        @Override
        public int compare(AudioData v1, AudioData v2) {
            return Long.valueOf(v1.getTimeStamp()).compareTo(v2.getTimeStamp());
        }
    };
    @Override
    public void add(AudioData param) {
        synchronized (this) {
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            // Remembers the context of the latest packet, for the clear log in get().
            context = param.getContext();
            if(this.param.audioBufferSortFlag) {
                addSorted(param);
            } else {
                addUnsorted(param);
            }


        }
    }

    private void addUnsorted(AudioData param) {
        expireTime = System.currentTimeMillis() + timeout;
        dataList.add(param);
    }

    private void addSorted(AudioData param) {
        if (param.getTimeStamp() > lastGotTimeStamp) {
            expireTime = System.currentTimeMillis() + timeout;
            // This guard is far larger than the limit in get(); for example, with maxCount 10 the
            // list is emptied only when it already holds 101 or more packets.
            if (dataList.size() > maxCount * 10) {
                MLog.i("cache too many data, clear");
                dataList.clear();
            }
            dataList.add(param);
            // The whole list is re-sorted on every add, so out-of-order arrivals still come out
            // oldest first.
            Collections.sort(dataList, timeStampComparator);
        } else {//只用timeStamp判断
            MLog.d("pass user :" + param.getContext() + ",lastGotTimeStamp = "+lastGotTimeStamp+", curTimeStamp : " + param.getTimeStamp());
            // A stale or repeated timestamp empties the cache and resets the last timestamp to 0,
            // so the next packet with any positive timestamp is accepted again.
            lastGotTimeStamp = 0;
            dataList.clear();
        }
    }

    @Override
    public AudioData get() {
        synchronized (this) {
            if (dataList == null) {
                return null;
            }
            // Both conditions must hold. A short list still drains while new packets keep
            // arriving, but once nothing has been added for timeout ms, fewer than minCount
            // packets stay put and get() returns null.
            if(dataList.size() < minCount && System.currentTimeMillis() > expireTime) {
                //数量不足且已超过timeout时不取出语音
                return null;
            }
            // Past maxCount, the backlog is dropped in full and this call returns null rather than
            // catching up packet by packet.
            if (dataList.size() > maxCount) {
                MLog.d("clear  user :" + context + ", cache size：" + dataList.size());
                dataList.clear();
            } else {
                if (dataList.size() > 0) {
                    AudioData v = dataList.remove(0);
                    lastGotTimeStamp = v.getTimeStamp();
                    lastGetTime = System.currentTimeMillis();
                    return v;
                }
            }
            return null;
        }
    }

    private void applyParam() {
        if(param.audioBufferSortFlag) {
            // Sorted mode: at 8000 Hz, timeout 500 gives minCount 500/5/20 = 5 and maxCount 10; at
            // 16000 Hz, minCount 500/5/10 = 10 and maxCount 20.
            switch (param.sampleSizeInHz) {
                case 8000:
                    timeout = 500;
                    minCount = timeout / 5 / 20;
                    maxCount = minCount * 2;
                    break;
                case 16000:
                    timeout = 500;
                    minCount = timeout / 5 / 10;
                    maxCount = minCount * 2;
                    break;
            }
        } else {
            // Unsorted mode allows five times minCount: at 8000 Hz, 5 and 25; at 16000 Hz, timeout
            // 200 gives minCount 200/5/10 = 4 and maxCount 20. Any other rate keeps the previous
            // values, at first 300, 3 and 15.
            switch (param.sampleSizeInHz) {
                case 8000:
                    timeout = 500;
                    minCount = timeout / 5 / 20;
                    maxCount = minCount * 5;
                    break;
                case 16000:
                    timeout = 200;
                    minCount = timeout / 5 / 10;
                    maxCount = minCount * 5;
                    break;
            }
        }
    }

    @Override
    public void setParam(AudioParam param) {
        this.param = param;
        applyParam();
    }
}
