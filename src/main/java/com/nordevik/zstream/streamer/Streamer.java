/*
 * Wraps the native zstreamer library. The class loads it once, and each instance sets up native
 * state in its constructor and frees it in release. The frame and statistics listeners are handed
 * to the native side only by setH264OutParas and startStatistics. Native events come back through
 * EventHandler on the main looper to the event and size listeners. start and stop also drive
 * keep-screen-on through the held SurfaceHolder.
 */
package com.nordevik.zstream.streamer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * Java side of the native "zstreamer" library with several stream slots: every stream call takes
 * the slot id (0 the main stream, 1 the side stream). Calls hold this instance's lock and return
 * the native result code.
 */
public class Streamer {

    /**
     * Message.what codes that EventHandler dispatches.
     */
    private static final int MEDIA_EOS = 2;
    private static final int MEDIA_RESOURCE_UNAVAILABLE = 1;
    private static final int MEDIA_VIDO_SIZE_CHANGED = 3;

    public static final String TAG = "Streamer";

    /**
     * Read when setH264OutParas or startStatistics runs; setting one later does not reach the
     * native side until that call is made again.
     */
    public OnH264FrameAvailableListener mOnH264FrameAvailableListener;
    public OnAudioFrameAvailableListener mOnAudioFrameAvailableListener;
    public OnRefreshStatisticsViewListener mOnRefreshStatisticsViewListener;

    static {
        // Runs once when the class loads; an Exception thrown here is printed and not rethrown.
        try {
            System.loadLibrary("zstreamer");
            native_init();
            Log.i(TAG, "Load native lib");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by the native side; 0 makes EventHandler drop incoming events.
     */
    @SuppressWarnings("unused")
    private long mNativeContext;
    private EventHandler mEventHandler;
    private OnEventListener mOnEventListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private SurfaceHolder mSurfaceHolder;
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;

    public Streamer() {
        Looper looper = Looper.getMainLooper();
        // Events are delivered on the main thread; without a main looper mEventHandler stays null.
        mEventHandler = looper != null ? new EventHandler(this, looper) : null;
        native_setup();
    }

    public void setOnEosListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnH264FrameAvailableListener(OnH264FrameAvailableListener listener) {
        mOnH264FrameAvailableListener = listener;
    }

    public void setOnAudioFrameAvailableListener(OnAudioFrameAvailableListener listener) {
        mOnAudioFrameAvailableListener = listener;
    }

    public void setOnRefreshStatisticsViewListener(OnRefreshStatisticsViewListener listener) {
        mOnRefreshStatisticsViewListener = listener;
    }

    /**
     * The slot draws into the holder's surface itself only when useEncode is true; otherwise the
     * frames go out through the H.264 listener.
     */
    public void setDisplay(int id, SurfaceHolder sh, boolean withAudio, boolean useEncode) {
        // The holder is kept even when useEncode is false, so keep-screen-on still follows it.
        mSurfaceHolder = sh;
        Surface surface = sh != null ? sh.getSurface() : null;
        if (useEncode) {
            native_setsurface(id, surface, withAudio);
        }
        updateSurfaceScreenOn();
    }

    public void surfaceChanged(int id, int width, int height) {
        native_surfaceChanged(id, width, height);
    }

    /**
     * The slot writes each frame into h264Buffer (and audio into audioBuffer) and then calls the
     * listeners set at the time of this call.
     */
    public int setH264OutParas(int id, boolean enableAudio, ByteBuffer h264Buffer, ByteBuffer audioBuffer) {
        // Passes the listeners now held in the public fields. The lock keeps this call from
        // interleaving with other native calls on this instance.
        synchronized (this) {
            return native_setH264OutParas(id, enableAudio, h264Buffer, audioBuffer,
                    mOnH264FrameAvailableListener, mOnAudioFrameAvailableListener);
        }
    }

    public int setVideoSizeCallBack(int id, OnVideoSizeAvailableListener listener) {
        synchronized (this) {
            return native_setVideoSizeCallBack(id, listener);
        }
    }

    public int prepareUrl(int id, String url) {
        synchronized (this) {
            Log.d(TAG, "slot " + id + " url " + url);
            return native_seturl(id, url);
        }
    }

    public int start(int id) {
        synchronized (this) {
            // Keep-screen-on actually turns on only if setScreenOnWhilePlaying(true) was also
            // called.
            stayAwake(true);
            return native_start(id);
        }
    }

    public int stop(int id) {
        synchronized (this) {
            // Keep-screen-on is turned off before the native stop runs.
            stayAwake(false);
            return native_stop(id);
        }
    }

    /**
     * Stops keeping the screen on and frees the native state of every slot.
     */
    public int release() {
        synchronized (this) {
            stayAwake(false);
            // Frees the native state of every slot; its result is dropped and 0 is always
            // returned.
            native_finalize();
            return 0;
        }
    }

    public int setFullRange(int id, boolean fullRange) {
        synchronized (this) {
            return native_setFullRange(id, fullRange);
        }
    }

    public int setLookStatus(int id, boolean hlg, boolean none, int lutType, String lutPath) {
        synchronized (this) {
            return native_setLookStatus(id, hlg, none, lutType, lutPath);
        }
    }

    public int setAssistStatus(int id, int type, int[] params) {
        synchronized (this) {
            return native_setAssistStatus(id, type, params);
        }
    }

    public int setZoomStatus(int id, boolean enable, float x, float y) {
        synchronized (this) {
            return native_setZoomStatus(id, enable, x, y);
        }
    }

    public int onZoomScroll(int id, float offsetX, float offsetY) {
        synchronized (this) {
            return native_onZoomScroll(id, offsetX, offsetY);
        }
    }

    public int setSqueeze(int id, float ratio) {
        synchronized (this) {
            return native_setSqueeze(id, ratio);
        }
    }

    public int startRecording(int id, String path, boolean withAudio) {
        synchronized (this) {
            return native_startRecord(id, path, withAudio);
        }
    }

    /**
     * The slot writes each statistics result into buf, with the frame's width and height at its
     * end, and then calls the statistics listener set at the time of this call.
     */
    public int startStatistics(int id, ByteBuffer buf) {
        synchronized (this) {
            return native_startStatistics(id, mOnRefreshStatisticsViewListener, buf);
        }
    }

    public boolean getRtmpStarted(int id) {
        synchronized (this) {
            return native_getRtmpStarted(id);
        }
    }

    /**
     * url and token are passed joined by a comma, as "url,token".
     */
    public int startRtmp(String url, String token, int width, int height, float fps, boolean withAudio, boolean shareScreen) {
        synchronized (this) {
            Log.d(TAG, "start rtmp " + url);
            // For example, url "u" and token "t" give "u,t", and a null token becomes the text
            // "null". No slot id is passed.
            return native_startRtmp(url + "," + token, width, height, fps, withAudio, shareScreen);
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Updates the holder only when the value actually changes.
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // Both flags must hold. Playing with screen-on set keeps the screen on, and either
            // flag false lets it turn off.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    private static native void native_init();

    private native int native_setup();

    private native int native_finalize();

    private native int native_setsurface(int id, Object surface, boolean withAudio);

    private native int native_surfaceChanged(int id, int width, int height);

    private native int native_setH264OutParas(int id, boolean enableAudio, ByteBuffer h264Buffer, ByteBuffer audioBuffer,
                                              OnH264FrameAvailableListener h264, OnAudioFrameAvailableListener audio);

    private native int native_setVideoSizeCallBack(int id, OnVideoSizeAvailableListener listener);

    private native int native_seturl(int id, String url);

    private native int native_start(int id);

    private native int native_stop(int id);

    private native int native_setFullRange(int id, boolean fullRange);

    private native int native_setLookStatus(int id, boolean hlg, boolean none, int lutType, String lutPath);

    private native int native_setAssistStatus(int id, int type, int[] params);

    private native int native_setZoomStatus(int id, boolean enable, float x, float y);

    private native int native_onZoomScroll(int id, float offsetX, float offsetY);

    private native int native_setSqueeze(int id, float ratio);

    private native int native_startRecord(int id, String path, boolean withAudio);

    private native int native_startStatistics(int id, OnRefreshStatisticsViewListener listener, ByteBuffer buf);

    private native boolean native_getRtmpStarted(int id);

    private native int native_startRtmp(String url, int width, int height, float fps, boolean withAudio, boolean shareScreen);

    /**
     * Delivers the native side's events on the main looper; arg1 and arg2 of a size change carry
     * width and height.
     */
    private class EventHandler extends Handler {
        /**
         * The same instance whose native state handleMessage checks before dispatching.
         */
        private final Streamer mStreamer;

        EventHandler(Streamer streamer, Looper looper) {
            super(looper);
            mStreamer = streamer;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mStreamer.mNativeContext == 0) {
                Log.w(TAG, "streamer went away with unhandled events");
                return;
            }
            // Each known code calls its listener only when one is set. The listener fields are
            // read at delivery time, so a listener set after the event was queued still receives
            // it.
            switch (msg.what) {
                case MEDIA_EOS:
                    if (mOnEventListener != null) {
                        mOnEventListener.onEos();
                    }
                    return;
                case MEDIA_RESOURCE_UNAVAILABLE:
                    if (mOnEventListener != null) {
                        mOnEventListener.onResourceUnavailable();
                    }
                    return;
                case MEDIA_VIDO_SIZE_CHANGED:
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(msg.arg1, msg.arg2);
                    }
                    return;
                // Unknown codes are logged and otherwise ignored.
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    public interface OnEventListener {
        void onResourceUnavailable();

        void onEos();
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    /**
     * videoCodec is 96 for H.264 and 265 for HEVC.
     */
    public interface OnVideoSizeAvailableListener {
        void onVideoSizeAvailable(int videoCodec, int videoContainer, int width, int height);
    }

    public interface OnRefreshStatisticsViewListener {
        void onRefreshStatisticsView(int width, int height);
    }

    public interface OnH264FrameAvailableListener {
        void onH264FrameAvailable(int size, long pts, int dataType);
    }

    public interface OnAudioFrameAvailableListener {
        void onAudioFrameAvailable(int size, long pts);
    }
}
