/*
 * Runs a MediaCodec AAC encoder synchronously. startEncoding configures and starts it, each
 * audioFrameAvailable queues one PCM frame and then drains every ready output, and stopEncoding
 * stops and releases it. All three are synchronized on the instance, so the codec, the config and
 * the last output format are only touched under that lock. Each encoded frame is copied out of the
 * codec into a fresh array and written to every non-null output, tagged with the most recently
 * reported output format.
 */
package com.serenegiant.usb.encoder.biz;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.nordevik.zstream.streamer.VideoAudioMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the live view's 16-bit PCM (48 kHz stereo, as it is played) to AAC and hands each
 * encoded frame to the MP4 muxer, the RTMP pusher and the SSP pusher given at start. Encoding runs
 * on the caller's thread: each frame is queued and whatever output is ready is drained.
 */
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Used only when the config gives no format with a MIME type.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 128000;
    /**
     * How long, in microseconds (10 ms), to wait for an input buffer; output draining never waits.
     */
    private static final long TIMEOUT_US = 10000;

    public static class AudioEncoderConfig {
        final MediaFormat mFormat;
        final VideoAudioMuxer mMuxer;
        final RtmpDataPusher mRtmpPusher;
        final SspDataPusher mSspPusher;

        /**
         * format: the AAC format to encode to; without a MIME type 48 kHz stereo AAC-LC at
         * 128 kbit/s is used. Any output may be null.
         */
        public AudioEncoderConfig(MediaFormat format, VideoAudioMuxer muxer, RtmpDataPusher rtmpPusher, SspDataPusher sspPusher) {
            mFormat = format;
            mMuxer = muxer;
            mRtmpPusher = rtmpPusher;
            mSspPusher = sspPusher;
        }
    }

    private MediaCodec mEncoder;
    private AudioEncoderConfig mConfig;
    /**
     * Set on INFO_OUTPUT_FORMAT_CHANGED and handed to the muxer and SSP pusher with every frame;
     * null until the codec reports it.
     */
    private MediaFormat mOutputFormat;

    /**
     * Does nothing while encoding; a codec that can't be made is logged and leaves it stopped.
     */
    public synchronized void startEncoding(AudioEncoderConfig config) {
        if (mEncoder != null) {
            Log.w(TAG, "already encoding");
            return;
        }
        MediaFormat format = config.mFormat;
        // A format without KEY_MIME is replaced entirely, so any other keys it held are dropped.
        if (format == null || !format.containsKey(MediaFormat.KEY_MIME)) {
            format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        }
        try {
            // The codec is chosen by the format's MIME type, so a caller's format, not MIME_TYPE,
            // decides the codec.
            mEncoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            // Set only after start succeeds, so a failed start leaves mConfig unset.
            mConfig = config;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start the audio encoder: " + e);
            if (mEncoder != null) {
                // A codec that was created but failed configure or start is released here.
                mEncoder.release();
            }
            mEncoder = null;
        }
    }

    public synchronized void stopEncoding() {
        if (mEncoder == null) {
            return;
        }
        try {
            // stop can throw IllegalStateException; the codec is released either way.
            mEncoder.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop: " + e);
        }
        mEncoder.release();
        mEncoder = null;
        // Cleared so that the next start waits for a fresh INFO_OUTPUT_FORMAT_CHANGED.
        mConfig = null;
        mOutputFormat = null;
    }

    /**
     * pcm: the 16-bit little-endian samples of one frame; size: the bytes of the 32-bit float frame
     * they were made from, so pcm holds size / 2 bytes. The frames are stamped with the system clock,
     * like the video frames, not with the stream's pts.
     */
    public synchronized void audioFrameAvailable(byte[] pcm, int size, long pts) {
        if (mEncoder == null) {
            return;
        }
        // For example, 4096 bytes of float input (1024 samples, 512 stereo frames) become 2048
        // bytes of 16-bit PCM.
        int length = size / 2;
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = mEncoder.getInputBuffer(index);
            input.clear();
            // Bytes beyond the input buffer's capacity are cut off, not queued in a second buffer.
            int count = Math.min(length, input.remaining());
            input.put(pcm, 0, count);
            // nanoTime / 1000 gives the microseconds MediaCodec expects.
            mEncoder.queueInputBuffer(index, 0, count, System.nanoTime() / 1000, 0);
        } else {
            // The frame is lost, but drain still runs below.
            Log.w(TAG, "audio frame dropped, no input buffer");
        }
        drain();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Timeout 0 polls, so the loop returns as soon as no output is ready.
            int index = mEncoder.dequeueOutputBuffer(info, 0);
            // Not a buffer index, so nothing is released and the loop asks again.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mOutputFormat = mEncoder.getOutputFormat();
                continue;
            }
            // INFO_TRY_AGAIN_LATER and the other negative codes end the drain.
            if (index < 0) {
                return;
            }
            // Codec config buffers and empty buffers are not passed to the outputs.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer output = mEncoder.getOutputBuffer(index);
                byte[] data = new byte[info.size];
                // get(data) reads exactly info.size bytes, starting at info.offset.
                output.position(info.offset);
                output.get(data);
                // the outputs keep these after the codec reuses its buffer
                MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
                // Offset 0 because data holds only the frame, unlike the codec buffer it came
                // from.
                frameInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                // The same data array goes to every output, so none of them may change it.
                if (mConfig.mMuxer != null) {
                    mConfig.mMuxer.writeMuxerData(new VideoAudioMuxer.MuxerData(VideoAudioMuxer.TRACK_TYPE_AUDIO,
                            ByteBuffer.wrap(data), frameInfo, mOutputFormat));
                }
                if (mConfig.mRtmpPusher != null) {
                    // The RTMP pusher gets the raw bytes and timestamp rather than a BufferInfo.
                    mConfig.mRtmpPusher.writeData(new RtmpDataPusher.RtmpData(data, info.size,
                            info.presentationTimeUs, RtmpDataPusher.RTMP_DATA_TYPE_AUDIO));
                }
                if (mConfig.mSspPusher != null) {
                    mConfig.mSspPusher.writeData(new SspDataPusher.SspData(data, SspDataPusher.SSP_DATA_TYPE_AUDIO,
                            frameInfo, mOutputFormat));
                }
            }
            // Every index goes back to the codec, including skipped config and empty buffers.
            mEncoder.releaseOutputBuffer(index, false);
        }
    }
}
