/*
 * Computes per-channel colour statistics of a GL texture on a dedicated Looper thread. startStat
 * starts that thread, waits until its handler exists, then posts setup work: an EGL core sharing
 * the caller's context, a window surface made current, and three draw programs. setTextureId picks
 * which texture or YUV planes to sample. Each frameAvailable call draws that input, reads the
 * pixels back into a direct buffer, tallies them into one of two int arrays and calls the
 * listener. stopStat queues teardown and then a quit, and all GL calls run on the worker thread in
 * message order.
 */
package com.otaliastudios.cameraview.preview;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nordevik.zstream.streamer.gles.EglCore;
import com.nordevik.zstream.streamer.gles.FullFrameRect;
import com.nordevik.zstream.streamer.gles.GlUtil;
import com.nordevik.zstream.streamer.gles.Texture2dProgram;
import com.nordevik.zstream.streamer.gles.WindowSurface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class StatisticsManager implements Runnable {
    private static final String TAG = "StatisticsManager";
    private static final boolean VERBOSE = false;
    private static final int MSG_START_STAT = 0;
    private static final int MSG_STOP_STAT = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
    private static final int MSG_QUIT = 5;
    private static final int STAT_MAX_WIDTH = 1024;
    /**
     * Texture units used when drawing: the single stat texture uses unit 6, and the derived
     * constants below work out to LUT 1, Y 2, U 3 and V 4.
     */
    private static final int ACTIVE_TEXTURE_ID_STAT = 6;
    public static final int ACTIVE_TEXTURE_ID_LUT_TABLE = ACTIVE_TEXTURE_ID_STAT - 5;
    public static final int ACTIVE_TEXTURE_ID_Y = ACTIVE_TEXTURE_ID_STAT - 4;
    public static final int ACTIVE_TEXTURE_ID_U = ACTIVE_TEXTURE_ID_STAT - 3;
    public static final int ACTIVE_TEXTURE_ID_V = ACTIVE_TEXTURE_ID_STAT - 2;

    public interface OnStatDataReadyListener {
        /**
         * Called on the statistics thread after a result array has been filled; resultSet says
         * which array (0 for the first, any other value for the second), and doStat always passes
         * false for forceRelease.
         */
        void onStatDataReady(int statMode, int resultSet, boolean forceRelease);
    }

    private OnStatDataReadyListener mOnStatDataReadyListener;

    public static class StatConfig {
        final int mWidth;
        final int mHeight;
        final EGLContext mEglContext;

        public StatConfig(int width, int height, EGLContext sharedEglContext) {
            this.mWidth = width;
            this.mHeight = height;
            this.mEglContext = sharedEglContext;
        }

        @Override
        public String toString() {
            return "StatConfig: " + mWidth + "x" + mHeight + "' ctxt=" + mEglContext;
        }
    }

    /**
     * textureCount selects the draw path in handleFrameAvailable: 1 means one texture in
     * textureID, 3 means separate Y, U and V plane textures, and 0 (no-arg constructor) draws
     * nothing on the before-LUT path.
     */
    public static class StatTextureID {
        int textureID;
        int textureCount;
        int yTextureID;
        int uTextureID;
        int vTextureID;

        public StatTextureID(int i) {
            textureID = i;
            textureCount = 1;
        }

        public StatTextureID() {
            textureCount = 0;
        }

        public StatTextureID(int y, int u, int v) {
            yTextureID = y;
            uTextureID = u;
            vTextureID = v;
            this.textureCount = 3;
        }
    }

    /**
     * Written under mReadyFence on the worker thread and read by caller threads, so it is
     * volatile; it is null before the thread is ready and again after the loop exits.
     */
    private volatile StatHandler mHandler;
    /**
     * Both result arrays and the image buffers are static, so every instance of this class shares
     * them.
     */
    private static int[] mStatResult = null;
    private static int[] mStatResult2 = null;
    private static byte[] mTestByteBuffer = null;
    private static ByteBuffer mImageBuffer;
    private ByteBuffer mStatResultBuffer;
    private ByteBuffer mStatResultBuffer2;


    private static class StatHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the manager alive; if it has been
         * collected, the message is dropped with a warning.
         */
        private WeakReference<StatisticsManager> mWeakStatManager;

        public StatHandler(StatisticsManager encoder) {
            mWeakStatManager = new WeakReference<StatisticsManager>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            StatisticsManager encoder = mWeakStatManager.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }
            switch (what) {
                case MSG_START_STAT:
                    encoder.handleStartStat((StatConfig) obj);
                    break;
                case MSG_STOP_STAT:
                    encoder.handleStopStat();
                    break;
                case MSG_FRAME_AVAILABLE:
                    encoder.handleFrameAvailable(msg.arg1, msg.arg2);
                    break;
                case MSG_SET_TEXTURE_ID:
                    encoder.handleSetTexture(msg.arg2, (StatTextureID) obj);
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdateSharedContext((EGLContext) msg.obj);
                    break;
                case MSG_QUIT:
                    Looper.myLooper().quit();
                    break;
                default:
                    // Any unknown message code throws on the statistics thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    public StatisticsManager() {
    }

    public void setStatDataReadyListener(OnStatDataReadyListener onStatDataReadyListener) {
        mOnStatDataReadyListener = onStatDataReadyListener;
    }

    /**
     * Lets the caller supply the result arrays; handleStartStat allocates only those still null,
     * so arrays given here must hold at least 256 * 3 * width + 4 ints for the per-column modes.
     */
    public void setStatBuffer(int[] statResult, int[] statResult2) {
        mStatResult = statResult;
        mStatResult2 = statResult2;
    }

    public void startStat(StatConfig config) {
        Log.d(TAG, "Stat: startStat()");
        // mRunning stops a second thread from starting; the wait loop repeats until run() sets
        // mReady, which also guards against spurious wakeups, and interrupts are ignored.
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Stat thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "StatisticsManager").start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
        // Posted only after mHandler is known to exist; all GL setup runs in handleStartStat on
        // the worker thread.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_STAT, config));

    }

    public void stopStat() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        // Stop is queued before quit, so the looper processes teardown of the surface, programs
        // and EGL core before it exits.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_STAT));
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    public boolean isStating() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    public void updateSharedContext(EGLContext sharedContext) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
    }

    /**
     * Frames with a zero timestamp are skipped; the 64-bit timestamp is split into its high and
     * low 32 bits for arg1 and arg2, and the transform travels as obj.
     */
    public void frameAvailableOld(SurfaceTexture st) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        float[] transform = new float[16];      // TODO - avoid alloc every frame
        st.getTransformMatrix(transform);
        long timestamp = st.getTimestamp();
        if (timestamp == 0) {
            Log.w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform));
    }

    public void frameAvailable(int resultSet, int statMode) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        // resultSet travels in arg1 and statMode in arg2, matching the order handleFrameAvailable
        // reads them.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, resultSet, statMode));
    }

    public void setTextureId(StatTextureID id, boolean isBeforeLut) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        // The before-LUT flag is encoded as 1 or 0 in arg2; because the handler runs messages in
        // order, a texture set here is in place for any frame posted afterwards.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TEXTURE_ID, 0, isBeforeLut ? 1 : 0, id));
    }

    private EglCore mEglCore;
    private FullFrameRect mFullScreen;
    private FullFrameRect mFullScreenYUV;
    private FullFrameRect mFullScreenExt;

    /**
     * Bytes per pixel for the RGBA data read back by glReadPixels.
     */
    private final int mPixelStride = 4;
    private IntBuffer mPboIds;
    private int mPboSize;
    private int mPboIndex = 0;
    private int mPboNewIndex = 1;

    private boolean mInitStat = true;
    private boolean mSaveOnce = false;

    private Object mReadyFence = new Object();
    private boolean mReady;
    private boolean mRunning;

    private StatConfig mStatConfig;
    private WindowSurface mInputWindowSurface;

    private StatTextureID mStatTextureId;
    private boolean mIsBeforeLut;

    @Override
    public void run() {
        // The Looper must be prepared before the handler is created, so the handler binds to this
        // thread's queue.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new StatHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();

        Log.d(TAG, "Statistics thread exiting");
        synchronized (mReadyFence) {
            // After quit the flags reset under the lock, so isStating reports false and startStat
            // can start a new thread.
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    /**
     * Any existing pair of buffers is deleted first; destroyPixelBuffers clears mPboIds, so the
     * second check passes and two new pack buffers of width * height * 4 bytes are created.
     */
    public void initPixelBuffer(int width, int height) {
        int pixCount;

        if (mPboIds != null) {
            destroyPixelBuffers();
        }

        if (mPboIds != null) {
            return;
        }

        pixCount = width * height;
        mPboSize = pixCount * mPixelStride;

        mPboIds = IntBuffer.allocate(2);
        GLES30.glGenBuffers(2, mPboIds);

        // First pbo
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboIds.get(0));
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, mPboSize, null, GLES30.GL_STATIC_READ);

        // Second pbo
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboIds.get(1));
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, mPboSize, null, GLES30.GL_STATIC_READ);

        // unbind
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    private void doStat(int resultSet, int statMode) {

        int[] result;

        // resultSet 0 fills the first array and any other value fills the second, so a reader can
        // use one array while the next frame fills the other.
        if (resultSet == 0)
            result = mStatResult;
        else
            result = mStatResult2;

        // The direct image buffer is copied into a heap byte array so the loop can index it; the
        // array is reallocated only when the capacity changes.
        if (mTestByteBuffer == null || mTestByteBuffer.length != mImageBuffer.capacity()) {
            mTestByteBuffer = new byte[mImageBuffer.capacity()];
        }

        mImageBuffer.rewind();
        mImageBuffer.get(mTestByteBuffer, 0, mImageBuffer.capacity());

        // The whole array is zeroed each frame, including the four trailing metadata slots, which
        // are rewritten below.
        Arrays.fill(result, 0);
        int i, j;
        // Rows are packed tightly: with width 640, rowStride is 2560 bytes, and the pixel at x =
        // 10, y = 2 starts at byte 2 * 2560 + 40 = 5160; the fourth (alpha) byte is never read.
        int rowStride = mPixelStride * mStatConfig.mWidth;
        int uTableOffset = mStatConfig.mWidth * 3;

        for (j = 0; j < mStatConfig.mHeight; j++) {
            for (i = 0; i < mStatConfig.mWidth; i++) {
                int offset = j * rowStride + i * mPixelStride;

                // Masking with 0xff turns the signed Java byte into an unsigned value from 0 to
                // 255.
                int r = mTestByteBuffer[offset] & 0xff;
                int g = mTestByteBuffer[offset + 1] & 0xff;
                int b = mTestByteBuffer[offset + 2] & 0xff;
                if (statMode == 0) {
                    // histogram of R, G and B in consecutive 256-entry blocks
                    result[r]++;
                    result[g + 256]++;      // histogram of G
                    result[b + 512]++;      // histogram of B
                } else if (statMode == 2 || statMode == 1) {
                    // per-column counts: row = value, column = x * 3 + channel
                    result[r * uTableOffset + ((i * 3))]++;
                    result[g * uTableOffset + ((i * 3) + 1)]++;
                    result[b * uTableOffset + ((i * 3) + 2)]++;
                }
            }
        }
        // The last four entries carry width, height, width again and 256 for the reader; any
        // statMode other than 0, 1 or 2 leaves the counts zero and sets only these.
        result[result.length - 4] = mStatConfig.mWidth;
        result[result.length - 3] = mStatConfig.mHeight;
        result[result.length - 2] = mStatConfig.mWidth;
        result[result.length - 1] = 256;
        mOnStatDataReadyListener.onStatDataReady(statMode, resultSet, false);
    }

    private void destroyPixelBuffers() {
        if (mPboIds != null) {
            GLES30.glDeleteBuffers(2, mPboIds);
            mPboIds = null;
        }
    }

    private void handleStartStat(StatConfig config) {
        Log.d(TAG, "handleStartStat ");

        // The new EGL core shares the caller's context, which lets textures created there be
        // sampled here.
        mEglCore = new EglCore(config.mEglContext, 1);
        mInputWindowSurface = new WindowSurface(mEglCore, config.mWidth, config.mHeight);
        // The window surface must be current before the programs are built, and it stays current
        // for every later draw and read on this thread.
        mInputWindowSurface.makeCurrent();
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_STAT));
        mFullScreenYUV = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_STAT_YUV));
        mFullScreenExt = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_STAT_EXT));

        // Sized at four bytes per pixel to match the RGBA read in handleFrameAvailable; it is
        // reused across starts when the size is unchanged.
        if (mImageBuffer == null || mImageBuffer.capacity() != (config.mWidth * config.mHeight * 4)) {
            mImageBuffer = ByteBuffer.allocateDirect(config.mWidth * config.mHeight * 4);
        }
        // 3 channels x 256 values x max width, plus 4 trailing metadata entries
        if (mStatResult == null) {
            mStatResult = new int[256 * 3 * STAT_MAX_WIDTH + 4];
        }
        if (mStatResult2 == null) {
            mStatResult2 = new int[256 * 3 * STAT_MAX_WIDTH + 4];
        }
        mStatConfig = config;
        GlUtil.checkGlError("init pixel buffer");
    }


    private void handleFrameAvailable(int resultSet, int statMode) {
        float[] transform = new float[16];      // TODO - avoid alloc every frame
        // Before the LUT, a single texture goes through the external-texture program on unit 6 and
        // separate planes through the YUV program on units 2 to 4; otherwise the plain 2D program
        // draws textureID. setTextureId must have been handled first, since mStatTextureId is
        // dereferenced here.
        if (mIsBeforeLut) {
            if (mStatTextureId.textureCount == 1) {
                mFullScreenExt.drawFrame(new int[]{mStatTextureId.textureID}, transform, new int[]{ACTIVE_TEXTURE_ID_STAT});
            } else if (mStatTextureId.textureCount == 3) {
                mFullScreenYUV.drawFrame(new int[]{mStatTextureId.yTextureID, mStatTextureId.uTextureID, mStatTextureId.vTextureID}, transform, new int[]{ACTIVE_TEXTURE_ID_Y, ACTIVE_TEXTURE_ID_U, ACTIVE_TEXTURE_ID_V});
            }
        } else {
            mFullScreen.drawFrame(new int[]{mStatTextureId.textureID}, transform, new int[]{ACTIVE_TEXTURE_ID_STAT});
        }
        mImageBuffer.rewind();
        // Reads the drawn frame back synchronously into mImageBuffer at the configured size, so
        // doStat always sees the pixels of this frame.
        GLES30.glReadPixels(0, 0, mStatConfig.mWidth, mStatConfig.mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, mImageBuffer);

        doStat(resultSet, statMode);
        // Swapping after the read keeps the readback on the frame that was just drawn.
        mInputWindowSurface.swapBuffers();
    }

    private void handleStopStat() {
        Log.d(TAG, "handleStopStat");
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mFullScreen != null) {
            // All three programs are released with true here, unlike releaseStat, which releases
            // only mFullScreen and passes false.
            mFullScreen.release(true);
            mFullScreen = null;
        }
        if (mFullScreenYUV != null) {
            mFullScreenYUV.release(true);
            mFullScreenYUV = null;
        }
        if (mFullScreenExt != null) {
            mFullScreenExt.release(true);
            mFullScreenExt = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    private void handleSetTexture(int isBeforeLut, StatTextureID statTextureID) {
        mStatTextureId = statTextureID;
        this.mIsBeforeLut = (isBeforeLut == 1);
    }

    private void releaseStat() {
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);
            mFullScreen = null;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        // This path also deletes the pixel pack buffers, which handleStopStat does not touch.
        destroyPixelBuffers();
    }

    private void handleUpdateSharedContext(EGLContext newSharedContext) {
    }
}
