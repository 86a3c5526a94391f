package com.lanvoro.voice.lib.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioPlayerImpl;
import com.norletix.audio.base.AudioPlayerJniImpl;
import com.norletix.audio.base.AudioRecordImpl;
import com.norletix.audio.base.AudioRecordJniImpl;
import com.norletix.audio.base.BaseAudioPlayer;
import com.norletix.audio.base.BaseAudioRecord;
import com.norletix.audio.buffer.AudioBufferJavaImplNew;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The real-time voice engine that both voice services drive, one shared instance. Recorded blocks
 * go through echo cancellation and the codec of audioCodeFormat, and each encoded frame, tagged
 * with the speaking user, goes to the AudioDataCallback. Received frames are kept per user (in the
 * audio buffer when one is set, otherwise in this engine's own AudioBufferJavaImplNew, which mixes
 * them with each user's volume), and the mix feeds the player.
 */
public class AudioManager2 {
    private static final AudioManager2 INSTANCE = new AudioManager2();

    private AudioParam audioParam = new AudioParam();
    private volatile AudioDataCallback audioDataCallback;
    private volatile VolumeCallback volumeCallback;
    private volatile VolumeSizeCallback volumeSizeCallback;
    private volatile AudioErrorCallback audioErrorCallback;
    private volatile IAudioBuffer<ByteAudioData, short[], ByteAudioData, AudioParam> audioBuffer;
    private BaseAudioRecord<short[]> recorder;
    private BaseAudioPlayer<short[]> player;
    private final AudioDataPool audioDataPool = new AudioDataPool();
    private final Map<String, Float> volumes = new ConcurrentHashMap<>();
    /** Keeps, decodes and mixes the users' frames when no audio buffer is set. */
    private final AudioBufferJavaImplNew ownBuffer = new AudioBufferJavaImplNew() {
        @Override
        protected float volumeOf(String context) {
            Float volume = volumes.get(context);
            return volume == null ? 1f : volume;
        }

        @Override
        protected void onDecoded(ByteAudioData frame) {
            audioDataPool.recycle(frame);
        }
    };
    private final Set<String> notPulled = ConcurrentHashMap.newKeySet();
    private final byte[] encoded = new byte[4096];
    private volatile String userId;
    private long encodeHandle = -1;
    private int encodeType = -1;
    private long frameCount;

    public static AudioManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the recorder and the player for the audio parameters: the OpenSL ES (JNI) variants
     * when jniPlayRecordFlag is set, the AudioRecord and AudioTrack ones otherwise.
     */
    public synchronized void init() {
        boolean jni = audioParam.getJniPlayRecordFlag();
        recorder = jni ? new AudioRecordJniImpl() : new AudioRecordImpl();
        recorder.setAudioParam(audioParam);
        recorder.setAudioDataCallback(recordListener);
        recorder.setAudioErrorCallback(errorRelay);
        player = jni ? new AudioPlayerJniImpl() : new AudioPlayerImpl();
        player.setAudioParam(audioParam);
        player.setAudioDataObtain(mixer);
        player.setAudioErrorCallback(errorRelay);
        if (audioBuffer != null) {
            audioBuffer.setParam(audioParam);
            audioBuffer.init();
        }
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    public void setVolumeCallback(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }

    public void setVolumeSizeCallback(VolumeSizeCallback volumeSizeCallback) {
        this.volumeSizeCallback = volumeSizeCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }

    /**
     * Receive buffer that keeps, decodes and mixes the users' frames instead of this engine.
     */
    public void setAudioBuffer(IAudioBuffer<ByteAudioData, short[], ByteAudioData, AudioParam> audioBuffer) {
        this.audioBuffer = audioBuffer;
    }

    /**
     * The engine whose recorder and player report errors: this manager.
     */
    public AudioManager2 getAudioEngine() {
        return this;
    }

    /**
     * The user whose voice is recorded; each encoded frame carries it.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public AudioDataPool getAudioDataPool() {
        return audioDataPool;
    }

    public BaseAudioRecord<short[]> getRecorder() {
        return recorder;
    }

    public BaseAudioPlayer<short[]> getPlayer() {
        return player;
    }

    /**
     * Takes a received frame of a user being pulled, and reports the user's speaking level.
     */
    public void putAudioData(ByteAudioData data) {
        String context = data.getContext();
        if (context == null || notPulled.contains(context)) {
            audioDataPool.recycle(data);
            return;
        }
        VolumeCallback callback = volumeCallback;
        if (callback != null) {
            callback.onVolume(context, data.getLevel());
        }
        receiveBuffer().addData(data);
    }

    private IAudioBuffer<ByteAudioData, short[], ByteAudioData, AudioParam> receiveBuffer() {
        IAudioBuffer<ByteAudioData, short[], ByteAudioData, AudioParam> buffer = audioBuffer;
        return buffer != null ? buffer : ownBuffer;
    }

    public void startPull(String userId) {
        notPulled.remove(userId);
    }

    /**
     * The user's frames are dropped until startPull(userId).
     */
    public void stopPull(String userId) {
        notPulled.add(userId);
        receiveBuffer().removeBuffer(userId);
    }

    /**
     * volume scales the user's samples in the mix: 1 leaves them, 0 silences them.
     */
    public void adjustUserVolume(String userId, float volume) {
        volumes.put(userId, volume);
    }

    /**
     * Empties what was received before, ready for a new room.
     */
    public void prepare() {
        ownBuffer.release();
    }

    public void startPlay() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Stops recording and playing and empties what was received.
     */
    public void reset() {
        if (recorder != null) {
            recorder.stop();
        }
        if (player != null) {
            player.stop();
        }
        prepare();
        notPulled.clear();
    }

    public synchronized void release() {
        reset();
        AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
        if (codec != null && encodeHandle != -1) {
            codec.destroyEncodeHandle(encodeHandle, encodeType);
        }
        encodeHandle = -1;
        if (audioBuffer != null) {
            audioBuffer.release();
            audioBuffer = null;
        }
        volumes.clear();
    }

    private final AudioErrorCallback errorRelay = new AudioErrorCallback() {
        @Override
        public void onError(int code, String msg) {
            MLog.e("audio error " + code + " : " + msg);
            AudioErrorCallback callback = audioErrorCallback;
            if (callback != null) {
                callback.onError(code, msg);
            }
        }
    };

    /**
     * Recorder thread: level, echo cancellation, encoding, then the frame to the service.
     */
    private final AudioDataCallback recordListener = new AudioDataCallback() {
        @Override
        public void onData(int op, Object data, int decibel) {
            if (op != 2) {
                return;
            }
            short[] block = (short[]) data;
            VolumeSizeCallback sizeCallback = volumeSizeCallback;
            if (sizeCallback != null) {
                sizeCallback.onVolumeSize(decibel);
            }
            AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
            AudioDataCallback callback = audioDataCallback;
            if (codec == null || callback == null) {
                return;
            }
            int type = audioParam.audioCodeFormat;
            if (encodeHandle == -1 || encodeType != type) {
                encodeHandle = codec.createEncodeHandle(type, 1);
                encodeType = type;
            }
            codec.echoCancellation(block);
            int size = codec.encoder(encodeHandle, type, block, encoded, 0);
            if (size <= 0) {
                return;
            }
            ByteAudioData frame = new ByteAudioData();
            frame.setData(Arrays.copyOf(encoded, size));
            frame.setContext(userId);
            frame.setSampleRate(audioParam.sampleSizeInHz);
            frame.setVoiceEncodeType((byte) type);
            frame.setTimeStamp(++frameCount);
            frame.setLevel(decibel);
            frame.setAgvPower(decibel / 10f);
            callback.onData(4, frame, decibel);
        }
    };

    /**
     * Player thread: the next block to play, which also goes to echo cancellation as the far end.
     */
    private final AudioDataObtain<short[]> mixer = new AudioDataObtain<short[]>() {
        @Override
        public short[] getData() {
            short[] block = receiveBuffer().getData();
            AudioCodecImpl codec = CodecManager.getInstance().getAudioCodec();
            if (block != null && codec != null) {
                codec.setRenderData(block);
            }
            return block;
        }
    };
}
