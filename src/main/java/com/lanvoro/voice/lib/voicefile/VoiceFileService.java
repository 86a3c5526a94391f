/*
 * Recording runs through an AmrRecordTask whose status callback, on the end status, counts the
 * file's frames with readFrames to build a VoiceFileInfo. Playback runs on a dedicated thread that
 * cuts frames with the same readFrames, decodes them and writes the PCM to an AudioTrack.
 * playThread is the single shared token: a play loop or a finished download keeps going only while
 * playThread still equals its own thread, and stopPlayVoice clears it. The downloads map lets a
 * stop end a download without waiting for the network. Every result reaches the caller through
 * mainHandler.
 */
package com.lanvoro.voice.lib.voicefile;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.lanvoro.voice.lib.io.IoUtils;
import com.lanvoro.voice.lib.model.RecordParam;
import com.lanvoro.voice.lib.model.VoiceFileInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Voice messages as AMR files (8000 Hz, 20 ms a frame) in the app's files folder: records the
 * microphone into one, plays one from a path or a URL. Callbacks come on the main thread. Needs
 * the codec the voice service sets up.
 */
public class VoiceFileService {
    /**
     * Codes for onRecordError and onPlayError; errors raised by the record task itself pass their
     * own codes through unchanged.
     */
    public static final int ERROR_NO_CODEC = 3;
    public static final int ERROR_BAD_FILE = 4;
    public static final int ERROR_DOWNLOAD = 5;

    public interface RecordCallback {
        void onRecordStart();

        void onRecordFinish(VoiceFileInfo voiceFileInfo);

        void onRecordError(int code, String msg);
    }

    public interface PlayCallback {
        void onPlayStart();

        void onPlayStop();

        /** Playback did not start or broke off. */
        void onPlayError(int code, String msg);
    }

    /**
     * Bound to the main looper; every post helper and inline runnable in this class goes through
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Touched only inside the synchronized start and stop record methods; null while nothing
     * records.
     */
    private AmrRecordTask recordTask;
    /**
     * Volatile because the play thread reads it before each frame while stopPlayVoice writes it
     * from the caller's thread.
     */
    private volatile Thread playThread;
    /** Play threads still downloading, with their callbacks: a stop ends these at once. */
    private final Map<Thread, PlayCallback> downloads = new ConcurrentHashMap<>();

    /**
     * A recording already running is stopped first.
     */
    public synchronized void startVoiceRecord(RecordParam recordParam, final RecordCallback callback) {
        // Stops any earlier task first, so at most one task records at a time.
        stopVoiceRecord();
        AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
        // Without the codec nothing can resample or encode, so the error is posted and no task is
        // created.
        if (codec == null) {
            post(callback, ERROR_NO_CODEC, "codec not ready, init first");
            return;
        }
        Context context = CommonLib.getInstance().getContext();
        File dir = new File(context.getFilesDir(), "voice");
        dir.mkdirs();
        // The file is named by the current millisecond, so a time of 12345 ms gives
        // voice/12345.amr.
        final String path = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
        // A one-element array lets the anonymous error callback set a flag that the status
        // callback reads; once an error has arrived, the end status no longer reports a finish.
        final boolean[] failed = {false};
        recordTask = new AmrRecordTask(codec, recordParam.getMode());
        recordTask.setFilePath(path);
        recordTask.setAudioErrorCallback(new AudioErrorCallback() {
            @Override
            public void onError(int code, String msg) {
                failed[0] = true;
                post(callback, code, msg);
            }
        });
        recordTask.setAudioStatusCallback(new AudioStatusCallback() {
            @Override
            public void onStatus(int status, String statusInfo, String filePath) {
                // Status 0 leads to onRecordStart and status 1 to onRecordFinish; any other status
                // is ignored.
                if (status == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRecordStart();
                        }
                    });
                } else if (status == 1 && !failed[0]) {
                    File file = new File(path);
                    // Duration is the frame count times the per-frame time at 8000 Hz: 150 frames
                    // at 20 ms give 3000; a file lacking the AMR header yields no frames and so a
                    // duration of 0.
                    final VoiceFileInfo info = new VoiceFileInfo(path,
                            readFrames(file).size() * Pcm2AmrRateLevel.getPerFrameTime(8000), file.length());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRecordFinish(info);
                        }
                    });
                }
            }
        });
        // Started only after both callbacks are set, so no status or error reaches a handler that
        // is not yet set.
        recordTask.start();
    }

    /**
     * Ends the recording; onRecordFinish follows with the file's info.
     */
    public synchronized void stopVoiceRecord() {
        // Cleared after stopping, so a second call does nothing.
        if (recordTask != null) {
            recordTask.stop();
            recordTask = null;
        }
    }

    /**
     * Plays an AMR file on its own thread; a playback already running is stopped first.
     */
    public void startPlayVoice(final String path, final PlayCallback callback) {
        // Stopping first can join the old play thread, so this call may block until that thread
        // leaves its frame loop.
        stopPlayVoice();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(new File(path), callback);
            }
        }, "VoiceFilePlay");
        // Set before start, so the new thread's first check against playThread already sees
        // itself.
        playThread = thread;
        thread.start();
    }

    /**
     * Downloads the file (to savePath, or the cache folder when null), then plays it.
     */
    public void startPlayVoiceByUrl(final String url, final String savePath, final PlayCallback callback) {
        stopPlayVoice();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without savePath the name comes from url.hashCode(), so the same URL always
                // reuses one cache file.
                File file = savePath != null ? new File(savePath)
                        : new File(CommonLib.getInstance().getContext().getCacheDir(), "voice_" + url.hashCode() + ".amr");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        // Reads the whole body into memory, then writes it in one call, replacing
                        // any earlier file at that path.
                        Files.write(file.toPath(), IoUtils.readBytes(in));
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    MLog.e("voice file download error", e);
                    // Removing its own entry succeeds only if no stop got there first; after a
                    // stop, which already posted onPlayStop, no error is posted.
                    if (downloads.remove(Thread.currentThread()) != null) {
                        post(callback, ERROR_DOWNLOAD, "download voice file error : " + url);
                    }
                    return;
                }
                // Same check on success: a stop during the download already removed the entry and
                // posted onPlayStop, so the file is kept but not played.
                if (downloads.remove(Thread.currentThread()) == null) {
                    return;
                }
                // A stop can clear playThread just before it removes the entry; if this thread
                // removed the entry first, that stop waits in join while this branch posts
                // onPlayStop instead of playing.
                if (playThread == Thread.currentThread()) {
                    play(file, callback);
                } else {
                    postStop(callback);
                }
            }
        }, "VoiceFilePlay");
        // The entry goes in before start, so a stop issued right after this method returns finds
        // it and does not join a thread blocked on the network.
        downloads.put(thread, callback);
        playThread = thread;
        thread.start();
    }

    /**
     * Ends the playback, or the download before it without waiting for it; onPlayStop follows.
     */
    public void stopPlayVoice() {
        // Reads and clears the token first; a running play loop sees the change before its next
        // frame and leaves.
        Thread thread = playThread;
        playThread = null;
        // A thread still downloading is not joined: onPlayStop is posted here, and the download
        // thread, finding its entry gone, ends without another callback.
        PlayCallback downloading = thread == null ? null : downloads.remove(thread);
        if (downloading != null) {
            postStop(downloading);
        } else if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it after the wait was
                // cut short.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void play(File file, final PlayCallback callback) {
        AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
        List<byte[]> frames = readFrames(file);
        // Failures before the AudioTrack exists post only onPlayError, never onPlayStop.
        if (codec == null) {
            post(callback, ERROR_NO_CODEC, "codec not ready, init first");
            return;
        }
        if (frames.isEmpty()) {
            post(callback, ERROR_BAD_FILE, "not an amr voice file : " + file);
            return;
        }
        long decodeHandle = codec.createDecodeHandle(0);
        // The buffer is at least 1600 bytes, which at 8000 Hz of 16-bit mono is 100 ms (8000 × 2
        // bytes × 0.1 s).
        int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 1600), AudioTrack.MODE_STREAM);
        audioTrack.play();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayStart();
            }
        });
        // 320 shorts is 40 ms at 8000 Hz, room for twice the 160 samples of one 20 ms frame.
        short[] pcm = new short[320];
        for (byte[] frame : frames) {
            // Checked once a frame, so a stop ends playback within one frame's write while the
            // cleanup below still runs.
            if (playThread != Thread.currentThread()) {
                break;
            }
            int count = codec.decode(decodeHandle, 0, frame, pcm);
            // A frame that decodes to nothing is skipped instead of ending playback.
            if (count > 0) {
                audioTrack.write(pcm, 0, count);
            }
        }
        // Cleanup and onPlayStop follow both a full pass and an early break.
        audioTrack.stop();
        audioTrack.release();
        codec.destroyDecodeHandle(decodeHandle, 0);
        postStop(callback);
    }

    private void postStop(final PlayCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayStop();
            }
        });
    }

    /**
     * The AMR frames after the file's header, cut by the frame lengths of their modes; empty for a
     * missing file or one without the header.
     */
    static List<byte[]> readFrames(File file) {
        List<byte[]> frames = new ArrayList<>();
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Any read failure is swallowed here instead of thrown, so callers only ever see a
            // list.
            return frames;
        }
        byte[] head = AudioConstants.AMR_HEAD;
        // A file shorter than the header, or whose first bytes differ from it, gives an empty
        // list, which play reports as a bad file and recording counts as zero duration.
        if (data.length < head.length || !Arrays.equals(Arrays.copyOf(data, head.length), head)) {
            return frames;
        }
        byte[] frame;
        // Each frame's length is set by getEncodeAudio at the current offset; a null return stops
        // the loop and the frames already cut are kept.
        for (int offset = head.length; (frame = Pcm2AmrRateLevel.getEncodeAudio(data, offset)) != null; offset += frame.length) {
            frames.add(frame);
        }
        return frames;
    }

    /**
     * The two post overloads are chosen by callback type: this one posts onRecordError, the one
     * below posts onPlayError.
     */
    private void post(final RecordCallback callback, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRecordError(code, msg);
            }
        });
    }

    private void post(final PlayCallback callback, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayError(code, msg);
            }
        });
    }
}
