/*
 * Plays a fake AAC track through MusicPlayerTaskImpl and MusicPlayerImpl using Robolectric's
 * MediaExtractor and MediaCodec shadows. The decoder copies its input straight to its output, so
 * the decoded PCM is exactly the track bytes built in setUp. The data callback pauses the player
 * after the first block. await polls conditions while idling the main looper, and waiting checks
 * that the named player thread is parked. The tests check the order of status and listener codes,
 * progress reports, mono output and sample values, as well as pause, seek, resume and stop.
 */
package com.norletix.audio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ShortAudioData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by the callbacks, which may run on the player threads, hence the copy-on-write lists.
     */
    private final List<String> status = new CopyOnWriteArrayList<>();
    private final List<short[]> data = new CopyOnWriteArrayList<>();
    private String path;

    @Before
    public void setUp() throws Exception {
        CommonLib.getInstance().init(RuntimeEnvironment.getApplication());
        File file = folder.newFile("song.raw");
        path = file.getAbsolutePath();
        // Stereo 16-bit little-endian frames: frame k has left k, right k + 2 (mono k + 1).
        byte[] pcm = new byte[4000];
        // 4000 bytes are 1000 frames; for frame k = i / 4, the low and high bytes of k and of k +
        // 2 go to left and right.
        for (int i = 0; i < pcm.length; i += 4) {
            pcm[i] = (byte) (i / 4);
            pcm[i + 1] = (byte) (i / 4 >> 8);
            pcm[i + 2] = (byte) (i / 4 + 2);
            pcm[i + 3] = (byte) (i / 4 + 2 >> 8);
        }
        // A 16 kHz stereo track with a duration of 1,000,000 µs, one second.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        format.setByteBuffer("csd-0", ByteBuffer.allocate(2));
        // Registers the format and bytes as the track found at this file path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(400, 400, (in, out) -> out.put(in)));
    }

    private MusicDataCallback collect(Runnable onFirst) {
        return (type, d) -> {
            // Every data callback here is expected with type 6.
            assertEquals(6, type);
            // A copy of each block is kept, so the later checks see the values as they were
            // delivered.
            data.add(((ShortAudioData) d).getData().clone());
            // onFirst runs only for the first block, which is how each test pauses right after
            // playback starts.
            if (data.size() == 1 && onFirst != null) {
                onFirst.run();
            }
        };
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper before each check, so anything posted to it runs before the
        // condition is read; the test fails after 5 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int trackChannels(Object player) throws Exception {
        // Reads the private mAudioTrack by reflection to check how many channels the player
        // opened.
        var track = player.getClass().getDeclaredField("mAudioTrack");
        track.setAccessible(true);
        return ((android.media.AudioTrack) track.get(player)).getChannelCount();
    }

    private static boolean waiting(String threadName) {
        // A thread with this name in WAITING state is taken as the player parked by the pause.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(
                t -> t.getName().equals(threadName) && t.getState() == Thread.State.WAITING);
    }

    @Test
    public void taskPlaysEachSampleOnceAndReportsStatus() throws Exception {
        MusicPlayerTaskImpl player = new MusicPlayerTaskImpl();
        player.setAudioParam(new AudioParam());
        player.setDataSource(path);
        player.setStatusListener((s, info) -> status.add("" + s));
        List<Integer> reports = new CopyOnWriteArrayList<>();
        player.setListener((s, info) -> reports.add(s));
        List<Long> progress = new CopyOnWriteArrayList<>();
        player.setPlayProgressCallback((duration, played, remain) -> progress.add(duration));
        player.setMusicDataCallback(collect(player::pause));
        player.start();
        await(() -> player.isPause() && waiting("Music task"));
        // The stereo track is played as one channel.
        assertEquals(1, trackChannels(player));
        player.resume();
        await(() -> status.size() == 2);
        player.stop();

        assertEquals(List.of("0", "1"), status);
        // The listener gets its own sequence of codes, separate from the two status codes.
        assertEquals(List.of(0, 4, 5, 1), reports);
        // Progress came more than once, each time with the full one-second duration.
        assertTrue(progress.size() > 1 && progress.stream().allMatch(d -> d == 1_000_000L));
        // Mono sample k + 1 for frames 0 to 999 gives 1 to 1000; running next from 1 to 1001
        // proves every sample came once, in order, across the pause.
        int next = 1;
        for (short[] block : data) {
            for (short s : block) {
                assertEquals(next++, s);
            }
        }
        assertEquals(1001, next);
    }

    @Test
    public void pauseHoldsDataSeekAppliesOnResumeStopEnds() throws Exception {
        MusicPlayerImpl player = new MusicPlayerImpl();
        player.setDataSource(path);
        player.setInternalPlayFlag(false);
        player.setListener((s, info) -> status.add("" + s));
        List<Integer> main = new CopyOnWriteArrayList<>();
        player.setStatusListener((s, info) -> main.add(s));
        player.setMusicDataCallback(collect(player::pause));
        player.start();
        await(() -> player.isPause() && waiting("Music thread"));
        // Only one block was delivered before the pause took hold.
        assertEquals(1, data.size());
        assertEquals(1, trackChannels(player));
        // The duration is the KEY_DURATION set on the track format.
        assertEquals(1_000_000L, player.getDuration());

        // The seek is made while paused; the listener sequence below shows it taking effect once
        // playback resumes.
        player.seekTo(400_000L);
        player.resume();
        await(() -> !player.isPlay());
        player.stop();
        // A second run after stop: seek first, then start again.
        player.seekTo(400_000L);
        player.start();
        await(() -> !player.isPlay());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("0", "4", "5", "6", "5", "1", "0", "6"), status);
        // The status listener sees 0 and 1 for each of the two runs.
        assertEquals(List.of(0, 1, 0, 1), main);
        assertFalse(player.isPlay());
    }

    @Test
    public void stopWhilePausedEndsWithoutFinish() throws Exception {
        MusicPlayerImpl player = new MusicPlayerImpl();
        player.setDataSource(path);
        player.setInternalPlayFlag(false);
        player.setStatusListener((s, info) -> status.add("" + s));
        player.setMusicDataCallback(collect(player::pause));
        player.start();
        await(() -> player.isPause() && waiting("Music thread"));
        // Stopping while paused gives only the start status 0, without the 1 a finished run
        // reports.
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(player.isPlay());
        assertEquals(1, data.size());
        assertEquals(List.of("0"), status);
    }

    @Test
    public void missingFileReportsStatus3() throws Exception {
        MusicPlayerTaskImpl player = new MusicPlayerTaskImpl();
        player.setAudioParam(new AudioParam());
        // A path that does not exist ends with status 3 and nothing else.
        player.setDataSource(new File(folder.getRoot(), "none.mp3").getAbsolutePath());
        player.setStatusListener((s, info) -> status.add("" + s));
        player.start();
        await(() -> !status.isEmpty());
        assertEquals(List.of("3"), status);
    }
}
