/*
 * Mixes audio from several participants, each keyed by a context string, through one native jitter
 * buffer handle per context. addBuffer() creates the handle and removeBuffer() or release()
 * destroys it. addData() puts a packet into its context's buffer. Each getData() call reads at
 * most one frame from every buffer and queues it in a per-context cache, then polls each cache
 * once to build the output list. Every native call runs under one shared lock. The output list,
 * its ByteAudioData objects and their byte arrays are all recycled, so a caller must finish with a
 * result before calling getData() again.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.JitterBuffer;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioCacheData;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioJitterBufferImpl implements IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData, AudioParam> {

    /**
     * The same list is cleared and returned by every getData() call.
     */
    private ArrayList<ByteAudioData> outputList = new ArrayList<>();
    private JitterBuffer jitterBuffer;

    /**
     * Maps each context to its native buffer handle. The concurrent map keeps getData() iteration
     * working while contexts are added outside the lock.
     */
    private Map<String, Long> bufferHandles = new ConcurrentHashMap<>();
    /**
     * Filled by putData() with the latest encode type per context and copied onto each frame
     * getData() returns.
     */
    private Map<String, Byte> encodeTypes = new ConcurrentHashMap<>();
    private Map<String, Integer> frameLengths = new ConcurrentHashMap<>();
    private int frameSize;

    /**
     * Per-context queue of frames read from the native buffers but not yet returned. The read pass
     * and the poll pass in getData() are separated by these queues.
     */
    private Map<String, ByteAudioCacheData> caches = new ConcurrentHashMap<>();

    /**
     * lock guarding access to the native jitter buffers
     */
    private volatile String lock = "lock";

    private AudioStrorageImpl audioStorage = new AudioStrorageImpl();
    private boolean initialized = false;
    private volatile int lastDataLength = 0;
    int pendingCount = 0;
    /**
     * Pool of byte arrays grouped by length. getData() returns arrays to it, and readFromBuffer()
     * takes arrays from it.
     */
    private Map<Integer, ArrayList<byte[]>> bufferPool = new HashMap<>();

    /**
     * One read package is reused for every native read; its 320-byte array is the scratch space
     * each frame is copied out of.
     */
    JitterBuffer.JitterBufferPackage readPackage;
    private JitterBuffer.JitterBufferPackage writePackage;

    private ArrayList<ByteAudioData> recycledList = new ArrayList<>();

    public AudioJitterBufferImpl(JitterBuffer jitterBuffer) {
        this.jitterBuffer = jitterBuffer;
    }
    @Override
    public void init() {
        try {
            // Only sets the flag. addData() and release() do nothing until it is set.
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            initialized = false;
        }
    }

    private void destroyBuffer(String context) {
        synchronized (lock) {
            // The handle, encode type and frame length are removed together under the lock, so
            // getData() never reads a destroyed handle.
            if(bufferHandles.get(context) != null) {
                jitterBuffer.audio_buffer_destroy(bufferHandles.get(context));
                bufferHandles.remove(context);
                encodeTypes.remove(context);
                frameLengths.remove(context);
            }
        }
    }

    @Override
    public void release() {
        MLog.d("jitter buffer release");
        if(initialized) {
            audioStorage.close();
            synchronized (lock) {
                for (Map.Entry<String, Long> entry : bufferHandles.entrySet()) {
                    jitterBuffer.audio_buffer_destroy(entry.getValue());
                }
                bufferHandles.clear();
            }
            caches.clear();
        }
    }

    @Override
    public void cache(ByteAudioData data) {
    }

    @Override
    public void addBuffer(String context) {
        // A context that already has a handle keeps it, so a repeated addBuffer() does nothing.
        if(bufferHandles.get(context) == null) {
            frameSize = 320;
            MLog.d("initJitterWithId : " + context + " ,frameSize : " + frameSize);
            long handle = jitterBuffer.audio_buffer_init(frameSize);
            // Control code 0 is passed with frameSize * 10 = 3200, ten frames' worth.
            jitterBuffer.audio_buffer_ctl(handle, 0, new int[]{frameSize * 10});
            bufferHandles.put(context, handle);
        }

    }

    @Override
    public void removeBuffer(String context) {
            destroyBuffer(context);
    }

    @Override
    public void addData(ByteAudioData data) {
        if(!initialized) {
            return;
        }
        Long bufferHandle = bufferHandles.get(data.getContext());
        // Packets for a context without addBuffer() are dropped.
        if (null != bufferHandle) {
            putData(bufferHandle, data);
        }
    }

    @Override
    public List<ByteAudioData> getData() {
        outputList.clear();
        try {
            // Handles are destroyed under the same lock, so none is freed while this loop reads.
            synchronized (lock) {
                for (Map.Entry<String, Long> entry : bufferHandles.entrySet()) {//循环所有参会者
                    byte[] frame = readFromBuffer(entry.getValue(), entry.getKey());
                    if (null != frame) {
                        ByteAudioCacheData cache = caches.get(entry.getKey());
                        if (cache == null) {
                            cache = new ByteAudioCacheData();
                            caches.put(entry.getKey(), cache);
                        }
                        cache.put(frame);
                    }
                }
            }

            // Each context yields at most one frame per call, so a backlog in a cache drains one
            // frame per getData().
            for (String key : caches.keySet()) {
                ByteAudioCacheData cache = caches.get(key);
                if (cache == null) {
                    continue;
                }
                byte[] frame = cache.poll();
                if (null != frame) {
                    ByteAudioData frameData;
                    // The packet object is reused from earlier calls when one is available.
                    if (recycledList.size() > 0) {
                        frameData = recycledList.remove(0);
                    } else {
                        frameData = new ByteAudioData();
                    }
                    frameData.setData(frame);
                    frameData.setContext(key);
                    frameData.setVoiceEncodeType(encodeTypes.get(key));
                    outputList.add(frameData);
                }
            }
            String strUser = "";
            //回收ByteArray
            for (ByteAudioData data : outputList) {
                recycledList.add(data);//为结构加入回收池
                recycleByteArray(data.getData().length, data.getData());//为byte[]加入回收内存池
                strUser += ": " + data.getContext();
            }
            if(!TextUtils.isEmpty(strUser)) {
                MLog.d("users " + strUser);
            }
            return outputList;
        } catch(Exception e) {
            e.printStackTrace();
            MLog.e("mix data error " + e.getMessage());
        }
        // Any exception yields null instead of a partial list.
        return null;
    }

    @Override
    public void setParam(AudioParam param) {

    }

    @Override
    public ByteAudioData obtain() {
        return new ByteAudioData();
    }


    private void putData(long bufferHandle, ByteAudioData data) {
        if (this.writePackage == null) {
            this.writePackage = new JitterBuffer.JitterBufferPackage();
        }
        writePackage.data = data.getData();
        writePackage.len = writePackage.data.length;
        lastDataLength = writePackage.data.length;
        // The cast covers only the sum; for example, timestamp 100 with 320 bytes gives (100 +
        // 320) * 320 = 134400.
        writePackage.timestamp = (int) (data.getTimeStamp() + data.getData().length) * writePackage.len;
        // Span equals the payload length, so each packet covers exactly its own bytes.
        writePackage.span = writePackage.len;
        encodeTypes.put(data.getContext(), data.getVoiceEncodeType());
        frameLengths.put(data.getContext(), writePackage.data.length);
         synchronized (lock) {
        jitterBuffer.audio_buffer_put(bufferHandle, this.writePackage);
         }
    }

    private byte[] readFromBuffer(long bufferHandle, String context) {
        if (null == readPackage) {
            readPackage = new JitterBuffer.JitterBufferPackage();
            readPackage.data = new byte[320];
        }
        // len is reset to the array capacity before each read, because the result is judged by len
        // afterwards.
        readPackage.len = readPackage.data.length;
        byte[] ret = null;
        synchronized (lock) {
            // Only a return of 0 with a positive length counts as a frame. It is copied into a
            // pooled array of exactly that length, because readPackage.data is overwritten by the
            // next read.
            if (0 == jitterBuffer.audio_buffer_get(bufferHandle, readPackage, readPackage.len, null) && readPackage.len > 0) {
                ret = obtainByteArray(readPackage.len);
                System.arraycopy(readPackage.data, 0, ret, 0, ret.length);
            }
            // The delay update and the tick below run on every call, even when no frame was read.
            jitterBuffer.audio_buffer_update_delay(bufferHandle, null, null);
        }

        synchronized (lock) {
            jitterBuffer.audio_buffer_tick(bufferHandle);
        }
        return ret;
    }

    private byte[] obtainByteArray(int dataLength) {
        // Arrays are matched by exact length; when the pool for that length is empty a new array
        // is allocated, and its list is created on first use.
        ArrayList<byte[]> temp = bufferPool.get(dataLength);
        if (null == temp) {
            temp = new ArrayList<>();
            bufferPool.put(dataLength, temp);
        }
        if (temp.size() > 0) {
            return temp.remove(0);
        } else {
            return new byte[dataLength];
        }
    }

    private void recycleByteArray(int dataLength, byte[] data) {
        ArrayList<byte[]> temp = bufferPool.get(dataLength);
        if (null == temp) {
            temp = new ArrayList<>();
            bufferPool.put(dataLength, temp);
        }
        temp.add(data);
    }

}
