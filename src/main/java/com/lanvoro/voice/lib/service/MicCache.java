/*
 * Keeps an in-memory table of users on the mic, keyed by user id, and returns it as a list
 * response. Call start() first: it creates the map and posts a MicExpiryTask on the shared
 * background looper to run after 5000 ms. stop() removes that posted task and empties the map.
 */
package com.lanvoro.voice.lib.service;

import android.os.Handler;

import com.lib.commonlib.CommonLib;
import com.lanvoro.voice.lib.model.MicInfo;
import com.lanvoro.voice.lib.model.msg.MicQueryListRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Users on the mic, keyed by userId. All access is synchronized. put, get and remove do nothing,
 * and the mic list is empty, until start() creates the map.
 */
public class MicCache {
    /**
     * 上麦用户信息列表
     */
    private Map<String, MicInfo> micInfos;
    /**
     * Created in start() on the background looper; stop() uses it to remove the posted task.
     */
    Handler handler;
    /**
     * Non-null only after start() has run, which is how stop() knows there is a posted task to
     * remove.
     */
    Runnable cleanupTask;

    /**
     * 清除上麦用户
     */
    final synchronized void clearMicInfos() {
        if (micInfos != null)
            micInfos.clear();
    }

    /**
     * 查询上麦用户列表
     */
    public synchronized MicQueryListRes getMicList() {
        MicQueryListRes micQueryListRes = new MicQueryListRes();
        // Copies the current values into a new list, so later edits to the map do not change the
        // returned response. With no map, the response carries an empty list.
        List<MicInfo> micInfos = new ArrayList<>();
        Iterator<Map.Entry<String, MicInfo>> itr;
        if (this.micInfos != null)
            for (itr = this.micInfos.entrySet().iterator(); itr.hasNext(); ) {
                MicInfo micInfo = itr.next().getValue();
                micInfos.add(micInfo);
            }
        micQueryListRes.setMicInfoList(micInfos);
        return micQueryListRes;
    }

    public synchronized void start() {
        if (micInfos == null)
            micInfos = new HashMap<>();
        handler = new Handler(CommonLib.getInstance().getBackLooper());
        cleanupTask = new MicExpiryTask(this);
        handler.postDelayed(cleanupTask, 5000);
    }

    public synchronized void stop() {
        if (cleanupTask != null) {
            handler.removeCallbacks(cleanupTask);
            clearMicInfos();
        }
    }

    public synchronized MicInfo getMicInfo(String userId) {
        if (micInfos != null)
            return micInfos.get(userId);
        return null;
    }

    public synchronized void removeMicInfo(String userId) {
        if (micInfos != null && micInfos.containsKey(userId))
            micInfos.remove(userId);
    }

    public synchronized void putMicInfo(MicInfo micInfo) {
        if (micInfos != null)
            micInfos.put(micInfo.getUserId(), micInfo);
    }
}
