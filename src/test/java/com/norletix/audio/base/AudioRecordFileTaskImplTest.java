/*
 * Records shadowed microphone audio through AudioRecordFileTaskImpl into an AMR file, using the
 * real codec's resampler and AMR encoder, while two OpenSL ES player implementations run at the
 * same time. The subclass supplies both stages: resample turns the 16 kHz input into 8 kHz, and
 * audioDataTransform encodes each block. The test then checks that the file holds the AMR header
 * followed by whole 32-byte frames, each starting with the mode-7 header byte. It also checks that
 * the status callback saw exactly 0 then 1, and that both players were served.
 */
package com.norletix.audio.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lib.commonlib.CommonLib;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.constants.AudioConstants;
import com.smart.audio.SmartCodecJni;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordFileTaskImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Releases the codec singleton so the next test's init starts over.
        CodecManager.getInstance().release();
    }

    @Test
    public void recordsAmrHeaderAndEncodedFrames() throws Exception {
        CommonLib.getInstance().init(RuntimeEnvironment.getApplication());
        // A sine of amplitude 8000 with one cycle per about 31 samples (i / 5 radians), so the
        // encoder gets real sound.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i / 5.0));
                }
                return sizeInShorts;
            }
        });
        CodecManager.getInstance().setCodecJni(new SmartCodecJni());
        CodecManager.getInstance().init();
        final AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
        // A 16000-to-8000 Hz resampler handle; type 0 in createEncodeHandle is the AMR path, as
        // the routing test in AudioCodecImplTest shows.
        final long resampler = codec.resampleInit(16000, 8000);
        final long encoder = codec.createEncodeHandle(0, 1);
        // As the voice-file recorder does: 16 kHz pairs of 160-sample blocks down to 8 kHz, AMR 12.2.
        AudioRecordFileTaskImpl task = new AudioRecordFileTaskImpl() {
            {
                // An instance initializer sets the inherited transform: each resampled block is
                // encoded with the AMR handle in mode 7.
                audioDataTransform = (in, out) -> codec.encoder(encoder, 0, in, out, 7);
            }

            @Override
            protected int resample(short[] inSample, short[] outSample) {
                return codec.resample(resampler, inSample, outSample);
            }
        };
        File file = new File(folder.getRoot(), "voice.amr");
        task.setFilePath(file.getAbsolutePath());
        List<Integer> status = new CopyOnWriteArrayList<>();
        task.setAudioStatusCallback((s, info, path) -> status.add(s));
        AtomicInteger encoded = new AtomicInteger();
        task.setAudioDataCallback((op, data, decibel) -> {
            // Op 4 carries encoded frames; each must be 32 bytes, the mode-7 length that
            // Pcm2AmrRateLevel also gives.
            if (op == 4) {
                assertEquals(32, ((byte[]) data).length);
                encoded.incrementAndGet();
            }
        });
        // OpenSL ES players play meanwhile.
        AtomicInteger pulls = new AtomicInteger(), played = new AtomicInteger(), left = new AtomicInteger(10);
        AudioPlayerJniImpl2 player = new AudioPlayerJniImpl2();
        // This player is always handed null, so only its requests are counted.
        player.setAudioDataObtain(() -> { pulls.incrementAndGet(); return null; });
        player.start();
        AudioPlayerJniImpl5 clip = new AudioPlayerJniImpl5() {
            @Override
            public short[] getData() {
                short[] block = super.getData();
                played.addAndGet(block == null ? 0 : 1);
                return block;
            }
        };
        // decrementAndGet goes 9, 8, …, 0 for the first ten calls, giving ten silent 160-sample
        // blocks, and then -1, giving null from then on.
        clip.setAudioDataObtain(() -> left.decrementAndGet() < 0 ? null : new short[160]);
        clip.start();
        task.start();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 5 ms until three frames are encoded, the first player has asked for data and
        // the second has played all ten blocks, or 5 seconds pass.
        while ((encoded.get() < 3 || pulls.get() == 0 || played.get() < 10) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        task.stop();
        player.stop();
        clip.stop();
        assertTrue(pulls.get() > 0);
        assertEquals(10, played.get());

        // The status callback must have seen exactly a start (0) and a stop (1).
        assertEquals(Arrays.asList(0, 1), status);
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertArrayEquals(AudioConstants.AMR_HEAD, Arrays.copyOf(bytes, 6));
        // After the 6-byte header the file holds only whole 32-byte frames, and at least one of
        // them.
        assertTrue(bytes.length > 6 && (bytes.length - 6) % 32 == 0);
        for (int off = 6; off < bytes.length; off += 32) {
            // (7 << 3) | 0x04 is 56 | 4 = 60, the header byte for mode 7 with bit 0x04 set.
            assertEquals((7 << 3) | 0x04, bytes[off]);
        }
    }
}
