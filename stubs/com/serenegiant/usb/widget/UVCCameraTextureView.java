/*
 * Stand-in for the UVC camera library's UVCCameraTextureView (AndroidUSBCamera's preview view,
 * drawn from frames of saki4510t's native UVC driver, with its encoders; none can be had here):
 * a TextureView that tells its host about its surface and about taps and flings on it, and keeps
 * what the monitor asks of the picture (LUT, assist tool and its parameters, mirror, beauty),
 * whether it records, pushes SSP, and which RTMP channels are live. No frames come from the
 * camera here, so it shows nothing, writes no file and sends no bytes.
 */
package com.serenegiant.usb.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.otaliastudios.cameraview.preview.HistView;

import java.nio.ByteBuffer;

/**
 * It extends plain TextureView, so unlike the library's view it has no aspect-ratio sizing and its
 * surface shows no camera frames.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface,
        TextureView.SurfaceTextureListener {

    public interface GestureListener {
        void onSingleTap();

        void onFling(float velocityX, float velocityY);
    }

    /** Told about each block of the camera's USB audio, to show its level. */
    public interface VolumeControlFunc {
        void volumeControl(ByteBuffer buffer, int byteSize);
    }

    private Callback mCallback;
    private Surface mSurface;
    private GestureListener mGestureListener;
    private final GestureDetector mDetector;

    public HistView histView;
    public VolumeControlFunc volumeControlFunc;
    public boolean lutOn, beautyOn, uacAudio, ssp;
    public String lutPath;
    public float lutMix;
    public float[] beauty = new float[4];
    public int filter, mirror, orientation, productId, frameDropCount, bitRate;
    public int[] zebraParam, peakParam, singleColorParam;
    public int liveWidth, liveHeight;
    private String mRecordPath;
    private int mRtmpStatus;

    public UVCCameraTextureView(Context context) {
        this(context, null);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null) {
                    mGestureListener.onFling(velocityX, velocityY);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mCallback != null) {
            mCallback.onSurfaceCreated(this, mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (mCallback != null) {
            mCallback.onSurfaceChanged(this, mSurface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mCallback != null) {
            mCallback.onSurfaceDestroy(this, mSurface);
        }
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    public void setGestureListener(GestureListener listener) {
        mGestureListener = listener;
    }

    public void setHistView(HistView view) {
        histView = view;
    }

    public void setVolumeControlFunc(VolumeControlFunc func) {
        volumeControlFunc = func;
    }

    public void setUacAudio(boolean on) {
        uacAudio = on;
    }

    public void setBeautyFace(boolean on, float a, float b, float c, float d) {
        beautyOn = on;
        beauty = new float[]{a, b, c, d};
    }

    public void setLut(boolean on, String path, float mix) {
        lutOn = on;
        lutPath = path;
        lutMix = mix;
    }

    /** 0 off, 1 false colour, 2 zebra, 3 peaking, 4 single colour. */
    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setZebraParam(int[] param) {
        zebraParam = param;
    }

    public void setPeakParam(int[] param) {
        peakParam = param;
    }

    public void setSingleColorParam(int[] param) {
        singleColorParam = param;
    }

    /** 0 none, 1 horizontal, 2 vertical, 3 both. */
    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    public void updateFps() {
    }

    public void resize(int width, int height) {
        liveWidth = width;
        liveHeight = height;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setLiveParam(int width, int height) {
        liveWidth = width;
        liveHeight = height;
    }

    public void setFrameDropCount(int count) {
        frameDropCount = count;
    }

    public void startRecording(String path, boolean on) {
        mRecordPath = on ? path : null;
    }

    public boolean isRecording() {
        return mRecordPath != null;
    }

    public void startRtmp(int channel, String url, String key, boolean on) {
        mRtmpStatus = on ? mRtmpStatus | 1 << channel : mRtmpStatus & ~(1 << channel);
    }

    /** Bit i set: RTMP channel i is live. */
    public int getRtmpStatus() {
        return mRtmpStatus;
    }

    public long getRtmpSendBytes(int channel) {
        return 0;
    }

    public int setVideoEncoderBitRate(int bitRate) {
        this.bitRate = bitRate;
        return bitRate;
    }

    public void startSsp(boolean on) {
        ssp = on;
    }
}
