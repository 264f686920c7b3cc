/*
 * Turns one-finger drags into edits of a list of adjustable items, drawing two translucent
 * overlays on the view's canvas. Callers first supply two parallel lists of the same length: item
 * keys through setMiddleItemNameRes and value entries through setDefaultValue. onTouchEvent locks
 * each gesture to horizontal or vertical. A vertical drag scrolls a list panel whose fixed
 * highlighted band selects an item and reports it through onChangeItem. A horizontal drag changes
 * the selected item's value, writes it back into the entry list, shows a label and reports it
 * through onChangeValue. Geometry is recomputed by calculatePosition before invalidate, and both
 * overlays are hidden after ACTION_UP by delayed main-thread runnables.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nordevik.eserials.R;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.TunImageManager;

import java.util.ArrayList;
import java.util.List;

public class CustomIEScrollEditView extends View {
    private static final String TAG = "CusScrollEditView";

    /**
     * TopView消失的延时时间
     */
    private static final int TOP_VIEW_DELAY_DISMISS = 200;
    /**
     * MiddleView消失的延时时间
     */
    private static final int MIDDLE_VIEW_DELAY_DISMISS = 100;
    /**
     * TopView背景圆角
     */
    private static final int TOP_VIEW_RECT_ROUND = 8;
    /**
     * 滑动模式
     */
    private static final int KEY_TOUCH_SLIDE_NONE = -1;
    /**
     * Once set by isHorizontalSlide or isVerticalSlide, the mode stays fixed until the next
     * ACTION_DOWN resets it to KEY_TOUCH_SLIDE_NONE.
     */
    private static final int KEY_TOUCH_SLIDE_HORIZONTAL = 1;
    private static final int KEY_TOUCH_SLIDE_VERTICAL = 2;
    /**
     * 水平滑动的最小有效像素 ： 水平滑动单位的最小像素值
     */
    private static final int KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS = 5;
    /**
     * 滑动速度 ： 变更的像素值
     */
    private static final int KEY_IMAGE_EDIT_SLIDE_HORIZONTAL_SPEED = 5;

    private OnConfigChangeListener mConfigListener;

    private Context mContext;
    /**
     * 默认值集合
     */
    private List<ValueEntity> mItemValueList;
    /**
     * 中间view的显示选项集合
     */
    private List<Integer> mItemNameList;
    /**
     * mCurrentItem: 选中的item Name，mTopViewValue: mTopView 值，也是选中Item的值
     */
    private int mCurrentItem, mTopViewValue;
    /**
     * 屏幕的宽度和高度
     */
    private float mDisplayWidth, mDisplayHeight, mActionBarHeight, mBottomBarHeight;
    /**
     * mShowMiddleView: 手指上下滑时为True
     * mShowTopView: 手指左右滑时为True
     */
    private boolean mFingerSlideUp, mShowTopView, mShowMiddleView;
    /**
     * mSlideStartY:手指按下的Y轴坐标，mSlideLastY:手指的最后一次Y轴坐标,mSlideDistanceY,手指滑动距离
     */
    private float mSlideStartY, mSlideLastY, mSlideDistanceY, mSlideLastX;
    /**
     * Holds one of the KEY_TOUCH_SLIDE_* constants.
     */
    private int mSlideMode;

    /*TOP*/
    private Paint mTopViewPaint, mTopViewContentPaint;
    private int mTopViewColor, mTopViewContentColor;
    private float mTopViewContentSize, mTopViewContentX, mTopViewContentY;
    private String mTopViewContent;
    private RectF mTopViewRectF;
    /*middle*/
    private Paint mMiddleViewPaint, mMiddleViewSelectTextPaint, mMiddleViewNormalTextPaint, mMiddleViewSelectItemPaint;
    private int mMiddleViewColor, mMiddleViewSelectColor, mMiddleViewSelectTextColor, mMiddleViewNormalTextColor;
    private float mMVSelectLeftTextX, mMVSelectLeftTextY, mMVSelectRightTextX, mMVSelectRightTextY, mMiddleViewWidth, mMiddleViewHeight, mMiddleViewTextSize;
    private RectF mMiddleViewRectF, mMiddleViewSelectRectF;

    private int mSelectItemPosition;//选中的位置
    /**
     * mSlideDistanceY is the total offset since ACTION_DOWN, so the row picked by
     * calculateSelectPosition is counted from this snapshot rather than from the current
     * selection.
     */
    private int mRootItemPosition;//手指按下时的位置

    private boolean mTopViewEnable;
    /**
     * Set by a second pointer and cleared only on the next ACTION_DOWN, so moves are ignored for
     * the rest of a multi-touch gesture.
     */
    private boolean mTouchTwoPoints;
    private PointF mTouchDownPoint;

    /**
     * Posts to the main looper, so the dismiss runnables run on the UI thread where invalidate is
     * allowed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public CustomIEScrollEditView(Context context) {
        super(context);
    }

    /**
     * This is the only constructor that calls init and calculatePosition, so the paints, lists and
     * geometry exist only when the view is built through it, for example when inflated from XML.
     */
    public CustomIEScrollEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        init();
        calculatePosition();

    }

    public CustomIEScrollEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    private void init() {
        mTopViewEnable = true;
        mShowTopView = false;
        mShowMiddleView = false;
        mSelectItemPosition = 0;
        // 127 is the midpoint of the 0..255 range that horizontalAction clamps to.
        mTopViewValue = 127;

        mTopViewRectF = new RectF();
        mMiddleViewRectF = new RectF();
        mMiddleViewSelectRectF = new RectF();
        mItemNameList = new ArrayList<>();
        mItemValueList = new ArrayList<>();
        mTopViewContent = new String();
        mMiddleViewWidth = getResources().getDimensionPixelSize(R.dimen.image_edit_cus_scroll_middle_width);

        // Until a list item is chosen, getKey reports the first entry of the tune set.
        mCurrentItem = ImageEditConfig.IMAGE_EDIT_TUNE_IMAGE_SET[0];
        mTopViewContentSize = getResources().getDimensionPixelSize(R.dimen.image_edit_cus_scroll_top_text_size);
        mMiddleViewTextSize = getResources().getDimensionPixelSize(R.dimen.image_edit_cus_scroll_middle_text_size);
        //color
        mTopViewColor = getResources().getColor(R.color.edit_scroll_background_transparent_black);
        mTopViewContentColor = getResources().getColor(R.color.White);

        mMiddleViewColor = getResources().getColor(R.color.edit_scroll_background_transparent_black);
        mMiddleViewSelectColor = getResources().getColor(R.color.edit_scroll_background_transparent_red);
        mMiddleViewNormalTextColor = getResources().getColor(R.color.edit_scroll_background_transparent_normal_white);
        mMiddleViewSelectTextColor = getResources().getColor(R.color.edit_scroll_background_transparent_select_white);

        mTopViewPaint = new Paint();
        mTopViewPaint.setAntiAlias(true);
        mTopViewPaint.setColor(mTopViewColor);
        mTopViewPaint.setStyle(Paint.Style.FILL);

        mTopViewContentPaint = new Paint();
        mTopViewContentPaint.setAntiAlias(true);
        mTopViewContentPaint.setStyle(Paint.Style.FILL);
        mTopViewContentPaint.setColor(mTopViewContentColor);
        mTopViewContentPaint.setTextSize(mTopViewContentSize);

        mMiddleViewPaint = new Paint();
        mMiddleViewPaint.setAntiAlias(true);
        mMiddleViewPaint.setStyle(Paint.Style.FILL);
        mMiddleViewPaint.setColor(mMiddleViewColor);

        mMiddleViewSelectItemPaint = new Paint();
        mMiddleViewSelectItemPaint.setAntiAlias(true);
        mMiddleViewSelectItemPaint.setStyle(Paint.Style.FILL);
        mMiddleViewSelectItemPaint.setColor(mMiddleViewSelectColor);

        mMiddleViewNormalTextPaint = new Paint();
        mMiddleViewNormalTextPaint.setAntiAlias(true);
        mMiddleViewNormalTextPaint.setStyle(Paint.Style.FILL);
        mMiddleViewNormalTextPaint.setColor(mMiddleViewNormalTextColor);
        mMiddleViewNormalTextPaint.setTextSize(mMiddleViewTextSize);

        mMiddleViewSelectTextPaint = new Paint();
        mMiddleViewSelectTextPaint.setAntiAlias(true);
        mMiddleViewSelectTextPaint.setStyle(Paint.Style.FILL);
        mMiddleViewSelectTextPaint.setColor(mMiddleViewSelectTextColor);
        mMiddleViewSelectTextPaint.setTextSize(mMiddleViewTextSize);
    }

    /**
     * 计算各个位置
     */
    private void calculatePosition() {

        // The same dimension is used for both bars. The action bar height offsets the top label,
        // and the bottom bar height is taken off the usable display height.
        mActionBarHeight = getResources().getDimension(R.dimen.image_edit_detail_bar_height);
        mBottomBarHeight = getResources().getDimension(R.dimen.image_edit_detail_bar_height);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Geometry comes from the screen's display metrics, not the view's own size, which matches
        // the raw screen coordinates used in onTouchEvent.
        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels - mBottomBarHeight;
        // Only one overlay is laid out at a time, and the list panel wins if both flags are set.
        if (mShowMiddleView) {
            calculateMiddleView();
        } else if (mShowTopView) {
            calculateTopView();
        }
    }

    /**
     * calculate Middle view position
     */
    private void calculateMiddleView() {

        // Order matters: the band is computed first because the text positions, the panel bounds
        // and the row arithmetic in calculateSelectPosition all use its height as the row height.
        calculateMiddleSelectRectF();
        calculateSelectText();
        calculateMiddleRectF();
        calculateSelectPosition();
    }

    /**
     * calculate top view position
     */
    private void calculateTopView() {

        float centerX = mDisplayWidth / 2.0f;
        float left, top, right, bottom;
        float width = calculateTextSize(mTopViewContent, mTopViewContentPaint);
        // measureText of the empty string created in init gives 0, so no label rectangle is built
        // before the first horizontal drag and the previous bounds are kept.
        if (width == 0) {
            return;
        }
        float horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.image_edit_cus_scroll_top_padding_left_right);
        Paint.FontMetrics fm = mTopViewContentPaint.getFontMetrics();
        float fontHeight = fm.bottom - fm.ascent;
        float verticalPadding = getResources().getDimensionPixelOffset(R.dimen.image_edit_cus_scroll_top_padding_top_bottom);
        int topMarginTop = getResources().getDimensionPixelSize(R.dimen.image_edit_cus_scroll_top_margin_top);
        // The rectangle is centred on half the display width and is as wide as the text plus
        // horizontal padding on both sides.
        left = centerX - (width + horizontalPadding + horizontalPadding) / 2.0f;
        top = mActionBarHeight + topMarginTop;
        right = centerX + (width + horizontalPadding + horizontalPadding) / 2.0f;
        bottom = mActionBarHeight + topMarginTop + (fontHeight + verticalPadding + verticalPadding);
        mTopViewRectF.set(left, top, right, bottom);
        //calculate the text position
        mTopViewContentX = centerX - width / 2.0f;
        // Adding a quarter of the font height to the vertical centre puts the baseline low enough
        // that the glyphs appear roughly centred in the box.
        mTopViewContentY = top + (bottom - top) / 2.0f + fontHeight / 4.0f;
    }

    private float calculateTextSize(String text, Paint paint) {
        float width;
        if (paint == null) {
            return 0;
        }
        width = paint.measureText(text);
        return width;
    }

    /**
     * 计算选中的位置
     */
    private void calculateSelectPosition() {

        // The row height equals the band height, and the drag distance is rounded to the nearest
        // whole row. Example with a 40px row: +90 gives 2 rows with a 10px remainder, below half a
        // row, so the new position is root − 2. −110 gives 2 rows with 30px left over, so the
        // position is root + 3. Dragging down therefore selects earlier items.
        float ivDrag = mMiddleViewSelectRectF.bottom - mMiddleViewSelectRectF.top;
        float distance = Math.abs(mSlideDistanceY);
        int mCount = (int) (distance / ivDrag);
        float mh = distance % ivDrag;
        int newPosition;
        if (mSlideDistanceY > 0) {
            newPosition = mh >= ivDrag / 2 ? mRootItemPosition - mCount - 1 : mRootItemPosition - mCount;
        } else {
            newPosition = mh >= ivDrag / 2 ? mRootItemPosition + mCount + 1 : mRootItemPosition + mCount;
        }

        // The comparison uses the unclamped index. Past either end it differs from the clamped
        // stored index, so the block runs again on each recalculation.
        if (newPosition != mSelectItemPosition) {
            mSelectItemPosition = newPosition;
            mSelectItemPosition = Math.max(0, Math.min(mItemNameList.size() - 1, mSelectItemPosition));
            mTopViewEnable = true;
            // The key, the shown value and the listener call are updated only when a listener is
            // set. Without one, only the index and the highlight change.
            if (mConfigListener != null) {
                mCurrentItem = mItemNameList.get(mSelectItemPosition);
                ValueEntity itemEntry = mItemValueList.get(mSelectItemPosition);
                mTopViewValue = itemEntry.value;
                mConfigListener.onChangeItem(mCurrentItem, TunImageManager.range(mTopViewValue, itemEntry.min, itemEntry.max));
            }
        }

    }

    private void calculateMiddleSelectRectF() {

        float left = (mDisplayWidth - mMiddleViewWidth) / 2.0f;
        // The band's top edge sits at 9/40 of the usable height, and the band is mMiddleViewWidth
        // wide, centred horizontally.
        float top = mDisplayHeight * 9.0f / 40.0f;
        //设置rect的高度为文字的高度+padding的两倍
        Paint.FontMetrics fm = mMiddleViewSelectTextPaint.getFontMetrics();
        float fontHeight = fm.bottom - fm.ascent;
        float padding = getResources().getDimensionPixelSize(R.dimen.image_edit_cus_scroll_middle_padding_bottom_top);
        float bottom = top + fontHeight + padding + padding;
        float right = mDisplayWidth - left;
        mMiddleViewSelectRectF.set(left, top, right, bottom);
    }

    private void calculateSelectText() {
        float selectViewHeight = mMiddleViewSelectRectF.bottom - mMiddleViewSelectRectF.top;
        Paint.FontMetrics fm = mMiddleViewSelectTextPaint.getFontMetrics();
        float fontHeight = fm.bottom - fm.ascent;
        int leftPadding = getResources().getDimensionPixelSize(R.dimen.image_edit_cus_scroll_middle_padding_left_right);
        mMVSelectLeftTextX = mMiddleViewSelectRectF.left + leftPadding;
        mMVSelectLeftTextY = mMiddleViewSelectRectF.top + selectViewHeight / 2.0f + fontHeight / 4.0f;
        mMVSelectRightTextX = mMiddleViewSelectRectF.right - leftPadding;
        mMVSelectRightTextY = mMVSelectLeftTextY;
    }

    private void calculateMiddleRectF() {

        float left = mMiddleViewSelectRectF.left;
        float right = mMiddleViewSelectRectF.right;
        float cirHeight = mMiddleViewSelectRectF.bottom - mMiddleViewSelectRectF.top;

        // The panel spans every row, placed so that the root item's row lines up with the band and
        // then shifted by the drag. Example: 40px rows, band top 200, root 2, five items, drag
        // +30: top = 200 − 80 + 30 = 150 and bottom = 240 + 80 + 30 = 350.
        float top = mMiddleViewSelectRectF.top - mRootItemPosition * cirHeight + mSlideDistanceY;
        float bottom = mMiddleViewSelectRectF.bottom + (mItemNameList.size() - mRootItemPosition - 1) * cirHeight + mSlideDistanceY;

        mMiddleViewHeight = bottom - top;

        // These clamps keep the band inside the panel. With drag +100 in the example above, top
        // would be 220, so it is pinned to 200 and bottom becomes 400. The first row cannot move
        // below the band, and the last row cannot move above it.
        if (top > mMiddleViewSelectRectF.top) {
            top = mMiddleViewSelectRectF.top;
            bottom = mMiddleViewSelectRectF.top + mMiddleViewHeight;
        } else if (bottom < mMiddleViewSelectRectF.bottom) {
            top = mMiddleViewSelectRectF.bottom - mMiddleViewHeight;
            bottom = mMiddleViewSelectRectF.bottom;
        }

        mMiddleViewRectF.set(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Geometry depends on display metrics and the overlay flags, not on the measured size, so
        // it is simply recomputed here.
        calculatePosition();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mTopViewEnable can hide the label even during a horizontal drag. calculateSelectPosition
        // turns it back on whenever the selected item changes.
        if (mShowTopView && mTopViewEnable) {
            drawTopView(canvas);
        }
        if (mShowMiddleView) {
            drawMiddleView(canvas);
        }
    }

    private void drawMiddleView(Canvas canvas) {
        canvas.drawRect(mMiddleViewRectF, mMiddleViewPaint);
        // The panel is drawn first and the band on top of it, and then the text is drawn over
        // both.
        canvas.drawRect(mMiddleViewSelectRectF, mMiddleViewSelectItemPaint);
        for (int i = 0; i < mItemNameList.size(); i++) {
            drawItemText(canvas, i);
        }
    }

    private void drawItemText(Canvas canvas, int position) {

        ValueEntity itemEntry;

        String nameStr = ImageEditConfig.getNameStrByKey(mContext, mItemNameList.get(position));
        itemEntry = mItemValueList.get(position);
        int valueInt = itemEntry.value;
        Log.i("CusScrollEditView", "drawItemText valueInt" + valueInt);
        String valuStr = TunImageManager.range(valueInt, itemEntry.min, itemEntry.max);
        // The width is measured with the selected paint for every row. Both text paints share
        // mMiddleViewTextSize, so subtracting it right-aligns the value at the band's right
        // padding.
        float width = mMiddleViewSelectTextPaint.measureText(valuStr);
        // The selected row is always drawn at the fixed band position. Other rows follow the
        // scrolled panel, offset by whole row heights from its top.
        if (mSelectItemPosition == position) {
            canvas.drawText(nameStr, mMVSelectLeftTextX, mMVSelectLeftTextY, mMiddleViewSelectTextPaint);
            canvas.drawText(valuStr, mMVSelectRightTextX - width, mMVSelectRightTextY, mMiddleViewSelectTextPaint);
        } else {
            float circleWH = mMiddleViewSelectRectF.bottom - mMiddleViewSelectRectF.top;
            float top = mMiddleViewRectF.top + position * circleWH;
            Paint.FontMetrics fm = mMiddleViewNormalTextPaint.getFontMetrics();
            float mY = top + circleWH / 2.0f + (fm.bottom - fm.ascent) / 4.0f;

            canvas.drawText(nameStr, mMVSelectLeftTextX, mY, mMiddleViewNormalTextPaint);
            canvas.drawText(valuStr, mMVSelectRightTextX - width, mY, mMiddleViewNormalTextPaint);
        }
    }

    private void drawTopView(Canvas canvas) {
        canvas.drawRoundRect(mTopViewRectF, TOP_VIEW_RECT_ROUND, TOP_VIEW_RECT_ROUND, mTopViewPaint);
        canvas.drawText(mTopViewContent, mTopViewContentX, mTopViewContentY, mTopViewContentPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Raw screen coordinates are used so they line up with the display-based geometry.
        float currentX = event.getRawX();
        float currentY = event.getRawY();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                mSlideStartY = currentY;
                mSlideLastY = currentY;
                mSlideLastX = currentX;
                mTouchTwoPoints = false;
                mSlideMode = KEY_TOUCH_SLIDE_NONE;
                mTouchDownPoint = new PointF(currentX, currentY);
                /* 记录ACTION_DOWN时mSelectItemPosition的位置 */
                mRootItemPosition = mSelectItemPosition;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //多指触摸
                mTouchTwoPoints = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTouchTwoPoints) {
                    if (isHorizontalSlide(currentX, currentY)) {
                        horizontalAction(currentX);
                    } else if (isVerticalSlide(currentX, currentY)) {
                        verticalAction(currentY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Removing a pending runnable before posting again restarts the delay on each
                // lift. The list panel hides after 100ms and the label after 200ms.
                mHandler.removeCallbacks(mDismissTopViewRunnable);
                mHandler.postDelayed(mDismissTopViewRunnable, TOP_VIEW_DELAY_DISMISS);
                mHandler.removeCallbacks(mDismissMiddleViewRunnable);
                mHandler.postDelayed(mDismissMiddleViewRunnable, MIDDLE_VIEW_DELAY_DISMISS);
                break;
            default:
                break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }

    private boolean isHorizontalSlide(float targetX, float targetY) {

        float distanceX = Math.abs(targetX - mTouchDownPoint.x);
        float distanceY = Math.abs(targetY - mTouchDownPoint.y);
        if (mSlideMode == KEY_TOUCH_SLIDE_NONE) {
            // Ties go to horizontal. Movement must also reach KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS from
            // the down point before a mode is locked.
            if (distanceX >= distanceY) {
                if (distanceX >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS) {
                    mSlideMode = KEY_TOUCH_SLIDE_HORIZONTAL;
                    return true;
                }
            }
        } else {
            return mSlideMode == KEY_TOUCH_SLIDE_HORIZONTAL;
        }
        return false;
    }

    private void horizontalAction(float targetX) {

        // Integer division means moves shorter than 5px return early without updating mSlideLastX,
        // so small moves add up until they reach a full step. Example: from 100 to 112 gives 12/5
        // = 2, so the value goes up by 2. mSlideLastX becomes 112, and the leftover 2px are
        // dropped.
        int distanceX = (int) (targetX - mSlideLastX);
        int addValue = distanceX / KEY_IMAGE_EDIT_SLIDE_HORIZONTAL_SPEED;
        if (addValue == 0 || mItemNameList.size() <= 0) {
            return;
        }
        mTopViewValue += addValue;
        // The raw value is clamped to 0..255 whatever the entry's min and max are. Those bounds
        // only feed the string formatting done by TunImageManager.range.
        mTopViewValue = Math.min(255, Math.max(0, mTopViewValue));
        mShowTopView = true;
        mShowMiddleView = false;
        mCurrentItem = mItemNameList.get(mSelectItemPosition);
        StringBuilder sb = null;
        sb = new StringBuilder().append(ImageEditConfig.getNameStrByKey(mContext, mItemNameList.get(mSelectItemPosition)))
                .append(" ").append(TunImageManager.range(mTopViewValue, mItemValueList.get(mSelectItemPosition).min, mItemValueList.get(mSelectItemPosition).max));
        mTopViewContent = sb.toString();
        calculatePosition();
        // Stores the new value in the selected entry so it is shown in the list panel and reloaded
        // when the item is selected again.
        saveValue(mTopViewValue);
        //更新上一次的值
        mSlideLastX = targetX;
        invalidate();
        if (mConfigListener != null) {
            // Listeners get the raw clamped value, while the label shows the formatted string.
            mConfigListener.onChangeValue(mCurrentItem, mTopViewValue);
        }
    }

    private void verticalAction(float targetY) {

        if (mItemNameList.size() <= 0) {
            return;
        }
        mShowTopView = false;
        // This is the distance from the first down point, not from the previous move, so the panel
        // tracks the finger's total offset.
        mSlideDistanceY = targetY - mSlideStartY;
        mShowMiddleView = true;
        mFingerSlideUp = (targetY < mSlideLastY);
        //更新上一次位置
        mSlideLastY = targetY;
        //重新计算所有大小位置
        calculatePosition();
        invalidate();

    }

    private boolean isVerticalSlide(float targetX, float targetY) {
        float distanceX = Math.abs(targetX - mTouchDownPoint.x);
        float distanceY = Math.abs(targetY - mTouchDownPoint.y);
        if (mSlideMode == KEY_TOUCH_SLIDE_NONE) {
            if (distanceX < distanceY) {
                if (distanceY >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS) {
                    mSlideMode = KEY_TOUCH_SLIDE_VERTICAL;
                    return true;
                }
            }
        } else {
            return mSlideMode == KEY_TOUCH_SLIDE_VERTICAL;
        }
        return false;
    }

    /**
     * 触摸Top View消失的任务
     */
    private Runnable mDismissTopViewRunnable = new Runnable() {
        // Only the flag is cleared and the view redrawn. The slide state is left as it is until
        // the next ACTION_DOWN.
        @Override
        public void run() {
            mShowTopView = false;
            invalidate();
        }
    };

    /**
     * 触摸middle View消失的任务
     */
    private Runnable mDismissMiddleViewRunnable = new Runnable() {
        @Override
        public void run() {
            mShowMiddleView = false;
            invalidate();
        }
    };

    private void saveValue(int value) {
        /*update data*/
        if (mSelectItemPosition < 0 || mSelectItemPosition >= mItemValueList.size()) {
            return;
        }
        // The entry object is changed in place and put back at the same index, so the list order
        // and its length stay the same. Because setDefaultValue keeps the caller's list by
        // reference, the caller sees the change.
        ValueEntity itemEntry = mItemValueList.remove(mSelectItemPosition);
        itemEntry.value = value;
        mItemValueList.add(mSelectItemPosition, itemEntry);

    }

    private String actionToString(int action) {
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                return "single down";
            case MotionEvent.ACTION_UP:
                return "up";
            case MotionEvent.ACTION_CANCEL:
                return "cancel";
            case MotionEvent.ACTION_MOVE:
                return "move";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "double down";
            case MotionEvent.ACTION_POINTER_UP:
                return "double up";
            default:
                break;

        }
        return "unknown";
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the display metrics, so both overlays are hidden and the geometry is
        // rebuilt against the new size.
        mShowMiddleView = false;
        mShowTopView = false;
        calculatePosition();
        invalidate();
    }

    /*API */
    public void setMiddleItemNameRes(List<Integer> keys) {

        // Must have the same length and order as the list given to setDefaultValue, since both are
        // indexed by the same position.
        mItemNameList = keys;
    }

    public void setDefaultValue(ArrayList<ValueEntity> defaultValueList) {

        mItemValueList = defaultValueList;
    }

    public void setMiddleSelectItem(int position) {

        // Nothing is recomputed or redrawn here, and the key and top value are not reloaded. They
        // take effect on the next drag.
        mSelectItemPosition = position;
    }

    public void setOnConfigChangeListener(OnConfigChangeListener listener) {

        mConfigListener = listener;
    }

    public void setTopViewEnable(boolean enable) {

        mTopViewEnable = enable;
    }

    public int getKey() {

        // Updated by horizontal drags, and by item changes only while a listener is set.
        return mCurrentItem;
    }

    public int getValue() {

        return mTopViewValue;
    }

    public void setTopValue(int value) {

        // Becomes the base that the next horizontal drag adds to. The entry list is written only
        // when that drag happens.
        mTopViewValue = value;
    }

    public interface OnConfigChangeListener {

        /**
         * The second argument is the value string formatted by TunImageManager.range, not the
         * item's name.
         */
        void onChangeItem(int name, String nameStr);

        void onChangeValue(int key, int value);

    }

    /**
     * defValue is only stored and printed in the code shown. value is the live setting, and min
     * and max bound its formatting.
     */
    public static class ValueEntity {
        public int defValue;

        public int value;

        public int min;

        public int max;

        public ValueEntity() {
        }

        /**
         * The parameters are ordered defValue, max, min, value, so max comes before min, unlike
         * the field order.
         */
        public ValueEntity(int defValue, int max, int min, int value) {
            this.defValue = defValue;
            this.value = value;
            this.min = min;
            this.max = max;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder("ValueEntity{");
            builder.append("defValue=").append(defValue);
            builder.append(", value=").append(value);
            builder.append(", min=").append(min);
            builder.append(", max=").append(max);
            builder.append('}');
            return builder.toString();
        }
    }

}
