/*
 * Pins down the buffering rules of AudioCacheImpl, AudioSortCache and AudioCacheData: ordering,
 * dropping stale or duplicate frames, discarding a queue that grew past its limit, and holding
 * back a short remainder until enough frames arrive or enough time passes. The limits come from
 * the sample rate, as the inline comments give them. Assertions that depend on timing accept
 * either outcome through stalled. A slow run in which the hold time has already gone by then still
 * passes.
 */
package com.norletix.audio.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norletix.audio.mix.AudioCacheData;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {

    /**
     * A one-sample frame for context "u"; only its timestamp matters to these caches.
     */
    private static ShortAudioData frame(long ts) {
        ShortAudioData d = new ShortAudioData(new short[1], "u");
        d.setTimeStamp(ts);
        return d;
    }

    /**
     * AudioSortCache reads its limits from each frame's sample rate, so these frames carry one.
     */
    private static ByteAudioData byteFrame(long ts, int rate) {
        ByteAudioData d = new ByteAudioData();
        d.setContext("u");
        d.setTimeStamp(ts);
        d.setSampleRate(rate);
        return d;
    }

    /** Whether ms have passed since start: only then may a short queue's hold or timeout have run out. */
    private static boolean stalled(long start, long ms) {
        return System.currentTimeMillis() - start >= ms;
    }

    @Test
    public void audioCacheImplOrdersDropsStaleAndOverfullAndHoldsShortRemainder() throws Exception {
        AudioParam param = new AudioParam();
        param.sampleSizeInHz = 16000;
        param.audioBufferSortFlag = false;
        AudioCacheImpl unsorted = new AudioCacheImpl();
        unsorted.setParam(param);
        // 16000 Hz unsorted: timeout 200 ms, minCount 4, maxCount 20.
        long start = System.currentTimeMillis();
        // Two frames are under minCount 4, so the first get gives the first-added frame (ts 2, not
        // sorted) or, once 200 ms have gone by, possibly nothing.
        unsorted.add(frame(2));
        unsorted.add(frame(1));
        AudioData first = unsorted.get();
        assertTrue(first == null ? stalled(start, 200) : first.getTimeStamp() == 2);
        // Past the 200 ms timeout, get gives nothing more.
        Thread.sleep(220);
        assertNull(unsorted.get());
        // Twenty-one frames are more than maxCount 20, so the whole queue is thrown away.
        for (int i = 0; i < 21; i++) {
            unsorted.add(frame(10 + i));
        }
        assertNull(unsorted.get());

        // 8000 Hz sorted: minCount 5, so five frames come out whatever the time.
        param.audioBufferSortFlag = true;
        param.sampleSizeInHz = 8000;
        AudioCacheImpl sorted = new AudioCacheImpl();
        sorted.setParam(param);
        for (long ts : new long[]{3, 1, 2, 5, 4}) {
            sorted.add(frame(ts));
        }
        // Five frames reach minCount, and the smallest timestamp comes out first whatever the
        // insertion order.
        assertEquals(1, sorted.get().getTimeStamp());
        // Re-adding timestamp 1, which was already given out, makes get return nothing.
        sorted.add(frame(1));
        assertNull(sorted.get());
        for (int i = 5; i < 10; i++) {
            sorted.add(frame(i));
        }
        // The first frame out is 5, so frames 2 to 4 from before do not come out ahead of the new
        // ones.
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
        // A frame with a timestamp already given out (89) again leaves get with nothing.
        cache.add(byteFrame(89, 16000));
        assertNull(cache.get());
    }

    @Test
    public void audioCacheDataWithholdsUntilThresholdOrHoldTime() throws Exception {
        AudioCacheData data = new AudioCacheData();
        // Ten arrays reach the threshold, so poll gives the first one put, first in first out.
        for (int i = 1; i <= 10; i++) {
            data.put(new short[]{(short) i});
        }
        assertEquals(1, data.poll()[0]);

        AudioCacheData held = new AudioCacheData();
        long start = System.currentTimeMillis();
        held.put(new short[]{7});
        held.put(new short[]{8});
        // Two arrays are held back: poll gives null unless 200 ms have already passed.
        assertTrue(held.poll() == null || stalled(start, 200));
        Thread.sleep(220);
        // After the hold time, the held arrays come out.
        assertNotNull(held.poll());
    }
}
