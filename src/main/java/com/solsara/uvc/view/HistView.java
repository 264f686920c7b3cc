/*
 * A translucent SurfaceView that draws per-frame colour statistics of a video stream: an RGB
 * histogram, a three-panel RGB waveform or a composite waveform, over a dimmed background with a
 * grid. doStatisticsPaint starts a loop. startStatistics asks the StatVideoView to fill one of two
 * shared result buffers. The view answers through onStatDataReady, and refresh posts MESSAGE_DRAW
 * to a private HandlerThread. handleMessage first requests the other buffer, then draws the
 * finished one through doDraw. That alternation continues until stopStatisticsPaint clears
 * mNeedStatisticsPaint, and the next message then frees the drawing caches. Touch handling lets a
 * long press drag the view and a double tap cycle it through three layout sizes.
 */
package com.solsara.uvc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*@ 直方图类 @*/
public class HistView extends SurfaceView implements SurfaceHolder.Callback, Handler.Callback, View.OnTouchListener, StatisticsManager.OnStatDataReadyListener {

    /**
     * Bundle keys that refresh writes and handleMessage reads back to carry one draw request
     * across threads.
     */
    public static final String BUFFER_ID = "bufferId";
    public static final String IS_NULL_DATA = "isNullData";
    public static final String STATISTICS_STATUS = "statisticsStatus";

    /**
     * Only message code the drawing thread handles; handleMessage returns false for any other
     * value.
     */
    public static final int MESSAGE_DRAW = 0;
    //统计结果类型，直方图、RGB波形图,合成波形图
    public static final int STATISTICS_STATUS_HISTOGRAM = 0;
    /**
     * Status values are forwarded to doStatisticsOnce and select the drawing routine in doDraw.
     * Any other status, including the vector value, gets only the background and grid.
     */
    public static final int STATISTICS_STATUS_WAVEFORM_RGB = 1;
    public static final int STATISTICS_STATUS_WAVEFORM_COMPOSITE = 2;
    //矢量图
    public static final int STATISTICS_STATUS_VECTOR_GRAM = 3;

    //统计方式：通过native从c端获取buffer和java方式从OpenGL端获取buffer
    public static final int STAT_FROM_NATIVE = 0;
    /**
     * Only STAT_FROM_JAVA makes startStatistics call doStatisticsOnce and makes doDraw read the
     * int[] buffers. STAT_FROM_NATIVE makes doDraw read mByteBuffer/mByteBuffer2 instead.
     */
    public static final int STAT_FROM_JAVA = 1;

    public static final String TAG = "HistView";

    //buffer默认宽度大小
    public static final int STAT_WIDTH = 1024;
    public static final int MAX_STATISTICS_WIDTH = 2048;

    //拖拽方向
    private static final int LEFT_TOP = 17;
    /**
     * Region codes produced by getDirection and consumed by delDrag's switch to decide which edges
     * a drag moves.
     */
    private static final int RIGHT_TOP = 18;
    private static final int LEFT_BOTTOM = 19;
    private static final int RIGHT_BOTTOM = 20;
    private static final int TOP = 21;
    private static final int LEFT = 22;
    private static final int BOTTOM = 23;
    private static final int RIGHT = 24;
    private static final int CENTER = 25;


    /**
     * Static, so every HistView shares it; allocated once in setGLVideoView as 3*256*1024+4 ints
     * (786436). Histogram bins are read from the front and the sizes from the tail: drawHist reads
     * width and height at length-4 and length-3, the waveform methods at length-2 and length-1.
     */
    public static int[] mStatBuffer;
    /**
     * Second result buffer; handleMessage alternates ids 0 and 1 so one buffer is drawn while the
     * other is being filled.
     */
    public static int[] mStatBuffer2;

    /**
     * Thread whose looper runs handleMessage, so all drawing and the follow-up statistics requests
     * happen off the UI thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private SurfaceHolder mSurfaceHolder;

    /**
     * Set and cleared by the SurfaceHolder callbacks; handleMessage locks the canvas only while
     * this is true.
     */
    private boolean mSurfaceCreated;

    private int mStatLayerType = STAT_FROM_NATIVE;

    /**
     * Latest mode from doStatisticsPaint, passed to each doStatisticsOnce request so a mode change
     * takes effect on the next buffer.
     */
    private int mStatisticsStatus;

    private boolean mIsBeforeLut;

    /**
     * Contract for the video side: it takes this view as listener, receives the two result
     * buffers, and computes one statistics pass into the buffer chosen by bufferId.
     */
    public interface StatVideoView {
        void setStatDataReadyListener(
                StatisticsManager.OnStatDataReadyListener listener);

        void setStatResultBuffer(int[] buffer1, int[] buffer2);

        void doStatisticsOnce(int bufferId, int statisticsStatus, boolean isBeforeLut);
    }

    /**
     * Native-mode source for buffer id 0, read as little-endian ints with width and height in its
     * last 16 bytes.
     */
    private ByteBuffer mByteBuffer;

    private ByteBuffer mByteBuffer2;

    /**
     * Guards the request/draw loop: true makes handleMessage request the next buffer and draw;
     * false makes it release the caches and request nothing more.
     */
    private boolean mNeedStatisticsPaint;

    /**
     * Updated by surfaceChanged; handleDoubleTap compares it against its computed widths to tell
     * which layout state is current.
     */
    private int mSurfaceWidth;

    private int mSurfaceHeight;

    /**
     * 258 entries: index 0 is the bottom-left corner, 1..256 are the histogram bins, 257 is the
     * bottom-right corner.
     */
    Point[] mPoints;

    /**
     * Pixel scratch array shared by both waveform methods; sized 3*width*height so the RGB panel
     * layout always fits.
     */
    int[] mPixels;
    private Context mCtx;


    //直方图--画出分割点构成的多条相邻直线或曲线 //
    float[] mPointsCoords; //统计图各坐标点

    /**
     * Cached bitmaps, rebuilt by the waveform methods on size change and recycled by
     * releaseMemory.
     */
    private Bitmap mBitmapWaveformRGB;

    private Bitmap mBitmapWaveformComposite;


    /**
     * Size saved when leaving the default layout in handleDoubleTap and restored from the wide
     * layout.
     */
    int def_width;
    int def_height;
    /**
     * Raw touch position of the last drag step; delDrag subtracts it from the current event to get
     * an incremental delta.
     */
    protected int lastX;
    protected int lastY;
    private int dragDirection;
    /**
     * Pending view edges edited by left/top/right/bottom/center and applied in one layout call by
     * delDrag.
     */
    private int oriLeft;
    private int oriRight;
    private int oriBottom;
    private int oriTop;
    /**
     * Margin in pixels that lets the view extend this far past each screen edge and that
     * getCutWidth/getCutHeight subtract on both sides.
     */
    private int offset = 20;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Posted on ACTION_DOWN with the system long-press timeout and removed on ACTION_MOVE or
     * ACTION_UP. If it runs, the next touch sequence drags the view.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            Log.i("", "Long press!");

            mEnableMove = true;


        }
    };

    /**
     * Created on the constructing thread's looper, so mLongPressed runs there rather than on the
     * drawing thread.
     */
    private Handler mUiHandler = new Handler();
    boolean mEnableMove = false;
    /**
     * Offset between the view position and the raw touch point, captured on the first move so the
     * view keeps its grip point while dragged.
     */
    float dX;
    float dY;
    /**
     * Position at ACTION_DOWN, turned into the total displacement on ACTION_UP for logging.
     */
    private float moveX;
    private float moveY;


    StatVideoView mGLVideoView;
    public HistView(Context context) {
        super(context);
        mCtx = context;
        init();
    }
    public HistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    public HistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }



    /**
     * The translucent format gives the surface an alpha channel, so the CLEAR and half-transparent
     * fill in doDraw let content behind the view show through.
     */
    private void init(){
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setOnTouchListener(this);
        initScreenW_H();
        initHistView();
    }
    /**
     * 40 pixels are taken off the display height; the result bounds dragging and sizes every
     * layout in handleDoubleTap.
     */
    protected void initScreenW_H() {
        DisplayMetrics display = this.getResources().getDisplayMetrics();
        screenHeight = display.heightPixels-40;
        screenWidth = display.widthPixels;

        Log.i("DragViewTAG", "DragSurfaceView.initScreenW_H: screenWidth=" + screenWidth + ", screenHeight=" + screenHeight);
    }

    public void setStatLayerType(int type) {
        mStatLayerType = type;
    }

    /**
     * Registers this view as listener and hands over the two static buffers. They are allocated
     * only when still null, so later calls and other instances reuse the same arrays.
     */
    public void setGLVideoView(StatVideoView videoView) {
        mGLVideoView = videoView;
        if (mGLVideoView != null) {
            mGLVideoView.setStatDataReadyListener(this);
            if (mStatBuffer == null)
                mStatBuffer = new int[3 * 256 * 1024 + 4]; // rbg   1: 直方图    2: 波形图-rgb 3： 波形图-合成
            if (mStatBuffer2 == null)
                mStatBuffer2 = new int[3 * 256 * 1024 + 4];
            mGLVideoView.setStatResultBuffer(mStatBuffer, mStatBuffer2);
        }
    }

    /**
     * Only Java mode issues a request; in native mode this returns without doing anything.
     */
    private void startStatistics(int bufferId) {
        if (mStatLayerType == STAT_FROM_JAVA) {
            if (mGLVideoView != null)
                mGLVideoView.doStatisticsOnce(bufferId, mStatisticsStatus, mIsBeforeLut);
            else {
                Log.e(TAG, "Need set GLViedeoView to HistView firstly");
            }
        }
    }

    /**
     * Synchronized with stopStatisticsPaint. Every call updates the mode and LUT flag, but only
     * the call that finds painting off shows the view and sends the first request for buffer 0.
     * Later calls just change what the running loop asks for next.
     */
    public void doStatisticsPaint(int status, boolean isBeforeLut) {
        synchronized (this) {
            mStatisticsStatus = status;
            mIsBeforeLut = isBeforeLut;
            if (!mNeedStatisticsPaint) {
                setVisibility(View.VISIBLE);
                startStatistics(0);
                mNeedStatisticsPaint = true;
            }
        }
    }

    /**
     * Restarts the loop with a request for buffer 0 when painting was active. This is needed
     * because the loop only continues from handleMessage, which needs a completed buffer to
     * arrive.
     */
    public void onResume() {
        if (mNeedStatisticsPaint) {
            startStatistics(0);
        }
    }

    /**
     * Stops the loop lazily: the next MESSAGE_DRAW sees the flag false, frees the caches and
     * issues no further request.
     */
    public void stopStatisticsPaint() {
        synchronized (this) {
            mNeedStatisticsPaint = false;
            setVisibility(INVISIBLE);
        }
    }

    /**
     * onDown returns true so the detector keeps receiving the sequence and can report double taps.
     * The handler is bound to the new thread's looper with this view as its Callback.
     */
    private void initHistView() {
        Log.d(TAG, "init HistView");
        gestreuDetector = new GestureDetector(mCtx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d(TAG, "double tap %d  " + getWidth());
                handleDoubleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mEnableMove = true;
                Log.d(TAG, "long pressed ");

            }


            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        oriBottom = 0;
        oriRight = 0;
        oriLeft = 0;
        oriTop = 0;
    }



    /**
     * x and y are relative to the view; each border is a 40-pixel band, and corners are tested
     * before edges. Example: a 300x200 view touched at (280,10) has y<40 and 300-280=20<40, so it
     * returns RIGHT_TOP.
     */
    protected int getDirection(View v, int x, int y) {
        int left = v.getLeft();
        int right = v.getRight();
        int bottom = v.getBottom();
        int top = v.getTop();
        if (x < 40 && y < 40) {
            return LEFT_TOP;
        }
        if (y < 40 && right - left - x < 40) {
            // 右上
            return RIGHT_TOP;
        }
        if (x < 40 && bottom - top - y < 40) {
            // 左下
            return LEFT_BOTTOM;
        }
        if (right - left - x < 40 && bottom - top - y < 40) {
            // 右下
            return RIGHT_BOTTOM;
        }
        if (x < 40) {
            // 左边
            return LEFT;
        }
        if (y < 40) {
            // 上边
            return TOP;
        }
        if (right - left - x < 40) {
            // 右边
            return RIGHT;
        }
        if (bottom - top - y < 40) {
            // 下边
            return BOTTOM;
        }
        return CENTER;
    }

    /**
     * Handles only ACTION_MOVE and expects lastX/lastY and the ori* edges to have been initialised
     * first. Resetting lastX/lastY after layout makes each delta relative to the previous step
     * rather than the start.
     */
    protected void delDrag(View v, MotionEvent event, int action) {
        if (action == MotionEvent.ACTION_MOVE) {
            int dx = (int) event.getRawX() - lastX;
            int dy = (int) event.getRawY() - lastY;

            switch (dragDirection) {
                case LEFT_BOTTOM:
                    left(v, dx);
                    bottom(v, dy);
                    break;
                case RIGHT_BOTTOM:
                    right(v, dx);
                    bottom(v, dy);
                    break;
                case LEFT_TOP:
                    left(v, dx);
                    top(v, dy);
                    break;
                case RIGHT_TOP:
                    right(v, dx);
                    top(v, dy);
                    break;
                case LEFT:
                    left(v, dx);
                    break;
                case TOP:
                    top(v, dy);
                    break;
                case RIGHT:
                    right(v, dx);
                    break;
                case BOTTOM:
                    bottom(v, dy);
                    break;
                case CENTER:
                    center(v, dx, dy);
                    break;
            }

            v.layout(oriLeft, oriTop, oriRight, oriBottom);
            Log.d(TAG, "layout " + oriLeft + " " + oriTop + " " + oriRight + " "
                    + oriBottom);
            lastX = (int) event.getRawX();
            lastY = (int) event.getRawY();
        }
    }

    /**
     * RelativeLayout params are edited in place, FrameLayout params are built fresh, and any other
     * parent type yields null.
     */
    private ViewGroup.LayoutParams getNewLayoutParams() {
        if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams paramRL = (RelativeLayout.LayoutParams) getLayoutParams();
            paramRL.leftMargin = oriLeft;
            paramRL.topMargin = oriTop;
            paramRL.width = oriRight - oriLeft;
            paramRL.height = oriBottom - oriTop;
            return paramRL;
        } else if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams paramFL = new FrameLayout.LayoutParams(oriRight - oriLeft, oriBottom - oriTop);
            paramFL.leftMargin = oriLeft;
            paramFL.topMargin = oriTop;
            paramFL.width = oriRight - oriLeft;
            paramFL.height = oriBottom - oriTop;
            return paramFL;
        }else {
            return null;
        }
    }

    /**
     * Moves all four edges together, then clamps so the view may overhang the screen by at most
     * offset, keeping its current size. Example: screenWidth 1080, width 300, oriRight reaching
     * 1150 is clamped to 1100 and oriLeft becomes 800.
     */
    private void center(View v, int dx, int dy) {
        oriLeft += dx;
        oriTop += dy;
        oriRight += dx;
        oriBottom += dy;

        if (oriLeft < -offset) {
            Log.e("DragViewTAG", "DragSurfaceView.center: 左侧越界, left=" + oriLeft + ", offset=" + offset);
            oriLeft = -offset;
            oriRight = oriLeft + v.getWidth();
        }
        if (oriRight > screenWidth + offset) {
            Log.e("DragViewTAG", "DragSurfaceView.center: 右侧越界, right=" + oriRight + ", screenWidth=" + screenWidth + ", offset=" + offset);

            oriRight = screenWidth + offset;
            oriLeft = oriRight - v.getWidth();
        }
        if (oriTop < -offset) {
            Log.e("DragViewTAG", "DragSurfaceView.center: 顶部越界, top=" + oriTop + ", offset=" + offset);
            oriTop = -offset;
            oriBottom = oriTop + v.getHeight();
        }
        if (oriBottom > screenHeight + offset) {
            Log.e("DragViewTAG", "DragSurfaceView.center: 底部越界, bottom=" + oriBottom + ", screenHeight=" + screenHeight + ", offset=" + offset);

            oriBottom = screenHeight + offset;
            oriTop = oriBottom - v.getHeight();
        }
    }

    /**
     * After clamping to -offset, the height minus both margins is kept at 200 or more. Example:
     * oriBottom 500 limits oriTop to at most 500-40-200 = 260.
     */
    private void top(View v, int dy) {
        oriTop += dy;
        if (oriTop < -offset) {
            oriTop = -offset;
        }
        if (oriBottom - oriTop - 2 * offset < 200) {
            oriTop = oriBottom - 2 * offset - 200;
        }
    }

    /**
     * Same rule as top for the lower edge: clamp to screenHeight+offset, then keep at least 200
     * pixels plus both margins above it.
     */
    private void bottom(View v, int dy) {
        oriBottom += dy;
        if (oriBottom > screenHeight + offset) {
            oriBottom = screenHeight + offset;
        }
        if (oriBottom - oriTop - 2 * offset < 200) {
            oriBottom = oriTop + 200 + 2 * offset;
        }
    }

    /**
     * Clamp to screenWidth+offset, then enforce the same 200-pixel minimum inner width measured
     * from oriLeft.
     */
    private void right(View v, int dx) {
        oriRight += dx;
        if (oriRight > screenWidth + offset) {
            oriRight = screenWidth + offset;
        }
        if (oriRight - oriLeft - 2 * offset < 200) {
            oriRight = oriLeft + 2 * offset + 200;
        }
    }

    /**
     * Clamp to -offset, then enforce the 200-pixel minimum inner width by pulling oriLeft back
     * from oriRight.
     */
    private void left(View v, int dx) {
        oriLeft += dx;
        if (oriLeft < -offset) {
            oriLeft = -offset;
        }
        if (oriRight - oriLeft - 2 * offset < 200) {
            oriLeft = oriRight - 2 * offset - 200;
        }
    }

    /**
     * Width with the offset margin removed from both sides, e.g. 340 wide gives 300.
     */
    public int getCutWidth() {
        return getWidth() - offset * 2;
    }

    public int getCutHeight() {
        return getHeight() - offset * 2;
    }

    /**
     * In move mode, ACTION_DOWN records the start, the first ACTION_MOVE only captures the grip
     * offset, and later moves reposition the view with a zero-length animation. ACTION_UP ends
     * move mode. Outside move mode, touches only arm or cancel the long-press runnable. Every
     * event is then passed to the gesture detector, whose answer becomes the return value.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mEnableMove) {
            int index = event.getAction();
            switch (index) {
                case MotionEvent.ACTION_DOWN:
                    dX = 0;
                    dY = 0;
                    moveX = view.getX();
                    moveY = view.getY();

                    break;
                case MotionEvent.ACTION_MOVE:

                    if (dX == 0 && dY == 0) {
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                    } else {
                        view.animate()
                                .x(event.getRawX() + dX)
                                .y(event.getRawY() + dY)
                                .setDuration(0)
                                .start();

                    }
                    break;
                case MotionEvent.ACTION_UP:

                    moveX = moveX - view.getX();
                    moveY = moveY - view.getY();
                    Log.i(TAG, String.format(" moved %f , %f ", moveX, moveY));
                    mEnableMove = false;
                    break;

            }

        } else {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mUiHandler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
            }
            if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_UP)) {
                mUiHandler.removeCallbacks(mLongPressed);
            }


        }
        if (null != gestreuDetector)
            return gestreuDetector.onTouchEvent(event);

        else
            return true;
    }

    GestureDetector gestreuDetector;
    /**
     * Cycles 0, 1, 2 on each call of handleDoubleTap2 to pick the next scale.
     */
    int scale_count = 0;

    /**
     * Scale state 1 aims at half the screen less 40 pixels, state 2 at the full width less 80 and
     * a quarter of the height with y scale at least 0.9, and state 0 restores 1:1.
     */
    void handleDoubleTap2() {

        float new_scale_x = 1;
        float new_scale_y = 1;

        scale_count = (1 + scale_count) % 3;
        if (scale_count == 1) {
            new_scale_x = (screenWidth / 2 - 40) / mSurfaceWidth;
            new_scale_y = (screenHeight / 2 - 40) / mSurfaceHeight;
        } else if (scale_count == 2) {
            new_scale_x = (screenWidth - 80) / mSurfaceWidth;
            new_scale_y = screenHeight / 4.0f / mSurfaceHeight;
            if (new_scale_y < 0.9) new_scale_y = 0.9f;

        } else {
            new_scale_x = 1;
            new_scale_y = 1;
        }
        Log.i(TAG, String.format(
                "%f %f %f %f",
                getX(),
                getY(), new_scale_x, new_scale_y));
        this.animate().
                scaleX(new_scale_x).
                scaleY(new_scale_y).
                setDuration(0).
                start();


    }

    /**
     * Margins subtracted from the screen width for the half-screen and wide layouts;
     * handleDoubleTap also uses them to recognise those layouts.
     */
    int CONST_MARGIN_HALF_SCREEN = 20;
    int CONST_MARGIN_WHOLE_SCREEN = 150;
    boolean doubleTapDetected = false;

    /**
     * The current layout is identified by the exact surface width: default moves to half-screen
     * centred (saving the default size), half-screen moves to a wide strip near the bottom, and
     * wide moves back to the default at the right. Example with screenWidth 1080 and screenHeight
     * 1880: half-screen is 520x930, wide is 930x470 with left 95 and top 1260. A width matching
     * neither, such as before surfaceChanged runs, is treated as default.
     */
    void handleDoubleTap() {
        int newWidth = 0;
        int newHeight = 0;
        int left = 0;
        int top = 0;
        int gravityType = Gravity.NO_GRAVITY;
        if (mSurfaceWidth == (screenWidth / 2 - CONST_MARGIN_HALF_SCREEN)) {
            newWidth = screenWidth - CONST_MARGIN_WHOLE_SCREEN;
            newHeight = screenHeight / 4;
            left = (screenWidth - newWidth) / 2 + 20;
            top = screenHeight / 2 + screenHeight / 2 - newHeight - 150;

            gravityType = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if (mSurfaceWidth == (screenWidth - CONST_MARGIN_WHOLE_SCREEN)) {
            newWidth = def_width;
            newHeight = def_height;
            left = screenWidth - newWidth + 150;
            top = (screenHeight - newHeight) / 2;
            gravityType = Gravity.RIGHT | Gravity.CENTER_VERTICAL;


        } else {
            def_width = mSurfaceWidth;
            def_height = mSurfaceHeight;
            newWidth = screenWidth / 2 - CONST_MARGIN_HALF_SCREEN;
            newHeight = screenHeight / 2 - 10;
            left = screenWidth / 4;
            top = screenHeight / 4;
            gravityType = Gravity.CENTER;

        }
        // CoordinatorLayout params are edited in place with explicit margins.
        if (getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {

            CoordinatorLayout.LayoutParams paramRL = (CoordinatorLayout.LayoutParams) getLayoutParams();
            Log.i(TAG, String.format("handleDoubleTap %d %d %d %d %d %d ", screenWidth, screenHeight, newWidth, newHeight, left, top));
            View v = (View) (getParent());
            Log.i(TAG, String.format("current %d %d %d %d %d %d ", paramRL.width, paramRL.height, paramRL.leftMargin, paramRL.rightMargin, paramRL.topMargin, paramRL.bottomMargin));
            paramRL.width = newWidth;
            paramRL.height = newHeight;
            paramRL.topMargin = top;
            paramRL.leftMargin = left;
            paramRL.rightMargin = left + newWidth;
            paramRL.bottomMargin = top + newHeight;

            setLayoutParams(paramRL);

        }
        // FrameLayout params are rebuilt and positioned by gravity, so the computed left and top
        // are not applied in this branch. The bottom-centred layout gets an 80dp bottom margin
        // rounded to whole pixels.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {

            FrameLayout.LayoutParams paramRL = new FrameLayout.LayoutParams(newWidth, newHeight);
            Log.i(TAG, String.format("current %d %d %d %d %d %d ", paramRL.width, paramRL.height, paramRL.leftMargin, paramRL.rightMargin, paramRL.topMargin, paramRL.bottomMargin));
            Log.i(TAG, "before x " + getX() + " y " + getY());
            Log.i(TAG, String.format("handleDoubleTap %d %d %d %d %d %d ", screenWidth, screenHeight, newWidth, newHeight, left, top));
            paramRL.gravity = gravityType;
            if (paramRL.gravity == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL))
                paramRL.bottomMargin = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);
            setLayoutParams(paramRL);

            Log.i(TAG, "after x " + getX() + " y " + getY());

        }
        // A double tap always leaves drag mode, even when a long press armed it during the same
        // gesture.
        mEnableMove = false;


    }

    //获取到视频数据后统计数据进行回调并刷新界面
    public void refresh(int statisticsStatus, int bufferId,
                        boolean isNullData) {
        // Called from onStatDataReady on whatever thread reports completion. Removing pending
        // MESSAGE_DRAW before sending means a slow drawing thread skips stale frames and only the
        // newest completed buffer waits in the queue.
        Message msg = Message.obtain();
        msg.what = MESSAGE_DRAW;
        Bundle b = new Bundle();
        b.putInt(STATISTICS_STATUS, statisticsStatus);
        b.putInt(BUFFER_ID, bufferId);
        b.putBoolean(IS_NULL_DATA, isNullData);
        msg.setData(b);
        handler.removeMessages(MESSAGE_DRAW);
        handler.sendMessage(msg);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("Histview", "surface destroyed");
        // Cleared so handleMessage stops locking the canvas while no surface exists.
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
        // Kept for handleDoubleTap's layout-state comparison.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void onStatDataReady(int statisticsStatus, int bufferId,
                                boolean isNullData) {
        refresh(statisticsStatus, bufferId, isNullData);
    }

    /**
     * @param rgb
     *            <p>
     *            根据当前直方图统计点绘制曲线
     *            </p>
     */
    public void drawCurve(Canvas canvas, int rgb) {

        // Each pair of neighbouring points is joined by a cubic curve whose two control points sit
        // at their mid x, one at each end's y, giving horizontal tangents at every bin. Example:
        // (0,100) to (10,50) uses controls (5,100) and (5,50). rgb 0, 1, 2 pick red, green, blue;
        // other values keep Paint's default colour.
        Path curvePath = new Path();
        curvePath.moveTo(0, canvas.getHeight());//起始点在左下角
        for (int i = 0; i < mPoints.length; i++) {
            Point cur = mPoints[i];
            // 当不是最后一个点时
            if (i != mPoints.length - 1) {
                Point next = mPoints[i + 1];
                int wt = (cur.x + next.x) / 2;
                Point p3 = new Point();
                Point p4 = new Point();
                p3.y = cur.y;
                p3.x = wt;
                p4.y = next.y;
                p4.x = wt;
                if (i == 0)
                    curvePath.moveTo(cur.x, cur.y); //将path的当前点移动到（x，y）点
                curvePath.cubicTo(p3.x, p3.y, p4.x, p4.y, next.x, next.y); ////添加一条效果为曲线的线段
            }
        }
        Paint curvePaint = new Paint();
        curvePaint.setStrokeWidth(3);
        if (rgb == 0)
            curvePaint.setARGB(255, 255, 0, 0);
        else if (rgb == 1)
            curvePaint.setARGB(255, 0, 255, 0);
        else if (rgb == 2)
            curvePaint.setARGB(255, 0, 0, 255);
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(curvePath, curvePaint);// 绘制曲线
    }

    /**
     * <p>
     * 绘制直方图
     * </p>
     *
     * @param stat 统计结果buffer
     */
    public void drawHist(Canvas canvas, int[] stat) {
        // Reads mPoints and mPointsCoords, so doDraw must have allocated them first. Bins are laid
        // out as red 0..255, green 256..511, blue 512..767.
        Paint p = new Paint();
        final int width = stat[stat.length - 4];
        int height = stat[stat.length - 3];
        int histWidth = canvas.getWidth();
        int histHeight = canvas.getHeight();
        // Bin heights are scaled so a bin holding width*height*3/256 samples reaches the full
        // canvas height, and taller bins are clamped. Example: 1920x1080 gives 6220800/256 =
        // 24300, so a bin count of 12150 fills half the height.
        int sumstat = width * height * 3;
        /***均分点数256***/
        int ptsCount = 256;

        /***均分点间距***/
        float step = 1.0f * (histWidth - 1) / ptsCount;

        sumstat /= ptsCount;

        /**
         * 根据RGB的直方图进行绘制(分别是红色直方图,绿色直方图,蓝色直方图)
         */
        for (int k = 0; k < 3; ++k) {
            // For each channel, a closed polygon from the bottom-left through the 256 bin tops to
            // the bottom-right is filled in translucent grey, and the smoothed outline is drawn
            // over it in the channel colour.
            int base = k * 256;
            mPoints[0] = new Point(0, histHeight); //每个通道（R，G，B）的原始点都在左下角
            for (int i = 0; i < 256; ++i) {
                float ptV = stat[base + i] * (histHeight * 1.0f) / sumstat;
                if (ptV > histHeight) //点值超过高度时取高度
                    ptV = histHeight;
                float ptH = i * step;

                mPointsCoords[(i * 2)] = ptH;
                mPointsCoords[(i * 2) + 1] = histHeight - ptV;

                mPoints[i + 1] = new Point((int) ptH, (int) (histHeight - ptV));
            }
            /***最后一个点(末尾点)***/
            mPoints[mPoints.length - 1] = new Point(histWidth, histHeight);

            /***绘制构成直方图的多边形***/
            Path wallpath = new Path();
            // 将画笔移到左下角
            wallpath.moveTo(0, histHeight);

            for (int i = 0; i < mPointsCoords.length; i = i + 2) {
                // 每循环一次，就沿着当前的点到下一个点画一条线
                // X坐标：mPointsCoords[i],Y坐标：mPointsCoords[i + 1]
                wallpath.lineTo(mPointsCoords[i], mPointsCoords[i + 1]);
            }
            wallpath.lineTo(histWidth, histHeight);

            /***填充（内部）***/
            p.setARGB(76, 80, 80, 80);
            canvas.drawPath(wallpath, p);
            drawCurve(canvas, k);

        }
    }

    /**
     * <p>
     * 绘制直方图
     * </p>
     *
     * @param stat 统计结果buffer
     */
    public void drawHist(Canvas canvas, ByteBuffer stat) {
        // Same drawing as the int[] version, but every int is read as a little-endian 4-byte
        // value, so indices are scaled by 4 and the sizes sit at capacity-16 and capacity-12.
        // Setting the order changes the buffer itself.
        Paint p = new Paint();
        stat.order(ByteOrder.LITTLE_ENDIAN);
        int width = stat.getInt(stat.capacity() - 16);
        int height = stat.getInt(stat.capacity() - 12);
        int histWidth = canvas.getWidth();
        int histHeight = canvas.getHeight();
        int sumstat = width * height * 3;
        int ptsCount = 256;
        float step = 1.0f * (histWidth - 1) / ptsCount;
        sumstat /= ptsCount;
        for (int k = 0; k < 3; ++k) {
            int base = k * 256 * 4;
            mPoints[0] = new Point(0, histHeight);
            for (int i = 0; i < 256; ++i) {
                float ptV = stat.getInt(base + i * 4) * (histHeight * 1.0f) / sumstat;
                if (ptV > histHeight)
                    ptV = histHeight;
                float ptH = i * step;
                mPointsCoords[i * 2] = ptH;
                mPointsCoords[i * 2 + 1] = histHeight - ptV;
                mPoints[i + 1] = new Point((int) ptH, (int) (histHeight - ptV));
            }
            mPoints[mPoints.length - 1] = new Point(histWidth, histHeight);
            Path wallpath = new Path();
            wallpath.moveTo(0, histHeight);
            for (int i = 0; i < mPointsCoords.length; i += 2) {
                wallpath.lineTo(mPointsCoords[i], mPointsCoords[i + 1]);
            }
            wallpath.lineTo(histWidth, histHeight);
            p.setARGB(76, 80, 80, 80);
            canvas.drawPath(wallpath, p);

            drawCurve(canvas, k);

        }
    }

    /****
     * <p>
     * 绘制RGB波形图
     * </p>
     *
     * @param stat 统计结果buffer
     ****/
    public void drawWaveformSingle(Canvas canvas, int[] stat) {
        // Input rows hold width triples of per-channel counts and are drawn into a bitmap three
        // panels wide: red in columns 0..width-1, green and blue in the next two. Row j is written
        // to row height-1-j, so the first input row appears at the bottom.
        final int width = stat[stat.length - 2];
        int height = stat[stat.length - 1];
        if (mBitmapWaveformRGB == null || mBitmapWaveformRGB.getWidth() != width || mBitmapWaveformRGB.getHeight() != height) {
            mBitmapWaveformRGB = Bitmap.createBitmap(3 * width, height, Bitmap.Config.ARGB_8888);
        }
        // mPixels is shared with the composite waveform and sized for the larger RGB case,
        // 3*width*height. It is allocated when null or too small.
        if (mPixels == null || mPixels.length < 3 * width * height) {
            mPixels = new int[3 * width * height];
        }
        int len = width * 3;
        for (int j = 0; j < height; j++) {
            int base = j * len;
            int baseDst = (height - j - 1) * len;
            for (int i = 0, k = 0; k < width; i += 3, ++k) {
                // A count becomes val = count*40; the panel's own channel gets val+50 and the
                // other two 20% of that, each clamped to 255. Example: count 1 gives (90,18,18)
                // opaque; count 6 gives 290, so red is clamped to 255 while the others are 58. A
                // zero count leaves a fully transparent pixel.
                int val = stat[base + i] * 40;
                int A, R, G, B;
                if (val == 0)
                    A = val = R = G = B = 0;
                else {
                    A = 255;
                    R = val + 50;
                    G = (int) (R * 0.2f);
                    B = G;
                    if (R > 255) R = 255;
                    if (G > 255) G = 255;
                    if (B > 255) B = 255;
                }
                int dstIdx = baseDst + k;
                mPixels[dstIdx] = Color.argb(A, R, G, B);

                val = stat[base + i + 1] * 40;
                if (val == 0)
                    A = val = R = G = B = 0;
                else {
                    A = 255;
                    G = val + 50;
                    R = (int) (G * 0.2f);
                    B = R;
                    if (R > 255) R = 255;
                    if (G > 255) G = 255;
                    if (B > 255) B = 255;
                }
                // Moving by width jumps to the same column in the next panel, within the same row
                // of the 3*width-wide image.
                dstIdx += width;
                mPixels[dstIdx] = Color.argb(A, R, G, B);

                val = stat[base + i + 2] * 40;
                if (val == 0)
                    A = val = R = G = B = 0;
                else {
                    A = 255;
                    B = val + 50;
                    R = (int) (B * 0.2f);
                    G = R;
                    if (R > 255) R = 255;
                    if (G > 255) G = 255;
                    if (B > 255) B = 255;
                }
                dstIdx += width;
                mPixels[dstIdx] = Color.argb(A, R, G, B);

            }
        }
        // Stride len matches the three-panel row width; the whole bitmap is then stretched to fill
        // the canvas.
        mBitmapWaveformRGB.setPixels(mPixels, 0, len, 0, 0, len, height);
        Rect src = new Rect(0, 0, mBitmapWaveformRGB.getWidth(), mBitmapWaveformRGB.getHeight());
        Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformRGB, src, dst, p);
    }

    /****
     * <p>
     * 绘制RGB波形图
     * </p>
     *
     * @param stat 统计结果buffer
     ****/
    public void drawWaveformSingle(Canvas canvas, ByteBuffer stat) {
        // Little-endian int view of the same layout as the int[] version, with width and height at
        // capacity-8 and capacity-4. base is a byte offset, hence the factor of 4.
        stat.order(ByteOrder.LITTLE_ENDIAN);
        int width = stat.getInt(stat.capacity() - 8);
        int height = stat.getInt(stat.capacity() - 4);
        if (mBitmapWaveformRGB == null || mBitmapWaveformRGB.getWidth() != width || mBitmapWaveformRGB.getHeight() != height) {
            mBitmapWaveformRGB = Bitmap.createBitmap(3 * width, height, Bitmap.Config.ARGB_8888);
        }
        if (mPixels == null || mPixels.length < 3 * width * height) {
            mPixels = new int[3 * width * height];
        }
        int len = width * 3;
        int base, baseDst;
        int dstIdx;
        for (int j = 0; j < height; j++) {
            base = j * len * 4;
            baseDst = (height - j - 1) * len;
            for (int i = 0, k = 0; k < width; i += 3, ++k) {
                int val = stat.getInt(base + i * 4) * 40;
                int A, R, G, B;
                if (val == 0)
                    A = val = R = G = B = 0;
                else {
                    A = 255;
                    R = val + 50;
                    G = (int) (R * 0.2f);
                    B = G;
                    if (R > 255) R = 255;
                    if (G > 255) G = 255;
                    if (B > 255) B = 255;
                }
                dstIdx = baseDst + k;
                mPixels[dstIdx] = Color.argb(A, R, G, B);

                val = stat.getInt(base + (i + 1) * 4) * 40;
                if (val == 0)
                    A = val = R = G = B = 0;
                else {
                    A = 255;
                    G = val + 50;
                    R = (int) (G * 0.2f);
                    B = R;
                    if (R > 255) R = 255;
                    if (G > 255) G = 255;
                    if (B > 255) B = 255;
                }
                dstIdx += width;
                mPixels[dstIdx] = Color.argb(A, R, G, B);

                val = stat.getInt(base + (i + 2) * 4) * 40;
                if (val == 0)
                    A = val = R = G = B = 0;
                else {
                    A = 255;
                    B = val + 50;
                    R = (int) (B * 0.2f);
                    G = R;
                    if (R > 255) R = 255;
                    if (G > 255) G = 255;
                    if (B > 255) B = 255;
                }
                dstIdx += width;
                mPixels[dstIdx] = Color.argb(A, R, G, B);
            }
        }

        mBitmapWaveformRGB.setPixels(mPixels, 0, len, 0, 0, len, height);
        Rect src = new Rect(0, 0, mBitmapWaveformRGB.getWidth(), mBitmapWaveformRGB.getHeight());
        Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformRGB, src, dst, p);
    }

    /**
     * Folds the three channels of each input triple into one pixel of a width-wide bitmap, flipped
     * vertically like the RGB waveform.
     */
    public void drawWaveformComposite(Canvas canvas, int[] stat) {
        final int width = stat[stat.length - 2];
        int height = stat[stat.length - 1];
        if (mBitmapWaveformComposite == null || mBitmapWaveformComposite.getWidth() != width || mBitmapWaveformComposite.getHeight() != height) {
            mBitmapWaveformComposite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (mPixels == null || mPixels.length < 3 * width * height) {
            mPixels = new int[3 * width * height];
        }

        int len = width * 3;

        for (int j = 0; j < height; j++) {
            int base = j * len;
            for (int i = 0, k = 0; k < width; i += 3, ++k) {
                int R0, G0, B0, A0, R1, G1, B1, A1, R2, G2, B2, A2;
                // Each channel's count*10+20 drives its own colour. The other two components get
                // 20, or the overflow val+40-255 once the channel passes 255, which whitens dense
                // areas. The three results are summed and clamped.
                int val = stat[base + i] * 10;
                if (val == 0) {
                    A0 = val = R0 = G0 = B0 = 0;
                } else {
                    A0 = 255;
                    R0 = val + 20;
                    if (R0 > 255)
                        G0 = B0 = (R0 + 20 - 255);
                    else
                        G0 = B0 = 20;
                    if (R0 > 255)
                        R0 = 255;
                    if (G0 > 255)
                        G0 = 255;
                    if (B0 > 255)
                        B0 = 255;

                }
                val = stat[base + i + 1] * 10;
                if (val == 0) {
                    A1 = val = R1 = G1 = B1 = 0;
                } else {
                    G1 = val + 20;
                    A1 = 255;
                    if (G1 > 255)
                        R1 = B1 = (G1 + 20 - 255);
                    else
                        R1 = B1 = 20;

                    if (R1 > 255)
                        R1 = 255;
                    if (G1 > 255)
                        G1 = 255;
                    if (B1 > 255)
                        B1 = 255;

                }
                // Alpha also sums across channels and is clamped to 255, then scaled by 0.8.
                // Example: red count 5 alone gives (70,20,20) with alpha 204; red count 30 gives
                // 320, so green and blue become 85 and red is clamped to 255.
                R0 = R0 + R1;
                G0 = G0 + G1;
                B0 = B0 + B1;
                A0 = A0 + A1;

                val = stat[base + i + 2] * 10;
                if (val == 0)
                    A2 = val = R2 = G2 = B2 = 0;
                else {
                    B2 = val + 20;
                    A2 = 255;
                    if (B2 > 255)
                        R2 = G2 = (B2 + 20 - 255);
                    else
                        R2 = G2 = 20;
                    if (R2 > 255)
                        R2 = 255;
                    if (G2 > 255)
                        G2 = 255;
                    if (B2 > 255)
                        B2 = 255;

                }

                R0 = R0 + R2;
                G0 = G0 + G2;
                B0 = B0 + B2;
                A0 = (A0 + A2);
                if (R0 > 255) R0 = 255;
                if (G0 > 255) G0 = 255;
                if (B0 > 255) B0 = 255;
                if (A0 > 255) A0 = 255;

                mPixels[(height - j - 1) * width + k] = Color.argb((int) (0.8f * A0), R0, G0, B0);

            }
        }
        mBitmapWaveformComposite.setPixels(mPixels, 0, width, 0, 0, width, height);
        Rect src = new Rect(0, 0, mBitmapWaveformComposite.getWidth(), mBitmapWaveformComposite.getHeight());
        Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformComposite, src, dst, p);
    }

    /**
     * ByteBuffer form of the composite waveform: little-endian ints addressed in bytes, with sizes
     * in the last 8 bytes.
     */
    public void drawWaveformComposite(Canvas canvas, ByteBuffer stat) {
        stat.order(ByteOrder.LITTLE_ENDIAN);
        int width = stat.getInt(stat.capacity() - 8);
        int height = stat.getInt(stat.capacity() - 4);
        if (mBitmapWaveformComposite == null || mBitmapWaveformComposite.getWidth() != width || mBitmapWaveformComposite.getHeight() != height) {
            mBitmapWaveformComposite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (mPixels == null || mPixels.length < 3 * width * height) {
            mPixels = new int[3 * width * height];
        }

        int len = width * 3;

        for (int j = 0; j < height; j++) {
            int base = j * len * 4;
            for (int i = 0, k = 0; k < width; i += 3, ++k) {
                int R0, G0, B0, A0, R1, G1, B1, A1, R2, G2, B2, A2;
                int val = stat.getInt(base + i * 4) * 10;
                if (val == 0) {
                    A0 = val = R0 = G0 = B0 = 0;
                } else {
                    A0 = 255;
                    R0 = val + 20;
                    if (R0 > 255)
                        G0 = B0 = (R0 + 20 - 255);
                    else
                        G0 = B0 = 20;
                    if (R0 > 255)
                        R0 = 255;
                    if (G0 > 255)
                        G0 = 255;
                    if (B0 > 255)
                        B0 = 255;

                }
                val = stat.getInt(base + (i + 1) * 4) * 10;
                if (val == 0) {
                    A1 = val = R1 = G1 = B1 = 0;
                } else {
                    G1 = val + 20;
                    A1 = 255;
                    if (G1 > 255)
                        R1 = B1 = (G1 + 20 - 255);
                    else
                        R1 = B1 = 20;

                    if (R1 > 255)
                        R1 = 255;
                    if (G1 > 255)
                        G1 = 255;
                    if (B1 > 255)
                        B1 = 255;

                }
                R0 = R0 + R1;
                G0 = G0 + G1;
                B0 = B0 + B1;
                A0 += A1;

                val = stat.getInt(base + (i + 2) * 4) * 10;
                if (val == 0)
                    A2 = val = R2 = G2 = B2 = 0;
                else {
                    B2 = val + 20;
                    A2 = 255;
                    if (B2 > 255)
                        R2 = G2 = (B2 + 20 - 255);
                    else
                        R2 = G2 = 20;
                    if (R2 > 255)
                        R2 = 255;
                    if (G2 > 255)
                        G2 = 255;
                    if (B2 > 255)
                        B2 = 255;

                }

                R0 = R0 + R2;
                G0 = G0 + G2;
                B0 = B0 + B2;
                A0 = A0 + A2;
                if (R0 > 255) R0 = 255;
                if (G0 > 255) G0 = 255;
                if (B0 > 255) B0 = 255;
                if (A0 > 255) A0 = 255;

                mPixels[(height - j - 1) * width + k] = Color.argb((int) (0.8f * A0), R0, G0, B0);

            }
        }
        mBitmapWaveformComposite.setPixels(mPixels, 0, width, 0, 0, width, height);
        Rect src = new Rect(0, 0, mBitmapWaveformComposite.getWidth(), mBitmapWaveformComposite.getHeight());
        Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(mBitmapWaveformComposite, src, dst, p);
    }

    /**
     * 绘制
     */

    public void doDraw(Canvas canvas, int statisticsStatus, int bufferId) {
        //画之前先创建坐标点数组显存
        if (mPointsCoords == null)
            mPointsCoords = new float[256 * 2];
        // Point arrays are allocated lazily here because releaseMemory drops them when painting
        // stops.
        if (mPoints == null)
            mPoints = new Point[258];
        //先将背景透明，图层清空
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //背景透明

        // The CLEAR pass wipes the previous frame to full transparency; the fill then lays a
        // half-transparent black backdrop.
        canvas.drawColor(Color.argb(125, 0, 0, 0));
        int width = canvas.getWidth(); //画布宽
        float height = canvas.getHeight(); //画布高度
        int echar = 10;

        // Ten horizontal lines at i*height/10 from the top edge down to 90% of the height; the
        // sixth line (i == 5, the vertical middle) is dashed 20 on, 7 off.
        float vstep = height / echar;

        Paint sPaint = new Paint();
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setARGB(204, 255, 97, 0);
        sPaint.setStrokeWidth(2);

        for (int i = 0; i < echar; ++i) {
            float y = i * vstep;
            if (y > height)
                y = height;
            float x = width;
            if (i == 5) {
                PathEffect effect = new DashPathEffect(new float[]{20, 7}, 0);
                sPaint.setPathEffect(effect);
            } else
                sPaint.setPathEffect(null);

            canvas.drawLine(0, y, x, y, sPaint);
        }

        // Buffer id 0 selects the first buffer and any other id the second, in the format matching
        // the current layer type.
        if (mStatLayerType == STAT_FROM_NATIVE) {
            ByteBuffer stat;
            if (bufferId == 0)
                stat = mByteBuffer;
            else
                stat = mByteBuffer2;
            if (statisticsStatus == STATISTICS_STATUS_HISTOGRAM) //直方图
                drawHist(canvas, stat);
            else if (statisticsStatus == STATISTICS_STATUS_WAVEFORM_RGB) {  //RGB波形图
                drawWaveformSingle(canvas, stat);
            } else if (statisticsStatus == STATISTICS_STATUS_WAVEFORM_COMPOSITE) { //合成波形图
                drawWaveformComposite(canvas, stat);
            }
        } else if (mStatLayerType == STAT_FROM_JAVA) {
            int[] stat;
            if (bufferId == 0)
                stat = mStatBuffer;
            else
                stat = mStatBuffer2;
            if (statisticsStatus == STATISTICS_STATUS_HISTOGRAM) //直方图
                drawHist(canvas, stat);
            else if (statisticsStatus == STATISTICS_STATUS_WAVEFORM_RGB) {  //RGB波形图
                drawWaveformSingle(canvas, stat);
            } else if (statisticsStatus == STATISTICS_STATUS_WAVEFORM_COMPOSITE) { //合成波形图
                drawWaveformComposite(canvas, stat);
            }
        }
    }

    /**
     * Runs on the drawing thread, like every user of these caches. All of them are recreated on
     * demand by doDraw and the waveform methods if painting restarts.
     */
    public void releaseMemory() {
        mPoints = null;
        mPointsCoords = null;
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
        if (msg.what != MESSAGE_DRAW) {
            return false;
        }
        Bundle b = msg.getData();
        int statisticsStatus = b.getInt(STATISTICS_STATUS);
        int bufferId = b.getInt(BUFFER_ID);
        boolean isNullData = b.getBoolean(IS_NULL_DATA);
        // The request for the other buffer goes out before drawing, so the next statistics pass
        // overlaps this draw. A frame with no data still triggers the request and keeps the loop
        // alive. Buffer ids other than 0 and 1 request nothing.
        if (mNeedStatisticsPaint) {
            // 请求另一个buffer的统计
            if (bufferId == 0)
                startStatistics(1);
            else if (bufferId == 1)
                startStatistics(0);
            if (isNullData) //视频数据为空
                return true;
            if (mSurfaceCreated)
                try {
                    // The canvas is always posted back in finally. Any exception from locking or
                    // drawing is caught, so only that frame is lost.
                    Canvas canvas = getHolder().lockCanvas();
                    try {
                        if (canvas != null) {
                            doDraw(canvas, statisticsStatus, bufferId);
                        }
                    } finally {
                        getHolder().unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {

                }
        } else {
            // Painting has stopped, so the caches are dropped and no further statistics request is
            // issued.
            releaseMemory();
        }
        return true;
    }
}
