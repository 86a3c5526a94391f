/*
 * Decodes an audio file with MediaExtractor and MediaCodec, plays the PCM through an AudioTrack,
 * and passes each decoded block to a data callback. execute checks the path, then runs
 * initDecoder, initAudioTrack and decode in that order: decode needs a started decoder, and
 * initAudioTrack needs the sample rate that initDecoder sets. The finally block then releases the
 * codec, extractor and track. Status and progress callbacks are posted to the main looper through
 * handler, while data callbacks run on the thread that runs execute. onStart and onStop attach and
 * detach an AudioStatusReceiver callback that reroutes output through AudioManager, and onStop
 * restores the mode saved by proWiredHeadSet.
 */
package com.norletix.audio.music;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.AudioStatusReceiver;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MusicPlayerTaskImpl extends MusicPlayerTask {

    private AudioTrack mAudioTrack;
    private AudioParam audioParam;
    private MediaExtractor mMediaExtractor;
    private MediaCodec mDecoder;
    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;
    /**
     * A sample rate of -1 means it is not known yet, and initAudioTrack creates no track while it
     * is -1. channelConfigPlay is set to mono in both codec branches, which matches the stereo
     * downmix in decode.
     */
    private int mSampleRate = -1, channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
    private int mBufferSizeInBytes;
    /**
     * Each wait for a decoder input or output buffer lasts 1000 µs (1 ms), so one loop pass never
     * blocks long on the codec.
     */
    private static final int TIMEOUT_US = 1000;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * These work buffers persist across loop passes and are reallocated only when the block size
     * changes.
     */
    private byte[] decodeBytePcm;
    private short[] pcmData;
    private short[] pcmDataChannel;
    /**
     * A single instance is reused, so every data callback receives the same object with its fields
     * overwritten.
     */
    private AudioData audioData;
    private int pcmLen;
    /**
     * proWiredHeadSet saves the mode here and revertMode restores it. If proWiredHeadSet never
     * ran, the field keeps the int default 0, which is AudioManager.MODE_NORMAL.
     */
    private int previousAudioMode;

    /**
     * Runs synchronously on the decoding thread and does nothing when no data callback is set.
     */
    private void callbackAudioData(int audioformat, Object data) {
        if (musicDataCallback != null) {
            musicDataCallback.onData(audioformat, data);
        }
    }

    private void callbackStatus(final int status, final String info) {
        // Posting makes the listener run on the main thread. status and info are final so the
        // Runnable can capture them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playStatusListener != null) {
                    playStatusListener.onStatus(status, info);
                }
            }
        });
    }

    /**
     * 初始化解码器
     *
     * @throws IOException
     */
    private void initDecoder() throws IOException {
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(filePath);//设置音频文件的位置
        int numTracks = mMediaExtractor.getTrackCount();//获取音频的轨道，一般第1条轨道是音频数据
        // Only track 0 is examined. Other tracks are never selected.
        if (numTracks > 0) {
            //获取第一条音频轨道的文件格式
            MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(0);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                mMediaExtractor.selectTrack(0);
                //创建与音频文件类型一致的音频解码器
                mDecoder = MediaCodec.createDecoderByType(mime);
                // For AAC, the track's format is replaced by one that makeADTSData builds from the
                // sample rate and channel count. The file's own csd-0 is only logged.
                if (mime.equals("audio/mp4a-latm")) {
                    ByteBuffer csd = mediaFormat.getByteBuffer("csd-0");
                    for (int i = 0; i < csd.capacity(); ++i) {
                        MLog.e("TAG", "csd : " + csd.array()[i]);
                    }

                    //从mediaFormat中获取采样率：大多数只从文件格式中获取采样率
                    mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    //从mediaFormat中获取确认通道数：大多数只从文件格式中获取通道数
                    int channelCount = mediaFormat.getInteger("channel-count");
                    // makeADTSData returns null for a rate outside its table. The getInteger call
                    // that follows then throws, and execute reports status 3.
                    mediaFormat = makeADTSData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channelCount);
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                }
                //从mediaFormat中获取采样率：大多数只从文件格式中获取采样率
                mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // The built AAC format has no duration key, so it is read from the track's format.
                duration = mMediaExtractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
            }
            //配置解码器
            mDecoder.configure(mediaFormat, null, null, 0);
        }
        // Progress restarts at zero, so the remaining time starts as the full track duration.
        playedDuration = 0;
        remainDuration = duration;
        MLog.i("numTracks : " + numTracks + " duration : " + duration + " playedDuration : " + playedDuration + " remainDuration: " + remainDuration);
        // start must come after configure. decode reads the codec's buffer arrays, which are only
        // usable once the codec has started.
        mDecoder.start();
    }

    /**
     * Builds a two-byte AAC AudioSpecificConfig: 5 bits of object type, 4 bits of
     * sampling-frequency index and 4 bits of channel count. Example: LC (2), 44100 Hz (index 4)
     * and 2 channels give 0x12 0x10. LC, 48000 Hz (index 3) and 2 channels give 0x11 0x90.
     */
    private MediaFormat makeADTSData(int audioProfile, int sampleRate, int channelCount) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        mediaFormat.setInteger("channel-count", channelCount);
        // The positions in this array are the AAC sampling-frequency indexes. The rates are
        // unique, so the loop finds at most one match even though it does not break.
        int[] kSamplingFreq = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int freqIdx = -1;
        for (int i = 0; i < kSamplingFreq.length; i++) {
            if (kSamplingFreq[i] == sampleRate) {
                freqIdx = i;
                MLog.i("kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
            }
        }
        if (freqIdx == -1) {
            return null;
        }
        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte) ((audioProfile << 3) | (freqIdx >> 1)));
        csd.position(1);
        // The low bit of the frequency index becomes the top bit of byte 1, and the channel count
        // fills the next 4 bits.
        csd.put((byte) ((byte) ((freqIdx << 7) & 0x80) | (channelCount << 3)));
        // flip sets the limit to 2 and the position to 0, so the codec reads both config bytes.
        csd.flip();
        mediaFormat.setByteBuffer("csd-0", csd); // add csd-0
        for (int k = 0; k < csd.capacity(); ++k) {
            MLog.e("csd : " + csd.array()[k]);
        }
        return mediaFormat;
    }

    /**
     * 释放AudioTrack
     */
    private void releaseAudioTrack() {
        //释放AudioTrack
        if (null != mAudioTrack) {
            // flush drops any queued samples so that stop does not play them out.
            mAudioTrack.flush();
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error", e);
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("error", e);
            }
            // release runs even if stop threw. Setting the field to null makes a second call do
            // nothing.
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * 释放解码器
     */
    private void releaseMediaCodec() {
        // The codec is stopped and released before the extractor. A stop that throws
        // IllegalStateException still leads to release.
        if (null != mDecoder) {
            try {
                MLog.i("releaseMediaCodec");
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error,", e);
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (null != mMediaExtractor) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    /**
     * 解码音频文件并播放
     */
    public void decode() {
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();


        // This first progress report carries zero played time, before any sample is read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playProgressCallback != null) {
                    playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                }
            }
        });
        MLog.i("decode loop start");
        // The loop ends when playFlag is cleared, the thread is interrupted, or the codec emits
        // its end-of-stream output.
        while (playFlag && !Thread.currentThread().isInterrupted()) {
            // A seekTo, even to the previous position, is picked up once per loop pass (seekTo
            // clears seekPostionCache). The extractor jumps to the nearest sync sample, and the
            // flush drops audio still queued from the old position.
            if (seekPostionCache != seekPostion) {
                seekPostionCache = seekPostion;
                MLog.d("seek to :" + seekPostion);
                mMediaExtractor.seekTo(seekPostion, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (mAudioTrack != null) {
                    mAudioTrack.flush();
                }
            }
            ByteBuffer inputBuffer;
            //获取输入队列可用位置的索引
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // When no input buffer frees up within TIMEOUT_US (1 ms), this pass only drains output.
            if (inIndex < 0) {
                MLog.d("inIndex : " + inIndex);
            } else {
                inputBuffer = mInputByteBuffers[inIndex];
                //填充数据
                int sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);
                // A negative size means the extractor has no more samples. An empty buffer
                // carrying the end-of-stream flag tells the codec to drain.
                if (sampleSize < 0) {
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                    // Progress follows the timestamp of the sample fed to the codec, not of the
                    // audio heard. The posted Runnable reads the fields when it runs, so it may
                    // report newer values than those at post time.
                    playedDuration = presentationTimeUs;
                    remainDuration = duration - playedDuration;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playProgressCallback != null) {
                                playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                            }
                        }
                    });
                    mMediaExtractor.advance();
                }
            }
            //获取输出队列填充的有效位置的索引
            int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            ByteBuffer outputBuffer;
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    // Output buffers that were indexed before this event are stale, so the array
                    // is fetched again.
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MLog.i("New format " + mDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    //获取解码后的ByteBuffer
                    outputBuffer = mOutputByteBuffers[outIndex];
                    if (decodeBytePcm == null || decodeBytePcm.length != mBufferInfo.size) {
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    outputBuffer.get(decodeBytePcm);
                    outputBuffer.clear();

                    MediaFormat outputFormat = mDecoder.getOutputFormat();
                    // Each 16-bit sample takes two bytes. Example: 4096 bytes become 2048 shorts,
                    // which a stereo block downmixes to 1024 mono shorts.
                    if (pcmData == null || pcmData.length != decodeBytePcm.length / 2) {
                        pcmData = new short[decodeBytePcm.length / 2];
                    }
                    AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);
                    int channelCount = outputFormat.getInteger("channel-count");
                    // Only two-channel output is downmixed. Any other channel count reaches the
                    // mono track unchanged.
                    if (channelCount == 2) {
                        if (pcmDataChannel == null || (pcmDataChannel != null && pcmDataChannel.length != pcmData.length / 2)) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }
                    //播放
                    if (mAudioTrack != null) {
                        // The blocking stream write waits for space in the track, which paces
                        // decoding to the playback rate.
                        mAudioTrack.write(pcmData, 0, pcmData.length);
                    }
                    //回调
                    if (audioData == null) {
                        audioData = new ShortAudioData(pcmData, "");
                    }
                    audioData.setData(pcmData);
                    audioData.setLevel(AudioDataUtils.computeLevel(pcmData));
                    // The average power is derived directly from the level, so a level of 50 gives
                    // 5.0.
                    audioData.setAgvPower(audioData.getLevel() / 10.0F);
                    // The channel is reported as 1 because stereo has already been downmixed
                    // above.
                    audioData.setChannel(1);
                    audioData.setSampleRate(mSampleRate);
                    callbackAudioData(6, audioData);
                    //reset
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }
            // All decoded frames have been rendered, we can stop playing now
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLog.i("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
            pauseAction();
        }
        MLog.i("decode loop finish");
    }

    @Override
    protected void execute() {
        MLog.i("Music thread start");
        // An empty path is reported before the try, so there is nothing to release and no finish
        // status is sent.
        if (TextUtils.isEmpty(filePath)) {
            MLog.i("music file path is empty");
            callbackStatus(3, filePath + " : music file path is empty");
            return;
        }
        // Whether setup succeeds or fails, finally releases the codec, extractor and track,
        // including after the early returns below.
        try {
            File file = new File(filePath);
            // Clearing playFlag here stops the finish status from being sent after finally runs.
            if (!file.exists()) {
                MLog.i(filePath + " : music file not found");
                playFlag = false;
                callbackStatus(3, filePath + " : music file not found");
                return;
            }
            // playListener is called directly on this thread, whereas callbackStatus reaches
            // playStatusListener on the main thread.
            if (playListener != null) {
                playListener.onStatus(0, "start play :" + filePath);
            }
            callbackStatus(0, "start play :" + filePath);
            //初始化音频解码器
            initDecoder();
            initAudioTrack();
            //启动解码
            decode();

        } catch (Exception e) {
            // Every exception is reported as status 3 with a not-found message, whatever its
            // cause. finally still runs before the return.
            e.printStackTrace();
            MLog.e("music file not found : " + e);
            callbackStatus(3, filePath + " : music file not found");
            return;
        } finally {
            MLog.i("music palyer impl finally");
            //释放
            releaseMediaCodec();
            releaseAudioTrack();
        }
        // The finish status is sent only if playFlag was not cleared elsewhere during playback and
        // no exception ended it.
        if (playFlag) {
            callbackStatus(1, filePath + " : music play finish");
        }
        playFlag = false;
        MLog.i("Music thread finish");
    }

    public void initAudioTrack() {
        // The method is skipped if a track already exists or the rate is unknown. decode then
        // still runs, but only the callbacks receive data. audioParam must be set through
        // setAudioParam before execute.
        if (mAudioTrack == null && mSampleRate != -1) {
            //初始化AudioTrack
            mBufferSizeInBytes = 2 * AudioTrack.getMinBufferSize(mSampleRate, channelConfigPlay,
                    AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(audioParam.streamType, mSampleRate, channelConfigPlay,
                    AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
            // play is called before any write, so the stream starts as soon as decode writes data.
            mAudioTrack.play();
        }
    }

    @Override
    protected void onStart() {
        // The receiver is created once and reused across starts. Only its callback is replaced
        // here.
        if (audioStatusReceiver == null) {
            audioStatusReceiver = new AudioStatusReceiver();
        }
        audioStatusReceiver.setStatusCallback(statusCallback);
    }

    @Override
    protected void onStop() {
        if (audioStatusReceiver != null) {
            audioStatusReceiver.unRegister();
        }
        revertMode();
    }

    /**
     * BLUETOOTH_CHANGING is ignored. On a Bluetooth connection the mode switches to in-call with
     * SCO on and the speaker off, without saving the previous mode. Every other status goes to
     * proWiredHeadSet.
     */
    private AudioStatusReceiver.StatusCallback statusCallback = new AudioStatusReceiver.StatusCallback() {
        @Override
        public void onStatus(int status) {
            MLog.i("wired head set status : " + status);
            if (status != AudioStatusReceiver.BLUETOOTH_CHANGING) {
                if (status == AudioStatusReceiver.BLUETOOTH_CONNECTED) {
                    AudioManager audioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
                    MLog.i("music play, status 3 bluetooth is connected");
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        audioManager.setBluetoothScoOn(true);
                        audioManager.startBluetoothSco();
                        audioManager.setSpeakerphoneOn(false);
                } else{
                    proWiredHeadSet();
                }
            }
        }
    };

    /**
     * Synchronized on this object. Each call overwrites the saved mode, so after two calls
     * revertMode restores the mode set by the first call. With A2DP on, routing goes to SCO in
     * communication mode. Otherwise the mode is normal and the speaker is on only when no wired
     * headset is plugged in.
     */
    protected synchronized void proWiredHeadSet() {
        AudioManager audioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        previousAudioMode = audioManager.getMode();
        MLog.i("previous audio mode : " + previousAudioMode);
        //switch audio output mode
        if (audioManager.isBluetoothA2dpOn()) {
            MLog.i("music play, bluetooth is connected");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }
        MLog.i("cur audio mode :" + audioManager.getMode());

        if (audioManager.isWiredHeadsetOn()) {
            MLog.i("耳机插拔状态： 插入");
        } else {
            MLog.i("耳机插拔状态： 拔出");
        }
    }

    /**
     * Restores the mode saved by proWiredHeadSet, and is called from onStop.
     */
    private void revertMode() {
        AudioManager audioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(previousAudioMode);
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    private AudioStatusReceiver audioStatusReceiver;

    /**
     * Bound to the main looper when the object is constructed, so every post runs on the main
     * thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

}
