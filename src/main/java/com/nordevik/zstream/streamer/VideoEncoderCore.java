/*
 * Wraps a hardware H.264 MediaCodec encoder fed through an input Surface and sends each encoded
 * frame to two sinks: the VideoAudioMuxer for the file and an RTMP data pusher. The constructor
 * configures and starts the codec; a caller renders frames into getInputSurface and then calls
 * drainEncoder to pull finished output. drainEncoder keeps the latest output format and codec
 * config bytes so later frames carry them. release stops the codec, then the muxer, then the
 * pusher.
 */
package com.nordevik.zstream.streamer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.encoder.biz.RtmpDataPusher;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoderCore {
    private static final String TAG = "VideoEncoderCore";
    private static final boolean VERBOSE = false;

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    /**
     * Used when the requested frame rate is not strictly between 0 and 50.
     */
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;           // 1 seconds between I-frames

    private Surface mInputSurface;
    private MediaCodec mEncoder;
    private VideoAudioMuxer mMuxer;
    private RtmpDataPusher mRtmpDataPusher;

    private static final int FRAME_P_TAG = 65;
    private static final int FRAME_IDR_TAG = 101;
    private static final int FRAME_SPS_TAG = 103;
    /**
     * Latest encoder output format, passed with every video sample so the muxer can add its track
     * from it.
     */
    private MediaFormat mNewMediaFormat;

    /**
     * Bytes of the last BUFFER_FLAG_CODEC_CONFIG buffer, prefixed to every frame sent to the
     * pusher; null until that buffer arrives.
     */
    private byte[] mMediaHead;

    private static boolean testT = false;

    /**
     * Builds a surface-input AVC format; frameRate is truncated to int when 0 < frameRate < 50,
     * else 30 is used. Example: 29.97 gives 29 and 60 gives 30. configure must come before
     * createInputSurface, and that before start.
     */
    public VideoEncoderCore(int width, int height, int bitRate, float frameRate,
                            VideoAudioMuxer muxer, RtmpDataPusher pusher) throws IOException{

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Frames arrive through the Surface rather than through codec input buffers.
        int format = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        int fps = FRAME_RATE;
        if (frameRate > 0 && frameRate < 50) {
            fps = (int)frameRate;
        }

        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        mMuxer = muxer;
        mRtmpDataPusher = pusher;
        if (VERBOSE) Log.i(TAG, "VideoEncoderCore");
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Changes the target bitrate on the running encoder; returns 0 in every case and does nothing
     * once released.
     */
    public int setEncoderBitRate(int bitRate) {
        if (mEncoder != null) {
            Bundle bund = new Bundle();
            bund.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
            mEncoder.setParameters(bund);
        }
        return 0;
    }

    /**
     * Each resource is nulled after stopping, so a second call stops nothing again. Stopping the
     * muxer only posts its stop and quit; the file is finalized later on the muxer thread.
     */
    public void release() {
        if (VERBOSE) Log.i(TAG, "Release - sync");
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            mMuxer.stop();
            mMuxer = null;
        }
        if (mRtmpDataPusher != null) {
            mRtmpDataPusher.stop();
            mRtmpDataPusher = null;
        }
        mMediaHead = null;
        mNewMediaFormat = null;
    }

    /**
     * With endOfStream it only signals end of input and returns. Otherwise it loops on
     * dequeueOutputBuffer, waiting up to 7 ms each time, until no output is ready, tracking
     * buffer-set and format changes, and sends each non-empty frame to both sinks before returning
     * the buffer to the codec.
     */
    public void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 7000;
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
            return;
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            // A fresh BufferInfo per frame matters because the muxer keeps the object until its
            // own thread writes the sample.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int encoderStatus = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once.
                // The MediaFormat contains the csd-0 and csd-1 keys, which we need
                // for muxer to initialize with a video track.
                mNewMediaFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + mNewMediaFormat);
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Keep the codec config data to prepend it to every frame sent to the pusher.
                    mMediaHead = new byte[bufferInfo.size];
                    encoderOutputBuffer.get(mMediaHead);
                    // Zeroing size keeps the config buffer itself from being sent on as a frame.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    encoderOutputBuffer.get(4);

                    // Bounds the reads to this frame's bytes inside the codec buffer.
                    encoderOutputBuffer.position(bufferInfo.offset);
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    int head_len = (mMediaHead != null) ? (mMediaHead.length) : 0;
                    // Pusher payload is config header plus frame. Example: a 20-byte header and a
                    // 5000-byte frame give a 5020-byte array, with the frame starting at index 20.
                    byte[] dat = new byte[bufferInfo.size + head_len];
                    if (head_len != 0) {
                        System.arraycopy(mMediaHead, 0, dat, 0, head_len);
                    }
                    encoderOutputBuffer.get(dat, head_len, bufferInfo.size);

                    // The muxer gets its own copy holding only the frame bytes, without the
                    // header, because the codec buffer is released below.
                    byte[] msg_byte = new byte[bufferInfo.size + head_len - head_len];
                    ByteBuffer wrappedBuffer = java.nio.ByteBuffer.allocate(bufferInfo.size + head_len - head_len);
                    System.arraycopy(dat, head_len, msg_byte, 0, bufferInfo.size + head_len - head_len);
                    wrappedBuffer.put(msg_byte, 0,  bufferInfo.size + head_len - head_len);

                    mMuxer.writeMuxerData(new VideoAudioMuxer.MuxerData(VideoAudioMuxer.TRACK_TYPE_VIDEO, wrappedBuffer, bufferInfo, mNewMediaFormat));
                    mRtmpDataPusher.writeData(new RtmpDataPusher.RtmpData(dat, (bufferInfo.size + head_len) , bufferInfo.presentationTimeUs,0));
                }
                // Returning the buffer lets the codec reuse it; the copies made above keep the
                // data valid after this.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                // On end of stream the loop stops even when buffers might remain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        if (VERBOSE) Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }

}
