/*
 * Runs a Looper thread that owns every GL and codec object: public calls only post messages to its
 * EncoderHandler, and all the work happens in the handle methods on that thread. startEncoding
 * starts the thread and blocks on mReadyFence until run has made the handler, then posts the
 * start. stopEncoding posts stop followed by quit, and run clears the ready flags when the loop
 * ends, so the next startEncoding makes a fresh thread. A start builds VideoEncoderCore first,
 * then an EGL context and a window surface on the codec's input surface. Each frame drains pending
 * output, draws the texture through FullFrameRect and swaps with the frame's timestamp.
 */
package com.serenegiant.usb.encoder.biz;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nordevik.zstream.streamer.VideoAudioMuxer;
import com.nordevik.zstream.streamer.VideoEncoderCore;
import com.nordevik.zstream.streamer.gles.EglCore;
import com.nordevik.zstream.streamer.gles.FullFrameRect;
import com.nordevik.zstream.streamer.gles.Texture2dProgram;
import com.nordevik.zstream.streamer.gles.WindowSurface;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Encodes a GL texture of the caller's context to H.264 on its own thread: each available frame
 * is drawn into the encoder's input surface, in an EGL context that shares the caller's textures,
 * and the encoded frames go to the muxer and the RTMP pusher. Calls made while it is not encoding
 * are ignored.
 */
public class TextureMediaEncoder implements Runnable {
    private static final String TAG = "TextureMediaEncoder";

    /**
     * The codes handleMessage dispatches on; any other code throws.
     */
    private static final int MSG_START_ENCODING = 0;
    private static final int MSG_STOP_ENCODING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
    private static final int MSG_SET_BIT_RATE = 5;
    private static final int MSG_QUIT = 6;

    public static class EncoderConfig {
        final VideoAudioMuxer mMuxer;
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final float mFps;
        final EGLContext mEglContext;
        final RtmpDataPusher mRtmpPusher;
        final SspDataPusher mSspPusher;
        final boolean mIsRotation;
        final int mRotation;

        /**
         * width and height are the encoded size; with isRotation the picture is turned by rotation
         * degrees on its way into the encoder.
         */
        public EncoderConfig(VideoAudioMuxer muxer, int width, int height, int bitRate, float fps,
                             EGLContext sharedEglContext, RtmpDataPusher rtmpPusher, SspDataPusher sspPusher,
                             boolean isRotation, int rotation) {
            mMuxer = muxer;
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mFps = fps;
            mEglContext = sharedEglContext;
            mRtmpPusher = rtmpPusher;
            mSspPusher = sspPusher;
            mIsRotation = isRotation;
            mRotation = rotation;
        }
    }

    /**
     * Guards mReady and mRunning, and is the monitor that startEncoding waits on until run signals
     * that the handler exists.
     */
    private final Object mReadyFence = new Object();
    private boolean mReady;
    /**
     * True from startEncoding until the thread's loop ends, so a second start is refused even
     * before mReady is set.
     */
    private boolean mRunning;
    /**
     * Volatile because the encoder thread writes it and callers read it; null whenever mReady is
     * false.
     */
    private volatile EncoderHandler mHandler;

    /**
     * Only touched from the handler, so only on the encoder thread.
     */
    private EncoderConfig mConfig;
    private VideoEncoderCore mVideoEncoder;
    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;
    private FullFrameRect mFullScreen;
    /**
     * 0 until a setTextureId message is handled.
     */
    private int mTextureId;

    /**
     * Starts the encoder thread; a second start while it runs is ignored.
     */
    public void startEncoding(EncoderConfig config) {
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, TAG).start();
            // The loop guards against spurious wakeups; an interrupt is swallowed and the wait
            // resumes.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
        // Sent outside the lock; mHandler is already set because mReady was seen true.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_ENCODING, config));
    }

    /**
     * Ends the stream, releases the encoder (with the muxer and pusher given to it) and ends the
     * thread.
     */
    public void stopEncoding() {
        if (!isReady()) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_ENCODING));
        // QUIT is queued after STOP, so the encoder drains and releases before the loop ends.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    /**
     * The caller's EGL context changed: the encoder's context is rebuilt to share the new one.
     */
    public void updateSharedContext(EGLContext sharedContext) {
        if (isReady()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
        }
    }

    public void setTextureId(int id) {
        if (isReady()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TEXTURE_ID, id, 0));
        }
    }

    public void setEncodingBitRate(int bitRate) {
        if (isReady()) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BIT_RATE, bitRate, 0));
        }
    }

    /**
     * A new frame of the texture: it is drawn through the SurfaceTexture's transform. A timestamp
     * of 0 stamps it with the system clock.
     */
    public void frameAvailable(SurfaceTexture st, long timestampNs) {
        if (!isReady()) {
            return;
        }
        float[] transform = new float[16];
        // Read now on the caller's thread, so the matrix matches the SurfaceTexture's latest
        // update.
        st.getTransformMatrix(transform);
        long timestamp = timestampNs != 0 ? timestampNs : System.nanoTime();
        // A Message carries only two ints, so the 64-bit timestamp is split into high and low
        // halves; 0x100000005 is sent as arg1 = 1, arg2 = 5.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, transform));
    }

    private boolean isReady() {
        synchronized (mReadyFence) {
            return mReady;
        }
    }

    @Override
    public void run() {
        // Prepared before the handler is made, because a Handler binds to the Looper of the thread
        // that creates it.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes startEncoding, which is blocked waiting on this monitor.
            mReadyFence.notify();
        }
        // Blocks here handling messages until MSG_QUIT quits the Looper.
        Looper.loop();
        Log.d(TAG, "encoder thread exiting");
        synchronized (mReadyFence) {
            // Reset so isReady turns false and a later startEncoding starts a new thread.
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    private static class EncoderHandler extends Handler {
        /**
         * Weak so queued messages don't keep the encoder alive; once it is collected, messages are
         * ignored.
         */
        private final WeakReference<TextureMediaEncoder> mWeakEncoder;

        EncoderHandler(TextureMediaEncoder encoder) {
            mWeakEncoder = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            TextureMediaEncoder encoder = mWeakEncoder.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }
            switch (msg.what) {
                case MSG_START_ENCODING:
                    encoder.handleStartEncoding((EncoderConfig) msg.obj);
                    break;
                case MSG_STOP_ENCODING:
                    encoder.handleStopEncoding();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // arg2 is masked to its unsigned 32 bits so a negative low half does not fill
                    // the high bits with ones; arg1 = 1, arg2 = -1 gives 0x1FFFFFFFF.
                    long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                    encoder.handleFrameAvailable((float[]) msg.obj, timestamp);
                    break;
                case MSG_SET_TEXTURE_ID:
                    // Written on the encoder thread, where handleFrameAvailable reads it, so no
                    // lock is needed.
                    encoder.mTextureId = msg.arg1;
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdateSharedContext((EGLContext) msg.obj);
                    break;
                case MSG_SET_BIT_RATE:
                    // Ignored before a start succeeds or after a stop.
                    if (encoder.mVideoEncoder != null) {
                        encoder.mVideoEncoder.setEncoderBitRate(msg.arg1);
                    }
                    break;
                case MSG_QUIT:
                    // Looper.quit drops any messages still queued and lets run finish.
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + msg.what);
            }
        }
    }

    private void handleStartEncoding(EncoderConfig config) {
        mConfig = config;
        try {
            // The codec comes first because its input surface is what the window surface wraps.
            mVideoEncoder = new VideoEncoderCore(config.mWidth, config.mHeight, config.mBitRate, config.mFps,
                    config.mMuxer, config.mRtmpPusher);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start the video encoder: " + e);
            // With mVideoEncoder null, frame, stop, bit-rate and context messages all do nothing.
            mVideoEncoder = null;
            return;
        }
        makeSurface(config.mEglContext);
    }

    private void makeSurface(EGLContext sharedContext) {
        mEglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
        // A window surface kept by releaseSurface(false) is reattached to the new context rather
        // than rebuilt, so the codec's input surface stays the same.
        if (mInputWindowSurface == null) {
            mInputWindowSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
        } else {
            mInputWindowSurface.recreate(mEglCore);
        }
        // Made current before the program is built, since Texture2dProgram compiles in the current
        // context.
        mInputWindowSurface.makeCurrent();
        // A new program for each context; releaseSurface only drops the old one.
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
    }

    private void handleFrameAvailable(float[] transform, long timestampNs) {
        if (mVideoEncoder == null) {
            return;
        }
        // Drains output from earlier frames before this one is drawn; the true variant is used
        // only in handleStopEncoding.
        mVideoEncoder.drainEncoder(false);
        float[] texMatrix = transform;
        if (mConfig.mIsRotation) {
            // turn the texture coordinates about the picture's centre
            float[] rotation = new float[16];
            Matrix.setIdentityM(rotation, 0);
            // Translating, rotating and translating back turns about (0.5, 0.5), the centre of
            // texture space; 90 degrees maps (1, 0.5) to (0.5, 1).
            Matrix.translateM(rotation, 0, 0.5f, 0.5f, 0);
            Matrix.rotateM(rotation, 0, mConfig.mRotation, 0, 0, 1);
            Matrix.translateM(rotation, 0, -0.5f, -0.5f, 0);
            texMatrix = new float[16];
            // transform times rotation, so the rotation acts on the quad's coordinates before the
            // SurfaceTexture transform.
            Matrix.multiplyMM(texMatrix, 0, transform, 0, rotation, 0);
        }
        // Set every frame to the encoded size, so the quad fills the encoder's surface.
        GLES20.glViewport(0, 0, mConfig.mWidth, mConfig.mHeight);
        mFullScreen.drawFrame(new int[]{mTextureId}, texMatrix, new int[]{0});
        // Stamps the frame that the swap below submits, so it must come before swapBuffers.
        mInputWindowSurface.setPresentationTime(timestampNs);
        mInputWindowSurface.swapBuffers();
    }

    private void handleStopEncoding() {
        if (mVideoEncoder == null) {
            return;
        }
        // A final drain before release; afterwards the whole EGL side, including the window
        // surface, is released.
        mVideoEncoder.drainEncoder(true);
        mVideoEncoder.release();
        mVideoEncoder = null;
        releaseSurface(true);
    }

    private void handleUpdateSharedContext(EGLContext sharedContext) {
        if (mVideoEncoder == null) {
            return;
        }
        // The codec and its input surface stay; only the EGL context and its objects are rebuilt.
        releaseSurface(false);
        makeSurface(sharedContext);
    }

    /**
     * releaseWindow false keeps the encoder's input surface for a new EGL context.
     */
    private void releaseSurface(boolean releaseWindow) {
        if (mFullScreen != null) {
            // false: the program is not deleted here, and its context is released below.
            mFullScreen.release(false);
            mFullScreen = null;
        }
        if (mInputWindowSurface != null) {
            if (releaseWindow) {
                mInputWindowSurface.release();
                mInputWindowSurface = null;
            } else {
                // Drops only the EGL surface, keeping the wrapped encoder surface for makeSurface
                // to recreate on.
                mInputWindowSurface.releaseEglSurface();
            }
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }
}
