package com.serenegiant.usb.encoder.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * Java side of the native "zstreamer" library. Most methods call the matching native method while
 * holding this instance's lock and return its result code.
 */
public class Streamer {

    private static final int MEDIA_EOS = 2;
    private static final int MEDIA_RESOURCE_UNAVAILABLE = 1;
    private static final int MEDIA_VIDO_SIZE_CHANGED = 3;

    public static final String TAG = "ExampleStreamer";

    public static final int STREAM_TYPE_H264 = 1;
    public static final int STREAM_TYPE_YUV = 2;

    public OnYUVFrameAvailableListener mOnYUVFrameAvailableListener;
    public OnH264FrameAvailableListener mOnH264FrameAvailableListener;
    public OnAudioFrameAvailableListener mOnAudioFrameAvailableListener;
    public OnRefreshStatisticsViewListener mOnRefreshStatisticsViewListener;

    static {
        // native_init runs once when the class loads, before any instance calls native_setup.
        try {
            System.loadLibrary("zstreamer");
            native_init();
            Log.i("Streamer ", "Load native lib");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A value of 0 makes EventHandler drop incoming events.
     */
    @SuppressWarnings("unused")
    private long mNativeContext; // accessed by native methods
    private EventHandler mEventHandler;
    private OnEventListener mOnEventListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;


    public Streamer() {
        Log.d("Streamer", "streamer...");
        Looper looper;
        // Events are delivered on the main thread. With no main looper, no handler is created.
        if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        native_setup();
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnEosListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Register a callback to be invoked when the video size is
     * known or updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnRefreshStatisticsViewListener(OnRefreshStatisticsViewListener listener) {
        mOnRefreshStatisticsViewListener = listener;
    }

    public void setOnYUVFrameAvailableListener(OnYUVFrameAvailableListener listener) {
        mOnYUVFrameAvailableListener = listener;
    }

    public void setOnH264FrameAvailableListener(OnH264FrameAvailableListener listener) {
        mOnH264FrameAvailableListener = listener;
    }

    public void setOnAudioFrameAvailableListener(OnAudioFrameAvailableListener listener) {
        mOnAudioFrameAvailableListener = listener;
    }

    /**
     * A null holder clears the surface. The native surface is only updated when use_encode is
     * true; otherwise only the keep-screen-on state is refreshed.
     */
    public void setDisplay(SurfaceHolder sh, boolean detect_yuv, boolean use_encode) {
        if (sh != null) {
            mSurface = sh.getSurface();
        } else {
            mSurface = null;
        }
        mSurfaceHolder = sh;
        if (use_encode) {
            native_setsurface(mSurface, detect_yuv);
        }
        updateSurfaceScreenOn();
    }

    public void surfaceChanged(int width, int height) {
        native_surfaceChanged(width, height);
    }

    public int prepareUrl(String path) {
        // Holding this instance's lock serializes native calls made through these methods.
        synchronized (this) {
            Log.d("Streamer", "setUrl: " + path);
            return native_seturl(path);
        }
    }

    public int start() {
        synchronized (this) {
            // The wake lock and keep-screen-on are engaged before native_start and stay engaged
            // even if it returns an error code.
            stayAwake(true);
            return native_start();
        }
    }

    public int setLookStatus(boolean bypass, boolean dciP3, int lutMode, String lutPath) {
        synchronized (this) {
            return native_setLookStatus(bypass, dciP3, lutMode, lutPath);
        }
    }

    public int setFullRange(boolean bFullRange) {
        synchronized (this) {
            return native_setFullRange(bFullRange);
        }
    }

    public int setAssistStatus(int flags, int[] color) {
        synchronized (this) {
            return native_setAssistStatus(flags, color);
        }
    }

    public int setZoomStatus(boolean bOpen, float diff, float ratio) {
        synchronized (this) {
            return native_setZoomStatus(bOpen, diff, ratio);
        }
    }

    public int onZoomScroll(float diff, float ratio) {
        synchronized (this) {
            return native_onZoomScroll(diff, ratio);
        }
    }

    public int setYUVOutParas(boolean enableAudio, ByteBuffer yuvBuffer, ByteBuffer audioBuffer) {
        synchronized (this) {
            // This passes the listeners set at the time of the call, so register them before
            // calling. It always returns 0, whatever the native result.
            native_setYUVOutParas(enableAudio, yuvBuffer, audioBuffer, mOnYUVFrameAvailableListener, mOnAudioFrameAvailableListener);
            return 0;
        }
    }

    public int setH264OutParas(boolean enableAudio, ByteBuffer h264Buffer, ByteBuffer audioBuffer) {
        synchronized (this) {
            native_setH264OutParas(enableAudio, h264Buffer, audioBuffer, mOnH264FrameAvailableListener, mOnAudioFrameAvailableListener);
            return 0;
        }
    }

    public int getLutData(boolean exist, ByteBuffer buf, int mode, String path) {
        synchronized (this) {
            native_getLutData(exist, buf, mode, path);
            return 0;
        }
    }

    public int getExternalLutSize(String path) {
        synchronized (this) {
            return native_getExternalLutSize(path);
        }
    }

    public int setRtmpData(ByteBuffer data, int length, long pts, int dataType) {
        synchronized (this) {
            return native_setRtmpData(data, length, pts, dataType);
        }
    }

    public int startStatistics(ByteBuffer buf, int width, int height, boolean enableAudio) {
        synchronized (this) {
            // This passes the listener currently set and always returns 0.
            native_startStatistics(mOnRefreshStatisticsViewListener, buf, width, height, enableAudio);
            return 0;
        }
    }

    public int startRecording(String path, boolean usePts) {
        synchronized (this) {
            return native_startRecord(path, usePts);
        }
    }

    public int setSqueeze(float squeeze) {
        synchronized (this) {
            native_setSqueeze(squeeze);
            return 0;
        }
    }

    /**
     * Stops streaming.
     */
    public int stop() {
        synchronized (this) {
            // The wake lock is released and keep-screen-on cleared before native_stop, whatever it
            // returns.
            stayAwake(false);
            return native_stop();
        }
    }

    /**
     * This drops the wake lock and keep-screen-on, then frees the native state. It returns 0
     * whatever native_finalize reports.
     */
    public int release() {
        Log.w("ExampleStreamer", "release");
        synchronized (this) {
            stayAwake(false);
            updateSurfaceScreenOn();
            native_finalize();
            return 0;
        }
    }

    /**
     * Set the low-level power management behavior for this streamer.  This
     * can be used when the streamer is not playing through a SurfaceHolder
     * set with {@link #setDisplay(SurfaceHolder, boolean, boolean)} and thus can use the
     * high-level {@link #setScreenOnWhilePlaying(boolean)} feature.
     * <p/>
     * <p>This function has the streamer access the low-level power manager
     * service to control the device's power usage while playing is occurring.
     * The parameter is a combination of {@link android.os.PowerManager} wake flags.
     * Use of this method requires {@link android.Manifest.permission#WAKE_LOCK}
     * permission.
     * By default, no attempt is made to keep the device awake during playback.
     *
     * @param context the Context to use
     * @param mode    the power/wake mode to set
     * @see android.os.PowerManager
     */
    public void setWakeMode(Context context, int mode) {
        // Replaces any existing lock. If the old lock was held, the new one is acquired so the
        // awake state carries over across mode changes.
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always added to the caller's mode.
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
                Streamer.class.getName());
        // Because the lock is not reference counted, one release() drops it however many times it
        // was acquired.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Control whether we should use the attached SurfaceHolder to keep the
     * screen on while video playback is occurring.  This is the preferred
     * method over {@link #setWakeMode} where possible, since it doesn't
     * require that the application have permission for low-level wake lock
     * access.
     *
     * @param screenOn Supply true to keep the screen on, false to allow it
     *                 to turn off.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * The lock is only acquired or released when its held state differs. With no wake lock set,
     * only the screen-on flag changes.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // The screen is kept on only while both setScreenOnWhilePlaying(true) is in effect and
            // streaming has started but not stopped.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    @Override
    protected void finalize() {
        native_finalize();
    }

    public boolean getRtmpStarted() {
        return native_getRtmpStarted();
    }

    public int startRtmp(String url, String tk, int lutMode, int videoFPS, float squeeze, boolean cameraurl, boolean shareScreenOpen) {
        Log.d("ExampleStreamer", "start rtmp " + url);
        // url and tk are joined with a comma into one argument. For example, url "u" and tk "t"
        // give "u,t".
        return native_startRtmp(url+","+tk, lutMode, videoFPS, squeeze, cameraurl, shareScreenOpen);
    }

    private native int native_finalize();

    private static final native void native_init();

    private native int native_onZoomScroll(float diff, float ratio);

    private native int native_getLutData(boolean exist, ByteBuffer buf, int mode, String path);

    private native int native_getExternalLutSize(String path);

    private native int native_setSqueeze(float squeeze);

    private native boolean native_getRtmpStarted();

    private native int native_setsurface(Object surface, boolean detect_yuv);

    private native int native_setFullRange(boolean bFullRange);

    private native int native_surfaceChanged(int width, int height);

    private native int native_seturl(String url);

    private native int native_start();

    private native int native_stop();

    private native int native_setup();

    private native int native_setLookStatus(boolean bypass, boolean dciP3, int lutMode, String lutPath);

    private native int native_startRecord(String path, boolean usePts);

    private native int native_setYUVOutParas(boolean enableAudio, ByteBuffer yuvBuffer, ByteBuffer audioBuffer, OnYUVFrameAvailableListener yuv, OnAudioFrameAvailableListener encoder);

    private native int native_setH264OutParas(boolean enableAudio, ByteBuffer h264Buffer, ByteBuffer audioBuffer, OnH264FrameAvailableListener yuv, OnAudioFrameAvailableListener encoder);

    private native int native_startStatistics(OnRefreshStatisticsViewListener listener, ByteBuffer rgb_buffer, int width, int height, boolean use_pts);

    private native int native_setAssistStatus(int flags, int[] color);

    private native int native_setZoomStatus(boolean bOpen, float diff, float ratio);

    private native int native_setRtmpData(ByteBuffer data, int length, long pts, int dataType);

    private native int native_startRtmp(String url, int lutMode, int videoFPS, float squeeze, boolean cameraurl, boolean shareScreenOpen);

    /**
     * Runs on the main looper. For MEDIA_VIDO_SIZE_CHANGED, arg1 and arg2 carry width and height.
     */
    private class EventHandler extends Handler {
        private Streamer mPlayer;

        public EventHandler(Streamer mp, Looper looper) {
            super(looper);
            this.mPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {

            // A zero native context means the native state is gone, so pending events are dropped.
            if (mPlayer.mNativeContext == 0) {
                Log.w("ExampleStreamer", "mediaplayer went away with unhandled events");
                return;
            }
            switch (msg.what) {
                case MEDIA_EOS:
                    Log.i("ExampleStreamer", "end of stream");
                    // End-of-stream and resource-unavailable both go to the single listener set by
                    // setOnEosListener.
                    if (mOnEventListener != null) {
                        mOnEventListener.onEos();
                    }
                    return;
                case MEDIA_VIDO_SIZE_CHANGED:
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(msg.arg1, msg.arg2);
                    }
                    return;
                case MEDIA_RESOURCE_UNAVAILABLE:
                    if (mOnEventListener != null) {
                        mOnEventListener.onResourceUnavailable();
                    }
                    return;
                default:
                    Log.e("ExampleStreamer", "Unknown message type " + msg.what);
                    return;
            }
        }
    }

    /**
     * Interface definition of a callback to be invoked when the end
     * of a media source has been reached during playback.
     */
    public interface OnEventListener {
        /**
         * Called to indicate the resource unavailable
         */
        void onResourceUnavailable();

        /**
         * Called to indicate the end of a stream source has been reached
         */
        void onEos();
    }

    /**
     * Interface definition of a callback to be invoked when the
     * video size is available or updated.
     */
    public interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size available or updated
         *
         * @param width  the width of the video
         * @param height the height of the video
         */
        void onVideoSizeChanged(int width, int height);
    }

    public interface OnRefreshStatisticsViewListener {
        void onRefreshStatisticsView(int width, int height);
    }

    public interface OnYUVFrameAvailableListener {
        void onYUVFrameAvailable(int len, int width, long current_time, int height);
    }

    public interface OnH264FrameAvailableListener {
        void onH264FrameAvailable(int ExactlySize, long currtime, int CaptureByteBufID);
    }

    public interface OnAudioFrameAvailableListener {
        void onAudioFrameAvailable(int audioSize, long bufferTime);
    }
}
