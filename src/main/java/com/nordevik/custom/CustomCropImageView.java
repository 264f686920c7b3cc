/*
 * Draws an adjustable crop rectangle over an image shown on screen and lets the user move it or
 * drag its edges and corners, either freely or at a fixed aspect ratio. A caller first passes the
 * image's original pixel size and its on-screen rectangle to setImgPosition. That fits the image
 * into the rectangle to get mImgBoundRect and seeds mCropCurrentRect, and setCropType and
 * setRotated then reshape the crop inside that bound. ACTION_DOWN picks between scaling and
 * moving, and ACTION_MOVE applies finger deltas clamped against the image bound. onDraw paints
 * corner brackets, faint edges, a 3x3 grid and a dark veil over the image outside the crop.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;

import java.util.ArrayList;

/**
 * Nothing here draws the image itself: onDraw paints only the overlay, positioned from the
 * rectangle a caller passes to setImgPosition.
 */
public class CustomCropImageView extends View {
    private static final String TAG = CustomCropImageView.class.getName();
    /**
     * Crop type codes accepted by setCropType and switched on in scaleAction, initCropTypeRect and
     * rotateToSimilarCrop; any other value, including the default 0 before setCropType is called,
     * matches no case in scaleAction and falls back to the original image's proportions in
     * initCropTypeRect.
     */
    public static final int K_CROP_FREE = 1;
    public static final int K_CROP_ORIGINAL = 2;
    public static final int K_CROP_SQUARE = 3;
    public static final int K_CROP_3TO2 = 4;
    public static final int K_CROP_4TO3 = 5;
    public static final int K_CROP_5TO4 = 6;
    public static final int K_CROP_7TO5 = 7;
    public static final int K_CROP_16TO9 = 8;

    /**
     * Length in pixels of each arm of a corner bracket; twice this value (160) is the smallest
     * side the free-form scaling lets the crop reach, and the size below which drawFrame halves
     * the bracket arms.
     */
    private static final int VIEW_CORNER_LENGTH_PX = 80;
    private static final int VIEW_FRAME_STROKE_WIDTH_PX = 6;
    private static final int VIEW_GRID_STROKE_WIDTH_PX = 3;
    /**
     * Idle bracket colour; pressed brackets take mPressCornerBlue from a colour resource instead.
     */
    private static final int VIEW_NORMAL_CORNER_WHITE = 0xFFFFFFFF;
    private static final int VIEW_GRID_WHITE = 0xFFFFFFFF;
    private static final int VIEW_PRESS_CORNER_BLUE = 0xFF0000FF;
    private static final int VIEW_GRID_LINE_NUMBER = 2;
    /**
     * How far in pixels a touch may be from a crop edge and still grab it; containInRect also
     * widens the hit area by this amount, so a touch just outside the crop can start a resize.
     */
    private static final int TOUCH_SAME_POINT_RANGE_PX = 60;
    /**
     * States held in mTouchAction: NONE when idle, DONE once a down landed near the crop, and the
     * MOVE and SCALE forms after the down was classified; drawFrame turns the brackets blue for
     * the three non-idle states, and only MOVE and SCALE make ACTION_MOVE change the crop.
     */
    private static final int VIEW_TOUCH_ACTION_NONE = 0x0010;
    private static final int VIEW_TOUCH_ACTION_DONE = 0x0020;
    private static final int VIEW_TOUCH_ACTION_DONE_MOVE = 0x0021;
    private static final int VIEW_TOUCH_ACTION_DONE_SCALE = 0x0022;

    /**
     * Called from checkForDownAction at the start of every touch, before any hit test, so it fires
     * even when the finger lands far from the crop rectangle.
     */
    public interface OnClickListener {
        void onClick();
    }
    /**
     * Screen rectangle the image actually covers after fitting into mSrcRect; created once in
     * initView and afterwards changed only through set(), so a reference taken from getImgRect
     * keeps tracking it.
     */
    private Rect mImgBoundRect;
    /**
     * Image bound kept from an earlier measure pass; initCropCurrentRect treats it as the frame
     * the existing crop was expressed in when rescaling the crop to a new bound.
     */
    private Rect mLastImgBoundRect;
    /**
     * Crop rectangle in the same coordinates as mImgBoundRect; it stays null until setImgPosition
     * or setCropType runs, so one of those calls is needed before touches arrive or the background
     * veil is drawn.
     */
    private Rect mCropCurrentRect;
    private float mDisplayWidth;
    private float mDisplayHeight;
    private int mOriginalWidth;
    private int mOriginalHeight;
    /**
     * Rectangle the caller reports the image is laid out in, held by reference from setImgPosition
     * and read again by calcImgBoundRect on every measure.
     */
    private Rect mSrcRect;
    /**
     * Last finger position in raw screen coordinates; each move or scale step works from the
     * difference to it and then resets it to the current point.
     */
    private PointF mLastPointF;
    private int mTouchAction;
    /**
     * Cleared on ACTION_DOWN and set on ACTION_MOVE, setImgPosition, setCropType and a
     * configuration change; rotateAction reads it to choose between deriving a new crop and
     * restoring the one saved for an orientation, and setRotated clears it afterwards.
     */
    private boolean mMoveOrScale;
    /**
     * Which crop edges the current gesture grabbed; the isTouch*Line helpers set them as a side
     * effect, and the scale handlers branch on their combination.
     */
    private boolean mMoveTouchLeftLine;
    private boolean mMoveTouchRightLine;
    private boolean mMoveTouchTopLine;
    private boolean mMoveTouchBottomLine;
    private int mMaxMargin;
    private Context mContext;
    private Paint mFramePaint;
    private Paint mBgPaint;
    private Paint mGridPaint;
    /**
     * Current K_CROP_* code; it stays 0 until setCropType runs, and in that state scaleAction
     * ignores edge drags while interior drags still move the crop.
     */
    private int mCropType;
    /**
     * Crop rectangles saved by setRotated for the unrotated and rotated states; rotateAction
     * restores them when mMoveOrScale is false at rotation time.
     */
    private Rect mCropNormalRect;
    private Rect mCropRotatedRect;
    private boolean mRotated;
    private float mBottomBarHeight;
    /**
     * Status bar height, subtracted from raw touch Y before comparing it with crop coordinates;
     * raw X is compared unshifted.
     */
    private float mStateBarHeight;
    private int mPressCornerBlue;
    private Configuration mConfig;
    private DisplayMetrics mMetrics;
    private float mTouchDownRawX;
    private float mTouchDownRawY;
    private OnClickListener mClickListener;

    public CustomCropImageView(Context context) {
        super(context);
    }

    public CustomCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this two-argument constructor, the one layout inflation uses, sets mContext and runs
     * initView; the other two constructors leave the paints, mImgBoundRect and mLastPointF unset.
     */
    public CustomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        mMoveOrScale = false;
        mImgBoundRect = new Rect();
        mLastPointF = new PointF();
        mTouchAction = VIEW_TOUCH_ACTION_NONE;
        mConfig = mContext.getResources().getConfiguration();
        // Margin taken off each side of the screen when computing the display area below, read
        // from a dimension resource in pixels.
        mMaxMargin = mContext.getResources().getDimensionPixelSize(R.dimen.image_edit_icon_margin_bottom);
        mPressCornerBlue = getResources().getColor(R.color.image_edit_crop_corner_blue);

        mFramePaint = new Paint();
        mFramePaint.setStrokeWidth(VIEW_FRAME_STROKE_WIDTH_PX);
        // Canvas.drawLines ignores the paint style and uses the stroke width for thickness, so
        // FILL has no visible effect on the bracket and edge lines.
        mFramePaint.setStyle(Paint.Style.FILL);

        mBgPaint = new Paint();
        // setColor replaces the alpha channel, so the 220 alpha has to come after it; black at 220
        // of 255 darkens the image outside the crop while leaving it faintly visible.
        mBgPaint.setColor(0xff000000);
        mBgPaint.setAlpha(220);
        mBgPaint.setStyle(Paint.Style.FILL);

        mGridPaint = new Paint();
        mGridPaint.setStrokeWidth(VIEW_GRID_STROKE_WIDTH_PX);
        mGridPaint.setStyle(Paint.Style.FILL);

        mMetrics = mContext.getResources().getDisplayMetrics();
        mBottomBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.image_edit_detail_bar_height);
        mStateBarHeight = calcStatusBar();

        mConfig = mContext.getResources().getConfiguration();
        // Both orientations use the same subtraction: screen width less a margin on each side, and
        // screen height less the status bar, the bottom bar and two margins. Example: a 1080x2340
        // screen with 24px margins, a 63px status bar and a 150px bar gives 1032 by 2079.
        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //In portrait Case
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mBottomBarHeight - mStateBarHeight - mMaxMargin - mMaxMargin;

        } else if(mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            //In landscape Case
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mStateBarHeight - mBottomBarHeight - mMaxMargin - mMaxMargin;
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, which leaves the height at 0 and makes raw touch Y map straight onto crop Y.
     */
    private float calcStatusBar() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");     //system status bar height
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Painting order is frame, grid, then veil; this works because every bracket, edge and grid
     * segment lies inside the crop rectangle while the veil rectangles lie outside it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);

        drawGrid(canvas);

        drawBg(canvas);
    }

    /**
     * Works in raw screen coordinates rather than view-local ones, which is why the crop
     * comparisons shift Y by the status bar height. Returning true on every event keeps the rest
     * of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Cleared here and set again by the first ACTION_MOVE, so a tap without a drag
                // leaves it false and lets a following setRotated restore a saved crop.
                mMoveOrScale = false;
                Log.i(TAG, "onTouchEvent: ACTION_DOWN");
                mTouchDownRawX = rawX;
                mTouchDownRawY = rawY;
                // Seeds the delta origin so the first ACTION_MOVE measures from the touch-down
                // point.
                mLastPointF.set(rawX, rawY);
                checkForDownAction(rawX, rawY);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                mMoveOrScale = true;
                Log.i(TAG, "onTouchEvent: ACTION_MOVE");
                checkForMoveAction(rawX, rawY);
                break;
            }

            case MotionEvent.ACTION_UP: {
                mTouchAction = VIEW_TOUCH_ACTION_NONE;
                Log.i(TAG, "onTouchEvent: ACTION_UP");
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                Log.i(TAG, "onTouchEvent: ACTION_CANCEL");
                mTouchAction = VIEW_TOUCH_ACTION_NONE;
                break;
            }
            // A second finger drops the gesture back to idle; later ACTION_MOVE events still
            // arrive, but checkForMoveAction ignores the idle state, so the crop stays put until a
            // new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                mTouchAction = VIEW_TOUCH_ACTION_NONE;
                break;
            default: {
                break;
            }
        }

        // Redraws after every event, including ones that changed nothing, so the bracket colour
        // follows mTouchAction as soon as the finger lands or lifts.
        invalidate();
        return true;
    }

    /**
     * Only the two classified states act; idle and plain DONE match no case, so moves after a miss
     * or after a second finger do nothing.
     */
    private void checkForMoveAction(float rawX, float rawY) {
        switch (mTouchAction) {
            case VIEW_TOUCH_ACTION_DONE_SCALE: {
                scaleAction(rawX, rawY);
                break;
            }

            case VIEW_TOUCH_ACTION_DONE_MOVE: {
                moveAction(rawX, rawY);
                break;
            }
        }
    }

    /**
     * Hit-tests the touch against the crop widened by TOUCH_SAME_POINT_RANGE_PX on every side; a
     * touch outside that area leaves mTouchAction as it was, so no move or scale follows.
     */
    private void checkForDownAction(float rawX, float rawY) {
        OnClickListener clickListener = mClickListener;
        if (clickListener != null) {
            clickListener.onClick();
        }
        if (containInRect(rawX, rawY, TOUCH_SAME_POINT_RANGE_PX)) {
            mTouchAction = VIEW_TOUCH_ACTION_DONE;
            invalidate();
            // Edges are tested before the interior, so a touch inside the crop but within 60px of
            // an edge resizes instead of moving.
            if (scale(rawX, rawY)) {
                mTouchAction = VIEW_TOUCH_ACTION_DONE_SCALE;
            } else if (move(rawX, rawY)) {
                mTouchAction = VIEW_TOUCH_ACTION_DONE_MOVE;
            }
        }
    }

    /**
     * Uses the non-short-circuit | so all four isTouch*Line calls run and every mMoveTouch* flag
     * is refreshed for this touch; with || a left-edge hit would skip the other three and leave
     * their flags from an earlier gesture. A touch near two edges sets two flags, which the
     * handlers treat as a corner drag.
     */
    private boolean scale(float rawX, float rawY) {
        boolean scale;
        boolean touchLeft = isTouchLeftLine(rawX, TOUCH_SAME_POINT_RANGE_PX);
        boolean touchTop = isTouchTopLine(rawY, TOUCH_SAME_POINT_RANGE_PX);
        boolean touchRight = isTouchRightLine(rawX, TOUCH_SAME_POINT_RANGE_PX);
        boolean touchBottom = isTouchBottomLine(rawY, TOUCH_SAME_POINT_RANGE_PX);
        scale = touchLeft | touchTop | touchRight | touchBottom;
        if (scale) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes the same four flags, then asks for a strict inside hit with no widening. It runs
     * only after scale returned false, so the flags are already all false and stay false here.
     */
    private boolean move(float rawX, float rawY) {
        boolean scale;
        boolean touchLeft = isTouchLeftLine(rawX, TOUCH_SAME_POINT_RANGE_PX);
        boolean touchTop = isTouchTopLine(rawY, TOUCH_SAME_POINT_RANGE_PX);
        boolean touchRight = isTouchRightLine(rawX, TOUCH_SAME_POINT_RANGE_PX);
        boolean touchBottom = isTouchBottomLine(rawY, TOUCH_SAME_POINT_RANGE_PX);
        scale = touchLeft | touchTop | touchRight | touchBottom;
        if (!scale && containInRect(rawX, rawY, 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the width and height parts for the current crop type, swapping them while mRotated is
     * set so the frame keeps the ratio turned by 90 degrees, e.g. 16:9 becomes 9 wide by 16 high.
     * Free mode has its own handler; an unknown type, including 0 before setCropType, matches no
     * case and leaves the crop unchanged.
     */
    private void scaleAction(float rawX, float rawY) {
        int xNumerator = 0;
        int yDenominator = 0;

        switch (mCropType) {
            case K_CROP_FREE: {
                scaleFreeAction(rawX, rawY);
                break;
            }

            case K_CROP_ORIGINAL: {
                // K_CROP_ORIGINAL takes both parts from Utils.simpleFraction applied to the
                // original pixel size, index 0 as the width part and index 1 as the height part.
                int[] simpleFractionOrig = Utils.simpleFraction(mOriginalWidth, mOriginalHeight);
                xNumerator = mRotated ? simpleFractionOrig[1] : simpleFractionOrig[0];
                yDenominator = mRotated ? simpleFractionOrig[0] : simpleFractionOrig[1];
                scaleSpecificRatioAction(rawX, rawY, xNumerator, yDenominator);
                break;
            }

            case K_CROP_SQUARE: {
                xNumerator = 1;
                yDenominator = 1;
                scaleSpecificRatioAction(rawX, rawY, xNumerator, yDenominator);
                break;
            }

            case K_CROP_3TO2: {
                if (mRotated) {
                    xNumerator = 2;
                    yDenominator = 3;
                } else {
                    xNumerator = 3;
                    yDenominator = 2;
                }
                scaleSpecificRatioAction(rawX, rawY, xNumerator, yDenominator);
                break;
            }

            case K_CROP_4TO3: {
                if (mRotated) {
                    xNumerator = 3;
                    yDenominator = 4;
                } else {
                    xNumerator = 4;
                    yDenominator = 3;
                }
                scaleSpecificRatioAction(rawX, rawY, xNumerator, yDenominator);
                break;
            }

            case K_CROP_5TO4: {
                if (mRotated) {
                    xNumerator = 4;
                    yDenominator = 5;
                } else {
                    xNumerator = 5;
                    yDenominator = 4;
                }
                scaleSpecificRatioAction(rawX, rawY, xNumerator, yDenominator);
                break;
            }

            case K_CROP_7TO5: {
                if (mRotated) {
                    xNumerator = 5;
                    yDenominator = 7;
                } else {
                    xNumerator = 7;
                    yDenominator = 5;
                }
                scaleSpecificRatioAction(rawX, rawY, xNumerator, yDenominator);
                break;
            }

            case K_CROP_16TO9: {
                if (mRotated) {
                    xNumerator = 9;
                    yDenominator = 16;
                } else {
                    xNumerator = 16;
                    yDenominator = 9;
                }
                scaleSpecificRatioAction(rawX, rawY, xNumerator, yDenominator);
                break;
            }
        }
    }

    /**
     * Moves only the grabbed edge or corner by the finger delta, each edge clamped by the image
     * bound on one side and by staying 160px from the opposite edge on the other. Example: left
     * 100, right 500, image left 80, finger 50px left: 100-50=50, min(50, 500-160=340)=50, max(80,
     * 50)=80. Flag combinations not listed, such as three edges, match no branch and also leave
     * mLastPointF unchanged, so the next step's delta runs from the older point.
     */
    private void scaleFreeAction(float rawX, float rawY) {
        int currentLeft = mCropCurrentRect.left;
        int currentTop = mCropCurrentRect.top;
        int currentRight = mCropCurrentRect.right;
        int currentBottom = mCropCurrentRect.bottom;

        if (mMoveTouchLeftLine && !mMoveTouchTopLine && !mMoveTouchRightLine && !mMoveTouchBottomLine) {
            int tempCropLeft = (int) (currentLeft + (rawX - mLastPointF.x));

            int resultLeft = Math.max(mImgBoundRect.left, Math.min(tempCropLeft, mCropCurrentRect.right - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX));
            mCropCurrentRect.set(resultLeft, currentTop, currentRight, currentBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        } else if (!mMoveTouchLeftLine && mMoveTouchTopLine && !mMoveTouchRightLine && !mMoveTouchBottomLine) {
            int tempCropTop = (int) (currentTop + (rawY - mLastPointF.y));
            int resultTop = Math.max(mImgBoundRect.top, Math.min(tempCropTop, mCropCurrentRect.bottom - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX));
            mCropCurrentRect.set(currentLeft, resultTop, currentRight, currentBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        } else if (!mMoveTouchLeftLine && !mMoveTouchTopLine && mMoveTouchRightLine && !mMoveTouchBottomLine) {
            int tempCropRight = (int) (currentRight + (rawX - mLastPointF.x));
            int resultRight = Math.max(mCropCurrentRect.left + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX, Math.min(tempCropRight, mImgBoundRect.right));
            mCropCurrentRect.set(currentLeft, currentTop, resultRight, currentBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        } else if (!mMoveTouchLeftLine && !mMoveTouchTopLine && !mMoveTouchRightLine && mMoveTouchBottomLine) {
            int tempCropBottom = (int) (currentBottom + (rawY - mLastPointF.y));
            int resultBottom = Math.max(mCropCurrentRect.top + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX, Math.min(tempCropBottom, mImgBoundRect.bottom));
            mCropCurrentRect.set(currentLeft, currentTop, currentRight, resultBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        } else if (mMoveTouchLeftLine && mMoveTouchTopLine && !mMoveTouchRightLine && !mMoveTouchBottomLine) {
            int tempCropLeft = (int) (currentLeft + (rawX - mLastPointF.x));
            int resultCropLeft = Math.max(mImgBoundRect.left, Math.min(tempCropLeft, mCropCurrentRect.right - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX));

            int tempCropTop = (int) (currentTop + (rawY - mLastPointF.y));
            int resultTop = Math.max(mImgBoundRect.top, Math.min(tempCropTop, mCropCurrentRect.bottom - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX));

            mCropCurrentRect.set(resultCropLeft, resultTop, currentRight, currentBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        } else if (!mMoveTouchLeftLine && mMoveTouchTopLine && mMoveTouchRightLine && !mMoveTouchBottomLine) {
            int tempTop = (int) (currentTop + (rawY - mLastPointF.y));
            int resultCropTop = Math.max(mImgBoundRect.top, Math.min(tempTop, mCropCurrentRect.bottom - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX));

            int tempRight = (int) (currentRight + (rawX - mLastPointF.x));
            int resultRight = Math.max(mCropCurrentRect.left + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX, Math.min(tempRight, mImgBoundRect.right));

            mCropCurrentRect.set(currentLeft, resultCropTop, resultRight, currentBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        } else if (!mMoveTouchLeftLine && !mMoveTouchTopLine && mMoveTouchRightLine && mMoveTouchBottomLine) {
            int tempRight = (int) (currentRight + (rawX - mLastPointF.x));
            int resultRight = Math.max(mCropCurrentRect.left + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX, Math.min(tempRight, mImgBoundRect.right));

            int tempBottom = (int) (currentBottom + (rawY - mLastPointF.y));
            int resultBottom = Math.max(mCropCurrentRect.top + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX, Math.min(tempBottom, mImgBoundRect.bottom));

            mCropCurrentRect.set(currentLeft, currentTop, resultRight, resultBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        } else if (mMoveTouchLeftLine && !mMoveTouchTopLine && !mMoveTouchRightLine && mMoveTouchBottomLine) {
            int tempBottom = (int) (currentBottom + (rawY - mLastPointF.y));
            int resultBottom = Math.max(mCropCurrentRect.top + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX, Math.min(tempBottom, mImgBoundRect.bottom));
            int tempLeft = (int) (currentLeft + (rawX - mLastPointF.x));
            int resultLeft = Math.max(mImgBoundRect.left, Math.min(tempLeft, mCropCurrentRect.right - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX));

            mCropCurrentRect.set(resultLeft, currentTop, currentRight, resultBottom);
            invalidate();
            mLastPointF.set(rawX, rawY);
        }
    }

    /**
     * Routes each grab to one of four helpers, each of which keeps the corner opposite the moving
     * one fixed and derives the second coordinate from the ratio. A lone edge therefore drags an
     * adjacent edge along: the left edge also moves the top, and the right edge also moves the
     * bottom. For a corner, whichever axis the finger moved farther on since the last event drives
     * the change.
     */
    private void scaleSpecificRatioAction(float rawX, float rawY, int xNumerator, int yDenominator) {
        if (mMoveTouchLeftLine && !mMoveTouchTopLine && !mMoveTouchRightLine && !mMoveTouchBottomLine) {
            touchLeftTopLineScaleAction(rawX, rawY, xNumerator, yDenominator, true);
        } else if (!mMoveTouchLeftLine && mMoveTouchTopLine && !mMoveTouchRightLine && !mMoveTouchBottomLine) {
            touchLeftTopLineScaleAction(rawX, rawY, xNumerator, yDenominator, false);
        } else if (!mMoveTouchLeftLine && !mMoveTouchTopLine && mMoveTouchRightLine && !mMoveTouchBottomLine) {
            touchRightBottomLineScaleAction(rawX, rawY, xNumerator, yDenominator, true);
        } else if (!mMoveTouchLeftLine && !mMoveTouchTopLine && !mMoveTouchRightLine && mMoveTouchBottomLine) {
            touchRightBottomLineScaleAction(rawX, rawY, xNumerator, yDenominator, false);
        } else if (mMoveTouchLeftLine && mMoveTouchTopLine && !mMoveTouchRightLine && !mMoveTouchBottomLine) {
            // Example: a step of 12px in X and 5px in Y lets X drive, so left follows the finger
            // and top is derived from the ratio.
            if (Math.abs(rawX - mLastPointF.x) > Math.abs(rawY - mLastPointF.y)) {
                touchLeftTopLineScaleAction(rawX, rawY, xNumerator, yDenominator, true);
            } else {
                touchLeftTopLineScaleAction(rawX, rawY, xNumerator, yDenominator, false);
            }
        } else if (!mMoveTouchLeftLine && mMoveTouchTopLine && mMoveTouchRightLine && !mMoveTouchBottomLine) {
            // In this helper and touchBottomLeftLineScaleAction the flag means the opposite axis
            // from the other two helpers: true lets Y drive, so a mostly horizontal move passes
            // false.
            if (Math.abs(rawX - mLastPointF.x) > Math.abs(rawY - mLastPointF.y)) {
                touchTopRightLineScaleAction(rawX, rawY, xNumerator, yDenominator, false);
            } else {
                touchTopRightLineScaleAction(rawX, rawY, xNumerator, yDenominator, true);
            }
        } else if (!mMoveTouchLeftLine && !mMoveTouchTopLine && mMoveTouchRightLine && mMoveTouchBottomLine) {
            if (Math.abs(rawX - mLastPointF.x) > Math.abs(rawY - mLastPointF.y)) {
                touchRightBottomLineScaleAction(rawX, rawY, xNumerator, yDenominator, true);
            } else {
                touchRightBottomLineScaleAction(rawX, rawY, xNumerator, yDenominator, false);
            }
        } else if (mMoveTouchLeftLine && !mMoveTouchTopLine && !mMoveTouchRightLine && mMoveTouchBottomLine) {
            if (Math.abs(rawX - mLastPointF.x) > Math.abs(rawY - mLastPointF.y)) {
                touchBottomLeftLineScaleAction(rawX, rawY, xNumerator, yDenominator, false);
            } else {
                touchBottomLeftLineScaleAction(rawX, rawY, xNumerator, yDenominator, true);
            }
        }
    }

    /**
     * Anchors the bottom-right corner and recomputes left and top so the crop keeps
     * xNumerator:yDenominator. Example at 4:3 with right 900 and bottom 700: moving the left edge
     * from 100 to 60 gives width 840 and height 840*3/4=630, so top becomes 70. The steps below
     * then pull the corner back into the image, hold a minimum size, snap to the full image in
     * original mode, and finally clamp against the ratio's minimum corner size.
     */
    private void touchLeftTopLineScaleAction(float rawX, float rawY, int xNumerator, int yDenominator, boolean touchBaseLine) {
        //touchBaseLine {true: x, false: y} : is adjust size when user move base left/top line
        int currentLeft = mCropCurrentRect.left;
        int currentTop = mCropCurrentRect.top;
        int currentRight = mCropCurrentRect.right;
        int currentBottom = mCropCurrentRect.bottom;
        int tempLeft;
        int tempTop;

        if (touchBaseLine) {
            tempLeft = (int) (currentLeft + (rawX - mLastPointF.x));
            // Multiplying by 1.0f makes the division float, since 3/4 in ints would be 0; the
            // result is then truncated to whole pixels.
            tempTop = currentBottom - (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
        } else {
            tempTop = (int) (currentTop + (rawY - mLastPointF.y));
            tempLeft = currentRight - (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator);
        }

        // When only the top leaves the image, top is pinned and left rederived from the ratio;
        // when both leave, ratios at least as wide as tall pin left and the rest pin top; when
        // only the left leaves, left is pinned and top rederived.
        if (tempLeft >= mImgBoundRect.left && tempTop < mImgBoundRect.top) {
            //top line out-off
            tempTop = mImgBoundRect.top;
            tempLeft = currentRight - (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator);
        } else if (tempLeft < mImgBoundRect.left && tempTop < mImgBoundRect.top) {
            if (xNumerator >= yDenominator) {
                tempLeft = mImgBoundRect.left;
                tempTop = currentBottom - (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
            } else {
                tempTop = mImgBoundRect.top;
                tempLeft = currentRight - (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator);
            }
        } else if (tempLeft < mImgBoundRect.left && tempTop >= mImgBoundRect.top) {
            //left line out-off
            tempLeft = mImgBoundRect.left;
            tempTop = currentBottom - (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
        }

        // The minimum-size check runs only while the finger moves in the shrinking direction,
        // right for an X-driven drag or down for a Y-driven one: wide ratios keep width at least
        // 160px, tall ratios keep height at least 160px, and the other side follows the ratio.
        // Example at 16:9 with right 900: left is held at 740 or less, with top then 90px above
        // bottom.
        if ((rawX > mLastPointF.x && touchBaseLine) || (rawY > mLastPointF.y && !touchBaseLine)) {
            //min size control
            if (xNumerator >= yDenominator) {
                if (tempLeft > currentRight - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX) {
                    tempLeft = currentRight - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX;
                    tempTop = currentBottom - (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
                }
            } else {
                if (tempTop > currentBottom - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX) {
                    tempTop = currentBottom - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX;
                    tempLeft = currentRight - (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator);
                }
            }
        }

        // In original mode with the anchored corner on the image's bottom-right corner, reaching
        // the image's top edge forces left onto the image's left edge, and the next check does the
        // reverse, so the crop can land on exactly the full image even when the truncating (int)
        // casts leave the derived edge a pixel off.
        if ((mCropType == K_CROP_ORIGINAL) && (currentRight == mImgBoundRect.right) && (currentBottom == mImgBoundRect.bottom)) {
            if (tempTop == mImgBoundRect.top) {
                //user wanna top line when crop type is original type
                tempLeft = mImgBoundRect.left;
            }
        }
        if ((mCropType == K_CROP_ORIGINAL) && (currentRight == mImgBoundRect.right) && (currentBottom == mImgBoundRect.bottom)) {
            if (tempLeft == mImgBoundRect.left) {
                //user wanna left line when crop type is original type
                tempTop = mImgBoundRect.top;
            }
        }

        // Smallest crop the final clamp allows, shaped to the ratio: ratios wider than tall get
        // 160px of width, the others get 160px of height with the width scaled down. Examples:
        // 16:9 gives 160 by 90, 3:4 gives 120 by 160, and 1:1 gives 160 by 160.
        int cornerWidth;
        if (xNumerator > yDenominator) {
            cornerWidth = VIEW_CORNER_LENGTH_PX * 2;
        } else {
            cornerWidth = (int) (xNumerator * VIEW_CORNER_LENGTH_PX * 2 * 1.0f / yDenominator);
        }
        int cornerHeight = (int) (yDenominator * cornerWidth * 1.0f / xNumerator);
        // mCropCurrentRect.right and bottom still hold the anchored values here, because set()
        // runs only after both clamps.
        tempLeft = Math.max(mImgBoundRect.left, Math.min(tempLeft, mCropCurrentRect.right - cornerWidth));
        int resultTop = Math.max(mImgBoundRect.top, Math.min(tempTop, mCropCurrentRect.bottom - cornerHeight));
        mCropCurrentRect.set(tempLeft, resultTop, currentRight, currentBottom);
        invalidate();
        mLastPointF.set(rawX, rawY);
    }

    /**
     * Anchors the bottom-left corner; true lets the top follow the finger's Y and derives right,
     * false lets right follow X and derives top. Example at 3:2 with left 100 and bottom 600: top
     * moving to 300 gives height 300 and right 100+300*3/2=550. Overflow, minimum size and
     * original-mode snapping follow the left-top helper, mirrored to the right side.
     */
    private void touchTopRightLineScaleAction(float rawX, float rawY, int xNumerator, int yDenominator, boolean touchBaseLine) {
        //touchBaseLine {true: y, false: x} : is adjust size when user move base top/right line
        int currentLeft = mCropCurrentRect.left;
        int currentTop = mCropCurrentRect.top;
        int currentRight = mCropCurrentRect.right;
        int currentBottom = mCropCurrentRect.bottom;
        int tempTop;
        int tempRight;

        if (touchBaseLine) {
            tempTop = (int) (currentTop + (rawY - mLastPointF.y));
            tempRight = (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator) + currentLeft;
        } else {
            tempRight = (int) (currentRight + (rawX - mLastPointF.x));
            tempTop = currentBottom - (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
        }

        if (tempTop >= mImgBoundRect.top && tempRight > mImgBoundRect.right) {
            //right line out-off
            tempRight = mImgBoundRect.right;
            tempTop = currentBottom - (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
        } else if (tempTop < mImgBoundRect.top && tempRight > mImgBoundRect.right) {
            if (xNumerator < yDenominator) {
                tempTop = mImgBoundRect.top;
                tempRight = (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator) + currentLeft;
            } else {
                tempRight = mImgBoundRect.right;
                tempTop = currentBottom - (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
            }
        } else if (tempTop < mImgBoundRect.top && tempRight <= mImgBoundRect.right) {
            //top line out-off
            tempTop = mImgBoundRect.top;
            tempRight = (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator) + currentLeft;
        }

        // Shrinking here means the finger moving down in the Y-driven case or left in the X-driven
        // case.
        if ((rawY > mLastPointF.y && touchBaseLine) || (rawX < mLastPointF.x && !touchBaseLine)) {
            //min size control
            if (xNumerator >= yDenominator) {
                if (tempRight < currentLeft + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX) {
                    tempRight = currentLeft + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX;
                    tempTop = currentBottom - (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
                }
            } else {
                if (tempTop > currentBottom - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX) {
                    tempTop = currentBottom - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX;
                    tempRight = currentLeft + (int) (xNumerator * 1.0f * (currentBottom - tempTop) / yDenominator);
                }
            }
        }

        if ((mCropType == K_CROP_ORIGINAL) && (currentLeft == mImgBoundRect.left) && (currentBottom == mImgBoundRect.bottom)) {
            if (tempTop == mImgBoundRect.top) {
                //user wanna top line when crop type is original type
                tempRight = mImgBoundRect.right;
            }
        }
        if ((mCropType == K_CROP_ORIGINAL) && (currentLeft == mImgBoundRect.left) && (currentBottom == mImgBoundRect.bottom)) {
            if (tempRight == mImgBoundRect.right) {
                //user wanna right line when crop type is original type
                tempTop = mImgBoundRect.top;
            }
        }

        int cornerWidth;
        if (xNumerator > yDenominator) {
            cornerWidth = VIEW_CORNER_LENGTH_PX * 2;
        } else {
            cornerWidth = (int) (xNumerator * VIEW_CORNER_LENGTH_PX * 2 * 1.0f / yDenominator);
        }
        int cornerHeight = (int) (yDenominator * cornerWidth * 1.0f / xNumerator);
        int resultTop = Math.max(mImgBoundRect.top, Math.min(tempTop, mCropCurrentRect.bottom - cornerHeight));
        // Right is clamped between the image's left edge plus the minimum width and the image's
        // right edge, so its lower limit does not follow the crop's left edge.
        tempRight = Math.max(mImgBoundRect.left + cornerWidth, Math.min(tempRight, mImgBoundRect.right));
        mCropCurrentRect.set(currentLeft, resultTop, tempRight, currentBottom);
        invalidate();
        mLastPointF.set(rawX, rawY);
    }

    /**
     * Anchors the top-left corner; true lets right follow X and derives bottom, false lets bottom
     * follow Y and derives right. Example at 16:9 with left 0 and top 0: right moving to 320 gives
     * bottom 320*9/16=180. Both free edges end up clamped between the image's top-left plus the
     * minimum corner size and the image's bottom-right.
     */
    private void touchRightBottomLineScaleAction(float rawX, float rawY, int xNumerator, int yDenominator, boolean touchBaseLine) {
        //touchBaseLine {true: x, false: y} : is adjust size when user move base right/bottom line
        int currentLeft = mCropCurrentRect.left;
        int currentTop = mCropCurrentRect.top;
        int currentRight = mCropCurrentRect.right;
        int currentBottom = mCropCurrentRect.bottom;
        int tempRight;
        int tempBottom;

        if (touchBaseLine) {
            tempRight = (int) (currentRight + (rawX - mLastPointF.x));
            tempBottom = currentTop + (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
        } else {
            tempBottom = (int) (currentBottom + (rawY - mLastPointF.y));
            tempRight = currentLeft + (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
        }

        // Overflow handling mirrors the left-top helper: pin whichever edge left the image and
        // rederive the other from the ratio; when both leave, ratios taller than wide pin bottom
        // and the rest pin right.
        if (tempRight > mImgBoundRect.right && tempBottom <= mImgBoundRect.bottom) {
            //right line out-off
            tempRight = mImgBoundRect.right;
            tempBottom = currentTop + (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
        } else if (tempRight > mImgBoundRect.right && tempBottom > mImgBoundRect.bottom) {
            if (xNumerator < yDenominator) {
                tempBottom = mImgBoundRect.bottom;
                tempRight = currentLeft + (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
            } else {
                tempRight = mImgBoundRect.right;
                tempBottom = currentTop + (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
            }
        } else if (tempRight <= mImgBoundRect.right && tempBottom >= mImgBoundRect.bottom) {
            //bottom line out-off
            tempBottom = mImgBoundRect.bottom;
            tempRight = currentLeft + (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
        }

        if ((rawX < mLastPointF.x && touchBaseLine) || (rawY < mLastPointF.y && !touchBaseLine)) {
            //min size control
            if (xNumerator >= yDenominator) {
                if (tempRight < currentLeft + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX) {
                    tempRight = currentLeft + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX;
                    tempBottom = currentTop + (int) (yDenominator * 1.0f * (tempRight - currentLeft) / xNumerator);
                }
            } else {
                if (tempBottom < currentTop + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX) {
                    tempBottom = currentTop + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX;
                    tempRight = currentLeft + (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
                }
            }
        }

        if ((mCropType == K_CROP_ORIGINAL) && (currentLeft == mImgBoundRect.left) && (currentTop == mImgBoundRect.top)) {
            if (tempRight == mImgBoundRect.right) {
                //user wanna right line when crop type is original type
                tempBottom = mImgBoundRect.bottom;
            }
        }
        if ((mCropType == K_CROP_ORIGINAL) && (currentLeft == mImgBoundRect.left) && (currentTop == mImgBoundRect.top)) {
            if (tempBottom == mImgBoundRect.bottom) {
                //user wanna bottom line when crop type is original type
                tempRight = mImgBoundRect.right;
            }
        }

        int cornerWidth;
        if (xNumerator > yDenominator) {
            cornerWidth = VIEW_CORNER_LENGTH_PX * 2;
        } else {
            cornerWidth = (int) (xNumerator * VIEW_CORNER_LENGTH_PX * 2 * 1.0f / yDenominator);
        }
        int cornerHeight = (int) (yDenominator * cornerWidth * 1.0f / xNumerator);
        tempRight = Math.max(mImgBoundRect.left + cornerWidth, Math.min(tempRight, mImgBoundRect.right));
        tempBottom = Math.max(mImgBoundRect.top + cornerHeight, Math.min(tempBottom, mImgBoundRect.bottom));
        mCropCurrentRect.set(currentLeft, currentTop, tempRight, tempBottom);
        invalidate();
        mLastPointF.set(rawX, rawY);
    }

    /**
     * Anchors the top-right corner; true lets bottom follow Y and derives left, false lets left
     * follow X and derives bottom. Example at 4:3 with right 900 and top 100: left moving to 500
     * gives width 400 and bottom 100+400*3/4=400.
     */
    private void touchBottomLeftLineScaleAction(float rawX, float rawY, int xNumerator, int yDenominator, boolean touchBaseLine) {
        //touchBaseLine {true: y, false: x} : is adjust size when user move base bottom/left line
        int currentLeft = mCropCurrentRect.left;
        int currentTop = mCropCurrentRect.top;
        int currentRight = mCropCurrentRect.right;
        int currentBottom = mCropCurrentRect.bottom;
        int tempBottom;
        int tempLeft;

        if (touchBaseLine) {
            tempBottom = (int) (currentBottom + (rawY - mLastPointF.y));
            tempLeft = currentRight - (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
        } else {
            tempLeft = (int) (currentLeft + (rawX - mLastPointF.x));
            tempBottom = currentTop + (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
        }

        // An overflowing bottom goes to the final branch whenever the crop's current left is
        // inside the image: bottom is pinned and left rederived. Inside the outer branch, both
        // edges out picks the pinned edge by ratio shape, and only the left out pins left and
        // rederives bottom.
        if (tempBottom <= mImgBoundRect.bottom || currentLeft < mImgBoundRect.left) {
            if (tempBottom > mImgBoundRect.bottom && tempLeft < mImgBoundRect.left) {
                if (xNumerator < yDenominator) {
                    tempBottom = mImgBoundRect.bottom;
                    tempLeft = currentRight - (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
                } else {
                    tempLeft = mImgBoundRect.left;
                    tempBottom = currentTop + (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
                }
            } else if (tempBottom <= mImgBoundRect.bottom && tempLeft < mImgBoundRect.left) {
                //left line out-off
                tempLeft = mImgBoundRect.left;
                tempBottom = currentTop + (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
            }
        } else {
            //bottom line out-off
            tempBottom = mImgBoundRect.bottom;
            tempLeft = currentRight - (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
        }

        // The minimum-size check runs when the finger moves up in the Y-driven case or left in the
        // X-driven case.
        if ((rawY < mLastPointF.y && touchBaseLine) || (rawX < mLastPointF.x && !touchBaseLine)) {
            //min size control
            if (xNumerator >= yDenominator) {
                if (tempLeft > currentRight - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX) {
                    tempLeft = currentRight - VIEW_CORNER_LENGTH_PX - VIEW_CORNER_LENGTH_PX;
                    tempBottom = currentTop + (int) (yDenominator * 1.0f * (currentRight - tempLeft) / xNumerator);
                }
            } else {
                if (tempBottom < currentTop + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX) {
                    tempBottom = currentTop + VIEW_CORNER_LENGTH_PX + VIEW_CORNER_LENGTH_PX;
                    tempLeft = currentRight - (int) (xNumerator * 1.0f * (tempBottom - currentTop) / yDenominator);
                }
            }
        }

        if ((mCropType == K_CROP_ORIGINAL) && (currentRight == mImgBoundRect.right) && (currentTop == mImgBoundRect.top)) {
            if (tempBottom == mImgBoundRect.bottom) {
                //user wanna bottom line when crop type is original type
                tempLeft = mImgBoundRect.left;
            }
        }
        if ((mCropType == K_CROP_ORIGINAL) && (currentRight == mImgBoundRect.right) && (currentTop == mImgBoundRect.top)) {
            if (tempLeft == mImgBoundRect.left) {
                //user wanna left line when crop type is original type
                tempBottom = mImgBoundRect.bottom;
            }
        }

        int cornerWidth;
        if (xNumerator > yDenominator) {
            cornerWidth = VIEW_CORNER_LENGTH_PX * 2;
        } else {
            cornerWidth = (int) (xNumerator * VIEW_CORNER_LENGTH_PX * 2 * 1.0f / yDenominator);
        }
        int cornerHeight = (int) (yDenominator * cornerWidth * 1.0f / xNumerator);
        tempLeft = Math.max(mImgBoundRect.left, Math.min(tempLeft, mCropCurrentRect.right - cornerWidth));
        tempBottom = Math.max(mImgBoundRect.top + cornerHeight, Math.min(tempBottom, mImgBoundRect.bottom));
        mCropCurrentRect.set(tempLeft, currentTop, currentRight, tempBottom);
        invalidate();
        mLastPointF.set(rawX, rawY);
    }

    /**
     * Translates the crop by the finger delta without changing its size, sliding it back whenever
     * an edge would cross the image bound. Example: image 0..1000, crop 850..950, finger +80:
     * 930..1030, right exceeds 1000, so right becomes 1000 and left 1000-100=900. Deltas are
     * truncated to int while mLastPointF takes the exact point, so sub-pixel parts of each step
     * are dropped.
     */
    private void moveAction(float rawX, float rawY) {
        int currentLeft = mCropCurrentRect.left;
        int currentTop = mCropCurrentRect.top;
        int currentRight = mCropCurrentRect.right;
        int currentBottom = mCropCurrentRect.bottom;
        int width = mCropCurrentRect.width();
        int height = mCropCurrentRect.height();

        int deltaX = (int) (rawX - mLastPointF.x);
        int tempLeft = currentLeft + deltaX;
        int tempRight = currentRight + deltaX;
        int deltaY = (int) (rawY - mLastPointF.y);
        int tempTop = currentTop + deltaY;
        int tempBottom = currentBottom + deltaY;

        if (tempLeft < mImgBoundRect.left) {
            tempLeft = mImgBoundRect.left;
            tempRight = tempLeft + width;
        }
        if (tempRight > mImgBoundRect.right) {
            tempRight = mImgBoundRect.right;
            tempLeft = tempRight - width;
        }
        if (tempTop < mImgBoundRect.top) {
            tempTop = mImgBoundRect.top;
            tempBottom = tempTop + height;
        }
        if (tempBottom > mImgBoundRect.bottom){
            tempBottom = mImgBoundRect.bottom;
            tempTop = tempBottom - height;
        }

        // This second pass changes something only when the crop is larger than the bound on an
        // axis, where sliding alone cannot fit it; the crop is then cut to the bound on that side.
        int resultLeft = tempLeft;
        int resultTop = tempTop;
        int resultRight = tempRight;
        int resultBottom = tempBottom;
        if (tempLeft < mImgBoundRect.left) {
            resultLeft = mImgBoundRect.left;
        }
        if (tempTop < mImgBoundRect.top) {
            resultTop = mImgBoundRect.top;
        }
        if (tempRight > mImgBoundRect.right) {
            resultRight = mImgBoundRect.right;
        }
        if (tempBottom > mImgBoundRect.bottom){
            resultBottom = mImgBoundRect.bottom;
        }
        mCropCurrentRect.set(resultLeft, resultTop, resultRight, resultBottom);
        invalidate();

        mLastPointF.set(rawX, rawY);
    }

    /**
     * Top and bottom tests shift raw Y by the status bar height to line it up with crop
     * coordinates. Each isTouch helper stores its answer in the matching mMoveTouch flag as well
     * as returning it; the scale handlers later read those flags, not these return values.
     */
    private boolean isTouchTopLine(float rawY, float range) {
        rawY = rawY - mStateBarHeight;
        mMoveTouchTopLine = Math.abs(mCropCurrentRect.top - rawY) <= range;
        return mMoveTouchTopLine;
    }

    private boolean isTouchBottomLine(float rawY, float range) {
        rawY = rawY - mStateBarHeight;
        mMoveTouchBottomLine = Math.abs(mCropCurrentRect.bottom - rawY) <= range;
        return mMoveTouchBottomLine;
    }

    /**
     * X needs no shift, because raw screen X is compared with crop X directly. Only distance along
     * X is checked, so the touch's Y is limited only by the containInRect call that runs first.
     */
    private boolean isTouchLeftLine(float rawX, float range) {
        mMoveTouchLeftLine = Math.abs(mCropCurrentRect.left - rawX) <= range;
        return mMoveTouchLeftLine;
    }

    private boolean isTouchRightLine(float rawX, float range) {
        mMoveTouchRightLine = Math.abs(mCropCurrentRect.right - rawX) <= range;
        return mMoveTouchRightLine;
    }

    /**
     * Hit test against the crop widened by range on every side, with strict bounds, after the same
     * status bar shift on Y; an empty or inverted crop never matches. With range 0, a touch
     * exactly on an edge counts as outside.
     */
    private boolean containInRect(float rawX, float rawY, float range) {
        rawY = rawY - mStateBarHeight;
        return mCropCurrentRect.left < mCropCurrentRect.right &&
                mCropCurrentRect.top < mCropCurrentRect.bottom &&
                rawX > mCropCurrentRect.left - range &&
                rawX < mCropCurrentRect.right + range &&
                rawY > mCropCurrentRect.top - range &&
                rawY < mCropCurrentRect.bottom + range;
    }

    /**
     * Replaces the crop with the largest rectangle of the type's ratio centred in the image bound.
     * Free mode starts from the original image's proportions without swapping, original mode swaps
     * them while rotated, and unknown types fall back to the original proportions.
     */
    private void initCropTypeRect() {
        int imgLeft = mImgBoundRect.left;
        int imgTop = mImgBoundRect.top;
        int imgRight = mImgBoundRect.right;
        int imgBottom = mImgBoundRect.bottom;

        int width = mImgBoundRect.width();
        int height = mImgBoundRect.height();

        int xNumerator = 0;
        int yDenominator = 0;
        int[] simpleFractionOrig = Utils.simpleFraction(mOriginalWidth, mOriginalHeight);

        switch (mCropType) {
            case K_CROP_FREE: {
                xNumerator = simpleFractionOrig[0];
                yDenominator = simpleFractionOrig[1];
                break;
            }

            case K_CROP_ORIGINAL: {
                xNumerator = mRotated ? simpleFractionOrig[1] : simpleFractionOrig[0];
                yDenominator = mRotated ? simpleFractionOrig[0] : simpleFractionOrig[1];
                break;
            }

            case K_CROP_SQUARE: {
                xNumerator = 1;
                yDenominator = 1;
                break;
            }

            case K_CROP_3TO2: {
                if (mRotated) {
                    xNumerator = 2;
                    yDenominator = 3;
                } else {
                    xNumerator = 3;
                    yDenominator = 2;
                }
                break;
            }

            case K_CROP_4TO3: {
                if (mRotated) {
                    xNumerator = 3;
                    yDenominator = 4;
                } else {
                    xNumerator = 4;
                    yDenominator = 3;
                }
                break;
            }

            case K_CROP_5TO4: {
                if (mRotated) {
                    xNumerator = 4;
                    yDenominator = 5;
                } else {
                    xNumerator = 5;
                    yDenominator = 4;
                }
                break;
            }

            case K_CROP_7TO5:
                if (mRotated) {
                    xNumerator = 5;
                    yDenominator = 7;
                } else {
                    xNumerator = 7;
                    yDenominator = 5;
                }
                break;

            case K_CROP_16TO9:
                if (mRotated) {
                    xNumerator = 9;
                    yDenominator = 16;
                } else {
                    xNumerator = 16;
                    yDenominator = 9;
                }
                break;

            default:
                xNumerator = simpleFractionOrig[0];
                yDenominator = simpleFractionOrig[1];
                break;
        }


        // Compares aspect ratios as floats: a bound wider than the target trims left and right
        // equally, otherwise top and bottom. Example: a 1000x600 bound at 1:1 loses
        // (1000-600)/2=200 on each side, leaving 600x600.
        if ((width * 1.0f / height) >
                (xNumerator * 1.0f / yDenominator)) {
            //horizontal
            float cutHorizontal = (width - height * xNumerator * 1.0f / yDenominator) / 2.0f;
            imgLeft += cutHorizontal;
            imgRight -= cutHorizontal;
        } else {
            //vertical
            float cutVertical = (height - width * yDenominator * 1.0f / xNumerator) / 2.0f;
            // Compound assignment truncates the float back to int. Example: a bound 600 wide
            // spanning 0..1000 vertically at 16:9 cuts (1000-337.5)/2=331.25, so top becomes 331
            // and bottom (int)668.75=668, a height of 337.
            imgTop += cutVertical;
            imgBottom -= cutVertical;
        }

        mCropCurrentRect.set(imgLeft, imgTop, imgRight, imgBottom);
    }

    /**
     * Darkens the image outside the crop with mBgPaint, one rectangle per piece returned by
     * calcRemainArea.
     */
    private void drawBg(Canvas canvas) {
        ArrayList<Rect> remainList = calcRemainArea();

        for (int index = 0; index < remainList.size(); index++) {
            Rect remain = remainList.get(index);
            canvas.drawRect(remain, mBgPaint);
        }
    }

    /**
     * Splits the image bound minus the crop into up to eight non-overlapping pieces: four corners
     * and four side strips that span the crop's width or height. A piece is added only when the
     * crop is strictly inside the bound on its sides, so no zero-width rectangles appear. If the
     * crop is not within the bound, the whole bound is returned as one piece, dimming the entire
     * image.
     */
    private ArrayList<Rect> calcRemainArea() {
        ArrayList<Rect> rcList = new ArrayList<>();
        if (mImgBoundRect.contains(mCropCurrentRect)) {
            //left top corner
            if (mCropCurrentRect.left > mImgBoundRect.left && mCropCurrentRect.top > mImgBoundRect.top) {
                Rect left_top = new Rect();
                left_top.set(mImgBoundRect.left, mImgBoundRect.top, mCropCurrentRect.left, mCropCurrentRect.top);
                rcList.add(left_top);
            }

            //top horizontal
            if (mCropCurrentRect.top > mImgBoundRect.top) {
                Rect top_horizontal = new Rect();
                top_horizontal.set(mCropCurrentRect.left, mImgBoundRect.top, mCropCurrentRect.right, mCropCurrentRect.top);
                rcList.add(top_horizontal);
            }

            //right top corner
            if (mCropCurrentRect.top > mImgBoundRect.top && mImgBoundRect.right > mCropCurrentRect.right) {
                Rect right_top = new Rect();
                right_top.set(mCropCurrentRect.right, mImgBoundRect.top, mImgBoundRect.right, mCropCurrentRect.top);
                rcList.add(right_top);
            }

            //left vertical
            if (mCropCurrentRect.left > mImgBoundRect.left) {
                Rect left_vertical = new Rect();
                left_vertical.set(mImgBoundRect.left, mCropCurrentRect.top, mCropCurrentRect.left, mCropCurrentRect.bottom);
                rcList.add(left_vertical);
            }

            //right vertical
            if (mCropCurrentRect.right < mImgBoundRect.right) {
                Rect right_vertical = new Rect();
                right_vertical.set(mCropCurrentRect.right, mCropCurrentRect.top, mImgBoundRect.right, mCropCurrentRect.bottom);
                rcList.add(right_vertical);
            }

            //left bottom corner
            if (mCropCurrentRect.left > mImgBoundRect.left && mCropCurrentRect.bottom < mImgBoundRect.bottom) {
                Rect left_bottom = new Rect();
                left_bottom.set(mImgBoundRect.left, mCropCurrentRect.bottom, mCropCurrentRect.left, mImgBoundRect.bottom);
                rcList.add(left_bottom);
            }

            //bottom horizontal
            if (mCropCurrentRect.bottom < mImgBoundRect.bottom) {
                Rect bottom_horizontal = new Rect();
                bottom_horizontal.set(mCropCurrentRect.left, mCropCurrentRect.bottom, mCropCurrentRect.right, mImgBoundRect.bottom);
                rcList.add(bottom_horizontal);
            }

            //right bottom corner
            if (mCropCurrentRect.right < mImgBoundRect.right && mCropCurrentRect.bottom < mImgBoundRect.bottom) {
                Rect right_bottom = new Rect();
                right_bottom.set(mCropCurrentRect.right, mCropCurrentRect.bottom, mImgBoundRect.right, mImgBoundRect.bottom);
                rcList.add(right_bottom);
            }
        } else {
            //only one remain area
            rcList.add(mImgBoundRect);
        }
        // The list may hold mImgBoundRect itself rather than a copy; drawBg only reads the pieces.
        return rcList;
    }

    /**
     * Draws four L-shaped corner brackets in the touch-state colour, then faint straight edges
     * between them. Each stroke is offset inward by half its 6px width, so the line lies within
     * the crop and the veil painted afterwards outside the crop does not cover it.
     */
    private void drawFrame(Canvas canvas) {
        if (mCropCurrentRect == null) {
            return;
        }

        //Step 1, Define corner color according to finger touch  status
        switch (mTouchAction) {
            // setColor also sets alpha, so each branch sets alpha after the colour: idle brackets
            // are translucent white, touched ones opaque in the resource blue.
            case VIEW_TOUCH_ACTION_NONE: {
                mFramePaint.setColor(VIEW_NORMAL_CORNER_WHITE);
                mFramePaint.setAlpha(150);
                break;
            }

            case VIEW_TOUCH_ACTION_DONE:
            case VIEW_TOUCH_ACTION_DONE_MOVE:
            case VIEW_TOUCH_ACTION_DONE_SCALE: {
                mFramePaint.setColor(mPressCornerBlue);
                mFramePaint.setAlpha(255);
                break;
            }

            default: {
                mFramePaint.setColor(VIEW_NORMAL_CORNER_WHITE);
                mFramePaint.setAlpha(150);
                break;
            }
        }

        //Step 2, Define corner Length
        int left = mCropCurrentRect.left;
        int top = mCropCurrentRect.top;
        int right = mCropCurrentRect.right;
        int bottom = mCropCurrentRect.bottom;
        int w = mCropCurrentRect.width();
        int h = mCropCurrentRect.height();

        boolean widthSmall = false;
        boolean heightSmall = false;
        // A side shorter than two bracket arms (160px) would make opposite brackets overlap, so
        // the affected arms are cut to half the side and meet in its middle. Example: width 120
        // makes the horizontal arms 60px long.
        if (w < VIEW_CORNER_LENGTH_PX * 2) {
            widthSmall = true;
        }
        if (h < VIEW_CORNER_LENGTH_PX * 2) {
            heightSmall = true;
        }

        //Step3, draw full corner frame
        //left top corner
        float[] leftTopLeftCorner = {left + VIEW_FRAME_STROKE_WIDTH_PX / 2, top + VIEW_CORNER_LENGTH_PX,
                left + VIEW_FRAME_STROKE_WIDTH_PX / 2, top,
                left + VIEW_FRAME_STROKE_WIDTH_PX, top + VIEW_FRAME_STROKE_WIDTH_PX / 2,
                left + VIEW_CORNER_LENGTH_PX, top + VIEW_FRAME_STROKE_WIDTH_PX / 2};
        // drawLines reads the array as two segments of four floats (x0, y0, x1, y1); index 1 is
        // the start Y of the vertical arm and index 6 the end X of the horizontal arm, the two
        // values the small-side checks overwrite.
        if (heightSmall) {
            leftTopLeftCorner[1] = top + (h / 2);
        }
        if (widthSmall) {
            leftTopLeftCorner[6] = left + (w / 2);
        }
        canvas.drawLines(leftTopLeftCorner, mFramePaint);

        //right top corner
        float[] rightTopLeftCorner = {right - VIEW_CORNER_LENGTH_PX, top + VIEW_FRAME_STROKE_WIDTH_PX / 2,
                right, top + VIEW_FRAME_STROKE_WIDTH_PX / 2,
                right - VIEW_FRAME_STROKE_WIDTH_PX / 2, top + VIEW_FRAME_STROKE_WIDTH_PX,
                right - VIEW_FRAME_STROKE_WIDTH_PX / 2, top + VIEW_CORNER_LENGTH_PX};

        // For this bracket the horizontal arm comes first, so index 0 is its start X and index 7
        // the end Y of the vertical arm.
        if (widthSmall) {
            rightTopLeftCorner[0] = right - (w / 2);
        }
        if (heightSmall) {
            rightTopLeftCorner[7] = top + (h / 2);
        }
        canvas.drawLines(rightTopLeftCorner, mFramePaint);

        //rightBottomLeftCorner
        float[] rightBottomLeftCorner = {right - VIEW_FRAME_STROKE_WIDTH_PX / 2, bottom - VIEW_CORNER_LENGTH_PX,
                right - VIEW_FRAME_STROKE_WIDTH_PX / 2, bottom,
                right - VIEW_FRAME_STROKE_WIDTH_PX, bottom - VIEW_FRAME_STROKE_WIDTH_PX / 2,
                right - VIEW_CORNER_LENGTH_PX, bottom - VIEW_FRAME_STROKE_WIDTH_PX / 2};
        if (heightSmall) {
            rightBottomLeftCorner[1] = bottom - (h / 2);
        }
        if (widthSmall) {
            rightBottomLeftCorner[6] = right - (w / 2);
        }
        canvas.drawLines(rightBottomLeftCorner, mFramePaint);

        //leftBottomLeftCorner
        float[] leftBottomLeftCorner = {left + VIEW_CORNER_LENGTH_PX, bottom - VIEW_FRAME_STROKE_WIDTH_PX / 2,
                left, bottom - VIEW_FRAME_STROKE_WIDTH_PX / 2,
                left + VIEW_FRAME_STROKE_WIDTH_PX / 2, bottom - VIEW_FRAME_STROKE_WIDTH_PX,
                left + VIEW_FRAME_STROKE_WIDTH_PX / 2, bottom - VIEW_CORNER_LENGTH_PX,};
        if (widthSmall) {
            leftBottomLeftCorner[0] = left + (w / 2);
        }

        if (heightSmall) {
            leftBottomLeftCorner[7] = bottom - (h / 2);
        }
        canvas.drawLines(leftBottomLeftCorner, mFramePaint);

        //Step4, draw frame
        //frame
        mFramePaint.setAlpha(30);
        float[] leftVertical = {left + VIEW_FRAME_STROKE_WIDTH_PX / 2, bottom - VIEW_CORNER_LENGTH_PX,
                left + VIEW_FRAME_STROKE_WIDTH_PX / 2, top + VIEW_CORNER_LENGTH_PX};
        canvas.drawLines(leftVertical, mFramePaint);

        float[] topHorizontal = {left + VIEW_CORNER_LENGTH_PX,
                top + VIEW_FRAME_STROKE_WIDTH_PX / 2,
                right - VIEW_CORNER_LENGTH_PX,
                top + VIEW_FRAME_STROKE_WIDTH_PX / 2};
        canvas.drawLines(topHorizontal, mFramePaint);

        float[] rightVertical = {right - VIEW_FRAME_STROKE_WIDTH_PX / 2,
                top + VIEW_CORNER_LENGTH_PX,
                right - VIEW_FRAME_STROKE_WIDTH_PX / 2,
                bottom - VIEW_CORNER_LENGTH_PX};
        canvas.drawLines(rightVertical, mFramePaint);

        float[] bottomHorizontal = {right,
                bottom - VIEW_FRAME_STROKE_WIDTH_PX / 2,
                left + VIEW_CORNER_LENGTH_PX,
                bottom - VIEW_FRAME_STROKE_WIDTH_PX / 2,};
        canvas.drawLines(bottomHorizontal, mFramePaint);
    }

    private void drawGrid(Canvas canvas) {
        if (mCropCurrentRect == null) {
            return;
        }

        //draw grid
        mGridPaint.setColor(VIEW_GRID_WHITE);
        // Alpha is set after setColor, which would otherwise reset it to opaque.
        mGridPaint.setAlpha(90);

        int cropW = mCropCurrentRect.width();
        int cropH = mCropCurrentRect.height();
        float gridWidth = (cropW * 1.0f) / (VIEW_GRID_LINE_NUMBER + 1);
        float gridHeight = (cropH * 1.0f) / (VIEW_GRID_LINE_NUMBER + 1);

        float[] horizontalLines = {
                mCropCurrentRect.left + gridWidth, mCropCurrentRect.top + VIEW_FRAME_STROKE_WIDTH_PX,
                mCropCurrentRect.left + gridWidth, mCropCurrentRect.bottom  - VIEW_FRAME_STROKE_WIDTH_PX,
        };
        canvas.drawLines(horizontalLines, mGridPaint);

        float[] horizontalLeftLines = {
                mCropCurrentRect.right - gridWidth, mCropCurrentRect.top + VIEW_FRAME_STROKE_WIDTH_PX,
                mCropCurrentRect.right - gridWidth, mCropCurrentRect.bottom  - VIEW_FRAME_STROKE_WIDTH_PX,
        };
        canvas.drawLines(horizontalLeftLines, mGridPaint);

        float[] verticalLines = {
                mCropCurrentRect.left + VIEW_FRAME_STROKE_WIDTH_PX, mCropCurrentRect.top + gridHeight,
                mCropCurrentRect.right - VIEW_FRAME_STROKE_WIDTH_PX, mCropCurrentRect.top + gridHeight,

        };
        canvas.drawLines(verticalLines, mGridPaint);

        float[] verticalBottomLines = {
                mCropCurrentRect.left + VIEW_FRAME_STROKE_WIDTH_PX, mCropCurrentRect.bottom - gridHeight,
                mCropCurrentRect.right - VIEW_FRAME_STROKE_WIDTH_PX, mCropCurrentRect.bottom - gridHeight,

        };
        canvas.drawLines(verticalBottomLines, mGridPaint);
    }

    /**
     * The bound depends on the source rect, so it is refreshed on every measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The copy is taken before calcImgBoundRect overwrites the bound in place, so
        // saveLastImgRect can compare the old bound against the new one.
        Rect befImgBoundRect = new Rect(mImgBoundRect);

        calcImgBoundRect();
        saveLastImgRect(befImgBoundRect);
    }

    /**
     * Keeps the reference bound used when rescaling the crop. On the first measure, when the old
     * bound is empty, the new bound is stored; later the old bound is stored only if some edge
     * moved 3px or more, so measures that barely change the layout leave the reference alone.
     * Example: old left 40 and new left 42 keeps the stored reference; new left 43 replaces it
     * with the old bound.
     */
    private void saveLastImgRect(Rect befImgBoundRect) {
        int imgBoundRectWidth = befImgBoundRect.width();
        int imgBoundRectHeight = befImgBoundRect.height();
        int imgBoundRectLeft = befImgBoundRect.left;
        int imgBoundRectTop = befImgBoundRect.top;
        int imgBoundRectRight = befImgBoundRect.right;
        int imgBoundRectBottom = befImgBoundRect.bottom;

        if (imgBoundRectWidth == 0 || imgBoundRectHeight == 0) {
            mLastImgBoundRect = new Rect(mImgBoundRect);
        } else {
            int tempImgBoundRectLeft = mImgBoundRect.left;
            int tempImgBoundRectTop = mImgBoundRect.top;
            int tempImgBoundRectRight = mImgBoundRect.right;
            int tempImgBoundRectBottom = mImgBoundRect.bottom;

            int differenceLeft = Math.abs(tempImgBoundRectLeft - imgBoundRectLeft);
            int differenceTop = Math.abs(tempImgBoundRectTop - imgBoundRectTop);
            int differenceRight = Math.abs(tempImgBoundRectRight - imgBoundRectRight);
            int differenceBottom = Math.abs(tempImgBoundRectBottom - imgBoundRectBottom);
            if (differenceLeft >= 3 || differenceTop >= 3 || differenceRight >= 3 || differenceBottom >= 3) {
                mLastImgBoundRect = new Rect(befImgBoundRect);
            }
        }
    }

    /**
     * Fits the image into the rectangle it is drawn in (mSrcRect), as the image view's fitCenter
     * does, and insets mSrcRect by the letterbox margin on one axis. With no source rect set, the
     * bound is left unchanged.
     */
    private void calcImgBoundRect() {
        if (mSrcRect != null) {
            int left = mSrcRect.left;
            int top = mSrcRect.top;
            int right = mSrcRect.right;
            int bottom = mSrcRect.bottom;

            int distanceHorizontal = 0;
            int distanceVertical = 0;
            double imgDisplayRatio = mOriginalWidth * 1.0 / mSrcRect.width();
            double heightDisplayRatio = mOriginalHeight * 1.0 / mSrcRect.height();

            // Example: original 4000x3000 drawn in 1000x1500. Width scale 4 beats height scale 2,
            // so top and bottom are each inset by (1500 - 750) / 2 = 375.
            if (imgDisplayRatio > heightDisplayRatio) {
                //horizontal remain area
                distanceVertical = (int) ((mSrcRect.height() - mOriginalHeight / (imgDisplayRatio)) / 2.0);

                top += distanceVertical;
                // Bottom is rebuilt from the rounded scaled height instead of moving in by the
                // same margin, so the bound's height equals the image's scaled height even though
                // the margin was truncated.
                bottom = top + (int) Math.rint(mOriginalHeight / imgDisplayRatio);
                mImgBoundRect.set(left, top, right, bottom);
            } else {
                //vertical remain area
                distanceHorizontal = (int) ((mSrcRect.width() - mOriginalWidth / (heightDisplayRatio)) / 2.0);

                // Example: original 3000x4000 drawn in 1500x1000: height scale 4 beats width scale
                // 2, so left moves in by (1500-750)/2=375 and right becomes left+750. Equal scales
                // also land here with a zero margin.
                left += distanceHorizontal;
                right = left + (int) Math.rint(mOriginalWidth / heightDisplayRatio);
                mImgBoundRect.set(left, top, right, bottom);
            }
        }
    }

    /**
     * Recomputes the display area with the metrics object captured in initView and marks the crop
     * as changed, so the next setRotated derives a crop through rotateToSimilarCrop instead of
     * restoring one saved under the old layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //In portrait Case
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mBottomBarHeight - mStateBarHeight - mMaxMargin - mMaxMargin;
        } else if(mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            //In landscape Case
            mDisplayWidth = mMetrics.widthPixels - mMaxMargin - mMaxMargin;
            mDisplayHeight = mMetrics.heightPixels - mStateBarHeight - mBottomBarHeight - mMaxMargin - mMaxMargin;
        }
        mMoveOrScale = true;
    }

    /**
     * Entry point for each change in the image's on-screen placement: it stores the original pixel
     * size and the layout rectangle (held by reference), recomputes the fitted bound, and creates
     * or rescales the crop. The first call makes the crop the whole image bound.
     */
    public void setImgPosition(int width, int height, Rect point) {
        mSrcRect = point;
        mOriginalWidth = width;
        mOriginalHeight = height;
        mMoveOrScale = true;
        calcImgBoundRect();
        initCropCurrentRect();
        invalidate();
    }

    /**
     * Rescales an existing crop from mLastImgBoundRect to the new bound, keeping its position and
     * size as fractions of the image. Example: old bound at left 0 and 1000 wide, new bound at
     * left 100 and 500 wide, crop at left 200 and 400 wide: ratio 2, so the new crop starts at
     * 100+100=200 and is 200 wide. mLastImgBoundRect is set only by saveLastImgRect, so this
     * branch needs a measure pass after the first setImgPosition.
     */
    private void initCropCurrentRect() {
        if (mCropCurrentRect == null) {
            mCropCurrentRect = new Rect(mImgBoundRect);
        } else {
            //last img bound state
            int lastLeft = mLastImgBoundRect.left;
            int lastTop = mLastImgBoundRect.top;
            int lastImgWidth = mLastImgBoundRect.width();
            int lastImgHeight = mLastImgBoundRect.height();

            int currentLeft = mImgBoundRect.left;
            int currentTop = mImgBoundRect.top;
            int currentImgWidth = mImgBoundRect.width();
            int currentImgHeight = mImgBoundRect.height();

            //crop rect relative to last img bound
            int cropLeft = mCropCurrentRect.left;
            int cropTop = mCropCurrentRect.top;
            int cropRight = mCropCurrentRect.right;
            int cropBottom = mCropCurrentRect.bottom;
            // Expressed relative to the old bound's top-left corner so it can be scaled and then
            // re-anchored at the new bound's corner.
            Rect realCropRect = new Rect(cropLeft - lastLeft, cropTop - lastTop, cropRight - lastLeft, cropBottom - lastTop);

            //refer to last img bound size
            float widthRatio = lastImgWidth * 1.0f / currentImgWidth;
            float heightRatio = lastImgHeight * 1.0f / currentImgHeight;
            int ratioWidth = (int) Math.rint(realCropRect.width() / widthRatio);
            int ratioHeight = (int) Math.rint(realCropRect.height() / heightRatio);
            int ratioLeft = (int) Math.rint((realCropRect.left) / widthRatio);
            int ratioTop = (int) Math.rint((realCropRect.top) / heightRatio);

            //try to set data if source img size changed
            mCropCurrentRect = new Rect(ratioLeft + currentLeft, ratioTop + currentTop, ratioLeft + ratioWidth + currentLeft, ratioTop + ratioHeight + currentTop);
        }
    }

    /**
     * When mMoveOrScale is set, because the last touch sequence produced ACTION_MOVE or the image,
     * type or configuration changed since, a crop is derived from the current one. Otherwise the
     * crop saved for the orientation being entered is restored, or derived when none exists yet,
     * so rotating back and forth after plain taps returns to the same rectangles.
     */
    private void rotateAction() {
        if (mMoveOrScale) {
            rotateToSimilarCrop();
        } else {
            if (mRotated) {
                if (mCropRotatedRect == null) {
                    rotateToSimilarCrop();
                } else {
                    //load previously saved crop rect setting
                    mCropCurrentRect.set(mCropRotatedRect);
                }
            } else {
                if (mCropNormalRect == null) {
                    rotateToSimilarCrop();
                } else {
                    //load previously saved crop rect setting
                    mCropCurrentRect.set(mCropNormalRect);
                }
            }
        }
    }

    /**
     * Turns the crop 90 degrees about its centre by swapping width and height, then fits the
     * result to the image bound. The ratio parts are the unrotated ones for the type; square, free
     * and unknown types use the original image's parts from Utils.simpleFraction.
     */
    private void rotateToSimilarCrop() {
        //rotate similar crop when rotate action occur
        int imgBoundWidth = mImgBoundRect.width();
        int imgBoundHeight = mImgBoundRect.height();

        int imgLeft = mImgBoundRect.left;
        int imgTop = mImgBoundRect.top;
        int imgRight = mImgBoundRect.right;
        int imgBottom = mImgBoundRect.bottom;

        int cropWidth = mCropCurrentRect.width();
        int cropHeight = mCropCurrentRect.height();
        int cropCenterX = mCropCurrentRect.centerX();
        int cropCenterY = mCropCurrentRect.centerY();

        int xNumerator = 0;
        int yDenominator = 0;
        int[] simpleFractionOrig = Utils.simpleFraction(mOriginalWidth, mOriginalHeight);
        switch (mCropType) {
            case K_CROP_ORIGINAL: {
                xNumerator = simpleFractionOrig[0];
                yDenominator = simpleFractionOrig[1];
                break;
            }

            case K_CROP_3TO2: {
                xNumerator = 3;
                yDenominator = 2;
                break;
            }

            case K_CROP_4TO3: {
                xNumerator = 4;
                yDenominator = 3;
                break;
            }

            case K_CROP_5TO4: {
                xNumerator = 5;
                yDenominator = 4;
                break;
            }

            case K_CROP_7TO5: {
                xNumerator = 7;
                yDenominator = 5;
                break;
            }

            case K_CROP_16TO9: {
                xNumerator = 16;
                yDenominator = 9;
                break;
            }

            default: {
                xNumerator = simpleFractionOrig[0];
                yDenominator = simpleFractionOrig[1];
                break;
            }
        }

        //calc new crop rect left,top,right,bottom
        int cropLeft = cropCenterX - cropHeight / 2;
        int cropRight = cropCenterX + cropHeight / 2;
        int cropTop = cropCenterY - cropWidth / 2;
        int cropBottom = cropCenterY + cropWidth / 2;

        //A. pre check do we need to calc new crop left,top,right,bottom
        if (!mRotated) {
            int originalCenterX = mImgBoundRect.centerX();
            if (cropHeight == imgBoundHeight && Math.abs(originalCenterX - cropCenterX) < 5) {
                //in this case, do not assign crop to crop rect in height, return directly
                setCropType(mCropType);
                return;
            }
        }

        //B. calc new crop left,top,right,bottom
        if (((cropRight - cropLeft) > imgBoundWidth) && ((cropBottom - cropTop) <= imgBoundHeight)) {
            //rotated crop is wider than img bound
            cropWidth = imgBoundWidth;
            // imgBoundWidth is turned into a float before the division. With a width of 1000 and
            // 9:16 this gives about 1777.8, which rounds to 1778.
            cropHeight = (int) Math.rint(imgBoundWidth * 1.0f / yDenominator * xNumerator);
            // The derived height is centred on the old crop's centre Y; step C then slides it back
            // inside the bound if an edge crosses.
            int halfHeight = cropHeight / 2;
            cropLeft = imgLeft;
            cropRight = imgRight;
            cropTop = cropCenterY - halfHeight;
            cropBottom = cropCenterY + halfHeight;

        } else if (((cropRight - cropLeft) <= imgBoundWidth) && ((cropBottom - cropTop) > imgBoundHeight)) {
            //rotated crop is higher than img bound
            cropWidth = (int) Math.rint(imgBoundHeight * 1.0f / xNumerator * yDenominator);
            cropHeight = imgBoundHeight;
            int halfWidth = cropWidth / 2;
            cropLeft = cropCenterX - halfWidth;
            cropRight = cropCenterX + halfWidth;
            cropTop = imgTop;
            cropBottom = imgBottom;
        } else {
            // When the swapped rectangle fits both ways, or overflows both ways, its size is kept
            // as computed.
            cropWidth = cropRight - cropLeft;
            cropHeight = cropBottom - cropTop;
        }

        //C. final decide crop lef,top,right,bottom
        if (cropLeft < imgLeft) {
            cropLeft = imgLeft;
            cropRight = cropLeft + cropWidth;
        }
        if (cropTop < imgTop) {
            cropTop = imgTop;
            cropBottom = cropTop + cropHeight;
        }
        if (cropRight > imgRight) {
            cropRight = imgRight;
            cropLeft = cropRight - cropWidth;
        }
        if (cropBottom > imgBottom) {
            cropBottom = imgBottom;
            cropTop = cropBottom - cropHeight;
        }

        mCropCurrentRect.set(cropLeft, cropTop, cropRight, cropBottom);
    }

    /**
     * Overloads View's own setOnClickListener with this class's interface; the listener runs on
     * every ACTION_DOWN.
     */
    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Resets the crop to the largest centred rectangle of the new type's ratio, replacing
     * mCropCurrentRect with a new object, so a rectangle returned earlier by getCropViewRect stops
     * following the crop. Setting mMoveOrScale makes the next rotation derive a crop rather than
     * restore one.
     */
    public void setCropType(int cropType) {
        mCropType = cropType;
        mMoveOrScale = true;
        mCropCurrentRect = new Rect(mImgBoundRect);
        initCropTypeRect();
        invalidate();
    }

    /**
     * Saves the current crop under the orientation being left, then switches mRotated and lets
     * rotateAction pick the new crop. The saved copies are fresh Rect objects, so later edits to
     * the live crop do not alter them. mMoveOrScale is cleared last, after rotateAction has read
     * it, so an immediate second rotation restores instead of deriving.
     */
    public void setRotated(boolean rotated) {
        //transfer current crop rect left,top,right,bottom to normal,rotate crop
        int cropLeft = mCropCurrentRect.left;
        int cropTop = mCropCurrentRect.top;
        int cropRight = mCropCurrentRect.right;
        int cropBottom = mCropCurrentRect.bottom;

        if (mRotated) {
            if (mCropRotatedRect == null) {
                mCropRotatedRect = new Rect();
            }
            //assign latest data to mCropRotatedRect
            mCropRotatedRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        } else {
            if (mCropNormalRect == null) {
                mCropNormalRect = new Rect();
            }
            //assign latest data to mCropNormalRect
            mCropNormalRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        }
        //apply new rotate status
        mRotated = rotated;

        rotateAction();
        invalidate();
        mMoveOrScale = false;
    }

    public int getCropType() {
        return mCropType;
    }

    /**
     * Returns the live crop rectangle, in the same coordinates as getImgRect, not a copy; touch
     * edits and rotations update it in place and show through, but setCropType and later
     * setImgPosition calls replace the object.
     */
    public Rect getCropViewRect() {
        return mCropCurrentRect;
    }

    /**
     * Returns the fitted image bound itself; it is only ever updated in place, so a held reference
     * keeps following later measures.
     */
    public Rect getImgRect() {
        return mImgBoundRect;
    }
}
