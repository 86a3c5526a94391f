package com.norletix.audio.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.norletix.audio.mix.AudioCacheData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {

    private static ShortAudioData frame(long ts) {
        ShortAudioData d = new ShortAudioData(new short[1], "u");
        d.setTimeStamp(ts);
        return d;
    }

    private static ByteAudioData byteFrame(long ts, int rate) {
        ByteAudioData d = new ByteAudioData();
        d.setContext("u");
        d.setTimeStamp(ts);
        d.setSampleRate(rate);
        return d;
    }

    @Test
    public void audioCacheImplOrdersDropsStaleAndOverfullAndHoldsShortRemainder() throws Exception {
        AudioParam param = new AudioParam();
        param.sampleSizeInHz = 16000;
        param.audioBufferSortFlag = false;
        AudioCacheImpl unsorted = new AudioCacheImpl();
        unsorted.setParam(param);
        // 16000 Hz unsorted: timeout 200 ms, minCount 4, maxCount 20.
        unsorted.add(frame(2));
        unsorted.add(frame(1));
        assertEquals(2, unsorted.get().getTimeStamp());
        Thread.sleep(220);
        assertNull(unsorted.get());
        for (int i = 0; i < 21; i++) {
            unsorted.add(frame(10 + i));
        }
        assertNull(unsorted.get());

        param.audioBufferSortFlag = true;
        AudioCacheImpl sorted = new AudioCacheImpl();
        sorted.setParam(param);
        sorted.add(frame(3));
        sorted.add(frame(1));
        sorted.add(frame(2));
        assertEquals(1, sorted.get().getTimeStamp());
        sorted.add(frame(1));
        assertNull(sorted.get());
        sorted.add(frame(5));
        assertEquals(5, sorted.get().getTimeStamp());
    }

    @Test
    public void audioSortCacheTakesLimitsFromEachFrameRate() {
        AudioSortCache cache = new AudioSortCache();
        // 8000 Hz: maxCount 10; 11 frames are discarded whole.
        for (int i = 1; i <= 11; i++) {
            cache.add(byteFrame(i, 8000));
        }
        assertNull(cache.get());
        // 16000 Hz: maxCount 20; 11 frames come out oldest first.
        for (int i = 11; i >= 1; i--) {
            cache.add(byteFrame(100 - i, 16000));
        }
        assertEquals(89, cache.get().getTimeStamp());
        cache.add(byteFrame(89, 16000));
        assertNull(cache.get());
    }

    @Test
    public void audioCacheDataWithholdsUntilThresholdOrHoldTime() throws Exception {
        AudioCacheData data = new AudioCacheData();
        data.put(new short[]{1});
        assertNull(data.poll());
        for (int i = 2; i <= 10; i++) {
            data.put(new short[]{(short) i});
        }
        assertEquals(1, data.poll()[0]);

        AudioCacheData held = new AudioCacheData();
        held.put(new short[]{7});
        Thread.sleep(220);
        assertNotNull(held.poll());
    }
}
