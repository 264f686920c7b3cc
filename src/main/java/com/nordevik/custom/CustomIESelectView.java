/*
 * Draws a draggable selection marker: a red dot with a white rim and a large white outline circle,
 * both centred on one point that stays inside a bound rectangle. setBound must come first, because
 * its width and height convert the ratio-based centre in setCenter and the radius ratio in shown
 * into pixels. Until setBound runs, the bound is an all-zero Rect, so every ratio maps to the view
 * origin and the radius to zero. Nothing is drawn until shown is called, and drawing stops after
 * dismiss. A drag starts only when ACTION_DOWN lands within 50 pixels of the centre while showing;
 * each later move clamps the touch to the bound, moves the centre there and reports it to the
 * listener as fractions of the bound size.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.nordevik.eserials.R;

public class CustomIESelectView extends View {
    private final static String TAG = CustomIESelectView.class.getName();
    /**
     * Sizes are raw pixels, with no density scaling.
     */
    private final static int CIRCLE_STROKE_WIDTH = 6;
    private final static int CIRCLE_BIG_RADIUS = 300;
    private final static int CIRCLE_SMALL_RADIUS = 35;
    private final static int CIRCLE_SMALLER_RADIUS = 30;
    private Paint mCirclePaint, mCenterPaint;
    /**
     * Stays at 300 px until shown replaces it with a radius derived from the bound width.
     */
    private float mRadius = CIRCLE_BIG_RADIUS;
    private Rect mBoundRect;
    /**
     * Centre in view pixels, not ratios; setCenter and moveAction convert between the two.
     */
    private PointF mCenterPointF;

    private boolean isShowing;
    /**
     * Cached bound size, used as the divisor and multiplier for ratio conversions.
     */
    private int mWidth, mHeight;
    private Context mContext;
    private OnCenterPointMoveListener mListener;
    public interface OnCenterPointMoveListener {
        void onMove(float R_x, float R_y);
    }

    public CustomIESelectView(Context context) {
        super(context);
        init(context);
    }

    public CustomIESelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomIESelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        this.mContext = context;
        isShowing = false;

        mBoundRect = new Rect();
        mCenterPointF = new PointF();
        mCirclePaint = new Paint();
        calcStatusBar();
        mCirclePaint.setColor(ContextCompat.getColor(mContext, R.color.White));
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);

        mCenterPaint = new Paint();
        mCenterPaint.setStyle(Paint.Style.FILL);
        mCenterPaint.setColor(ContextCompat.getColor(mContext, R.color.RedHomeCircle));
        mCenterPaint.setAntiAlias(true);
        mCenterPaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
    }

    /**
     * Reads the platform status_bar_height dimension in pixels and returns 0 when the resource id
     * is not found.
     */
    private float calcStatusBar() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            return getResources().getDimensionPixelSize(resourceId) ;
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(isShowing) {
            // The white disc of radius 35 is drawn filled, then the red disc of radius 30 on top,
            // leaving a 5 px white rim.
            mCirclePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mCenterPointF.x, mCenterPointF.y, CIRCLE_SMALL_RADIUS, mCirclePaint);
            canvas.drawCircle(mCenterPointF.x, mCenterPointF.y, CIRCLE_SMALLER_RADIUS, mCenterPaint);

            // Switching back to STROKE makes the big circle an outline and leaves the shared paint
            // as init set it for the next frame.
            mCirclePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mCenterPointF.x, mCenterPointF.y, mRadius, mCirclePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX(),
                y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture so that MOVE events keep arriving; returning
                // false drops the rest of that gesture.
                return touchCenter(x, y) && isShowing;
            case MotionEvent.ACTION_MOVE:
                if(isShowing){
                    moveAction(x, y);
                    invalidate();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    private void moveAction(float x, float y) {
        // Clamps the touch to the bound, e.g. bound (100,200,500,600) with x=550 gives left=500,
        // so R_x = (500-100)/400 = 1.0.
        float left = Math.min(mBoundRect.right, Math.max(mBoundRect.left, x));
        float top = Math.min(mBoundRect.bottom, Math.max(mBoundRect.top, y));

        float R_x = (left - mBoundRect.left) * 1.0f / mWidth,
                R_y = (top - mBoundRect.top) * 1.0f / mHeight;
        mCenterPointF.set(left, top);
        if(mListener != null){
            mListener.onMove(R_x, R_y);
        }
    }

    /**
     * 触摸中心
     */
    private boolean touchCenter(float x, float y) {
        PointF temp = new PointF(x, y);
        // distanceF truncates to int, so 50.7 px counts as 50 and is rejected, while 49.9 counts
        // as 49 and is accepted.
        return distanceF(mCenterPointF, temp) < 50;
    }

    private int distanceF(PointF p1, PointF p2) {
        float delX = p2.x - p1.x;
        float delY = p2.y - p1.y;
        return (int) Math.sqrt(delX * delX + delY * delY);
    }

    /**
     * 设置描画的边界范围
     */
    public void setBound(Rect boundRect){
        // Copies the caller's Rect so later changes to it do not move the bound; an existing
        // centre keeps its old pixel position.
        mBoundRect = new Rect(boundRect);
        mWidth = mBoundRect.width();
        mHeight = mBoundRect.height();
        invalidate();
    }

    /**
     * 开始描画 并且设置半径比例
     */
    public void shown(float rRadius){
        // Only the bound width is used, e.g. width 400 and rRadius 0.25 give a 100 px radius.
        this.mRadius = mWidth * 1.0f * rRadius;
        isShowing = true;
        invalidate();
    }

    /**
     * 隐藏
     */
    public void dismiss(){
        isShowing = false;
        invalidate();
    }

    /**
     * 设置中心坐标 注意：参数X、Y为比例 && 中心 && 坐标左上
     */
    public void setCenter(PointF pointF_R){
        // Inverse of moveAction, e.g. ratio (0.5,0.5) in bound (100,200,500,600) places the centre
        // at (300,400).
        float x = pointF_R.x * mWidth,
                y = pointF_R.y * mHeight;
        mCenterPointF.set(mBoundRect.left + x, mBoundRect.top + y);
        invalidate();
    }

    /**
     * 注册监听对象
     */
    public void setOnMoveCenterPointListener(OnCenterPointMoveListener listener){
        this.mListener = listener;
    }
}
