/*
 * Buffers ByteAudioData packets for a single stream, with add() and get() synchronized on the
 * instance. Packets are kept in timestamp order, and a packet not newer than the last one taken
 * empties the cache. Limits come from the sample rate carried by each added packet, and setParam()
 * does nothing. get() returns the oldest packet, but holds packets back once the count is below
 * minCount and the timeout has passed, and it discards the whole backlog beyond maxCount.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 发送缓存, 当前时间戳 > last消耗的时间戳再进行缓存
 */
public class AudioSortCache implements AudioCache<ByteAudioData, ByteAudioData, AudioParam> {

    private List<ByteAudioData> dataList;

    /**
     * Timestamp of the packet most recently returned by get(); an add must carry a larger value to
     * be kept.
     */
    private long lastGotTimeStamp;
    private long lastGetTime;
    private int timeout = 300;
    /**
     * Moved to now + timeout on each accepted add; get() compares against it to see whether the
     * producer has gone quiet.
     */
    private volatile long expireTime = 0;
    private static int defaultMinCount = 3;
    private volatile int minCount = defaultMinCount;
    private volatile int maxCount = 15;
    private String context;

    private Comparator timeStampComparator = new Comparator<ByteAudioData>() {
        @Override
        public int compare(ByteAudioData v1, ByteAudioData v2) {
            return Long.valueOf(v1.getTimeStamp()).compareTo(v2.getTimeStamp());
        }
    };

    /**
     * At 8000 Hz, timeout 500 gives minCount 500/5/20 = 5 and maxCount 10; at 16000 Hz, minCount
     * 500/5/10 = 10 and maxCount 20. Other rates keep the previous values, at first 300, 3 and 15.
     */
    private void applySampleRate(ByteAudioData data) {
        switch (data.getSampleRate()) {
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
    }

    @Override
    public void add(ByteAudioData param) {
        synchronized (this) {
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            context = param.getContext();
            // Applied on every add, so a sample-rate change in the stream changes the limits at
            // once.
            applySampleRate(param);
            // Strictly greater: a packet with the same timestamp as the last one taken counts as
            // stale.
            if (param.getTimeStamp() > lastGotTimeStamp) {
                expireTime = System.currentTimeMillis() + timeout;
                // For example, at 8000 Hz (maxCount 10) the list is emptied only when it already
                // holds 101 or more packets.
                if (dataList.size() > maxCount * 10) {
                    MLog.i("cache too many data, clear");
                    dataList.clear();
                }
                dataList.add(param);
                Collections.sort(dataList, timeStampComparator);
            } else {//只用timeStamp判断
                MLog.d("pass user :" + param.getContext() + ",lastGotTimeStamp = " + lastGotTimeStamp + ", curTimeStamp : " + param.getTimeStamp());
                // Resetting to 0 lets the next packet with any positive timestamp start a fresh
                // sequence.
                lastGotTimeStamp = 0;
                dataList.clear();
            }
        }
    }

    @Override
    public ByteAudioData get() {
        synchronized (this) {
            if (dataList == null) {
                return null;
            }
            // For example, at 8000 Hz (minCount 5) with 3 packets queued, get() keeps returning
            // them for 500 ms after the last add and returns null after that.
            if (dataList.size() < minCount && System.currentTimeMillis() > expireTime) {
                //数量不足且已超过timeout时不取出语音
                return null;
            }
            // Past maxCount, the backlog is dropped and this call returns null.
            if (dataList.size() > maxCount) {
                MLog.d("clear  user :" + context + ", cache size：" + dataList.size());
                dataList.clear();
            } else {
                if (dataList.size() > 0) {
                    ByteAudioData v = dataList.remove(0);
                    lastGotTimeStamp = v.getTimeStamp();
                    lastGetTime = System.currentTimeMillis();
                    return v;
                }
            }
            return null;
        }
    }

    @Override
    public void setParam(AudioParam param) {

    }
}
