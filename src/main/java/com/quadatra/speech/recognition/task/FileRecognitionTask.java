/*
 * Decodes an audio file with MediaExtractor and MediaCodec, converts it to 16 kHz mono 16-bit
 * samples and feeds it frame by frame through voice detection into gender recognition. execute
 * checks the file, configures a decoder from the first track and picks a recognition buffer size
 * from the track duration. It then runs the decode loop on the calling thread until end of stream
 * or interruption. Decoded data passes through two staging ShortBuffers, one before and one after
 * resampling, whose leftovers are compacted between output buffers. Each full recognition buffer
 * yields a result via callBackResult, and reaching the end without any result reports error 1005.
 */
package com.quadatra.speech.recognition.task;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class FileRecognitionTask extends RecognitionBaseTask {
    // step1 解码获得音频pcm数据
    // step2 非16K采样频率的数据，需要重采样到16K
    // step3 把16K的数据放入recognitionDataBuffer中进行性别识别
    private ShortBuffer musicPcmBuffer = ShortBuffer.allocate(4096 * 40);
    /**
     * Holds 16 kHz samples waiting to be cut into framesPerBuffer-sized frames; like the
     * pre-resample buffer its capacity is 4096 * 40 = 163840 samples.
     */
    private ShortBuffer musicResampledPcmBuffer = ShortBuffer.allocate(4096 * 40);
    /**
     * One chunk of needDataBufferSize source-rate samples handed to the resampler per call; it is
     * reallocated only when that size changes.
     */
    short[] pcmPerData;
    /**
     * Receives resampler output, sized framesPerBuffer * 2; only the first resampleResult samples
     * are copied on.
     */
    private short[] resampleBuffer;
    private MediaExtractor mMediaExtractor;
    private AudioTrack mAudioTrack;
    /**
     * Stays -1 until a track rate is known; initAudioTrack skips creating the track while it is
     * -1.
     */
    private int mSampleRate = -1;
    private short[] tmpPcm;
    /**
     * Track length in microseconds from the track format; it stays 0 when the format has no
     * duration, which execute treats as unknown.
     */
    protected long duration = 0;
    /**
     * -1 means no resampler; one is created lazily the first time the output rate is not 16000 and
     * is closed in onStop.
     */
    private long resampleHandle = -1;
    private static final int TIMEOUT_US = 1000;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mDecoder;
    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;
    private byte[] decodeBytePcm;
    private short[] pcmData;
    private short[] pcmDataChannel;
    /**
     * Allocated once with frameSize in doRecognition; accumulates voiced 16 kHz samples until
     * full.
     */
    private ShortBuffer recognitionDataBuffer;
    /**
     * Stays -1 until the first stream result; decode uses -1 to decide whether to report that no
     * result was produced.
     */
    private int recognitionResult = -1;
    protected String filePath;
    private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
    private int mBufferSizeInBytes;
    private int frameSize;
    private AudioParam audioParam;

    public FileRecognitionTask() {
    }

    public FileRecognitionTask(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Only track 0 is examined. If it is audio, it is selected and a decoder is created for its
     * MIME type. For AAC the format is replaced by one carrying a rebuilt csd-0 with the same rate
     * and channel count, then the decoder is configured with the final format and started.
     */
    private void initDecoder() throws IOException {
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(filePath);

        MediaFormat mediaFormat = null;
        if (mMediaExtractor.getTrackCount() > 0) {
            mediaFormat = mMediaExtractor.getTrackFormat(0);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                mMediaExtractor.selectTrack(0);// 这里只考虑音轨
                mDecoder = MediaCodec.createDecoderByType(mime);
                if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    ByteBuffer head = mediaFormat.getByteBuffer("csd-0");
                    for (int i = 0; i < head.capacity(); i++) {
                        MLog.e("csd : " + head.array()[i]);
                    }

                    mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channel = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                    // 用AAC LC profile重新构造csd-0
                    int profile = 2;
                    mediaFormat = makeADTSData(profile, mSampleRate, channel);
                }

                // Reads the rate again from whichever format is passed to configure, so it matches
                // the decoder's input.
                mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    MLog.i("duration : " + (float) duration / 1000 / 1000 + "S " + " doration : " + duration);
                } else {
                    MLog.i("can not get duation");
                }
            }
            mDecoder.configure(mediaFormat, null, null, 0);
        }

        mDecoder.start();
    }

    /**
     * Builds an AAC MediaFormat whose csd-0 is a two-byte AudioSpecificConfig: five bits of object
     * type, four bits of sampling frequency index and four bits of channel configuration. Returns
     * null when the rate is not one of the twelve listed.
     */
    private MediaFormat makeADTSData(int profile, int samplerate, int channel) {
        MediaFormat csd0 = new MediaFormat();
        csd0.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        csd0.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplerate);
        csd0.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channel);

        int[] kSamplingFreq = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                12000, 11025, 8000
        };

        // freqIdx is the rate's position in kSamplingFreq; for example 44100 gives 4 and 16000
        // gives 8.
        int freqIdx = -1;
        for (int i = 0; i < kSamplingFreq.length; i++) {
            if (kSamplingFreq[i] == samplerate) {
                MLog.i("kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                freqIdx = i;
            }
        }

        if (freqIdx == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // First byte holds the profile in its top five bits and the high three bits of the index;
        // for profile 2 at 44100 Hz, (2 << 3) | (4 >> 1) = 18.
        csd.put((byte) ((profile << 3) | (freqIdx >> 1)));

        csd.position(1);
        // Second byte holds the index's lowest bit as bit 7 and the channel count in bits 6 to 3;
        // for index 4 with 2 channels, 0 | 16 = 16.
        csd.put((byte) (((freqIdx << 7) & 0x80) | (channel << 3)));
        // flip sets limit 2 and position 0 so the codec reads both bytes.
        csd.flip();
        csd0.setByteBuffer("csd-0", csd); // add csd-0

        for (int i = 0; i < csd.capacity(); i++) {
            MLog.e("csd : " + csd.array()[i]);
        }

        return csd0;
    }


    /**
     * Each pass queues one extractor sample, or end of stream, then polls one output buffer, so
     * input and output advance in step. The loop ends on output end of stream or on thread
     * interrupt, and the codec and extractor are released afterwards.
     */
    public void decode() {
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();

        while (!Thread.currentThread().isInterrupted()) {
            // 拿到输入buffer的index
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // A negative index means no input buffer came free within 1 ms, as happens once end
            // of stream is queued; nothing is queued then, and output is still drained below.
            if (inIndex < 0) {
                MLog.i("inIndex : " + inIndex);
            } else {
                ByteBuffer buffer = mInputByteBuffers[inIndex];
                int sampleSizeTmp =
                        mMediaExtractor.readSampleData(buffer,
                                0);// 读取一帧数据
                // readSampleData returns a negative size once the track is exhausted; queuing an
                // empty buffer flagged end of stream makes the decoder flush its remaining output.
                if (sampleSizeTmp < 0) {
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSizeTmp,
                            presentationTimeUs, 0);
                    mMediaExtractor.advance();
                }
            }

            // Waits up to 1 ms for output; the informational codes handled below are negative and
            // skip sample processing.
            int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    // The earlier array no longer matches the codec's buffers, so indexes must be
                    // resolved against a fresh one.
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MLog.i("New format " + mDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    ByteBuffer outBuf = mOutputByteBuffers[outIndex];
                    // The array is resized to each buffer's byte count so get fills it exactly.
                    if (decodeBytePcm == null || decodeBytePcm.length != mBufferInfo.size) {
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }

                    outBuf.get(decodeBytePcm);
                    // /------处理解码后的数据
                    outBuf.clear();
                    final MediaFormat outFormat = mDecoder.getOutputFormat();
                    if (pcmData == null || pcmData.length != decodeBytePcm.length / 2) {
                        pcmData = new short[decodeBytePcm.length / 2];
                    }

                    // Pairs of bytes become one short per 16-bit sample via AudioDataUtils.
                    AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);
                    // Stereo output is downmixed so pcmData holds half as many mono samples; for
                    // example, 4096 interleaved shorts become 2048.
                    if (outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                        if (pcmDataChannel == null || pcmDataChannel != null &&
                                pcmDataChannel.length != (pcmData.length / 2)) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }

                        AudioDataUtils.twoChannelToOne(pcmData,
                                pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }

                    // The rate comes from the decoder's output format, which can differ from the
                    // track's format.
                    mSampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (mSampleRate != 16000) {
                        if (resampleHandle == -1) {
                            resampleHandle =
                                    recognitonJniManager.gender_resample_init(mSampleRate,
                                            16000);

                        }

                        musicPcmBuffer.put(pcmData);
                        musicPcmBuffer.flip();

                        if (resampleBuffer == null) {
                            resampleBuffer = new short[audioParam.framesPerBuffer * 2];
                        }

                        int resampleResult = 0;
                        // Source samples per resampler call cover callbackBufferSizeMs at the
                        // source rate, rounded up to even; at 44100 Hz a 10 ms setting gives 441,
                        // then 442.
                        int needDataBufferSize =
                                (mSampleRate * audioParam.callbackBufferSizeMs) / 1000;

                        if (needDataBufferSize % 2 != 0) {
                            needDataBufferSize += 1;
                        }

                        if (pcmPerData == null || pcmPerData != null
                                && pcmPerData.length != needDataBufferSize) {
                            pcmPerData = new short[needDataBufferSize];
                        }

                        // Chunks are taken only while strictly more than one chunk is buffered, so
                        // at least one chunk's worth stays behind for the next output buffer.
                        while (musicPcmBuffer.remaining() > needDataBufferSize) {
                            musicPcmBuffer.get(pcmPerData);

                            resampleResult = recognitonJniManager.gender_resample_run(resampleHandle,
                                    pcmPerData, pcmPerData.length,
                                    resampleBuffer);
                            musicResampledPcmBuffer.put(resampleBuffer, 0, resampleResult);
                        }

                        // slice covers the unread tail; clear then put moves it to the start and
                        // leaves position after it, so the next put appends.
                        ShortBuffer remainingMcir = musicPcmBuffer.slice();
                        musicPcmBuffer.clear();
                        musicPcmBuffer.put(remainingMcir);
                    } else {
                        musicResampledPcmBuffer.put(pcmData, 0, pcmData.length);// 16K不需要重采样
                    }

                    // flip exposes everything buffered so far for reading.
                    musicResampledPcmBuffer.flip();

                    if (tmpPcm == null) {
                        tmpPcm = new short[audioParam.framesPerBuffer];
                    }

                    // Frames go to voice detection while strictly more than one frame remains; the
                    // tail is compacted the same way as the pre-resample buffer.
                    while (musicResampledPcmBuffer.remaining() > audioParam.framesPerBuffer) {
                        musicResampledPcmBuffer.get(tmpPcm);
                        doGenderRecognition(tmpPcm);
                    }

                    ShortBuffer remainingMcir = musicResampledPcmBuffer.slice();
                    musicResampledPcmBuffer.clear();
                    musicResampledPcmBuffer.put(remainingMcir);

                    // Returns the buffer to the codec without rendering; without this the codec
                    // runs out of output buffers.
                    mDecoder.releaseOutputBuffer(outIndex, false);
            }
            // 输出已到流末尾
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Output end of stream ends the loop; a result still at -1 means no recognition
                // buffer ever filled, which is reported as error 1005.
                MLog.i("OutputBuffer end stream");
                if (recognitionResult == -1) {
                    callbackError(1005,
                            "end audio file,have not have recogniton result,may be the audio file is too little !",
                            recognitionCallback);
                }
                break;
            }
        }

        MLog.i("release music decoder");
        releaseMediaCodec();
    }

    /**
     * Fields are nulled after release, so a second call from execute's finally does nothing. stop
     * can throw IllegalStateException, which is logged, and release still runs.
     */
    private void releaseMediaCodec() {
        if (mDecoder != null) {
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


        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    /***
     * @param pcmData 需为16K采样频率的数据
     */
    private void doGenderRecognition(short[] pcmData) {
        // Voice detection writes its output into tmpPcm; only on status 1 is that output appended
        // to the recognition buffer, truncated to the room left.
        int recognitionStatus = 0;
        if (tmpPcm == null) {
            tmpPcm = new short[pcmData.length];
        }

        recognitionStatus = recognitonJniManager.gender_recognition_frame_vad(pcmData, tmpPcm);
        if (recognitionStatus == 1) {
            if (recognitionDataBuffer.remaining() < tmpPcm.length) {
                recognitionDataBuffer.put(tmpPcm, 0, recognitionDataBuffer.remaining());
            } else {
                recognitionDataBuffer.put(tmpPcm);
            }

            if (recognitionDataBuffer.remaining() == 0) {
                // A full buffer is recognised as a whole through its backing array at 16000 Hz,
                // then cleared, so each further result needs another frameSize voiced samples.
                recognitionDataBuffer.flip();
                recognitionResult =
                        recognitonJniManager.gender_recognition_stream(
                                recognitonJniManager.getHandler(null),
                                recognitionDataBuffer.array(),
                                recognitionDataBuffer.capacity(),
                                16000);
                MLog.i("recognitionResult : " + recognitionResult);
                recognitionDataBuffer.clear();
                callBackResult(recognitionResult);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // decode reads framesPerBuffer and callbackBufferSizeMs from this object, so it must be
        // set before execute reaches decode.
        audioParam = new AudioParam();
    }

    @Override
    protected void onStop() {
        // Closes the resampler once and resets the handle to -1, so the close is not repeated.
        if (resampleHandle != -1) {
            recognitonJniManager.gender_resample_close(resampleHandle);
            resampleHandle = -1;
        }
        super.onStop();
    }

    @Override
    protected void execute() {
        try {
            MLog.i("filepath : " + filePath);
            File file = new File(filePath);
            if (file.exists()) {
                initDecoder();
                // duration is in microseconds: above 1,030,000 and up to 2,060,000 uses 16384
                // samples, about 1.02 s at 16 kHz, and longer files use 32768. An unknown duration
                // of 0 also uses 16384, while any other short file fails with 1005 before
                // decoding.
                if (duration > 2.06 * 500 * 1000) {
                    if (duration <= 2.06 * 1000 * 1000) {
                        MLog.i("time <= 2060ms");
                        frameSize = 8192 * 2;
                    } else {
                        MLog.i("time > 2060ms");
                        frameSize = 8192 * 4;
                    }
                    doRecognition(frameSize);
                } else {
                    if (duration == 0) {
                        frameSize = 8192 * 2;
                        doRecognition(frameSize);
                    } else {
                        MLog.i("audio file is too little");
                        callbackError(1005, "can not have recogniton result,audio file len is less than 1s !", recognitionCallback);
                        return;
                    }
                }
            } else {
                MLog.i(filePath + " is not exists ,can not recognition");
                callbackError(1005, filePath + " is not exists ,can not recognition", recognitionCallback);
            }
        } catch (IOException e) {
            e.printStackTrace();
            MLog.e("error", e);
            callbackError(1005, e.getMessage(), recognitionCallback);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("error", e);
            callbackError(1005, e.getMessage(), recognitionCallback);
        } finally {
            // Releases the codec, extractor and playback track on every path, including the early
            // return and exceptions.
            releaseMediaCodec();
            releaseAudioTrack();
        }
    }

    private void doRecognition(int size) {
        // Allocated only on the first call for this task; later calls keep the first size.
        if (recognitionDataBuffer == null) {
            recognitionDataBuffer = ShortBuffer.allocate(size);
        }

        initAudioTrack();

        decode();
    }

    public void initAudioTrack() {
        // Created only once and only after a rate is known: voice-call stream, mono 16-bit, with
        // twice the minimum buffer size.
        if (mAudioTrack == null && mSampleRate != -1) {
            int channelConfiguration = channelConfigPlay;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            mBufferSizeInBytes =
                    2 * AudioTrack.getMinBufferSize(mSampleRate,
                            channelConfiguration, audioEncoding);
            mAudioTrack =
                    new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate,
                            channelConfiguration, audioEncoding, mBufferSizeInBytes,
                            AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
    }

    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            // Queued audio is discarded before stop; stop errors are logged and release always
            // follows.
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

            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

}
