/*
 * Draws live image statistics (per-channel histogram, three-panel RGB waveform or composite
 * waveform) on a translucent SurfaceView that moves after a long press and changes size on
 * double-tap. Results come either from a native streamer into direct ByteBuffers or from a
 * StatVideoView into int arrays. Each arrival calls refresh, which keeps one pending draw message
 * for a private HandlerThread. On that thread handleMessage asks the Java source for the next
 * result in the other buffer, then locks the surface and renders through doDraw. doStatisticsPaint
 * must run once to start this chain; after stopStatisticsPaint, the next message frees the drawing
 * memory instead.
 */
package com.otaliastudios.cameraview.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.nordevik.zstream.streamer.Streamer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The view is its own surface callback, draw-thread handler callback, touch listener and
 * statistics listener, so all four event streams meet in the fields below.
 */
public class HistView extends SurfaceView implements SurfaceHolder.Callback,
        Handler.Callback, View.OnTouchListener, StatisticsManager.OnStatDataReadyListener {
    /**
     * TAG is also the name given to the drawing HandlerThread.
     */
    static public final  String TAG                   = "HistView";
    public static final int    MESSAGE_DRAW           = 0;
    /**
     * Keys of the Bundle that refresh packs into each draw message and handleMessage unpacks.
     */
    public static final String STATISTICS_STATUS      = "statisticsStatus";
    public static final String BUFFER_ID              = "bufferId";
    public static final String IS_NULL_DATA              =
            "isNullData";
    public static final int    MAX_STATISTICS_WIDTH   = 2048;
    /**
     * Values for setStatLayerType. doDraw reads the ByteBuffers for STAT_FROM_NATIVE and the int
     * arrays for STAT_FROM_JAVA, and any other value draws only the background and grid.
     */
    public static final int    STAT_FROM_NATIVE       = 0;
    public static final int    STAT_FROM_JAVA         = 1;
    /**
     * Display modes. doDraw renders only the first three, so STATISTICS_STATUS_VECTOR_GRAM leaves
     * just the background and grid on screen.
     */
    public static final int STATISTICS_STATUS_HISTOGRAM      = 0;
    public static final int STATISTICS_STATUS_WAVEFORM_RGB   =
            1;
    public static final int STATISTICS_STATUS_WAVEFORM_COMPOSITE =
            2;
    public static final int STATISTICS_STATUS_VECTOR_GRAM    = 3;
    public static final int STAT_WIDTH                       =
            1024;
    private             int mStatLayerType                   =
            STAT_FROM_NATIVE;
    /**
     * Contract for a Java-side statistics source: it reports finished results to the listener and
     * is handed the two arrays that doDraw later reads by buffer id. doStatisticsOnce asks it for
     * one result into buffer 0 or 1 for the given mode.
     */
    public interface StatVideoView {
        void setStatDataReadyListener(StatisticsManager.OnStatDataReadyListener l);
        void setStatResultBuffer(int[] buffer1, int buffer2[]);
        void doStatisticsOnce(int bufferId, int status, boolean beforeLut);
    }
    // Statistics buffers used when the layer type is STAT_FROM_JAVA
    public static int[] mStatBuffer;
    /**
     * Both arrays are static, so every HistView shares one pair. Their last four slots carry
     * metadata: histograms read width and height at length-4 and length-3, waveforms at length-2
     * and length-1.
     */
    public static int[] mStatBuffer2;
    // Statistics buffers used when the layer type is STAT_FROM_NATIVE
    private              ByteBuffer mByteBuffer;
    /**
     * Only mByteBuffer is allocated, in setStreamer. Its listener refreshes with buffer id 0, so
     * native draws read mByteBuffer.
     */
    private ByteBuffer mByteBuffer2;
    /**
     * Handler on mHandlerThread's looper; every draw and every buffer release runs there, off the
     * UI thread.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Mode used by startStatistics requests and by native refreshes; Java results carry their own
     * mode through onStatDataReady.
     */
    private int mStatisticsStatus = STATISTICS_STATUS_HISTOGRAM;
    /**
     * True between doStatisticsPaint and stopStatisticsPaint; handleMessage keeps requesting and
     * drawing only while it is set.
     */
    private boolean mNeedStatisticsPaint = false;
    private boolean mIsBeforeLut;
    private Context mCtx;
    private boolean mSurfaceCreated;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Surface size from surfaceChanged. handleDoubleTap compares mSurfaceWidth with its preset
     * widths to tell which of its three layouts is current.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Scratch arrays for drawHist, allocated lazily in doDraw. They hold 256 x,y pairs for the
     * filled area and 258 points for the smoothed curve: a baseline point at each end around the
     * 256 bins.
     */
    float [] mPointsCoords;
    Point[] mPoints;
    /**
     * Reused between frames and rebuilt when the size test fails; mPixels only grows and is shared
     * by both waveform styles.
     */
    private Bitmap mBitmapWaveformRGB;
    private Bitmap mBitmapWaveformComposite;
    int[] mPixels;
    GestureDetector gestreuDetector;
    StatVideoView  mGLVideoView;
    /**
     * Touch regions returned by getDirection and switched on in delDrag; in the shown code they
     * are only compared with each other.
     */
    private  static final int LEFT = 0x16;
    private  static final int TOP = 0x15;
    private  static final int RIGHT = 0x18;
    private  static final int BOTTOM = 0x17;
    private  static final int LEFT_TOP = 0x11;
    private  static final int RIGHT_TOP = 0x12;
    private  static final int LEFT_BOTTOM = 0x13;
    private  static final int RIGHT_BOTTOM = 0x14;
    private  static final int CENTER = 0x19;
    /**
     * Display size in pixels, read once by each constructor. screenHeight has 40 px removed as
     * headroom for the toolbar and back key. Both values bound dragging and size the double-tap
     * layouts.
     */
    protected int screenWidth, screenHeight;
    /**
     * How far the view may extend past each screen edge while dragging; also the inset removed on
     * both sides by getCutWidth and getCutHeight.
     */
    private int offset = 20;
    /**
     * Raw-screen finger position from the previous move, so delDrag applies only the step made
     * since then.
     */
    protected int lastX, lastY;
    /**
     * Edge coordinates built up by the drag helpers and applied together in one layout call.
     */
    private int oriLeft, oriRight, oriTop, oriBottom;
    private int dragDirection;
    /**
     * Size saved before switching to the half-screen layout and restored by the third double-tap
     * state.
     */
    int  def_width, def_height;

    /**
     * Sets the view that fills the statistics buffers, registers this view as its listener
     * and hands it the result buffers.
     */
    public void setGLVideoView(StatVideoView videoView) {
        mGLVideoView = videoView;
        if (mGLVideoView != null) {
            mGLVideoView.setStatDataReadyListener(this);
            // Allocated only when still null, so a second HistView hands its producer the same
            // static storage.
            if (mStatBuffer == null) {
                mStatBuffer = new int[786436];
            }
            if (mStatBuffer2 == null) {
                mStatBuffer2 = new int[786436];
            }
            mGLVideoView.setStatResultBuffer(mStatBuffer, mStatBuffer2);
        }
    }
    /**
     * Native path: the streamer writes each result into the first buffer and reports it; it is
     * drawn in the current statistics mode.
     */
    public void setStreamer(Streamer streamer) {
        // A null streamer leaves the native path unconfigured: nothing is allocated or registered.
        if (streamer == null) {
            return;
        }
        if (mByteBuffer == null) {
            // Direct buffer with four bytes per slot and the same 786436 slots as the int arrays,
            // so the trailing metadata offsets capacity-16 through capacity-4 match length-4
            // through length-1.
            mByteBuffer = ByteBuffer.allocateDirect(786436 * 4);
        }
        // The reported width and height are ignored. Every notification draws buffer 0 in whatever
        // mode mStatisticsStatus holds at that moment, and refresh moves the work to the draw
        // thread.
        streamer.setOnRefreshStatisticsViewListener(new Streamer.OnRefreshStatisticsViewListener() {
            @Override
            public void onRefreshStatisticsView(int width, int height) {
                refresh(mStatisticsStatus, 0, false);
            }
        });
        streamer.startStatistics(0, mByteBuffer);
    }
    private float moveX;
    private float moveY;
    /**
     * Asks the Java producer for one result into buffer rgb_id (0 or 1), using the current mode
     * and LUT flag. In native mode it does nothing, since the streamer delivers results by itself
     * after setStreamer.
     */
    private void startStatistics(int rgb_id) {
        if (mStatLayerType == STAT_FROM_JAVA) {
            if (mGLVideoView != null) {
                mGLVideoView.doStatisticsOnce(rgb_id, mStatisticsStatus, mIsBeforeLut);
            } else {
                Log.e(TAG, "Need set GLViedeoView to HistView firstly");
            }
        }
    }
    protected void initScreenW_H() {
        //减去工具栏，返回键的部分，留一部分空间
        screenHeight = getResources().getDisplayMetrics().heightPixels-40;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        Log.i("DragViewTAG", "DragSurfaceView.initScreenW_H: screenWidth=" + screenWidth
            + ", screenHeight=" + screenHeight);
    }
    /**
     * Drawable size inside the offset inset on both sides; for example, a 400 px wide view gives
     * 360.
     */
    public int getCutWidth() {
        return getWidth() - offset*2;
    }

    public int getCutHeight() {
        return getHeight() - offset*2;
    }
    /**
     * Each constructor sets a translucent format so that the transparent clear in doDraw lets what
     * lies beneath show through. It then makes the view its own touch listener, reads the screen
     * size and starts the draw thread. Only the one-argument constructor stores mCtx, which
     * initHistView passes to the GestureDetector.
     */
    public HistView(Context mctx, AttributeSet attrs, int defStyle) {
        super(mctx, attrs, defStyle);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setOnTouchListener(this);
        initScreenW_H();
        initHistView();
    }
    public HistView(Context mctx, AttributeSet attrs) {
        super(mctx, attrs);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setOnTouchListener(this);
        initScreenW_H();
        initHistView();
    }
    public HistView(Context mctx) {
        super(mctx);
        mCtx = mctx;
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setOnTouchListener(this);
        initScreenW_H();
        initHistView();
    }

    /**
     * Chooses which buffer family doDraw reads and whether startStatistics asks the Java producer
     * for data. It is read on every frame, so a switch takes effect on the next draw.
     */
    public void setStatLayerType(int t) {
        mStatLayerType = t;
    }

    /**
     * 开始在HistView上显示统计结果， 此函数需要被调用一次才能生效
     * @param statisticsStatus:
     *                        the type of layer, can be on of following values:
     *                        {@link HistView#STATISTICS_STATUS_HISTOGRAM},
     *                        {@link HistView#STATISTICS_STATUS_WAVEFORM_RGB},
     *                        {@link HistView#STATISTICS_STATUS_WAVEFORM_COMPOSITE}
     */
    public void doStatisticsPaint(int statisticsStatus, boolean isBeforeLut) {
        // Mode and LUT flag change on every call, but only the first call after a stop shows the
        // view and sends the first request into buffer 0. Later calls only change what the next
        // request asks for.
        synchronized (this) {
            mStatisticsStatus = statisticsStatus;
            mIsBeforeLut = isBeforeLut;
            if (!mNeedStatisticsPaint) {
                setVisibility(VISIBLE);
                startStatistics(0);
                mNeedStatisticsPaint = true;
            }
        }
    }

    /**
     * Sends a fresh request into buffer 0 while painting is on; in native mode this does nothing.
     */
    public void onResume() {
        //resume to do statistics
        if (mNeedStatisticsPaint) {
            startStatistics(0);
        }
    }

    public void stopStatisticsPaint() {
        // Clearing the flag ends the chain: the next draw message calls releaseMemory and sends no
        // further request.
        synchronized (this) {
            mNeedStatisticsPaint = false;
            setVisibility(INVISIBLE);
        }
    }

    private void initHistView() {
        Log.d(TAG, "init HistView");
        // Double-tap cycles the layout, and long press turns on move mode alongside the timer that
        // onTouch manages.
        gestreuDetector = new GestureDetector(mCtx, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent event)
            {
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d(TAG, "double tap %d  " + getWidth());
                handleDoubleTap();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e){
                mEnableMove=true;
                Log.d(TAG, "long pressed ");
            }

        });

        // The surface callbacks only track whether a surface exists and its size; drawing is
        // driven by messages, not by these callbacks.
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

        // handleMessage runs on this thread because the view is the Handler's callback.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        oriLeft=oriRight=oriTop=oriBottom=0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the draw thread and handler if an earlier detach quit them; the first attach
        // finds the ones made in initHistView.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper(), this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // quitSafely lets messages that are already due run and then stops the looper. Messages
        // sent through the old mHandler after that are not delivered until an attach builds a new
        // thread and handler.
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }

    /**
     * 判断点触是否在view的边缘上
     */
    protected int getDirection(View view, int x, int y) {
        // Classifies the touch by its distance from the view's own edges, with x and y relative to
        // the view and a 40 px band. Corners are tested first, so they win over edges. For
        // example, in a 300x200 view, (270,100) gives RIGHT and (270,180) gives RIGHT_BOTTOM.
        int left = view.getLeft();
        int right = view.getRight();
        int bottom = view.getBottom();
        int top = view.getTop();
        if (x < 40 && y < 40) {
            return LEFT_TOP;
        }
        if (y < 40 && right - left - x < 40) {
            return RIGHT_TOP;
        }
        if (x < 40 && bottom - top - y < 40) {
            return LEFT_BOTTOM;
        }
        if (right - left - x < 40 && bottom - top - y < 40) {
            return RIGHT_BOTTOM;
        }
        if (x < 40) {
            return LEFT;
        }
        if (y < 40) {
            return TOP;
        }
        if (right - left - x < 40) {
            return RIGHT;
        }
        if (bottom - top - y < 40) {
            return BOTTOM;
        }
        return CENTER;
    }
    protected void delDrag(View view, MotionEvent event, int action) {
        if (action == MotionEvent.ACTION_MOVE) {
            // Deltas use raw screen coordinates, so the view moving under the finger does not
            // distort them.
            int disX = (int) event.getRawX() - lastX;
            int disY = (int) event.getRawY() - lastY;
            // Corner regions move two edges; CENTER shifts all four and keeps the size.
            switch (dragDirection) {
                case LEFT:
                    // 左边
                    left(view, disX);
                    break;
                case RIGHT:
                    // 右边
                    right(view, disX);
                    break;
                case BOTTOM:
                    // 下边
                    bottom(view, disY);
                    break;
                case TOP:
                    // 上边
                    top(view, disY);
                    break;
                case RIGHT_BOTTOM:
                    // 右下
                    right(view, disX);
                    bottom(view, disY);
                    break;
                case LEFT_BOTTOM:
                    // 左下
                    left(view, disX);
                    bottom(view, disY);
                    break;
                case RIGHT_TOP:
                    // 右上
                    right(view, disX);
                    top(view, disY);
                    break;
                case LEFT_TOP:
                    // 左上
                    left(view, disX);
                    top(view, disY);
                    break;
                case CENTER:
                    center(view, disX, disY);
                    break;
            }
            // All edge changes are applied in one layout pass after the helpers have clamped them.
            view.layout(oriLeft, oriTop, oriRight, oriBottom);
            android.util.Log.d(TAG, "layout "+oriLeft+" "+oriTop+" "+oriRight+" "+oriBottom);
            // Storing the current position makes each move apply only its own step.
            lastX = (int) event.getRawX();
            lastY = (int) event.getRawY();
        }
    }

    /**
     * 获取view的布局参数
     */
    private ViewGroup.LayoutParams getNewLayoutParams() {
        // RelativeLayout params are edited in place, FrameLayout params are built new, and any
        // other parent gets null. Margins place the view, and width and height come from the edge
        // distances.
        if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {// 当前view在相对布局里
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            lp.leftMargin = oriLeft;
            lp.topMargin = oriTop;
            lp.width = oriRight - oriLeft;
            lp.height = oriBottom - oriTop;
            return lp;
        }else if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(oriRight -
                    oriLeft,oriBottom - oriTop);
            lp.leftMargin = oriLeft;
            lp.topMargin = oriTop;
            lp.width = oriRight - oriLeft;
            lp.height = oriBottom - oriTop;
            return lp;

        }
        else {
            return null;
        }
    }

    /**
     * 移动
     */
    private void center(View v, int disX, int disY) {
        // Shifts all edges by the delta, then clamps each side to at most offset past the screen.
        // The opposite edge is re-derived from the current view size, so the size is kept. With
        // screenWidth 1080 and offset 20, a right edge of 1130 becomes 1100, and the left edge
        // becomes 1100 minus the width.
        oriLeft += disX;
        oriTop += disY;
        oriRight += disX;
        oriBottom += disY;
        // 不能超出屏幕

        if (oriLeft <  -offset) {
            Log.e("DragViewTAG","DragSurfaceView.center: 左侧越界, left=" + oriLeft +", offset="
                + offset);
            oriLeft = -offset;
            oriRight = oriLeft + v.getWidth();
        }
        if (oriRight > screenWidth + offset) {
            Log.e("DragViewTAG","DragSurfaceView.center: 右侧越界, right=" + oriRight +", screenWidth="
                + screenWidth + ", offset=" + offset);
            oriRight = screenWidth + offset;
            oriLeft = oriRight - v.getWidth();
        }
        if (oriTop < -offset) {
            Log.e("DragViewTAG","DragSurfaceView.center: 顶部越界, top=" + oriTop + ", offset="
                + offset);
            oriTop = -offset ;
            oriBottom = oriTop + v.getHeight() ;
        }
        if (oriBottom > screenHeight + offset) {
            Log.e("DragViewTAG","DragSurfaceView.center: 底部越界, bottom=" + oriBottom +
                    ", screenHeight=" + screenHeight + ", offset=" + offset);
            oriBottom = screenHeight + offset;
            oriTop = oriBottom - v.getHeight();
        }
    }

    /**
     * 上面
     */
    private void top(View v, int disY) {
        // The screen clamp runs first and then the 200 px minimum of content height inside both
        // offsets, so the minimum wins. With bottom 500 and a new top of 300, 500-300-40=160, so
        // top becomes 260.
        oriTop += disY;
        // 不能超出屏幕
        if (oriTop < -offset) {
            oriTop = -offset;
        }
        // 不能小于200
        if (oriBottom - oriTop - 2*offset < 200) {
            oriTop = oriBottom - 2*offset - 200;
        }
    }

    /**
     * 下面
     */
    private void bottom(View v, int disY) {
        // The same rule from below: with top 100 and a new bottom of 250, 250-100-40=110 is under
        // 200, so bottom becomes 340.
        oriBottom += disY;
        // 不能超出屏幕
        if (oriBottom > screenHeight+offset) {
            oriBottom = screenHeight+offset;
        }
        // 不能小于200
        if (oriBottom - oriTop - 2*offset < 200) {
            oriBottom = oriTop + 200 + 2*offset;
        }
    }

    /**
     * 右边
     */
    private void right(View v, int disX) {
        // With left 0 and the right edge dragged to 150, 150-0-40=110 is under 200, so right
        // becomes 240.
        oriRight += disX;
        // 不能超出屏幕
        if (oriRight > screenWidth+offset) {
            oriRight = screenWidth+offset;
        }
        // 不能小于200
        if (oriRight - oriLeft - 2*offset < 200) {
            oriRight = oriLeft + 2*offset + 200;
        }
    }

    /**
     * 左边
     */
    private void left(View v, int disX) {
        // Mirrors right: the left edge may reach -offset and must stay 240 px, that is 200 plus
        // both offsets, left of the right edge.
        oriLeft += disX;
        // 不能超出屏幕
        if (oriLeft <  -offset) {
            oriLeft =  -offset;
        }
        // 不能小于200
        if (oriRight - oriLeft - 2*offset < 200) {
            oriLeft = oriRight - 2*offset - 200;
        }
    }
    /**
     * Move mode. It is set by the long-press runnable or the detector's onLongPress, and cleared
     * on finger up or double tap.
     */
    boolean mEnableMove = false;
    boolean doubleTapDetected = false;
    /**
     * Posted on each down outside move mode and cancelled by any move or up event. Move mode
     * therefore needs a down held for the long-press timeout with no move event in between.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            Log.i("", "Long press!");
            mEnableMove = true;
        }
    };
    /**
     * Created on the thread that constructs the view, so the long-press runnable runs there rather
     * than on the draw thread.
     */
    private Handler mUiHandler = new Handler();
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // In move mode the view follows the finger; otherwise only the long-press timer is
        // managed. Every event is then passed to the gesture detector.
        if (mEnableMove==true) {
            int eid = event.getAction();
            switch (eid) {
                case MotionEvent.ACTION_MOVE:

                    // dX and dY of zero mean the finger offset is not yet known. The first move
                    // records view position minus finger position, and later moves place the view
                    // at finger plus that offset. A view at x 100 with the finger at 160 gives dX
                    // -60; moving the finger to 200 puts the view at 140.
                    if (dX == 0.0 && dY == 0.0) {
                        dX = v.getX() - event.getRawX()  ;
                        dY = v.getY() - event.getRawY()   ;
                    }
                    else {
                        // A zero-duration property animation sets the position at once.
                        v.animate()
                                .x(event.getRawX() + dX)
                                .y(event.getRawY() + dY)
                                .setDuration(0)
                                .start();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    dX = 0.0f;
                    dY = 0.0f ;
                    moveX = v.getX();
                    moveY = v.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // moveX and moveY become start minus end position, the negated distance moved,
                    // for the log.
                    moveX -= v.getX();
                    moveY -= v.getY();
                    Log.i("HistView", String.format(" moved %f , %f ", moveX, moveY));
                    mEnableMove = false;
                    break;
            }
        }
        else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The down that starts the long press resets the offset, so the first move after
                // move mode begins captures a fresh one.
                dX = 0.0f;
                dY = 0.0f;
                mUiHandler.postDelayed(mLongPressed,
                    ViewConfiguration.getLongPressTimeout());
            }
            if ((event.getAction() == MotionEvent.ACTION_MOVE)
                || (event.getAction() == MotionEvent.ACTION_UP)){
                mUiHandler.removeCallbacks(mLongPressed);
            }
        }
        // The detector's result becomes onTouch's result; on a down event it is true because
        // onDown returns true.
        if (gestreuDetector != null) {
            return gestreuDetector.onTouchEvent(event);
        }

        return true;
    }

    int scale_count = 0;
    float dX;
    float dY;


    /**
     * Cycles scale_count through 0, 1 and 2, and scales the view with a zero-duration animation;
     * state 0 returns both axes to 1. State 2 keeps the vertical factor at least 0.9.
     */
    void handleDoubleTap2() {
        scale_count = (scale_count + 1) % 3;
        float xs = 1.0f;
        float ys = 1.0f;

        if(scale_count == 1)
        {
            xs = (screenWidth / 2 - 40) / mSurfaceWidth;
            ys = (screenHeight / 2 - 40 ) / mSurfaceHeight;
        }
        else if(scale_count ==2)
        {
            xs = (screenWidth - 80) / mSurfaceWidth;
            ys = screenHeight / 4.0f / mSurfaceHeight;
            if (ys < 0.9)
                ys = 0.9f;

        }

        Log.i(TAG, String.format("%f %f %f %f", this.getX(),this.getY(), xs, ys));
        animate().scaleX(xs).scaleY(ys).setDuration(0).start();

    }
    /**
     * Margins that define the half-screen and wide-strip layouts; handleDoubleTap recognises each
     * layout by these exact widths.
     */
    int CONST_MARGIN_WHOLE_SCREEN = 150;
    int CONST_MARGIN_HALF_SCREEN = 20;
    /**
     * Three-state cycle keyed on mSurfaceWidth. From half-screen it goes to a wide strip, and from
     * the wide strip it returns to the saved size. Any other width saves the current size and goes
     * half-screen. With screenWidth 1080, a width of 520 selects the 930-wide strip, and 930
     * restores def_width.
     */
    void handleDoubleTap() {
        int  width, height;
        int x;
        int y;
        int gv;
        if (mSurfaceWidth == screenWidth/2 -CONST_MARGIN_HALF_SCREEN)
        {
            width = screenWidth - CONST_MARGIN_WHOLE_SCREEN;
            height = screenHeight/4;
            x = (screenWidth - width)/2 + 20;
            y = screenHeight/2 + screenHeight/2- height - 150;
            gv = Gravity.BOTTOM | Gravity.CENTER;
        }
        else if(mSurfaceWidth == screenWidth-CONST_MARGIN_WHOLE_SCREEN)
        {
            width = def_width;
            height = def_height;
            x = (screenWidth - width) + 150;
            y = (screenHeight - height) / 2;
            gv = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }
        else
        {
            // This branch saves the current size before leaving it, and the restore branch reads
            // that size back.
            width = screenWidth/2 -CONST_MARGIN_HALF_SCREEN;
            height = screenHeight/2 - 10;
            def_width = mSurfaceWidth;
            def_height = mSurfaceHeight;
            x = screenWidth/4;
            y = screenHeight/4;
            gv = Gravity.CENTER;
        }
        ViewGroup.LayoutParams p = getLayoutParams();
        // The existing params are edited in place, and the right and bottom margins receive the
        // far edge coordinates.
        if (p instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams
                layoutParams = (CoordinatorLayout.LayoutParams) p;
            Log.i(TAG, String.format("handleDoubleTap %d %d %d %d %d %d ", screenWidth,screenHeight,
                width,height,x,y));
            View  pp = (View)getParent();
            Log.i(TAG, String.format("current %d %d %d %d %d %d ", layoutParams.width,layoutParams
                .height, layoutParams.leftMargin, layoutParams.rightMargin,layoutParams.topMargin,
                layoutParams.bottomMargin));
            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.topMargin = y;
            layoutParams.leftMargin = x;
            layoutParams.rightMargin = x + width;
            layoutParams.bottomMargin = y + height;
            setLayoutParams(layoutParams);
        }
        // FrameLayout gets fresh params with no left or top margin, so gravity alone sets the
        // position; x and y only feed the log here.
        if (p instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams
                layoutParams = new FrameLayout.LayoutParams(width, height);
            Log.i(TAG, String.format("current %d %d %d %d %d %d ", layoutParams.width, layoutParams
                .height, layoutParams.leftMargin, layoutParams.rightMargin,layoutParams.topMargin,
                layoutParams.bottomMargin));
            Log.i(TAG,"before x "+getX()+" y "+getY());
            Log.i(TAG, String.format("handleDoubleTap %d %d %d %d %d %d ", screenWidth,screenHeight,
                width,height,x,y));


            layoutParams.gravity = gv;
            // The bottom layout is lifted by 80 dp, rounded. At density 2.75 that is
            // 80*2.75+0.5=220.5, so 220 px.
            if(layoutParams.gravity == (Gravity.BOTTOM | Gravity.CENTER)) {
                float density = getResources().getDisplayMetrics().density;
                layoutParams.bottomMargin = (int) (80 * density + 0.5f);
            }
            setLayoutParams(layoutParams);
            Log.i(TAG,"after x "+getX()+" y "+getY());
        }
        // Leaves move mode, so a long press before the double tap does not keep dragging.
        mEnableMove = false;
    }

    /**
     * Packs mode, buffer id and null flag into a message for the draw thread. Any draw not yet
     * handled is removed first, so a backlog collapses to the newest result.
     */
    public void refresh(int statisticsStatus, int bufferId, boolean isNullData) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_DRAW;
        Bundle param = new Bundle();
        param.putInt(STATISTICS_STATUS, statisticsStatus);
        param.putInt(BUFFER_ID, bufferId);
        param.putBoolean(IS_NULL_DATA, isNullData);
        msg.setData(param);
        mHandler.removeMessages(MESSAGE_DRAW);
        mHandler.sendMessage(msg);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("Histview", "surface destroyed");
        // handleMessage checks this flag and drops frames while no surface exists.
        mSurfaceCreated = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Histview", "surface created");
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("Histview", "surface changeed  w " + width + "h " + height);
        // Stored for handleDoubleTap's layout detection; drawing uses the canvas size instead.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void onStatDataReady(int statisticsStatus, int bufferId, boolean nullData) {
        // Results from the Java producer go to the draw thread, and the producer's mode, not
        // mStatisticsStatus, decides what is drawn.
        this.refresh(statisticsStatus, bufferId, nullData);

    }
    //draw hist


    public void drawCurve(Canvas canvas,int color_index) {

        // Smooths mPoints, filled by drawHist, with one cubic per neighbouring pair. Both control
        // points sit at the horizontal midpoint, one at each end's height, so the curve is flat at
        // every point and bends between them. For example, (0,100) to (10,40) uses controls
        // (5,100) and (5,40).
        Path path = new Path();
        path.moveTo(0, canvas.getHeight());
        for (int i = 0; i < mPoints.length; i++) {


            Point point = mPoints[i];

            // The last point has no successor, so it only ends the previous segment.
            if (i == mPoints.length - 1) {
                continue;
            }

                Point point2 = mPoints[i + 1];
                int x2 = (point.x + point2.x) / 2;
                Point midPoint1 = new Point();
                Point midPoint2 = new Point();
                midPoint1.y = point.y;
                midPoint1.x = x2;
                midPoint2.y = point2.y;
                midPoint2.x = x2;
                // Restarts the path at the first point, which drawHist sets to the bottom-left
                // corner.
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                }
                path.cubicTo(midPoint1.x, midPoint1.y, midPoint2.x, midPoint2.y, point2.x,
                point2.y);

        }

        Paint mHandCodePaint;

        mHandCodePaint = new Paint();
        mHandCodePaint.setStrokeWidth(3.0f);
        // Channels 0, 1 and 2 draw red, green and blue; any other value keeps Paint's default
        // color.
        if (color_index == 0)
            mHandCodePaint.setARGB(255,255,0,0);
        else if (color_index == 1)
            mHandCodePaint.setARGB(255,0,255,0);
        else if (color_index == 2)
            mHandCodePaint.setARGB(255,0,0,255);
        mHandCodePaint.setAntiAlias(true);
        mHandCodePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, mHandCodePaint);
    }

    public void drawHist(Canvas canvas, int[] histStatBuffer) {

        Paint mHandCodePaint;
        mHandCodePaint = new Paint();
        // maxPixels is the average count per bin over three channels, 3*width*height/256, and a
        // bin at that average reaches the top. 1920x1080 gives 24300, so a count of 12150 on a 400
        // px canvas draws 200 px tall. Larger counts clip at the top.
        int width = histStatBuffer[histStatBuffer.length - 4];
        int height = histStatBuffer[histStatBuffer.length - 3];
        int widthW = canvas.getWidth();
        int heightW = canvas.getHeight();
        int band_max = 256;
        // Horizontal step per bin, so the 256 bins span the canvas width minus one pixel.
        float ww = (float)(widthW -1) * 1.0f / (float)band_max;
        int maxPixels = width * height * 3 / band_max;
        // Channel i's bins sit at i*256+j. For each channel the grey fill is drawn first and its
        // colored curve over it.
        for (int i=0; i < 3; i++) {
            // mPoints brackets the bins with baseline points at both edges, so the curve starts
            // and ends on the bottom.
            mPoints[0] = new Point(0, heightW);
            for (int j = 0; j < band_max; j++) {
                float wh = (float) histStatBuffer[i * band_max + j] * heightW * 1.0f
                    / maxPixels;
                if (wh > heightW) {
                    wh = heightW;
                }
                mPointsCoords[j * 2] = j * ww;
                mPointsCoords[j * 2 + 1] = heightW - wh;
                mPoints[j + 1] = new Point((int) (j * ww), (int) (heightW - wh));
            }
            mPoints[mPoints.length - 1] = new Point(widthW, heightW);
            Path path = new Path();
            path.moveTo(0, heightW);
            for (int j = 0; j < band_max; j++) {
                path.lineTo(mPointsCoords[j * 2], mPointsCoords[j * 2 + 1]);
            }
            path.lineTo(widthW, heightW);
            // Default fill style at alpha 76; the path starts and ends on the bottom edge, so the
            // fill closes along it.
            mHandCodePaint.setARGB(76,80,80,80);
            canvas.drawPath(path,mHandCodePaint);
            drawCurve(canvas,i);
        }
    }
    public void drawHist(Canvas canvas, ByteBuffer histStatBuffer) {
        Paint mHandCodePaint;
        mHandCodePaint = new Paint();
        // The byte order is set on the shared buffer itself, so every absolute read here is
        // little-endian. The offsets are the int-array indices times four.
        histStatBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int width = histStatBuffer.getInt(histStatBuffer.capacity() - 16);
        int height = histStatBuffer.getInt(histStatBuffer.capacity() - 12);
        int widthW = canvas.getWidth();
        int heightW = canvas.getHeight();
        int band_max = 256;
        float ww = (float)(widthW -1) * 1.0f / (float)band_max;
        int maxPixels = width * height * 3 / band_max;
        for (int i=0; i < 3; i++) {
            mPoints[0] = new Point(0, heightW);
            for (int j = 0; j < band_max; j++) {
                // Bin j of channel i is at byte (i*256+j)*4.
                float wh = (float)histStatBuffer.getInt(i * band_max * 4  + j * 4)  * heightW * 1.0f
                    / maxPixels;
                if (wh > heightW) {
                    wh = heightW;
                }
                mPointsCoords[j * 2] = j * ww;
                mPointsCoords[j * 2 + 1] = heightW - wh;
                mPoints[j + 1] = new Point((int) (j * ww), (int) (heightW - wh ));
            }
            mPoints[mPoints.length - 1] = new Point(widthW, heightW);
            Path path = new Path();
            path.moveTo(0, heightW);
            for (int j = 0; j < band_max; j++) {
                path.lineTo(mPointsCoords[j * 2], mPointsCoords[j * 2 + 1]);
            }
            path.lineTo(widthW, heightW);
            mHandCodePaint.setARGB(76,80,80,80);
            canvas.drawPath(path,mHandCodePaint);
            drawCurve(canvas,i);
        }
    }
    public void drawWaveformSingle(Canvas canvas, int[] wavefromStatBuffer) {
        // The bitmap holds three panels of this width side by side: red, green, then blue.
        int width = wavefromStatBuffer[wavefromStatBuffer.length - 2];
        int height = wavefromStatBuffer[wavefromStatBuffer.length - 1];
        if (mBitmapWaveformRGB == null || mBitmapWaveformRGB.getWidth() != width ||
            mBitmapWaveformRGB.getHeight() != height)
            mBitmapWaveformRGB  = Bitmap.createBitmap(3*width, height,
            Bitmap.Config.ARGB_8888);
        if (mPixels == null || mPixels.length < width * height * 3)
            mPixels = new int[width * height * 3];
        int step = 3 * width;
        int end = width;
        for (int h=0; h < height; h++) {
            // Source row h is written to bitmap row height-h-1, so row 0 of the data ends up at
            // the bottom.
            int ystart = (height - h - 1) * step;
            int yident = h * step;
            for (int i = 0; i < width; i++) {
                // Each column interleaves three counts: red, green, blue. A count is scaled by 40,
                // plus 50, into the main channel, and a fifth of that value, taken before
                // clamping, goes into the other two; zero stays transparent. A count of 2 gives
                // 130 with 26; 10 gives 450, clamped to 255, with 90.
                int z = wavefromStatBuffer[i * 3 + yident] * 40;
                int r,gb,a;
                if (z == 0) {
                    r = gb = a = 0;
                } else {
                    r = z + 50;
                    gb = (int)((float)r * 0.2f);
                    if (r > 255) {
                        r = 255;

                    }
                    if (gb > 255)
                        gb = 255;
                    a = 255;
                }


                mPixels[i + ystart] = Color.argb(a, r, gb, gb);

                // The green panel starts width pixels into the row and uses the same scaling with
                // green as the main channel.
                z = wavefromStatBuffer[i * 3 + 1 + yident] * 40;
                if (z == 0) {
                     gb = a = r = 0;
                } else {
                    gb = z + 50;
                    r = (int)((float)gb * 0.2f);
                    if (r > 255)
                        r = 255;
                    if (gb > 255)
                        gb = 255;
                    a = 255;
                }

                mPixels[i + end + ystart] = Color.argb(a, r, gb, r);


                // The blue panel starts 2*width pixels into the row.
                z = wavefromStatBuffer[i * 3 + 2 + yident] * 40;
                if (z == 0) {
                    a = r = gb = 0;
                } else {
                    gb = z + 50;
                    r = (int)((float)gb * 0.2f);
                    if (r > 255)
                        r = 255;
                    if (gb > 255)
                        gb = 255;
                    a = 255;
                }

                mPixels[i + end * 2 + ystart] = Color.argb(a, r, r, gb);
            }
        }
        // The stride is the full three-panel row, and the bitmap is stretched over the whole
        // canvas.
        mBitmapWaveformRGB.setPixels(mPixels, 0, step, 0, 0, step, height);
        final Rect src1 = new Rect(0, 0, mBitmapWaveformRGB.getWidth(),
                mBitmapWaveformRGB.getHeight());
        final Rect dst1 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformRGB, src1,dst1,p);

    }
    public void drawWaveformSingle(Canvas canvas, ByteBuffer wavefromStatBuffer) {
        // Same layout as the int version, in bytes: each source row is 3*width ints, 12 bytes per
        // column.
        wavefromStatBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int width = wavefromStatBuffer.getInt(wavefromStatBuffer.capacity() - 8);
        int height = wavefromStatBuffer.getInt(wavefromStatBuffer.capacity() - 4);
        if (mBitmapWaveformRGB == null || mBitmapWaveformRGB.getWidth() != width ||
            mBitmapWaveformRGB.getHeight() != height)
            mBitmapWaveformRGB  = Bitmap.createBitmap(3*width, height,
            Bitmap.Config.ARGB_8888);
        if (mPixels == null || mPixels.length < width * height * 3)
            mPixels = new int[width * height * 3];
        int step = 3 * width;
        int end = width;
        for (int h=0; h < height; h++) {
            int ystart = (height - h - 1) * step;
            int yident = h * 4 * step;
            for (int i = 0; i < width; i++) {
                int z = wavefromStatBuffer.getInt(i * 3 * 4 + yident) * 40;
                int r,gb,a;
                if (z == 0) {
                    r = gb = a = 0;
                } else {
                    r = z + 50;
                    gb = (int)((float)r * 0.2f);
                    if (r > 255) {
                        r = 255;

                    }
                    if (gb > 255)
                        gb = 255;
                    a = 255;
                }
                mPixels[i + ystart] = Color.argb(a, r, gb, gb);
                z = wavefromStatBuffer.getInt(i * 3 * 4 + 4 + yident)*40;

                if (z == 0) {
                    gb = a = r = 0;
                } else {
                    gb = z + 50;
                    r = (int)((float)gb * 0.2f);
                    if (r > 255)
                        r = 255;
                    if (gb > 255)
                        gb = 255;
                    a = 255;
                }
                mPixels[i + end + ystart] = Color.argb(a, r, gb, r);

                z = wavefromStatBuffer.getInt(i * 3 * 4 + 8 + yident) * 40;
                if (z == 0) {
                    a = r = gb = 0;
                } else {
                    gb = z + 50;
                    r = (int)((float)gb * 0.2f);
                    if (r > 255)
                        r = 255;
                    if (gb > 255)
                        gb = 255;
                    a = 255;
                }
                mPixels[i + end * 2 + ystart] = Color.argb(a, r, r, gb);
            }
        }
        mBitmapWaveformRGB.setPixels(mPixels, 0, step, 0, 0, step, height);
        final Rect src1 = new Rect(0, 0, mBitmapWaveformRGB.getWidth(),
        mBitmapWaveformRGB.getHeight());
        final Rect dst1 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformRGB, src1,dst1,p);

    }
    public void drawWaveformComposite(Canvas canvas, int[] wavefromStatBuffer) {
        // One bitmap of width x height, in which the three channel counts add into one color per
        // pixel.
        int width = wavefromStatBuffer[wavefromStatBuffer.length - 2];
        int height = wavefromStatBuffer[wavefromStatBuffer.length - 1];
        if (mBitmapWaveformComposite == null ||
            mBitmapWaveformComposite.getWidth() != width ||
            mBitmapWaveformComposite.getHeight() != height)
            mBitmapWaveformComposite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if (mPixels == null || mPixels.length < width * height * 3) {
            mPixels = new int[width * height * 3];
        }
        for (int h=0; h < height; h++) {
            int ystart = h * 3 * width;
            for (int i = 0; i < width; i++) {
                // Counts are scaled by 10, plus 20. Below saturation the main channel carries the
                // value with 20 in the other two; past 255 the overflow spills into the others and
                // lightens toward white. A count of 30 gives 320, so red is 255 and the rest 85.
                int z = wavefromStatBuffer[i * 3 + ystart] * 10;
                int r,gb,a;
                if (z == 0) {
                    gb = r = a = 0;
                } else {
                    gb = r = z + 20;
                    if (r > 255) {
                        gb = r - 255+20;
                    }
                    else
                        gb = 20;
                    if (r > 255)
                        r = 255;
                    if (gb > 255)
                        gb = 255;

                    a = 255;
                }
                // Red's contribution starts the sums; the other two channels' colors are added,
                // and each sum is clamped to 255.
                int r1 = r;
                int b11 = gb;
                int g1 = gb;
                int a1 = a;

                int g, b;
                z = wavefromStatBuffer[i * 3 + 1 + ystart] * 10;
                if (z == 0) {
                    r = b = g = a = 0;
                } else {
                    g = z + 20;
                    r = 20;
                    b = 20;
                    if (g > 255) {
                        r = g - 255 + 20;
                        b = g - 255 + 20;
                    }

                    if (r > 255)
                        r = 255;
                    if (b > 255)
                        b = 255;
                    if (g > 255)
                        g = 255;

                    a = 255;
                }
                r1 += r;
                b11 += b;
                g1 += g;
                a1 += a;
                z = wavefromStatBuffer[i * 3 + 2 + ystart] * 10;
                if (z == 0) {
                    r = g = b = a = 0;
                } else {
                    b = z + 20;
                    if (b > 255) {
                        r = b - 255 + 20;
                        g = b - 255 + 20;
                    } else {
                        r = 20;
                        g = 20;
                    }
                    if (r > 255)
                        r = 255;
                    if (g > 255)
                        g = 255;
                    if (b > 255)
                        b = 255;
                    a = 255;
                }
                r1 += r;
                b11 += b;
                g1 += g;
                a1 += a;
                if (r1 > 255)
                    r1 = 255;
                if (b11 > 255)
                    b11 = 255;
                if (g1 > 255)
                    g1 = 255;
                if (a1 > 255)
                    a1 = 255;
                // Any non-empty channel gives alpha 255 before scaling, and 0.8 turns it into 204
                // after truncation to int; a spot where all three counts are zero stays
                // transparent.
                a1 *= 0.8f;
                // Flipped vertically like the RGB waveform.
                mPixels[(height - h - 1) * width + i] = Color.argb(a1, r1, g1, b11);
            }
        }
        mBitmapWaveformComposite.setPixels(mPixels, 0, width, 0, 0, width, height);
        final Rect src1 = new Rect(0, 0, mBitmapWaveformComposite.getWidth(),
        mBitmapWaveformComposite.getHeight());
        final Rect dst1 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformComposite, src1,dst1,p);
    }
    public void drawWaveformComposite(Canvas canvas, ByteBuffer wavefromStatBuffer) {
        wavefromStatBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int width = wavefromStatBuffer.getInt(wavefromStatBuffer.capacity() - 8);
        int height = wavefromStatBuffer.getInt(wavefromStatBuffer.capacity() - 4);
        if (mBitmapWaveformComposite == null ||
            mBitmapWaveformComposite.getWidth() != width ||
            mBitmapWaveformComposite.getHeight() != height)
            mBitmapWaveformComposite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if (mPixels == null || mPixels.length < width * height * 3) {
            mPixels = new int[width * height * 3];
        }
        for (int h=0; h < height; h++) {
            // Each source row is 3*width ints of 4 bytes each.
            int ystart = h * 4 * 3 * width;
            for (int i = 0; i < width; i++) {
                int z = wavefromStatBuffer.getInt(i * 3 * 4 + ystart)*10;
                int r,gb,a;
                if (z == 0) {
                    gb = r = a = 0;
                } else {
                    gb = r = z + 20;
                    if (r > 255) {
                        gb = r - 255+20;
                    }
                    else
                        gb = 20;
                    if (r > 255)
                        r = 255;
                    if (gb > 255)
                        gb = 255;

                    a = 255;
                }
                int r1 = r;
                int b11 = gb;
                int g1 = gb;
                int a1 = a;

                int g, b;
                z = wavefromStatBuffer.getInt(i * 3 * 4 + 4 + ystart)*10;
                if (z == 0) {
                    r = g = b = a = 0;
                } else {
                    g =  z + 20;
                    if (g > 255) {
                        r = g - 255 + 20;
                        b = g - 255 + 20;
                    } else {
                        r = 20;
                        b = 20;
                    }
                    if (r > 255)
                        r = 255;
                    if (b > 255)
                        b = 255;
                    if (g > 255)
                        g = 255;

                    a = 255;
                }
                r1 += r;
                b11 += b;
                g1 += g;
                a1 += a;
                z = wavefromStatBuffer.getInt(i * 3 * 4 + 8 + ystart)*10;
                if (z == 0) {
                    r = b = g = a = 0;
                } else {
                    b = z + 20;
                    if (b > 255) {
                        r = b - 255 + 20;
                        g = b - 255 + 20;
                    } else {
                        r = 20;
                        g = 20;
                    }
                    if (r > 255)
                        r = 255;
                    if (g > 255)
                        g = 255;
                    if (b > 255)
                        b = 255;
                    a = 255;
                }
                r1 += r;
                b11 += b;
                g1 += g;
                a1 += a;
                if (r1 > 255)
                    r1 = 255;
                if (b11 > 255)
                    b11 = 255;
                if (g1 > 255)
                    g1 = 255;
                if (a1 > 255)
                    a1 = 255;
                a1 *= 0.8f;
                mPixels[(height - h - 1) * width + i] = Color.argb(a1, r1, g1, b11);
            }
        }
        mBitmapWaveformComposite.setPixels(mPixels, 0, width, 0, 0, width, height);
        final Rect src1 = new Rect(0, 0, mBitmapWaveformComposite.getWidth(),
        mBitmapWaveformComposite.getHeight());
        final Rect dst1 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformComposite, src1,dst1,p);
    }


    public void doDraw(Canvas canvas, int status, int type) {

        int widthW, heightW;
        // Allocated here because releaseMemory clears them when painting stops.
        if (mPointsCoords == null)
            mPointsCoords = new float[512];
        if (mPoints == null)
            mPoints = new Point[258];

        // CLEAR wipes the previous frame to full transparency, which the translucent surface
        // relies on; the next fill adds a dark backdrop at alpha 125.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawColor(Color.argb(125,0,0,0));
        widthW = canvas.getWidth();
        heightW = canvas.getHeight();
        // Ten horizontal grid lines, one every tenth of the height from the top; index 5, the
        // middle, is dashed 20 px on, 7 off.
        int   nrOfDashes  =  10;
        float dashPeriod  =  heightW/(float)nrOfDashes;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(204,255,97,0);
        paint.setStrokeWidth(2);

        float y;
        for( int  i = 0; i < nrOfDashes; i++ )
        {
            y = dashPeriod * i;
            if (y > heightW)
                y = heightW;
            // the middle line is dashed
            if (i == nrOfDashes/2)
                paint.setPathEffect(new DashPathEffect(new float[] { 20, 7}, 0));
            else
                paint.setPathEffect(null);

            canvas.drawLine(0  , y , widthW   , y , paint);
        }
        // Buffer id 0 selects the first buffer and any other id the second. A mode other than the
        // three handled draws only the backdrop and grid.
        if (mStatLayerType == STAT_FROM_NATIVE) {
            ByteBuffer histBuffer = type == 0? mByteBuffer : mByteBuffer2;
            if(status == STATISTICS_STATUS_HISTOGRAM) {

            drawHist(canvas, histBuffer);
            }
            else if (status == STATISTICS_STATUS_WAVEFORM_RGB) {
                drawWaveformSingle(canvas, histBuffer);
            }
            else if (status == STATISTICS_STATUS_WAVEFORM_COMPOSITE) {
                drawWaveformComposite(canvas, histBuffer);
            }
            return;
        } else if (mStatLayerType == STAT_FROM_JAVA) {
            int[] histStatBuffer = type == 0 ? mStatBuffer : mStatBuffer2;
            if (status == STATISTICS_STATUS_HISTOGRAM) {
                drawHist(canvas, histStatBuffer);
            } else if (status == STATISTICS_STATUS_WAVEFORM_RGB) {
                drawWaveformSingle(canvas, histStatBuffer);
            } else if (status == STATISTICS_STATUS_WAVEFORM_COMPOSITE) {
                drawWaveformComposite(canvas, histStatBuffer);
            }
            return;
            }

    }

    // Releases the drawing buffers and bitmaps
    public void releaseMemory() {
        // Runs on the draw thread after painting stops; doDraw reallocates the scratch arrays, and
        // the draw methods rebuild the bitmaps on a later frame.
        mPoints = null;
        mPointsCoords= null;
        mPixels = null;
        if (mBitmapWaveformRGB != null)
            mBitmapWaveformRGB.recycle();
        if (mBitmapWaveformComposite != null)
            mBitmapWaveformComposite.recycle();
        mBitmapWaveformRGB = null;
        mBitmapWaveformComposite = null;
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Other message types are left to the Handler.
        if (msg.what != HistView.MESSAGE_DRAW) {
            return false;
        }
        Bundle param = msg.getData();
        int statusId = param.getInt(STATISTICS_STATUS);
        int bufferId = param.getInt(BUFFER_ID);
        boolean isNullData = param.getBoolean(IS_NULL_DATA);
        // Painting has stopped: free the memory and send no further request, which ends the chain.
        if (!mNeedStatisticsPaint) {
            releaseMemory();
        } else {
            // request the next statistics into the other buffer
            if (bufferId == 0) {
                // Requesting before drawing lets the producer fill one buffer while this thread
                // reads the other; in native mode startStatistics does nothing.
                startStatistics(1);
            } else if (bufferId == 1) {
                startStatistics(0);
            }
            // An empty result still keeps the chain going but leaves the previous frame on screen.
            if (isNullData) {
                return true;
            }
            // Without a surface the frame is dropped, not retried.
            if (mSurfaceCreated) {
                try {
                    // Exceptions from locking, drawing or posting are swallowed, so one bad frame
                    // does not stop the draw thread.
                    Canvas canvas = getHolder().lockCanvas();
                    if (canvas != null) {
                        doDraw(canvas, statusId, bufferId);
                    }
                    getHolder().unlockCanvasAndPost(canvas);
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

}
