// Stand-in for the app's fork of CameraView (com.otaliastudios.cameraview.CameraView): the phone
// camera behind a GL renderer, neither of which is here. It opens and closes a pretend camera
// (back or front, with the sizes a phone offers, asking the app's size selector), reports it to
// the listeners, finds taps and vertical scrolls for the gesture listener, and keeps which outputs
// run: a file recording, a timed snapshot, the SSP stream and the RTMP slots (through the app's
// RtmpPusherManager2). No frames are made, so nothing is written or sent; the renderer's settings
// (beauty, LUT, mirror, assist tools, filter) have no renderer to go to. The view shows a plain
// frame naming the camera, its size and what runs.
package com.otaliastudios.cameraview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.filter.Filter;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureFinder;
import com.otaliastudios.cameraview.gesture.ScrollGestureFinder;
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker;
import com.otaliastudios.cameraview.preview.HistView;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.video.RtmpPusherManager2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraView extends View {

    public interface OutOnGestureListener {
        void onGesture(GestureFinder finder);
    }

    private static final float MAX_FPS = 60f;
    private static final List<Size> BACK_SIZES = Arrays.asList(new Size(3840, 2160),
            new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));
    private static final List<Size> FRONT_SIZES = Arrays.asList(new Size(1920, 1080),
            new Size(1280, 720), new Size(640, 480));

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> mListeners = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RtmpPusherManager2 mRtmp = new RtmpPusherManager2();
    private final GestureDetector mDetector;
    private OutOnGestureListener mGestureListener;
    private LifecycleOwner mLifecycleOwner;
    private SizeSelector mSizeSelector;
    private Facing mFacing = Facing.BACK;
    private Size mPreviewSize;
    private float mFps = 30f;
    private boolean mOpening, mOpened;
    private File mRecordFile, mSnapshotFile;
    private boolean mSsp;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                dispatchGesture(new GestureFinder(Gesture.TAP));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent now, float dx, float dy) {
                if (start != null && Math.abs(now.getY() - start.getY()) > Math.abs(now.getX() - start.getX())) {
                    dispatchGesture(new ScrollGestureFinder(new PointF(start.getX(), start.getY()),
                            new PointF(now.getX(), now.getY())));
                }
                return true;
            }
        });
    }

    // ---- the camera ----

    /** Opens on ON_RESUME, closes on ON_PAUSE and ends every output on ON_DESTROY. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        if (mLifecycleOwner != null) {
            mLifecycleOwner.getLifecycle().removeObserver(mLifecycleObserver);
        }
        mLifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(mLifecycleObserver);
        }
    }

    private final LifecycleEventObserver mLifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                open();
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                close();
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // Listeners stay registered after this; CameraView's destroy() also clears its
                // camera listeners.
                close();
                stopRecordFile();
                stopVideo();
                stopSsp();
                mRtmp.release();
            }
        }
    };

    public void addCameraListener(CameraListener listener) {
        mListeners.add(listener);
    }

    /**
     * Opening finishes on the main looper, so a size selector set right after open() is the one
     * asked. Without the camera permission the camera stays closed and the listeners get an error.
     */
    public void open() {
        if (mOpening || mOpened) {
            return;
        }
        // Here a missing permission reaches the listeners as a connect failure; CameraView instead
        // asks for the permission and returns without opening.
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            CameraLogger.log(CameraLogger.LEVEL_INFO, "open: no camera permission");
            CameraException error = new CameraException(CameraException.REASON_FAILED_TO_CONNECT);
            for (CameraListener l : new ArrayList<>(mListeners)) {
                l.onCameraError(error);
            }
            return;
        }
        mOpening = true;
        mHandler.post(mOpenRunnable);
    }

    private final Runnable mOpenRunnable = new Runnable() {
        @Override
        public void run() {
            mOpening = false;
            // Offered as the view is turned: portrait gets the sizes flipped.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            List<Size> offered = new ArrayList<>();
            for (Size s : mFacing == Facing.BACK ? BACK_SIZES : FRONT_SIZES) {
                offered.add(portrait ? s.flip() : s);
            }
            List<Size> picked = mSizeSelector == null ? offered : mSizeSelector.select(new ArrayList<>(offered));
            if (!picked.isEmpty()) {
                mPreviewSize = picked.get(0);
            } else if (mPreviewSize == null) {
                mPreviewSize = offered.get(0);
            }
            mOpened = true;
            CameraLogger.log(CameraLogger.LEVEL_INFO, "opened " + mFacing + " " + mPreviewSize);
            invalidate();
            for (CameraListener l : new ArrayList<>(mListeners)) {
                l.onCameraOpened(new CameraOptions(MAX_FPS));
            }
        }
    };

    public void close() {
        mHandler.removeCallbacks(mOpenRunnable);
        mOpening = false;
        if (mOpened) {
            mOpened = false;
            CameraLogger.log(CameraLogger.LEVEL_INFO, "closed");
            invalidate();
        }
    }

    public boolean isOpened() {
        return mOpened;
    }

    public Facing getFacing() {
        return mFacing;
    }

    /** An open camera is reopened on the other side. */
    public void setFacing(Facing facing) {
        if (facing == mFacing) {
            return;
        }
        mFacing = facing;
        if (mOpening || mOpened) {
            close();
            open();
        }
    }

    /** Asked at the next open. */
    public void setPreviewStreamSize(SizeSelector selector) {
        mSizeSelector = selector;
    }

    public float getPreviewFrameRate() {
        return mFps;
    }

    public void setPreviewFrameRate(float fps) {
        mFps = fps;
        invalidate();
    }

    public Preview getPreview() {
        return Preview.GL_SURFACE;
    }

    // Engine settings: the pretend camera has one engine, one mode and no sensors or microphone.
    public void setUseDeviceOrientation(boolean use) {
    }

    public void setMode(Mode mode) {
    }

    public void setEngine(Engine engine) {
    }

    public void setAudio(Audio audio) {
    }

    public void setAutoFocusMarker(DefaultAutoFocusMarker marker) {
    }

    public void setPreviewFrameRateExact(boolean exact) {
    }

    public void setVideoBitRate(int bitRate) {
    }

    // Renderer settings: there is no renderer here to draw them.
    public void setFilter(Filter filter) {
    }

    public void setBeautyFace(boolean enable, float face, float eye, float skin, float smooth) {
    }

    public void setLut(boolean enable, String path, float mix) {
    }

    public void setLutStatus(boolean enable, boolean internal, int lutEnum, boolean custom, String name) {
    }

    public void setMirrorState(int state) {
    }

    public void setAssistStatus(int type, int[] args) {
    }

    public void setHistView(HistView histView) {
    }

    // ---- outputs ----

    /**
     * Starts what is asked: a recording into file (when not null), the SSP stream (when ssp) and
     * the RTMP slot rtmp names (when not null), at the preview's size and rate.
     */
    public void takeVideoImvt(File file, boolean ssp, RtmpPusherManager2.RtmpPusherItem rtmp) {
        if (file != null && mRecordFile == null) {
            mRecordFile = file;
            for (CameraListener l : new ArrayList<>(mListeners)) {
                l.onVideoRecordingStart();
            }
        }
        if (ssp) {
            mSsp = true;
        }
        if (rtmp != null) {
            Size size = mPreviewSize != null ? mPreviewSize : BACK_SIZES.get(1);
            mRtmp.setVideoSize(size.getWidth(), size.getHeight(), mFps);
            mRtmp.startRtmp(rtmp.liveID, rtmp.url, rtmp.key);
        }
        invalidate();
    }

    public void stopRecordFile() {
        if (mRecordFile != null) {
            mRecordFile = null;
            videoEnded();
        }
    }

    /** A recording that ends by itself after durationMillis, or at stopVideo(). */
    public void takeVideoSnapshot(File file, int durationMillis) {
        if (mSnapshotFile != null) {
            return;
        }
        mSnapshotFile = file;
        for (CameraListener l : new ArrayList<>(mListeners)) {
            l.onVideoRecordingStart();
        }
        if (durationMillis > 0) {
            mHandler.postDelayed(mStopVideoRunnable, durationMillis);
        }
        invalidate();
    }

    private final Runnable mStopVideoRunnable = new Runnable() {
        @Override
        public void run() {
            stopVideo();
        }
    };

    public void stopVideo() {
        mHandler.removeCallbacks(mStopVideoRunnable);
        if (mSnapshotFile != null) {
            mSnapshotFile = null;
            videoEnded();
        }
    }

    private void videoEnded() {
        for (CameraListener l : new ArrayList<>(mListeners)) {
            l.onVideoRecordingEnd();
            l.onVideoTaken(new VideoResult());
        }
        invalidate();
    }

    public void stopSsp() {
        mSsp = false;
        invalidate();
    }

    public void stopRtmp(int liveID) {
        mRtmp.stopRtmp(liveID);
        invalidate();
    }

    /** Bit i is set while RTMP slot i pushes. */
    public int getRtmpStatus() {
        int status = 0;
        for (int i = 0; i < RtmpPusherManager2.RTMP_MAX_COUNT; i++) {
            if (mRtmp.isRtmpLiving(i)) {
                status |= 1 << i;
            }
        }
        return status;
    }

    public long getRtmpSendBytes(int liveID) {
        return mRtmp.getRtmpSendBytes(liveID);
    }

    public boolean isTakingVideo() {
        return mRecordFile != null || mSnapshotFile != null || mSsp || mRtmp.isRtmpLiving();
    }

    // ---- view ----

    public void setOnGestureListener(OutOnGestureListener listener) {
        mGestureListener = listener;
    }

    private void dispatchGesture(GestureFinder finder) {
        CameraLogger.log(CameraLogger.LEVEL_VERBOSE, "gesture " + finder.getGesture());
        if (mGestureListener != null) {
            mGestureListener.onGesture(finder);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF202020);
        float line = mTextPaint.getTextSize() * 1.5f;
        float y = getHeight() / 2f;
        if (!mOpened) {
            canvas.drawText("Phone camera closed", 16, y, mTextPaint);
            return;
        }
        canvas.drawText("Phone camera " + mFacing + " " + mPreviewSize + " " + Math.round(mFps) + " fps",
                16, y, mTextPaint);
        StringBuilder outputs = new StringBuilder();
        if (mRecordFile != null || mSnapshotFile != null) {
            outputs.append("REC ");
        }
        if (mSsp) {
            outputs.append("SSP ");
        }
        int rtmp = getRtmpStatus();
        for (int i = 0; i < RtmpPusherManager2.RTMP_MAX_COUNT; i++) {
            if ((rtmp & 1 << i) != 0) {
                outputs.append("RTMP").append(i + 1).append(' ');
            }
        }
        canvas.drawText(outputs.toString(), 16, y + line, mTextPaint);
    }
}
