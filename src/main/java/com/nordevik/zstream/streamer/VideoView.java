/*
 * A SurfaceView that shows a live stream through a Streamer and passes look, assist, zoom,
 * squeeze, recording and RTMP requests on to it. The surface callbacks drive the lifecycle:
 * surfaceCreated starts the live view, which needs a URL from setUrl and a surface holder, and
 * surfaceDestroyed stops and releases the Streamer. Streamer events for end of stream, unavailable
 * resources and video size changes are relayed to the listeners set on this view. Most control
 * methods do nothing, or return -1 or false, while no Streamer exists.
 */
package com.nordevik.zstream.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.nordevik.utils.Utils;
import com.otaliastudios.cameraview.preview.HistView;

import java.io.File;

public class VideoView extends SurfaceView implements Streamer.OnEventListener, Streamer.OnVideoSizeChangedListener, SspVideoView {

    public static final String TAG = "SspVideoView";

    /**
     * Created by openVideo and set to null by stopLiveView or by a failed prepareUrl; the
     * forwarding methods check it before use.
     */
    private Streamer mStreamer;
    private OnStreamEventListener mOnStreamEventListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;


    /**
     * Optional histogram view; startLiveView clears its layer type and then hands it the Streamer.
     */
    private HistView mHistView;

    /**
     * Non-null from surfaceCreated or surfaceChanged until surfaceDestroyed; openVideo refuses to
     * run without it.
     */
    private SurfaceHolder mSurfaceHolder;
    private String mUrl;
    /**
     * Audio choice reused when surfaceCreated restarts the live view.
     */
    private boolean mWithAudio;

    /**
     * Values for the type argument of setAssistStatus; ASSIST_MODE_MAX equals the highest of them.
     */
    public static final int ASSIST_NONE = 0;
    public static final int ASSIST_FALSE_COLOR = 1;
    public static final int ASSIST_ZEBRA = 2;
    public static final int ASSIST_PEAK = 3;
    public static final int ASSIST_SINGLE_COLOR = 4;
    public static final int ASSIST_MODE_MAX = 4;

    public static final int PEAK_COLOR_RED = 0;
    public static final int PEAK_COLOR_GREEN = 1;
    public static final int PEAK_COLOR_BLUE = 2;
    public static final int PEAK_COLOR_ORANGE = 3;

    public static final int PEAK_SENSITIVITY_HIGH = 0;
    public static final int PEAK_SENSITIVITY_MID = 1;
    public static final int PEAK_SENSITIVITY_LOW = 2;

    public static final int PEAK_MODE_NORMAL = 0;
    public static final int PEAK_MODE_GRAY = 1;
    public static final int PEAK_MODE_BLACK = 2;

    public static final int SINGLE_COLOR_RED = 0;
    public static final int SINGLE_COLOR_GREEN = 1;
    public static final int SINGLE_COLOR_BLUE = 2;
    public static final int SINGLE_COLOR_GRAY = 3;

	public enum LUT_3D_ENUM {
		LUT_3D_NO_LUT,
		LUT_3D_ZLOG2_HLG_NORMAL,
		LUT_3D_ZLOG2_P3D60_NORMAL,
		LUT_3D_ZLOG2_P3D65_NORMAL,
		LUT_3D_ZLOG2_P3DCI_NORMAL,
		LUT_3D_ZLOG2_REC709_NORMAL,
		LUT_3D_ZLOG2_REC2020_NORMAL,
		LUT_3D_ZLOG2_SRGB_NORMAL,
		LUT_3D_ZLOG2_ZRGB_AR_NORMAL,
		LUT_3D_ZLOG2_ZRGB_AX2_NORMAL,
		LUT_3D_ZLOG2_ZRGB_LC709_NORMAL,
		LUT_3D_ZLOG2_ZRGB_S709_NORMAL,
		LUT_3D_ZLOG2_ZRGB_V709_NORMAL,
		LUT_3D_ZRGB_F709_FILMLOOK_NORMAL,
	}

    public VideoView(Context context) {
        super(context);
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        initVideoView();
    }

    public void setHistView(HistView hist){
        mHistView = hist;
    }

    public void setStreamerToHistView(){
        if (mHistView != null){
            mHistView.setStreamer(mStreamer);
        }
    }

    public void setOnStreamEventListener(OnStreamEventListener listener){
        mOnStreamEventListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l){
        mOnVideoSizeChangedListener = l;
    }

    /**
     * Takes listeners of a different VideoView type and ignores them; only the overloads above
     * store listeners.
     */
    public void setOnStreamEventListener(com.papaya.camplayer.VideoView.OnStreamEventListener listener) {
    }

    public void setOnVideoSizeChangedListener(com.papaya.camplayer.VideoView.OnVideoSizeChangedListener listener) {
    }

    @Override
    public void setStreamType(int type){
        return;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public int getViewWidth() {
        return getWidth();
    }

    @Override
    public int getViewHeight() {
        return getHeight();
    }

    public void getLocationInWindow(int[] location) {super.getLocationInWindow(location);}

    /**
     * Registers mSHCallback so surface creation and destruction start and stop the live view.
     */
    private void initVideoView(){
        SurfaceHolder sh = getHolder();
        sh.addCallback(mSHCallback);
    }

    @Override
    public void setUrl(String url){
        Log.d(TAG, "set url "+ url);
        mUrl = url;
    }

    @Override
    public void enableAudio(boolean enable) {
        mWithAudio = enable;
    }

    @Override
    public boolean startLiveView(boolean withAudio){
    	if (mHistView != null)
    		mHistView.setStatLayerType(View.LAYER_TYPE_NONE);
        mWithAudio = withAudio;
        if (openVideo(withAudio) < 0) {
            return false;
        }

        int res = 0;
        if (mStreamer != null) {
            res = mStreamer.start(0);
        }
        mStreamer.setFullRange(0, false);

        setStreamerToHistView();

        return (res >= 0);
    }

    @Override
    public void stopLiveView(){
        if (mStreamer != null) {
            mStreamer.stop(0);
            mStreamer.release();
            mStreamer = null;
        }
    }

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i("Videoview","surface changeed  w " + width + "h " + height);
            mSurfaceHolder = holder;
            if (mStreamer != null) {
                mStreamer.surfaceChanged(0, width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("Videoview","surface created");
            mSurfaceHolder = holder;
            if (mStreamer != null) {
                mStreamer.setDisplay(0, holder, mWithAudio, true);
            }
            startLiveView(mWithAudio);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            stopLiveView();
        }
    };


    /**
     * Returns -1 without URL or holder, 0 when a Streamer already exists, otherwise prepareUrl's
     * result; on a negative result the new Streamer is released and discarded so the next call
     * starts over.
     */
    private int openVideo(boolean withAudio) {
        Log.i("SspVideoView","open video ");
        if (mUrl == null || mSurfaceHolder == null) {
            Log.i("SspVideoView", "url : " + mUrl + " msurfaceHolder null ? " + (mSurfaceHolder == null));
            return -1;
        }

        if (mStreamer != null) {
            Log.d(TAG,"already started");
            return 0;
        }

        mStreamer = new Streamer();
        mStreamer.setDisplay(0, mSurfaceHolder, withAudio, true);
        mStreamer.setScreenOnWhilePlaying(true);
        // This view registers itself so Streamer events reach onEos, onResourceUnavailable and
        // onVideoSizeChanged below.
        mStreamer.setOnEosListener(this);
        mStreamer.setOnVideoSizeChangedListener(this);
        Log.i("SspVideoView","open video  end");
        int ret = mStreamer.prepareUrl(0, mUrl);
        if (ret < 0) {
            mStreamer.release();
            mStreamer = null;
        }
        return ret;
    }

    @Override
    public void onEos() {
        if (mOnStreamEventListener != null) {
            mOnStreamEventListener.onEos();
        }
    }

    @Override
    public void onResourceUnavailable() {
        if (mOnStreamEventListener != null) {
            mOnStreamEventListener.onResourceUnavailable();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.d(TAG, "size changed " + width + " " + height);
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void setLookStatus(int enable, String url) {
        if (mStreamer == null) {
            return;
        }
        boolean hlg = false;
        boolean none = false;
        // -1 and 0 disable looks; any other type without a LUT name uses no LUT file
        if (enable != -1 && enable != 0) {
            hlg = true;
            none = (url == null || url.length() <= 0);
        }

        // The path is built in every case; when looks are disabled the Streamer still receives it,
        // with hlg false.
        String lutPath = Utils.getLutFileDir(getContext()) + "//" + url;
        Log.d(TAG, " set looks url " + lutPath);
        // Unless looks are disabled or none is set, a missing LUT file drops the call and leaves
        // the current look in place.
        if (hlg && !none && !(new File(lutPath)).exists()) {
            return;
        }
        mStreamer.setLookStatus(0, hlg , none, enable, lutPath);
    }

    @Override
    public void setAssistStatus(int type, int[] param) {
        if (mStreamer != null){
            mStreamer.setAssistStatus(0, type, param);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setBeautyFace(boolean enable, float level, float tone, float pinky, float contour) {
        return;
    }

    @Override
    public int setZoomStatus(boolean enable, float squareLeft, float squareTop) {
        if (mStreamer != null) {
            return mStreamer.setZoomStatus(0, enable, squareLeft, squareTop);
        }
        return -1;
    }

    @Override
    public int onZoomScroll(float offsetX, float offsetY) {
        if (mStreamer != null) {
            return mStreamer.onZoomScroll(0, offsetX, offsetY);
        }
        return -1;
    }

    @Override
    public int setSqueeze(boolean enable, float ratio) {
        if (mStreamer != null) {
            return mStreamer.setSqueeze(0, ratio);
        }
        return -1;
    }

    @Override
    public int startRecording(String path, boolean withAudio) {
        if (mStreamer != null) {
            return mStreamer.startRecording(0, path, withAudio);
        }
        return -1;
    }

    @Override
    public boolean getRtmpStarted() {
        if (mStreamer == null) {
            return false;
        }
        return mStreamer.getRtmpStarted(0);
    }

    @Override
    public int startRtmp(String path, String token, boolean withAudio) {
        if (mStreamer == null) {
            return -1;
        }
        return mStreamer.startRtmp(path, token, 1920, 1080, 30.0f, withAudio, false);
    }

    /**
     * Receivers for the Streamer events that this view relays.
     */
    public interface OnStreamEventListener{
        public void onEos();
        public void onResourceUnavailable();
    }

    public interface OnVideoSizeChangedListener{
        public void onVideoSizeChanged(int width, int height);
    }
}
