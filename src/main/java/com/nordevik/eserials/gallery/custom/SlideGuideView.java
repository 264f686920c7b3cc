/*
 * A full-screen overlay that darkens the screen above and below a highlighted rectangle, outlines
 * that rectangle in red, and slides a white circle leftwards across it as a swipe hint. onDraw
 * posts mAnim while mNeedStartAnimating is set. Each run moves the circle 14px, reports progress
 * to the listener and reschedules itself until the circle leaves the range set by
 * calculateCircleRange. After that, at most ANIMATION_DISPLAY_MAX_TIME times, it calls onRestart
 * and then resets the circle, which re-arms the next draw. All callbacks go through one
 * main-looper Handler.
 */
package com.nordevik.eserials.gallery.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.nordevik.utils.DisplayUtils;

public class SlideGuideView extends View {

    private final static String TAG = SlideGuideView.class.getName();
    private static final int CIRCLE_RADIUS_DP = 30;
    /**
     * With 1, the sweep plays twice: mDisplayTime goes 0 to 1 after the first sweep, and 1 < 1
     * stops any later restart.
     */
    private static final int ANIMATION_DISPLAY_MAX_TIME = 1;
    private Context mContext;

    private Rect mSlideRect;
    private int mPosition;

    private Point mCirclePoint;
    private Paint mBgPaint;
    private int mWidth;
    private int mHeight;
    private int mBackGroundColor;

    private int mCircleColor;
    private int mCircleRadius;
    private Paint mCirclePaint;
    private int mCirclePointMax;
    private int mCirclePointMin;
    /**
     * Cleared by the first mAnim run, so the invalidate calls made during the sweep do not post
     * extra copies of mAnim.
     */
    private boolean mNeedStartAnimating;
    private int mDisplayTime;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnAutoScrollListener {
        /**
         * offsetX is the distance the circle has travelled from mCirclePointMax, growing by 14 per
         * step.
         */
        void onAutoScroll(int pos, float offsetX);
        void onRestart();
    }

    private OnAutoScrollListener mAutoScrollListener;

    public SlideGuideView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SlideGuideView(Context context, AttributeSet attrs) {
        this(context);
    }

    public SlideGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    private void init() {

        mDisplayTime = 0;

        // Pixel rectangle used until setSlideRect replaces it.
        mSlideRect = new Rect(0, 200,1080, 900);

        mCirclePoint = new Point();
        mNeedStartAnimating = true;
        // Must follow the creation of mCirclePoint, because calculateCircleRange writes into it.
        calculateCircleRange();

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        mBackGroundColor = Color.RED;
        mBgPaint = new Paint();
        mBgPaint.setAlpha(150);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(mBackGroundColor);

        mCircleColor = Color.WHITE;
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);
        // Converted again at each animation step, which undoes the zero radius set during a
        // restart.
        mCircleRadius = DisplayUtils.dp2px(CIRCLE_RADIUS_DP, mContext);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background goes first so the circle paints over it.
        drawBg(canvas, mSlideRect);

        canvas.drawCircle(mCirclePoint.x, mCirclePoint.y, mCircleRadius, mCirclePaint);

        if (mNeedStartAnimating) {
            // Posting rather than calling run() directly lets the current draw finish before the
            // first step.
            mHandler.post(mAnim);
        }
    }

    private void drawBg(Canvas canvas, Rect bgRect) {

        // Only these two bands are darkened, so the slide rectangle stays clear.
        Rect topHalf = new Rect(0, 0, mWidth, mSlideRect.top);
        Rect bottomHalf = new Rect(0, mSlideRect.bottom, mWidth, mHeight);

        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(Color.BLACK);
        // setAlpha comes after setColor because setColor replaces the alpha.
        mBgPaint.setAlpha(215);
        canvas.drawRect(topHalf, mBgPaint);
        canvas.drawRect(bottomHalf, mBgPaint);

        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(6);
        mBgPaint.setColor(Color.RED);
        mBgPaint.setAlpha(255);
        // The sides and bottom are inset by 3, half the 6px stroke, so the centred stroke stays
        // inside the rectangle.
        canvas.drawRect(new Rect(mSlideRect.left + 3, mSlideRect.top, mSlideRect.right - 3, mSlideRect.bottom - 3), mBgPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Always takes the display size and ignores the parent's measure specs.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        // Puts the circle back at the right end; the slide rectangle itself is unchanged.
        calculateCircleRange();
        invalidate();
    }


    // Moves the circle leftwards frame by frame, then schedules a restart of the guide
    private Runnable mAnim = new Runnable() {
        @Override
        public void run() {

            mNeedStartAnimating = false;

            mCircleRadius = DisplayUtils.dp2px(CIRCLE_RADIUS_DP, mContext);
            // With the default rect, min=270 and max=810; after 39 steps of 14 the circle reaches
            // 264, fails x > 270 and falls to the else branch.
            if (mCirclePoint.x > mCirclePointMin && mCirclePoint.x <= mCirclePointMax) {
                mCirclePoint.set(mCirclePoint.x - 14, mCirclePoint.y);
                if (mAutoScrollListener != null) {
                    mAutoScrollListener.onAutoScroll(mPosition, mCirclePointMax - mCirclePoint.x);
                }
                invalidate();
                // 16ms gives roughly one step per frame at 60fps.
                mHandler.postDelayed(mAnim, 16);
            } else {
                if (mDisplayTime < ANIMATION_DISPLAY_MAX_TIME) {
                    mDisplayTime++;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The circle is hidden and onRestart called only when a listener is
                            // set.
                            if (mAutoScrollListener != null) {
                                mNeedStartAnimating = false;
                                mCircleRadius = 0;
                                invalidate();
                                mAutoScrollListener.onRestart();
                            }
                        }
                    }, 600);

                    // Fires 400ms after the restart callback; the reset point passes the range
                    // check, so the next onDraw posts mAnim again.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mNeedStartAnimating = true;
                            mCirclePoint.set(mCirclePointMax, mSlideRect.centerY());
                            invalidate();
                        }
                    }, 1000);

                }
            }

        }
    };

    private void calculateCircleRange() {
        // The circle travels through the middle half of the rectangle's width.
        mCirclePointMin = mSlideRect.left + mSlideRect.width() / 4;
        mCirclePointMax = mSlideRect.right - mSlideRect.width() / 4;
        mCirclePoint.set(mCirclePointMax, mSlideRect.centerY());
    }

    public void setSlideRect(Rect rect) {
        // Copies into the existing Rect and returns the circle to its start, but does not restart
        // a finished sweep.
        mSlideRect.set(rect);
        calculateCircleRange();
        invalidate();
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setAutoOnScrollListener(OnAutoScrollListener listener) {
        mAutoScrollListener = listener;
    }


}
