// Stand-in for the native OpenSL ES binding of the audio engine: plays through AudioTrack and
// records through AudioRecord, at the rate and block size of CodecManager's CodecParam.
package com.norletix.audio.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.concurrent.ArrayBlockingQueue;

public class OpenslEs {
    private volatile AudioDataObtain<short[]> audioDataObtain;
    private volatile AudioDataCallback audioDataCallback;
    private volatile boolean playing;
    private volatile boolean recording;
    private AudioTrack audioTrack;
    private AudioRecord audioRecord;
    private Thread pullThread;
    private Thread recordThread;
    private final ArrayBlockingQueue<short[]> recorded = new ArrayBlockingQueue<>(50);

    public void setAudioDataObtain(AudioDataObtain<short[]> obtain) {
        this.audioDataObtain = obtain;
    }

    public void setAudioDataCallback(AudioDataCallback callback) {
        this.audioDataCallback = callback;
    }

    /**
     * Starts the track; with a data source set, a thread pulls blocks from it and plays them.
     * Returns 0 on success, -1 when the track cannot be made.
     */
    public synchronized int process_opensles_playstart() {
        if (playing) {
            return 0;
        }
        CodecParam param = CodecManager.getInstance().getCodecParam();
        int size = Math.max(AudioTrack.getMinBufferSize(param.sampleSizeInHz,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), param.framesPerBuffer * 4);
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, param.sampleSizeInHz,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (Exception e) {
            audioTrack = null;
            return -1;
        }
        playing = true;
        pullThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A source may block or fail once the player stops; either ends this thread.
                try {
                    while (playing) {
                        AudioDataObtain<short[]> obtain = audioDataObtain;
                        short[] data = obtain != null ? obtain.getData() : null;
                        if (data != null && data.length > 0) {
                            process_opensles_putplaydata(data, data.length);
                        } else {
                            Thread.sleep(5);
                        }
                    }
                } catch (Exception e) {
                    // stopped
                }
            }
        });
        pullThread.setDaemon(true);
        pullThread.start();
        return 0;
    }

    public void process_opensles_putplaydata(short[] data, int len) {
        AudioTrack track = audioTrack;
        if (playing && track != null) {
            track.write(data, 0, len);
        }
    }

    public synchronized void process_opensles_playstop() {
        playing = false;
        if (pullThread != null) {
            pullThread.interrupt();
            pullThread = null;
        }
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                // never played
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Starts recording blocks of framesPerBuffer samples: each goes to the data callback as op 2
     * when one is set, otherwise to a queue read by process_opensles_getrecorddata. Returns 0 on
     * success, -1 when the recorder cannot start.
     */
    public synchronized int process_opensles_recordstart() {
        if (recording) {
            return 0;
        }
        final CodecParam param = CodecManager.getInstance().getCodecParam();
        int size = Math.max(AudioRecord.getMinBufferSize(param.sampleSizeInHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), param.framesPerBuffer * 4);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, param.sampleSizeInHz,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            audioRecord.startRecording();
        } catch (Exception e) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return -1;
        }
        recording = true;
        recorded.clear();
        final AudioRecord record = audioRecord;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    short[] block = new short[param.framesPerBuffer];
                    if (record.read(block, 0, block.length) != block.length) {
                        continue;
                    }
                    AudioDataCallback callback = audioDataCallback;
                    if (callback != null) {
                        callback.onData(2, block, AudioDataUtils.computeLevel(block));
                    } else if (!recorded.offer(block)) {
                        recorded.poll();
                        recorded.offer(block);
                    }
                }
            }
        });
        recordThread.start();
        return 0;
    }

    public int process_opensles_getrecorddata(short[] data) {
        short[] block = recorded.poll();
        if (block == null) {
            return 0;
        }
        int n = Math.min(block.length, data.length);
        System.arraycopy(block, 0, data, 0, n);
        return n;
    }

    public synchronized void process_opensles_recordstop() {
        recording = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
