/*
 * Drives SpeechRecognitionServiceImpl through its local-file, network-file, microphone and
 * rejection paths under Robolectric, with shadow codec, extractor and audio-record sources
 * supplying a synthetic 120 Hz tone. Each test calls start(), which builds a RecongnitionParam and
 * hands the service the one shared callback; that callback appends "code:ext" strings or error
 * codes to two lists. await polls those lists while idling the main looper, so callbacks queued
 * there run on the test thread. setUp registers a pass-through raw-audio decoder and initialises
 * the service, and tearDown releases it.
 */
package com.quadatra.speech.recognition.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionServiceImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the callback and read by the await conditions; a result is stored as code, colon,
     * ext, so code 0 with ext "e1" reads "0:e1".
     */
    private final List<String> results = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private final RecognitionCallback callback = new RecognitionCallback() {
        @Override
        public void onResult(int result, String ext) {
            results.add(result + ":" + ext);
        }

        @Override
        public void onError(RecognitionError error) {
            errors.add(error.getErrorCode());
        }
    };
    /**
     * Reassigned in missingOrShortFileGives1005; tearDown releases whichever instance the field
     * holds last.
     */
    private SpeechRecognitionServiceImpl service;

    @Before
    public void setUp() {
        CommonLib.getInstance().init(app);
        // Input and output buffers are 4096 bytes, and the codec copies each input buffer to the
        // output unchanged, so the decoded samples equal the PCM served by the shadow extractor.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(
                4096, 4096, (in, out) -> out.put(in)));
        service = new SpeechRecognitionServiceImpl();
        service.init(app, new SpeechParams());
    }

    @After
    public void tearDown() {
        service.release();
    }

    /** 16 kHz mono 16-bit little-endian PCM of a 120 Hz tone. */
    private static byte[] tone(int samples) {
        // Two bytes per sample with the low byte first: a sample of 0x1234 stores 0x34 at 2i and
        // 0x12 at 2i+1.
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Phase 2π·120·i/16000 gives one period per 16000/120 ≈ 133 samples; amplitude 8000
            // stays well inside the short range.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 120 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Serves the tone to the shadow extractor at path; durationUs goes into its track format. */
    private static void addTrack(String path, byte[] pcm, long durationUs) {
        // 16 kHz mono raw audio, matching the rate tone() assumes.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16000, 1);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        // The shadow extractor returns this format and data for a data source built from the same
        // path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
    }

    /**
     * Writes the PCM to the cache dir and also registers it as the extractor track for that same
     * path, then returns the path for start().
     */
    private String writeFile(String name, byte[] pcm, long durationUs) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        addTrack(file.getPath(), pcm, durationUs);
        return file.getPath();
    }

    /**
     * Types used here: 0 with the microphone, 1 with a local path, 2 with an http URL, and 3,
     * which is answered with 1005; ext is "e" plus the type, so type 2 yields "0:e2".
     */
    private void start(int type, String path) {
        RecongnitionParam param = new RecongnitionParam();
        param.setRecognitionType(type);
        param.setFilePath(path);
        param.setExt("e" + type);
        service.startGenderRecongnition(param, callback);
    }

    /**
     * Polls every 5 ms for up to 20 s, idling the main looper on each round; once the deadline has
     * passed, the assertion fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void recognisesLocalFile() throws Exception {
        // 24000 samples at 16 kHz are 1.5 s, which matches the 1,500,000 µs duration put into the
        // track format.
        start(1, writeFile("voice.pcm", tone(24000), 1_500_000));
        await(() -> !results.isEmpty() || !errors.isEmpty());
        assertEquals(List.of("0:e1"), results);
    }

    @Test
    public void missingOrShortFileGives1005() throws Exception {
        // No file exists at none.pcm, which gives the first 1005.
        start(1, new File(app.getCacheDir(), "none.pcm").getPath());
        await(() -> errors.size() == 1);
        service = new SpeechRecognitionServiceImpl();
        // A file that exists but holds only 0.5 s (8000 samples, 500,000 µs) must also give 1005,
        // just like the missing file.
        start(1, writeFile("short.pcm", tone(8000), 500_000));
        await(() -> errors.size() == 2);
        assertEquals(List.of(1005, 1005), errors);
        assertTrue(results.isEmpty());
    }

    @Test
    public void recognisesNetworkFile() throws Exception {
        byte[] pcm = tone(24000);
        // Binds to loopback on port 0, so the system chooses a free port, and answers with the
        // tone and its exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/voice.pcm", exchange -> {
            exchange.sendResponseHeaders(200, pcm.length);
            exchange.getResponseBody().write(pcm);
            exchange.close();
        });
        server.start();
        try {
            // Registers the track under the cache-dir name where the download is expected, so the
            // extractor finds it there once the URL has been fetched.
            addTrack(new File(app.getCacheDir(), "gender_recognition_download").getPath(), pcm, 1_500_000);
            start(2, "http://127.0.0.1:" + server.getAddress().getPort() + "/voice.pcm");
            await(() -> !results.isEmpty() || !errors.isEmpty());
            assertEquals(List.of("0:e2"), results);
        } finally {
            // Runs in finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    private void feedMicrophone() {
        // One second of tone (16000 samples, 32000 bytes), replayed in a loop.
        byte[] pcm = tone(16000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // pos steps two bytes per sample and wraps at pcm.length; since the length is
                // even, pos + 1 stays in range. Masking the low byte with 0xff keeps its sign from
                // spreading: bytes 0x34, 0x12 give 0x1234.
                for (int i = 0; i < size; i++, pos = (pos + 2) % pcm.length) {
                    data[offset + i] = (short) ((pcm[pos] & 0xff) | (pcm[pos + 1] << 8));
                }
                // Every request is filled completely, so the microphone never runs dry.
                return size;
            }
        });
        // Without this grant the microphone start fails with 1004, as
        // microphoneWithoutPermissionGives1004 expects.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void recognisesFromMicrophone() throws Exception {
        feedMicrophone();
        start(0, null);
        // Waiting for two results checks that the microphone path keeps delivering after the first
        // one.
        await(() -> results.size() >= 2);
        assertEquals("0:e0", results.get(0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void microphoneWithoutPermissionGives1004() throws Exception {
        start(0, null);
        await(() -> !errors.isEmpty());
        assertEquals(List.of(1004), errors);
    }

    @Test
    public void emptyPathOrUrlGives1001AndUnknownTypeGives1005() throws Exception {
        // The three starts run back to back, and errors arrive in call order; because no 1000
        // shows up, each rejected start leaves the service free for the next.
        start(1, "");
        start(2, null);
        start(3, "x");
        await(() -> errors.size() == 3);
        assertEquals(List.of(1001, 1001, 1005), errors);
    }

    @Test
    public void startWhileRunningGives1000AndStopDetachesCallback() throws Exception {
        feedMicrophone();
        start(0, null);
        // This start comes while the microphone run is active, so it is refused with 1000, and the
        // first run still goes on to deliver results.
        start(1, "x");
        await(() -> !errors.isEmpty());
        assertEquals(List.of(1000), errors);
        await(() -> !results.isEmpty());
        // Wait for a result posted but not yet delivered, then stop: it must not arrive.
        long end = System.currentTimeMillis() + 20000;
        // Spins until a task sits queued on the main looper without being run, which catches a
        // result that has been posted but not yet delivered.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        int delivered = results.size();
        // Stops before the looper is idled; the queued delivery must not reach the callback, so
        // the count stays at delivered.
        service.stopGenderRecongnition();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(delivered, results.size());
    }
}
