/*
 * Plays one audio file by decoding it on a worker thread and writing the PCM to an AudioTrack, and
 * hands each decoded block to a data callback. start spawns the thread, which runs initDecoder,
 * initAudioTrack and decode in that order, then releases the decoder, extractor and track whether
 * decode returns or throws. decode turns output bytes into shorts, folds two channels into one,
 * and posts progress through a main-thread Handler. pause, resume and seekTo change fields that
 * the decode loop checks on every pass. stop clears playFlag, wakes a paused loop and joins the
 * thread.
 */
package com.norletix.audio.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MusicPlayerImpl implements MusicPlayer {

    /**
     * Microseconds each dequeue call waits for a buffer, so an idle pass of the loop, with two
     * dequeues, lasts about 2 ms.
     */
    private static final int TIMEOUT_US = 1000;
    /**
     * Stays -1 until initDecoder reads the track; initAudioTrack creates no track while it is -1.
     */
    private int mSampleRate = -1;
    /**
     * Set by start and cleared by stop or at thread end. The decode loop runs while it is true,
     * and its value at thread end decides whether a finish status is posted.
     */
    private volatile boolean playFlag = false;
    /**
     * Monitor of this player alone; the decode thread waits on it while paused.
     */
    private final Object pauseLock = new Object();
    /**
     * Checked by the decode loop after each pass; while it is true the loop waits on pauseLock
     * until resume clears it.
     */
    private volatile boolean pauseFlag = false;
    /**
     * Bound to the main looper, so every Runnable posted here runs callbacks on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private String filePath;
    /**
     * Track length in microseconds from the extractor. It stays 0 when the format has no duration
     * key, and then seekTo clamps every position to 0.
     */
    private long duration=0;
    private long playedDuration=0;
    private long remainDuration=0;
    /**
     * Target of the last seekTo in microseconds; the decode loop applies it whenever it differs
     * from seekPostionCache.
     */
    private long seekPostion=0;
    private long seekPostionCache=0;
    /**
     * When false, each decoded block goes to the data callback and is written to the track as
     * silence.
     */
    private  boolean internalPlayFlag =true;
    private float volume=1;
    private int channelConfigPlay= AudioFormat.CHANNEL_OUT_MONO;
    /**
     * 将结果传递出去
     */
    private void callbackAudioData(final int type, final Object data) {
        // Runs on the decode thread, so a slow callback holds up both decoding and playback.
        if(musicDataCallback!=null){
            musicDataCallback.onData(type,data);
        }
    }


    private MusicDataCallback musicDataCallback;
    /**
     * Gets status codes on the calling or decode thread: 0 start, 1 finish from stop, 4 pause, 5
     * resume, 6 seek.
     */
    private PlayStatusListener playListener;

    public MusicPlayerImpl() {
    }

    public void setMusicDataCallback(MusicDataCallback musicDataCallback) {
        this.musicDataCallback = musicDataCallback;
    }

    /**
     * Gets status codes through the main-thread Handler: 0 start, 3 failure, and 1 when playback
     * ends on its own.
     */
    private PlayStatusListener playStatusListener;



    private volatile Thread playThread;
    private MediaExtractor mMediaExtractor;
    private MediaCodec mDecoder;
    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;
    private MediaCodec.BufferInfo mBufferInfo;
    private byte[] decodeBytePcm;

    /**
     * Reused while block sizes stay the same. After a stereo block it points at the half-length
     * pcmDataChannel, so the next block reallocates it.
     */
    private short[] pcmData;
    private short[] pcmDataChannel;
    private int pcmLen;

    /**
     * Opens the file and examines only track 0. If that track is audio, it selects the track,
     * creates and configures a decoder for its MIME type, and sets mSampleRate and duration. It
     * then resets progress and starts the decoder.
     */
    private void initDecoder() throws IOException {
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(filePath);
        // Read track header
        MediaFormat mediaFormat = null;
        int numTracks = mMediaExtractor.getTrackCount();
        for (int i = 0; i < 1; ++i) {
            if (numTracks>0){
                mediaFormat = mMediaExtractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    mMediaExtractor.selectTrack(i);
                    mDecoder = MediaCodec.createDecoderByType(mime);

                    if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                        final ByteBuffer csd
                                = mediaFormat.getByteBuffer("csd-0");
                        for (int k = 0; k < csd.capacity(); ++k) {
                            MLog.e("TAG",
                                    "csd : " + csd.array()[k]);
                        }
                        mSampleRate= mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        // 根据采样率和声道数重新生成 csd-0
                        int channel = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // For AAC the codec config is rebuilt from sample rate and channel count.
                        // The new format sets no duration key, so the duration below is read
                        // from the track's own format.
                        mediaFormat = makeADTSData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channel);
                        channelConfigPlay= AudioFormat.CHANNEL_OUT_MONO;
                    }else {
                        channelConfigPlay= AudioFormat.CHANNEL_OUT_MONO;
                    }

                    // For AAC this reads the rate back from the rebuilt format, which holds the
                    // same rate read from the track above.
                    mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    try {
                        // A missing key is logged and leaves duration at its earlier value.
                        duration = mMediaExtractor.getTrackFormat(i).getLong(MediaFormat.KEY_DURATION);
                    } catch (Exception e) {
                        MLog.e("error get duration",e);
                    }

                }
                // No surface and no crypto are given, and flag 0 configures the codec as a
                // decoder.
                mDecoder.configure(mediaFormat, null, null, 0);
            }
        }
        // Progress restarts at zero on each start, and remainDuration begins at the full length.
        playedDuration=0;
        remainDuration=duration;
        MLog.i("numTracks : " + numTracks +" duration : "+duration+" playedDuration : "+playedDuration+" remainDuration: "+remainDuration);
        mDecoder.start();
    }
    /**
     * Builds an AAC format whose two-byte csd-0 packs profile, sampling-frequency index and
     * channel count. Byte one is profile<<3 plus the index's top three bits; byte two is the
     * index's low bit in bit 7 plus channel<<3. With AACObjectLC (2), 44100 Hz (index 4) and 2
     * channels: (2<<3)|(4>>1)=18, and ((4<<7)&0x80)|(2<<3)=0|16=16. A rate missing from the table
     * returns null.
     */
    private MediaFormat makeADTSData(int profile, int samplingRate, int channel){
        final MediaFormat oFormat = new MediaFormat();
        oFormat.setString(
                MediaFormat.KEY_MIME,
                MediaFormat.MIMETYPE_AUDIO_AAC);
        oFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplingRate);
        oFormat.setInteger(
                MediaFormat.KEY_CHANNEL_COUNT, channel);
        int[] kSamplingFreq = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };
        int kSamplingFreqIndex = -1;
        for(int i = 0; i < kSamplingFreq.length; ++i){
            if(kSamplingFreq[i] == samplingRate){
                kSamplingFreqIndex = i;
                MLog.i("kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
            }
        }
        if (kSamplingFreqIndex == -1) {
            return null;
        }
        final ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte)((profile << 3) | (kSamplingFreqIndex >> 1)));
        ((Buffer) csd).position(1);
        csd.put((byte)((byte)((kSamplingFreqIndex << 7) & 0x80) | (channel << 3)));
        ((Buffer) csd).flip();
        // After the flip the buffer exposes both bytes from position 0, which is what the codec
        // reads as its config.
        oFormat.setByteBuffer("csd-0", csd);
        for (int k = 0; k < csd.capacity(); ++k) {
            MLog.e("csd : " + csd.array()[k]);
        }
        return oFormat;
    }

    /**
     * A failing stop is logged and release still runs. The field is then nulled, so a second call
     * does nothing.
     */
    private void releaseAudioTrack(){
        if (mAudioTrack!=null){
            mAudioTrack.flush();
            try{
                mAudioTrack.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
                MLog.e("error",e);
            }catch (Exception e){
                e.printStackTrace();
                MLog.e("error",e);
            }
            mAudioTrack.release();
            mAudioTrack=null;
        }
    }
    /**
     * Stops and releases the decoder, then releases the extractor. A decoder that fails to stop is
     * still released, and each field is nulled so later calls skip it.
     */
    private void releaseMediaCodec(){
        if (mDecoder!=null){
            try {
                MLog.i("releaseMediaCodec");
                mDecoder.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
                MLog.e("error,",e);
            }
            mDecoder.release();
            mDecoder=null;
        }
        if (mMediaExtractor!=null){
            mMediaExtractor.release();
            mMediaExtractor=null;
        }
    }

    private AudioTrack mAudioTrack;

    /**
     * Twice the platform minimum for the rate, channel layout and 16-bit encoding.
     */
    private int mBufferSizeInBytes;
    /**
     * One object is reused for every block, so anything holding it sees its contents replaced by
     * the next block.
     */
    private AudioData audioData;

    /**
     * Each pass queues at most one input and takes at most one output. The loop ends when playFlag
     * is cleared or when an output carries end of stream; a pass with no free input buffer only
     * drains output.
     */
    public void decode() {
        // These arrays are fetched once here, and the output array is fetched again on
        // INFO_OUTPUT_BUFFERS_CHANGED; the indexes returned by the dequeue calls point into them.
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();
        // Posts the starting progress, 0 played and the full length remaining, before any sample
        // is read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playProgressCallback!=null){
                    playProgressCallback.onProgress(duration,playedDuration,remainDuration);
                }
            }
        });
        MLog.i("decode loop start");
        // Decode loop
        while (playFlag) {
            // Seeks are applied here on the decode thread; seekTo clears the cache, so a seek to
            // the previous position applies too. The AudioTrack flush drops audio from before the
            // seek.
            if (seekPostionCache!= seekPostion){
                seekPostionCache= seekPostion;
                MLog.d("seek to :"+ seekPostion);
                // Lands on the nearest sync sample, so playback can resume a little before or
                // after the requested time.
                mMediaExtractor.seekTo(this.seekPostion,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (playListener!=null){
                    playListener.onStatus(6,"play seek");
                }
                if (mAudioTrack!=null){
                    mAudioTrack.flush();
                }

            }
            // Feed input to decoder
            final int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // A negative index means no input buffer freed up within the timeout; the pass then
            // only drains output.
            if (inIndex >= 0) {
                final ByteBuffer buffer = mInputByteBuffers[inIndex];
                final int sampleSize = mMediaExtractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples. An empty buffer flagged
                // end of stream tells the decoder to emit its last output and mark it the same
                // way.
                if (sampleSize < 0) {
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {

                    final long presentationTimeUs = mMediaExtractor.getSampleTime();
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                    // Progress follows the time of the sample fed in, not of the audio heard. For
                    // example, a duration of 180000000 µs and a sample at 60000000 µs leave
                    // 120000000 µs remaining.
                    playedDuration=presentationTimeUs;
                    remainDuration=duration-playedDuration;

                    // The Runnable reads the fields when it runs on the main thread, so it may
                    // report a later position than the one just set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playProgressCallback!=null){
                                playProgressCallback.onProgress(duration,playedDuration,remainDuration);
                            }
                        }
                    });

                    // Advances only after the sample is queued, so the next pass reads the
                    // following sample.
                    mMediaExtractor.advance();
                }
            } else {
                MLog.d("inIndex : " + inIndex);
            }

            int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    final MediaFormat format = mDecoder.getOutputFormat();
                    MLog.i("New format " + format);
                    break;
                // Nothing was ready within the timeout, but the end-of-stream and pause checks
                // below still run.
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // Only a non-negative index reaches this branch, and it indexes the current
                    // output array.
                    final ByteBuffer outBuff = mOutputByteBuffers[outIndex];
                    if (this.decodeBytePcm == null||this.decodeBytePcm.length!=mBufferInfo.size) {
                        this.decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    outBuff.get(decodeBytePcm);
                    ((Buffer) outBuff).clear();
                    MediaFormat outputFormat = mDecoder.getOutputFormat();
                    // Two bytes per 16-bit sample: a 4096-byte block gives 2048 shorts.
                    if (pcmData==null||pcmData.length!=decodeBytePcm.length/2){
                        pcmData=new short[decodeBytePcm.length / 2];
                    }
                    // 转换为声音的short pcm码
                    AudioDataUtils.toShortBigArray(decodeBytePcm,pcmData);
                    // 将双音道改为单音道
                    int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // A stereo block of 2048 interleaved shorts becomes 1024 mono shorts, and
                    // pcmData is then pointed at that array.
                    if (channelCount == 2) {
                        if (pcmDataChannel==null||(pcmDataChannel!=null&&pcmDataChannel.length!=pcmData.length/2)){
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        // 转换为单音道声音
                        AudioDataUtils.twoChannelToOne(pcmData,pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }

                    if (audioData==null){
                        audioData=new ShortAudioData();
                    }
                    audioData.setData(pcmData);
                    audioData.setContext("");
                    audioData.setLevel(AudioDataUtils.computeLevel(pcmData));
                    // agvPower is the level divided by 10; level 50 gives 5.0.
                    audioData.setAgvPower(audioData.getLevel()/10f);
                    // Reported as one channel because two-channel output was folded above.
                    audioData.setChannel(1);
                    audioData.setSampleRate(mSampleRate);
                    // The data callback receives the block, as type 6, only when audio is not
                    // played internally, and empty blocks are skipped.
                    if (!internalPlayFlag &&pcmData.length>0){
                        callbackAudioData(6,audioData);
                    }

                    // 是否已经准备播放
                    if (mAudioTrack != null) {
                        // Muting runs after the callback has returned, so the callback sees the
                        // decoded samples; a reference it keeps to the array is zeroed here in
                        // place.
                        if (!internalPlayFlag){
                            // 不在内部播放时静音
                            AudioDataUtils.adjustVolume(pcmData,pcmData,0f);
                        }

                        // In stream mode this short[] write blocks until the track accepts the
                        // samples, which paces the loop to playback speed.
                        mAudioTrack.write(pcmData, 0, pcmData.length);
                    }

                    // Returned without rendering, since the decoder has no surface.
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }

            // All decoded frames have been rendered, we can stop playing now
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLog.i("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
            // Pause takes effect only between passes. The flag is checked again under the lock,
            // and resume clears it before notifying, so a resume arriving just before the wait is
            // not lost.
            if (pauseFlag) {
                synchronized (pauseLock) {
                    try {
                        MLog.i("pause play music");
                        while (pauseFlag) {
                            pauseLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        MLog.i("decode loop finish");
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getPlayedDuration() {
        return playedDuration;
    }

    @Override
    public long getRemainDuration() {
        return remainDuration;
    }

    public void initAudioTrack() {
        // Does nothing if a track exists or no sample rate was read. The track uses the voice-call
        // stream with mono 16-bit samples and starts playing at once, so decode's writes are
        // heard.
        if (mAudioTrack == null&&mSampleRate!=-1) {
            // 创建AudioTrack
            mBufferSizeInBytes=AudioTrack.getMinBufferSize(mSampleRate, channelConfigPlay,  AudioFormat.ENCODING_PCM_16BIT)*2;
            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,
                    mSampleRate,
                    channelConfigPlay,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mBufferSizeInBytes,
                    AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    @Override
    public boolean isPlay() {
        return playFlag;
    }

    @Override
    public void pause() {
        // Only sets the flag; the decode thread blocks at the end of its current pass.
        pauseFlag = true;
        if (playListener!=null){
            playListener.onStatus(4, "pause play music");
        }

    }

    @Override
    public void resume() {
        // Cleared before notifying, so the woken loop sees false and leaves its wait. stop also
        // calls this, so listeners get status 5 on every stop.
        pauseFlag = false;
        if (playListener!=null){
            playListener.onStatus(5, "pause play music");
        }
        synchronized (pauseLock) {
            pauseLock.notify();
        }
    }

    /**
     *
     * @param postion 微秒
     */
    @Override
    public void seekTo(long postion) {
        // Clamps to the range 0 to duration: -5 becomes 0, and anything past the end becomes
        // duration. Setting the cache to -1 makes the loop seek even to the position it used last.
        if (postion<0){
            postion=0;
        }
        this.seekPostion =postion>duration?duration:postion;
        this.seekPostionCache = -1;
    }

    @Override
    public void setDataSource(String url) {
        this.filePath = url;
    }

    public void setListener(PlayStatusListener listener) {
        this.playListener = listener;
    }
    public void setInternalPlayFlag(boolean internalPlayFlag) {
        this.internalPlayFlag = internalPlayFlag;
    }

    @Override
    public void setStatusListener(PlayStatusListener listener) {
        this.playStatusListener = listener;
    }

    @Override
    public void start() {
        // Shares its lock with stop, and a second start while playing only logs and returns.
        synchronized (this){
            if (playFlag){
                MLog.i(filePath+" : is play");
                return;
            }
            playFlag = true;
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MLog.i("Music thread start");
                    // playListener hears start on the worker thread, while playStatusListener
                    // hears it later through the Handler.
                    if (playListener!=null){
                        playListener.onStatus(0,"start play :"+filePath);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playStatusListener!=null){
                                playStatusListener.onStatus(0,"start play :"+filePath);
                            }
                        }
                    });

                    // Any exception from setup or decoding posts status 3, and the finally block
                    // releases the decoder and track in every case.
                    try {
                        initDecoder();
                        initAudioTrack();
                        decode();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MLog.e("music file not found : ",e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (playStatusListener!=null){
                                    playStatusListener.onStatus(3,filePath+" : music file not found");
                                }
                            }
                        });

                    }finally {
                        MLog.i("music palyer impl finally");
                        releaseMediaCodec();
                        releaseAudioTrack();
                    }
                    // playFlag is still true only when the loop ended on its own, at end of stream
                    // or after an exception, so a finish is posted then. After stop it is already
                    // false, and stop reports the finish itself.
                    if (playFlag){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (playStatusListener!=null){
                                    playStatusListener.onStatus(1,filePath+" : music play finish");
                                }
                            }
                        });
                    }

                    // Cleared so that a later start is not rejected as already playing.
                    playFlag=false;
                    MLog.i("Music thread finish");
                }
            });
            playThread.setName("Music thread");
            playThread.start();
        }

    }

    @Override
    public void stop() {
        synchronized (this){
            MLog.i("music play stop");
            // Clearing the flag ends the loop after its current pass, and resume wakes a paused
            // loop so the join can return.
            playFlag = false;
            // 唤醒暂停中的解码线程
            resume();
            if (playThread != null) {
                try {
                    // Blocks the caller, while holding this object's lock, until the thread has
                    // released the decoder and track.
                    playThread.join();
                    MLog.i("music play stop finish");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playThread = null;
                // playListener gets status 1 only when a thread was running.
                if (playListener!=null){
                    playListener.onStatus(1,filePath+" : music play finish");
                }

            }
        }

    }

    @Override
    public void reset() {

    }

    /**
     * Called on the main thread with duration, played and remaining time, all in microseconds.
     */
    private PlayProgressCallback playProgressCallback;

    @Override
    public void setPlayProgressCallback(PlayProgressCallback callback) {
        playProgressCallback=callback;
    }
}
