/*
 * Draws a crop-style overlay for an image editor: a translucent frame and a three-by-three guide
 * grid over the image's visible bounds, plus a dark fill over the rest of the view. setImgPosition
 * supplies the image's source rect and pixel size, and calcImgBoundRect fits that into the screen
 * area left after margins, status bar and bottom bar, storing the result in mImgBoundRect. The
 * drawing, rotation and scale methods all read that one shared rect, so it stays empty until
 * setImgPosition has run. Touches are consumed, their down position is recorded, and each one
 * triggers a redraw.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nordevik.eserials.R;

import java.util.ArrayList;

public class CustomIEImageRotationView extends View {

    private static final String TAG = CustomIEImageRotationView.class.getName();

    /**
     * The frame stroke width is also the inset at which grid lines start and stop, so the grid
     * lines end inside the frame instead of crossing it.
     */
    private static final int VIEW_FRAME_STROKE_WIDTH_PX = 6;
    private static final int VIEW_GRID_WHITE = Color.WHITE;
    private static final int VIEW_GRID_STROKE_WIDTH_PX = 3;
    /**
     * Two lines in each direction split the image bound into three cells per axis, which gives the
     * nine-cell grid.
     */
    private static final int VIEW_GRID_LINE_NUMBER = 2;

    private Context mContext;


    private float mStateBarHeight;//状态栏高度
    private float mBottomBarHeight; //底部bar高度
    private int mMaxMargin; //4个角距四边的距离
    private DisplayMetrics mMetrics;
    private Configuration mConfig;
    private float mDisplayWidth; //屏幕宽度减去两侧边距后的宽度
    private float mDisplayHeight; //屏幕高度减去状态栏、底部bar及上下边距后的高度

    private Paint mFramePaint;//绘制图片边框
    private Paint mBgPaint;//绘制图片以外区域的背景
    private Paint mGridPaint;//绘制九宫格线
    /**
     * Set in setImgPosition by reference assignment, so later changes to the caller's Rect are
     * seen here on the next calcImgBoundRect.
     */
    private Rect mSrcRect;//图片原始区域
    /**
     * Shared by onDraw, drawGrid, calcRemainArea, rotationImgBound, getScale and getImgRect; it is
     * empty until setImgPosition runs.
     */
    private Rect mImgBoundRect;//图片真实能显示出来的区域
    private Rect mDisplayRect; //界面可显示的区域(上部StateBar； 底部OperationBar)
    private int mOriginalWidth;
    private int mOriginalHeight;


    private float mTouchDownRawX;
    private float mTouchDownRawY;
    /**
     * Holds the raw screen position of the last ACTION_DOWN.
     */
    private PointF mLastPointF;
    private OnClickListener mClickListener;
    private float mRotation;

    public CustomIEImageRotationView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public CustomIEImageRotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public CustomIEImageRotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }






    /**
     * Builds the paints and computes the available display size once from the current resources.
     * mBgPaint dims the area outside the image, and mFramePaint and mGridPaint draw white lines
     * over it.
     */
    private void initView() {


        mImgBoundRect = new Rect();
        mLastPointF = new PointF();
        mConfig = mContext.getResources().getConfiguration();
        mMaxMargin = mContext.getResources().getDimensionPixelSize(R.dimen.image_edit_icon_margin_bottom);


        mDisplayRect = new Rect();
        // Resets the View's own rotation to zero.
        setRotation(0);


        mFramePaint = new Paint();
        mFramePaint.setColor(VIEW_GRID_WHITE);
        mFramePaint.setAlpha(80);
        mFramePaint.setStrokeWidth(VIEW_FRAME_STROKE_WIDTH_PX);
        mFramePaint.setStyle(Paint.Style.STROKE);


        mBgPaint = new Paint();
        mBgPaint.setColor(Color.BLACK);
        mBgPaint.setAlpha(100);
        mBgPaint.setStyle(Paint.Style.FILL);


        mGridPaint = new Paint();
        mGridPaint.setStrokeWidth(VIEW_GRID_STROKE_WIDTH_PX);
        mGridPaint.setStyle(Paint.Style.FILL);


        // 初始化位置参数
        mMetrics = mContext.getResources().getDisplayMetrics();
        mBottomBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.image_edit_detail_bar_height);

        mStateBarHeight = calcStatusBar();

        mConfig = mContext.getResources().getConfiguration();
        // Both orientation branches use the same formulas, and widthPixels and heightPixels
        // already reflect the current orientation. For an orientation that is neither portrait nor
        // landscape, both sizes stay 0. Example: 1080x2340 screen, margin 40, status bar 63,
        // bottom bar 150 gives a width of 1000 and a height of 2340-150-63-80 = 2047.
        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mBottomBarHeight - mStateBarHeight - mMaxMargin - mMaxMargin;

        } else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mStateBarHeight - mBottomBarHeight - mMaxMargin - mMaxMargin;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rect is inset by 3 on each side because a stroke is centered on its path. A 6 px
        // stroke on an inset-3 edge then covers exactly from the bound's edge to 6 px inside it.
        if(mImgBoundRect != null){
            int line_width = 3;
            Rect rect = new Rect(mImgBoundRect.left+line_width,
                    mImgBoundRect.top +line_width,
                    mImgBoundRect.right-line_width,
                    mImgBoundRect.bottom - line_width);
            canvas.drawRect(rect,mFramePaint);
        }

        // The grid is drawn before the background fill. The fill only covers rectangles outside
        // the image bound, so the order does not hide the grid.
        drawGrid(canvas);
        drawBg(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 这个使用getActionMasked()的方式     在多点触控的情况下，就是其中一个点动作的变化，使用getAction就有点捉襟见肘了
        int action = event.getActionMasked();
        float x = event.getRawX();
        float y = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "onTouchEvent: ACTION_DOWN");

                mTouchDownRawX = x;
                mTouchDownRawY = y;
                mLastPointF.set(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "onTouchEvent: ACTION_MOVE");
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "onTouchEvent: ACTION_UP");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.i(TAG, "onTouchEvent: ACTION_CANCEL");
                break;
            default:

                break;

        }
        // Every event, including moves, forces a redraw, and returning true keeps the whole
        // gesture delivered to this view.
        invalidate();

        return true;
    }

    private void drawBg(Canvas canvas) {
        ArrayList<Rect> rectArrayList = calcRemainArea();

        for (int i = 0; i < rectArrayList.size(); i++) {
            canvas.drawRect(rectArrayList.get(i), mBgPaint);
        }
    }

    //返回图片上下左右剩余的区域
    private ArrayList<Rect> calcRemainArea() {
        ArrayList<Rect> rectArrayList = new ArrayList<>();

        // The global rect is in screen coordinates, including the status bar offset, while
        // mImgBoundRect comes from the caller's coordinates. The top edge is then moved up by the
        // status bar height so the two line up.
        getGlobalVisibleRect(mDisplayRect);//获取view相对于屏幕的坐标（包括StatuBar）

        //上边界挪动一个StatuBar的高度，获取图片除去上下左右的剩余内容区域
        mDisplayRect.set(mDisplayRect.left, (int) (mDisplayRect.top - mStateBarHeight),
                mDisplayRect.right, mDisplayRect.bottom);

        if (mDisplayRect.contains(mImgBoundRect)) {

            Rect rec = null;

            if ((mImgBoundRect.left > mDisplayRect.left) && (mImgBoundRect.top > mDisplayRect.top)) {
                //图片左上角区域
                rec = new Rect();
                rec.set(mDisplayRect.left, mDisplayRect.top, mImgBoundRect.left, mImgBoundRect.top);
                rectArrayList.add(rec);
            }

            if ((mImgBoundRect.top > mDisplayRect.top)) {
                //图片正上方区域
                rec = new Rect();
                rec.set(mImgBoundRect.left, mDisplayRect.top, mImgBoundRect.right, mImgBoundRect.top);
                rectArrayList.add(rec);
            }

            if ((mImgBoundRect.top > mDisplayRect.top) && (mDisplayRect.right > mImgBoundRect.right)) {
                //图片右上角区域
                rec = new Rect();
                rec.set(mImgBoundRect.right, mDisplayRect.top, mDisplayRect.right, mImgBoundRect.top);
                rectArrayList.add(rec);
            }

            if (mImgBoundRect.left > mDisplayRect.left) {
                //图片左边区域
                rec = new Rect();
                rec.set(mDisplayRect.left, mImgBoundRect.top, mImgBoundRect.left, mImgBoundRect.bottom);
                rectArrayList.add(rec);
            }

            if (mImgBoundRect.right < mDisplayRect.right) {
                //图片右边区域
                rec = new Rect();
                rec.set(mImgBoundRect.right, mImgBoundRect.top, mDisplayRect.right, mImgBoundRect.bottom);
                rectArrayList.add(rec);
            }

            if ((mImgBoundRect.left > mDisplayRect.left) && (mImgBoundRect.bottom < mDisplayRect.bottom)) {
                //图片左下角区域
                rec = new Rect();
                rec.set(mDisplayRect.left, mImgBoundRect.bottom, mImgBoundRect.left, mDisplayRect.bottom);
                rectArrayList.add(rec);
            }

            if (mImgBoundRect.bottom < mDisplayRect.bottom) {
                //图片正下方区域
                rec = new Rect();
                rec.set(mImgBoundRect.left, mImgBoundRect.bottom, mImgBoundRect.right, mDisplayRect.bottom);
                rectArrayList.add(rec);
            }

            if ((mImgBoundRect.right < mDisplayRect.right) && (mImgBoundRect.bottom < mDisplayRect.bottom)) {
                //图片右下角区域
                rec = new Rect();
                rec.set(mImgBoundRect.right, mImgBoundRect.bottom, mDisplayRect.right, mDisplayRect.bottom);
                rectArrayList.add(rec);
            }
        } else {
            // This adds the mDisplayRect field itself, not a copy; it is rewritten on the next
            // call.
            rectArrayList.add(mDisplayRect);
        }
        return rectArrayList;
    }

    //返回状态栏高度
    private float calcStatusBar() {
        // getIdentifier returns 0 when the platform has no such dimen, and the status bar height
        // then counts as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (0 < resourceId) {
            return getResources().getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }


    // 九宫格刻度线
    private void drawGrid(Canvas canvas) {
        // Color and alpha are set on every draw because setColor also resets alpha.
        mGridPaint.setColor(VIEW_GRID_WHITE);
        mGridPaint.setAlpha(90);

        int w = mImgBoundRect.width();
        int h = mImgBoundRect.height();

        float cellWidth = w * 1.0f / (VIEW_GRID_LINE_NUMBER + 1);//单元格的宽
        float cellHeight = h * 1.0f / (VIEW_GRID_LINE_NUMBER + 1);//单元格的高

        canvas.drawLines(
                new float[] {
                        mImgBoundRect.left + cellWidth, mImgBoundRect.top + VIEW_FRAME_STROKE_WIDTH_PX,
                        mImgBoundRect.left + cellWidth,
                        mImgBoundRect.bottom - VIEW_FRAME_STROKE_WIDTH_PX }, mGridPaint);

        canvas.drawLines(
                new float[] {
                        mImgBoundRect.right - cellWidth, mImgBoundRect.top + VIEW_FRAME_STROKE_WIDTH_PX,
                        mImgBoundRect.right - cellWidth,
                        mImgBoundRect.bottom - VIEW_FRAME_STROKE_WIDTH_PX }, mGridPaint);

        canvas.drawLines(
                new float[] {
                        mImgBoundRect.left + VIEW_FRAME_STROKE_WIDTH_PX, mImgBoundRect.top + cellHeight,
                        mImgBoundRect.right - VIEW_FRAME_STROKE_WIDTH_PX, mImgBoundRect.top + cellHeight }, mGridPaint);

        canvas.drawLines(
                new float[] {
                        mImgBoundRect.left + VIEW_FRAME_STROKE_WIDTH_PX, mImgBoundRect.bottom - cellHeight,
                        mImgBoundRect.right - VIEW_FRAME_STROKE_WIDTH_PX,
                        mImgBoundRect.bottom - cellHeight }, mGridPaint);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Shrinks the source rect on one axis so it matches the aspect of the image scaled to fit
     * mDisplayWidth x mDisplayHeight. An image that fits on both axes keeps the source rect
     * unchanged. When one axis overflows, the overflowing axis sets the scale, and half the
     * leftover display space on the other axis is cut from each side. Nothing happens while
     * mSrcRect is null.
     */
    private void calcImgBoundRect() {
        if (mSrcRect != null) {
            int srcLeft = mSrcRect.left;
            int srcTop = mSrcRect.top;
            int srcRight = mSrcRect.right;
            int srcBottom = mSrcRect.bottom;

            if ((mOriginalWidth <= mDisplayWidth) && (mOriginalHeight <= mDisplayHeight)) {
                mImgBoundRect.set(srcLeft, srcTop, srcRight, srcBottom);

            } else if ((mOriginalWidth <= mDisplayWidth) && (mOriginalHeight > mDisplayHeight)) {

                //此情形下还应该考虑缩小比例
                double scaleY = (mOriginalHeight * 1.0) / (1.0 * mDisplayHeight);//相对mDisplayHeight,高度缩小的比例
                // Example: 800x1200 image, display 1000x1000. The scale is 1.2, 800/1.2 ≈ 666.7,
                // so about 166 px is cut from each side.
                int widthCutHalf = (int) ((mDisplayWidth - mOriginalWidth / scaleY) / 2); //缩小后宽度裁剪掉的一半宽度；
                mImgBoundRect.set(srcLeft + widthCutHalf, srcTop, srcRight - widthCutHalf, srcBottom);

            } else if ((mOriginalWidth > mDisplayWidth) && (mOriginalHeight <= mDisplayHeight)) {

                //此情形下还应该考虑缩小比例
                double scaleX = (mOriginalWidth * 1.0) / (1.0 * mDisplayWidth);//相对mDisplayWidth,宽度缩小的比例
                // Example: 1200x600 image, display 1000x1000. scaleX is 1.2, 600/1.2 = 500, so 250
                // is cut from top and bottom.
                int heightCutHalf = (int) ((mDisplayHeight - mOriginalHeight / scaleX) / 2); //缩小后高度一半的裁剪掉的高度；
                mImgBoundRect.set(srcLeft, srcTop + heightCutHalf, srcRight, srcBottom - heightCutHalf);

            } else if ((mOriginalWidth > mDisplayWidth) && (mOriginalHeight > mDisplayHeight)) {
                //此时需要比较宽度跟高度比例

                double widthScale = (mOriginalWidth * 1.0) / (1.0 * mDisplayWidth);
                double heightScale = (mOriginalHeight * 1.0) / (1.0 * mDisplayHeight);

                // The larger ratio wins so the whole image fits. Example: 2000x1500 on 1000x1000
                // gives widthScale 2 and heightScale 1.5. Scaling by width gives a height of 750,
                // so 125 is cut from top and bottom.
                if (widthScale > heightScale) {
                    //按宽度比例缩放，显示高度与缩放后图片高度差值的一半
                    int heightCutHalf = (int) ((mDisplayHeight - mOriginalHeight / widthScale) / 2);
                    mImgBoundRect.set(srcLeft, srcTop + heightCutHalf, srcRight, srcBottom - heightCutHalf);

                } else {
                    //按高度比例缩放，显示宽度与缩放后图片宽度差值的一半
                    int widthCutHalf = (int) ((mDisplayWidth - mOriginalWidth / heightScale) / 2);
                    mImgBoundRect.set(srcLeft + widthCutHalf, srcTop, srcRight - widthCutHalf, srcBottom);
                }
            } else {
                mImgBoundRect.set(srcLeft, srcTop, srcRight, srcBottom);
            }
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 检测屏幕的方向：纵向或横向
        this.mConfig = newConfig;

        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mBottomBarHeight - mStateBarHeight - mMaxMargin - mMaxMargin;
        } else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mStateBarHeight - mBottomBarHeight - mMaxMargin - mMaxMargin;
        }
    }

    // 外接设置图片位置
    public void setImgPosition(int originalWidth, int originalHeight, Rect rect) {
        mSrcRect = rect;
        mOriginalWidth = originalWidth;
        mOriginalHeight = originalHeight;

        calcImgBoundRect();
        invalidate();
    }

    /**
     * Swaps the bound's width and height around its center, as for a quarter turn. Example:
     * 400x300 centered at (500,500) becomes (350,300,650,700), which is 300 wide and 400 tall.
     */
    public void rotationImgBound(){
        int centerX = mImgBoundRect.centerX();
        int centerY = mImgBoundRect.centerY();

        int imgBoundWidth = mImgBoundRect.width();
        int imgBoundHeight = mImgBoundRect.height();

        int widthIncre = (int) Math.rint(imgBoundWidth / 2);
        int heightDecre = (int) Math.rint(imgBoundHeight / 2);

        mImgBoundRect.set(centerX - heightDecre, centerY - widthIncre, centerX + heightDecre, centerY + widthIncre);

        invalidate();
    }

    //旋转时，计算box的缩放比例, 旋转角度应该是变换后的值
    public float getScale(float rotateAngle) {
        int width = mImgBoundRect.width();
        int height = mImgBoundRect.height();

        double radianAngle = (Math.abs(rotateAngle) * 2) * Math.PI / 360;

        //l = 短边/cos(arc) + (长边 - 短边*tan(arc)) * sin(arc)
        if (width >= height) {
            //按宽放大并旋转
            int longAfterScale = (int) (height / Math.cos(radianAngle)
                    + (width - height * Math.tan(radianAngle)) * Math.sin(radianAngle));
            // The int cast truncates the length before dividing, so the scale is slightly low by
            // under one pixel's share.
            return longAfterScale * 1.0f / height;
        } else {
            //按高放大并旋转
            int longAfterScale = (int) (width / Math.cos(radianAngle)
                    + (height - width * Math.tan(radianAngle)) * Math.sin(radianAngle));
            return longAfterScale * 1.0f / width;
        }
    }

    /**
     * Stores the listener in this view's own OnClickListener type, which shadows
     * View.OnClickListener inside this class.
     */
    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    public interface OnClickListener {
        void onClick();
    }

    /**
     * Returns the live field, so changes made by the caller alter what is drawn on the next
     * invalidate.
     */
    public Rect getImgRect(){
        return mImgBoundRect;
    }


}
