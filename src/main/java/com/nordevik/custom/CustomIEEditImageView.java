/*
 * Shows a bitmap in an ImageView driven entirely by an image matrix, fitted and centred inside the
 * screen area below the status bar and above an optional bottom bar. Touch handling reads one- and
 * two-finger gestures: drag pans a copy of the matrix saved at touch-down, pinch scales it, and a
 * double tap toggles between the fitted matrix and a zoomed one. After every touch event CheckView
 * clamps the zoom and center re-centres or pins the image edges; the bitmap rect it records bounds
 * the next drag. Images come either straight through setImageBitmap or from a file path decoded
 * off the caller by BitmapWorkerTask, with progress reported to an optional ImageLoaderListener.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.Utils;

import java.io.File;

/**
 * Registers itself as its own touch listener, so all gesture work happens in onTouch.
 */
public class CustomIEEditImageView extends ImageView implements View.OnTouchListener {

    private static final String TAG = "CustomEditImageView";

    //Display Params
    private int mDisplayWidth;
    private int mDisplayHeight;
    private DisplayMetrics mDisplayMetrics;
    private int mStatusBarHeight;
    private int mBottomBarHeightPix;
    private boolean mHaveBottomBar;


    //OnTouch
    private PointF mFirstTapPoint;
    private long mFirstTapTime;
    /**
     * Maximum gap between the previous touch-down and this one for it to count as a double tap.
     */
    private static final int DOUBLE_TAP_TIMEOUT = 200; //msec
    /**
     * Both the x and the y offset from the previous touch-down must stay strictly below this to
     * count as the same point.
     */
    private static final int DOUBLE_TAP_SAME_POINT_RANGE = 20; //pixels
    private PointF mStartPointerPoint = new PointF();
    private PointF mMiddlePoint = new PointF();
    /**
     * Slide direction locked for the current gesture; reset to none on every touch-down and not
     * changed once set.
     */
    private int mSlideMode;
    private boolean mIsDoubleTap;

    //Matrix Property
    private Matrix mCurrentMatrix = new Matrix();  //current matrix
    /**
     * Copy of mCurrentMatrix taken when a drag or pinch starts; each move rebuilds the matrix from
     * it, so offsets are measured from the gesture start rather than accumulated.
     */
    private Matrix mSrcMatrix = new Matrix();      //for restore the matrix
    /**
     * On-screen bounds of the bitmap as mapped by the matrix during the last center call;
     * calculateTran derives the drag limits from it.
     */
    private RectF mCurrentBMPRect;
    /**
     * Fitted and centred matrix captured in setImageBitmap and onConfigurationChanged; a double
     * tap while zoomed restores it.
     */
    private Matrix mRootMatrix = new Matrix();     //the matrix when input a picture (first time)

    private float mCurrentScale;
    private float mMinScale;
    private float mMaxScale;
    /**
     * Fit-to-screen scale, or -1 when bitmapFitScreen left the matrix unscaled.
     */
    private float mScaleDisplay;

    private float mStartPointersDis;
    /**
     * Drag limits: the largest move in each direction that keeps the matching image edge from
     * passing the display edge.
     */
    private float mMaxTranLeft;
    private float mMaxTranRight;
    private float mMaxTranUp;
    private float mMaxTranDown;
    /**
     * True when the mapped image is taller or wider than the display area; only then can it be
     * dragged along that axis.
     */
    private boolean mHeightOverflow;
    private boolean mWidthOverflow;

    private static final float MAX_SCALE_NUMBER = 15.0f; //initial, max scale display
    private static final float MIN_SCALE_NUMBER = 1.0f;  //min scale display


    //bitmap
    private static final int IMAGE_MAX_SIZE = 1024;

    private int mCurrentValue;
    private int mCurrentSlideValue;
    private static final int KEY_IMAGE_EDIT_SLIDE_NONE = -1;
    private static final int KEY_IMAGE_EDIT_SLIDE_HORIZONTAL = 1;
    private static final int KEY_IMAGE_EDIT_SLIDE_VERTICAL = 2;
    /**
     * A move smaller than this on both axes from the touch-down point does not lock a slide
     * direction.
     */
    private static final int KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS = 5;

    //state define
    private static final int MODE_DRAG = 0x01;
    private static final int MODE_ZOOM = 0x02;
    private static final int MODE_NONE = 0x03;
    private static final int MODE_UNABLE = 0x04;
    /**
     * Drives ACTION_MOVE: MODE_DRAG pans, MODE_ZOOM pinches, and CheckView only clamps scale in
     * MODE_ZOOM.
     */
    private int mActivityMode;

    //other
    private boolean mEnableDrag;
    private Configuration mConfiguration;
    private Context mContext;
    private ImageLoaderListener mImageLoaderListener;


    /**
     * Sets the default limits, then measures the status bar before the display so its height can
     * be subtracted.
     */
    private void initParameters() {
        mScaleDisplay = -1; //image scale fit screen
        mEnableDrag = true;
        mHaveBottomBar = false;
        mMinScale = MIN_SCALE_NUMBER;
        mMaxScale = MAX_SCALE_NUMBER;

        //Display
        mConfiguration = getResources().getConfiguration();
        calculateStatusBar();
        calculateDisplayMeasure();

    }


    public CustomIEEditImageView(Context context) {
        this(context, null, 0);
    }

    public CustomIEEditImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors delegate here; MATRIX scale type is needed so setImageMatrix
     * controls placement.
     */
    public CustomIEEditImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
        initParameters();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fit, centre, then snapshot the result as mRootMatrix; the display size is recomputed first
     * because the fit scale depends on it.
     */
    @Override
    public void setImageBitmap(Bitmap bmp) {
        super.setImageBitmap(bmp);
        mBitmap = bmp;
        calculateStatusBar();
        calculateDisplayMeasure();
        bitmapFitScreen(bmp);
        center(true, true);
        mRootMatrix.set(mCurrentMatrix);
        setImageMatrix(mCurrentMatrix);
        printMatrixValue(mCurrentMatrix);
    }

    /**
     * Shrinks the usable display height by the bar height; it does not refit an image already
     * shown.
     */
    public void setBottomBar(int height) {
        mHaveBottomBar = true;
        mBottomBarHeightPix = height;
        calculateDisplayMeasure();
    }


    /**
     * Consumes every event; the gesture logic runs in onTouch, which also returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    /**
     * Every branch only updates state or mCurrentMatrix; the matrix is applied and corrected once,
     * after the switch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mIsDoubleTap = false;
                mSlideMode = KEY_IMAGE_EDIT_SLIDE_NONE;
                // Checked before mFirstTapTime is overwritten below, so it compares against the
                // previous touch-down.
                if (isDoubleTap(mFirstTapTime, event)) { //double tap scale
                    doubleTap(event.getX(), event.getY());
                }
                mFirstTapTime = System.currentTimeMillis();
                mFirstTapPoint = new PointF(event.getX(), event.getY());
                // Baseline for the drag and limits taken from the image bounds left by the last
                // center call.
                mSrcMatrix.set(mCurrentMatrix);
                calculateTran();
                mStartPointerPoint.set(event.getX(), event.getY());
                mActivityMode = MODE_DRAG;
                break;
            // A second finger marks the gesture as multi-touch so slide direction detection stops
            // for it.
            case MotionEvent.ACTION_POINTER_DOWN:
                mIsDoubleTap = true;
                float distance = distance(event);
                // Fingers closer than 10 pixels are ignored, which also keeps the later division
                // by mStartPointersDis away from zero.
                if (distance > 10f) {
                    mActivityMode = MODE_ZOOM;
                    mStartPointersDis = distance;
                    mSrcMatrix.set(mCurrentMatrix);
                    middlePoint(mMiddlePoint, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Slide direction is recorded for single-finger gestures only; it does not change
                // how the drag moves the image.
                if (!mIsDoubleTap) {
                    if (isHorizontalSlide(event)) {
                        mSlideMode = KEY_IMAGE_EDIT_SLIDE_HORIZONTAL;
                    } else if (isVerticalSlide(event)) {
                        mSlideMode = KEY_IMAGE_EDIT_SLIDE_VERTICAL;
                    }
                }
                // With dragging disabled a single-finger move does nothing, but a pinch still
                // zooms.
                if (mActivityMode == MODE_DRAG && mEnableDrag)
                    actionDrag(event);
                else if (mActivityMode == MODE_ZOOM)
                    actionZoom(event);

                break;
            case MotionEvent.ACTION_UP:
                mActivityMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mActivityMode = MODE_NONE;
                break;
            default:
                break;
        }
        // Clamping and centring run after every event, including up events, so the image is always
        // left within bounds.
        setImageMatrix(mCurrentMatrix);
        CheckView();
        return true;
    }


    private String actionToString(int action) {
        String string = null;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                string = "single down";
                break;
            case MotionEvent.ACTION_UP:
                string = "up";
                break;
            case MotionEvent.ACTION_CANCEL:
                string = "cancel";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                string = "double down";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                string = "double up";
                break;
            case MotionEvent.ACTION_MOVE:
                string = "move";
                break;
            default:
                string = "unknown";
        }
        return string;
    }

    /**
     * Above the minimum it snaps back to the root matrix; at the minimum it zooms to a fifth of
     * the maximum around the tap point, e.g. a 0.5 fit gives max 7.5 and a zoom to 1.5. setScale
     * replaces the whole matrix, and CheckView recentres afterwards.
     */
    private void doubleTap(float x, float y) {
        if (mCurrentScale > mMinScale) {
            mCurrentScale = mMinScale;
            mCurrentMatrix.set(mRootMatrix);
            setImageMatrix(mCurrentMatrix);
            return;
        } else if (mCurrentScale == mMinScale) {
            scale(mMaxScale / 5f, x, y);
            return;
        }
        Log.e(TAG, "scale smaller than minScale");
        return;
    }

    /**
     * True only when the previous touch-down is at most 200 ms old and within 20 pixels on each
     * axis.
     */
    private boolean isDoubleTap(long firstTapTime, MotionEvent secondEvent) {
        if (firstTapTime == -1)
            return false;
        long gap = System.currentTimeMillis() - firstTapTime;
        if (gap > DOUBLE_TAP_TIMEOUT)
            return false;
        if (isSamePoint(secondEvent) == false) {
            return false;
        }
        return true;
    }

    /**
     * On the first qualifying move it picks horizontal when the x offset is at least the y offset
     * and at least 5 pixels, e.g. start (100,100) and move (108,103) gives 8 against 3; afterwards
     * it just reports the locked mode.
     */
    private boolean isHorizontalSlide(MotionEvent event) {
        boolean flag = false;
        float x1 = event.getX();
        float y1 = event.getY();
        if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_NONE) {
            float disX = Math.abs(x1 - mStartPointerPoint.x);
            float disY = Math.abs(y1 - mStartPointerPoint.y);
            if (disX >= disY && disX >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS) {
                flag = true;
            }
        } else {
            if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_HORIZONTAL)
                flag = true;
        }
        return flag;
    }

    private boolean isVerticalSlide(MotionEvent event) {
        boolean flag = false;
        float x1 = event.getX();
        float y1 = event.getY();
        if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_NONE) {
            float disX = Math.abs(x1 - mStartPointerPoint.x);
            float disY = Math.abs(y1 - mStartPointerPoint.y);
            if (disY >= disX && disY >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS) {
                flag = true;
            }
        } else {
            if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_VERTICAL)
                flag = true;
        }
        return flag;
    }

    /**
     * Strict comparison on each axis, so an offset of exactly 20 pixels is not the same point.
     */
    private boolean isSamePoint(MotionEvent secondEvent) {
        if (secondEvent == null)
            return false;
        float gapX = Math.abs(secondEvent.getX() - mFirstTapPoint.x);
        float gapY = Math.abs(secondEvent.getY() - mFirstTapPoint.y);
        if (gapX < DOUBLE_TAP_SAME_POINT_RANGE &&
                gapY < DOUBLE_TAP_SAME_POINT_RANGE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fits the whole bitmap by taking the smaller of the two ratios: a 2160x2880 bitmap on a
     * 1080x1776 area gives scaleH 0.617 and scaleW 0.5, so scale 0.5, min 0.5 and max 7.5.
     */
    private void bitmapFitScreen(Bitmap bmp) {
        if (bmp == null)
            return;
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        // Only when both sides differ from the display; if either matches, the matrix is left as
        // it is and the limits fall back to 1 and 15.
        if (height != mDisplayHeight && width != mDisplayWidth) {
            float scaleH = 1f * mDisplayHeight / height;
            float scaleW = 1f * mDisplayWidth / width;
            float scale = Math.min(scaleH, scaleW);
            mScaleDisplay = scale;
            mCurrentScale = scale;
            mCurrentMatrix.setScale(scale, scale);
            // Zoom limits are relative to the fit scale, so the fitted image is the smallest
            // allowed size.
            mMaxScale = mScaleDisplay * MAX_SCALE_NUMBER;
            mMinScale = mScaleDisplay;
        } else {
            mScaleDisplay = -1;
            mMaxScale = MAX_SCALE_NUMBER;
            mMinScale = MIN_SCALE_NUMBER;
        }

    }

    private boolean enableDragLeftRight() {
        return mWidthOverflow;
    }

    private boolean enableDragUpDown() {
        return mHeightOverflow;
    }

    /**
     * Returns true only for landscape; any orientation other than landscape or portrait is logged
     * and treated as not landscape.
     */
    private boolean isLandscapeScreen() {
        if (mConfiguration == null) {
            Log.e(TAG, "mConfiguration == NULL");
            return false;
        } else {
            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                return false;
            }
        }
        Log.e(TAG, "unknown");
        return false;
    }

    /**
     * Looks up the platform status_bar_height dimension; if it is not found the previous value,
     * initially 0, is kept.
     */
    private void calculateStatusBar() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * Usable height is screen height minus the status bar and, if set, the bottom bar: e.g. 1920 -
     * 63 - 144 gives 1713.
     */
    private void calculateDisplayMeasure() {
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();

        if (mHaveBottomBar) {
            mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight - mBottomBarHeightPix;
        } else {
            mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight;
        }
        mDisplayWidth = mDisplayMetrics.widthPixels;
    }

    /**
     * Replaces the whole matrix, dropping any translation, and keeps mCurrentScale in step.
     */
    private void scale(float scale) {
        mCurrentMatrix.setScale(scale, scale);
        mCurrentScale = scale;
    }

    /**
     * Same as scale(float) but scales about the given point, so that point stays where it is on
     * screen.
     */
    private void scale(float scale, float centerX, float centerY) {
        mCurrentMatrix.setScale(scale, scale, centerX, centerY);
        mCurrentScale = scale;
    }

    private void middlePoint(PointF p, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        p.set(x, y);
    }

    /**
     * In zoom mode, a scale below the minimum resets to a plain minimum-scale matrix and one above
     * the maximum falls back to the matrix from the start of the pinch; centring then repositions
     * either result.
     */
    private void CheckView() {
        float[] values = new float[9];
        mCurrentMatrix.getValues(values);
        if (mActivityMode == MODE_ZOOM) {
            float scale = values[Matrix.MSCALE_X];
            if (scale < mMinScale) {
                scale(mMinScale);
            }
            // Compares against the scale read before any correction above.
            if (scale > mMaxScale) {
                mCurrentMatrix.set(mSrcMatrix);
                mCurrentScale = mMaxScale;
            }
        }
        center(true, true);
    }

    /**
     * Maps the bitmap bounds through the current matrix and posts one translation: an axis smaller
     * than the display is centred, a larger one has any gap at an edge closed.
     */
    protected void center(boolean horizontal, boolean vertical) {
        if (mBitmap == null)
            return;

        Matrix m = new Matrix();
        m.set(mCurrentMatrix);

        float deltaX = 0, deltaY = 0;
        // Bitmap rect in its own pixels, mapped to screen coordinates on the next line; the result
        // is kept in mCurrentBMPRect for drag limits.
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

        m.mapRect(rect);
        mCurrentBMPRect = rect;
        float height = rect.height();
        float width = rect.width();

        if (vertical) {
            // E.g. a mapped height of 800 in a 1713 area with top 0 moves down by (1713 - 800) / 2
            // = 456.5.
            if (height < mDisplayHeight) {
                deltaY = (mDisplayHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < mDisplayHeight) {
                deltaY = getHeight() - rect.bottom;
            }

            // Recorded after the shift so drag permission matches the size, not the position.
            if (height <= mDisplayHeight) {
                mHeightOverflow = false;
            } else {
                mHeightOverflow = true;
            }
        }

        if (horizontal) {
            // E.g. width 540 in a 1080 display with left 0 gives deltaX = 270, centring it.
            if (width < mDisplayWidth) {
                deltaX = (mDisplayWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < mDisplayWidth) {
                deltaX = mDisplayWidth - rect.right;
            }

            if (width <= mDisplayWidth) {
                mWidthOverflow = false;
            } else {
                mWidthOverflow = true;
            }
        }

        mCurrentMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Rebuilds the matrix from the gesture-start copy plus the clamped finger offset, moving only
     * along axes where the image overflows the display.
     */
    private void actionDrag(MotionEvent event) {
        Log.i(TAG, "actionZoom drag");
        float x = event.getX(); //current position
        float y = event.getY();
        // moving distance, limited so the image edges stay on screen
        float movingX = calculateTranX(mStartPointerPoint.x, x);
        float movingY = calculateTranY(mStartPointerPoint.y, y);

        // If neither axis overflows, the matrix is left unchanged and the image stays put.
        if (enableDragLeftRight() && enableDragUpDown()) {
            mCurrentMatrix.set(mSrcMatrix);
            mCurrentMatrix.postTranslate(movingX, movingY);
        } else if (enableDragLeftRight()) {
            mCurrentMatrix.set(mSrcMatrix);
            mCurrentMatrix.postTranslate(movingX, 0);
        } else if (enableDragUpDown()) {
            mCurrentMatrix.set(mSrcMatrix);
            mCurrentMatrix.postTranslate(0, movingY);
        }
    }

    /**
     * With the image spanning left -200 to right 1400 on a 1080 display, the limits become left
     * -320 and right 200, so a drag never opens a gap at either edge.
     */
    private void calculateTran() {
        if (mCurrentBMPRect == null) return;
        mMaxTranLeft = -(mCurrentBMPRect.right - mDisplayWidth);
        mMaxTranRight = -mCurrentBMPRect.left;
        mMaxTranDown = -mCurrentBMPRect.top;
        mMaxTranUp = -(mCurrentBMPRect.bottom - mDisplayHeight);
    }

    /**
     * Positive offsets are capped at mMaxTranRight and negative ones at mMaxTranLeft; e.g. a
     * 300-pixel drag right with limit 200 returns 200.
     */
    private float calculateTranX(float startX, float currentX) {
        float movingX = currentX - startX;
        if (movingX == 0) {
            return 0;
        } else if (currentX > startX) {
            if (movingX > mMaxTranRight) return mMaxTranRight;
            else return movingX;
        } else {
            if (movingX < mMaxTranLeft) return mMaxTranLeft;
            else return movingX;
        }
    }

    /**
     * Vertical counterpart of calculateTranX: downward moves are capped by mMaxTranDown, upward
     * ones by mMaxTranUp.
     */
    private float calculateTranY(float startY, float currentY) {
        float movingY = currentY - startY;
        if (movingY == 0) {
            return 0;
        } else if (currentY > startY) {
            if (movingY > mMaxTranDown) return mMaxTranDown;
            else return movingY;
        } else {
            if (movingY < mMaxTranUp) return mMaxTranUp;
            else return movingY;
        }
    }


    /**
     * Scales the gesture-start matrix by the ratio of current to starting finger distance about
     * the starting midpoint; CheckView later enforces the limits.
     */
    private void actionZoom(MotionEvent event) {
        Log.i(TAG, "actionZoom zoom");

        if (event.getPointerCount() < 2) return;
        float currentDistance = distance(event);
        if (currentDistance > 10f) {
            mCurrentMatrix.set(mSrcMatrix);
            // E.g. fingers starting 200 pixels apart and now 300 apart give a scale of 1.5.
            float scale = currentDistance / mStartPointersDis;
            mCurrentMatrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
            float[] values = new float[9];
            mCurrentMatrix.getValues(values);
            mCurrentScale = values[Matrix.MSCALE_X];
        }

    }

    /**
     * Straight-line distance between the first two pointers, or 0 with fewer than two.
     */
    private float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0f;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Re-measures the display for the new configuration and refits the current bitmap, replacing
     * any zoom or pan with a new root matrix.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfiguration = newConfig;
        calculateStatusBar();
        calculateDisplayMeasure();
        bitmapFitScreen(mBitmap);
        center(true, true);
        mRootMatrix.set(mCurrentMatrix);
        setImageMatrix(mCurrentMatrix);
        printMatrixValue(mCurrentMatrix);
    }

    private Bitmap mBitmap;


    /**
     * Each call starts a new task; nothing here cancels an earlier one.
     */
    private void decodeBitmap(String dir) {
        BitmapWorkerTask task = new BitmapWorkerTask();
        task.execute(dir);
    }

    /**
     * Decodes an image file with a sample size chosen for the display and hands the result to
     * setImageBitmap and the listener.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mImageLoaderListener != null) {
                mImageLoaderListener.preLoad();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mImageLoaderListener != null) {
                mImageLoaderListener.loadCancel();
            }
        }

        /**
         * The listener's load callback receives the bitmap from here, before onPostExecute shows
         * it.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            String dir = params[0];
            int scale = 4;
            // A sample size of 4 is used until the display size is known; otherwise it is computed
            // from the file and the display area.
            if (mDisplayWidth != 0 && mDisplayHeight != 0) {
                scale = Utils.computeSampleSizeFromFile(dir, mDisplayWidth, mDisplayHeight);
            }
            Log.i(TAG, "calculateInSampleSize2 scale:" + scale);
            // the computed scale is used as the sample size
            options.inSampleSize = scale;
            Bitmap bitmap = null;
            bitmap = BitmapFactory.decodeFile(dir, options);

            if (mImageLoaderListener != null) {
                mImageLoaderListener.load(bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * A null result is not shown, but loadFinish is still called with it.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
            if (mImageLoaderListener != null) {
                mImageLoaderListener.loadFinish(bitmap);
            }
        }
    }


    /**
     * A null or empty path is logged and ignored, so no listener callback runs.
     */
    public void setImageFile(String dir) {
        if (dir == null || dir.equals("")) {
            Log.e(TAG, "error file path");
            return;
        }
        decodeBitmap(dir);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Expects a non-null file; it simply forwards its absolute path.
     */
    public void setImageFile(File file) {
        setImageFile(file.getAbsolutePath());
    }

    /**
     * Callbacks for file loading: preLoad and loadCancel bracket the task, load gets the decoded
     * bitmap, and loadFinish follows it being shown.
     */
    public interface ImageLoaderListener {
        void preLoad();

        void loadCancel();

        void load(Bitmap bitmap);

        void loadFinish(Bitmap bitmap);
    }

    public void setImageLoaderListener(ImageLoaderListener listener) {
        this.mImageLoaderListener = listener;
    }


    /**
     * Disabling blocks single-finger panning in onTouch only; pinch zoom and double tap still
     * work.
     */
    public void enableDrag(boolean enable) {
        if (mEnableDrag == enable) {
            return;
        }
        mEnableDrag = enable;
    }


    /**
     * Logs the 3x3 matrix one row per line, in the order returned by Matrix.getValues.
     */
    private void printMatrixValue(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        for (int i = 0; i < 3; i++) {
            String line = new String();
            for (int j = 0; j < 3; j++) {
                float curValue = values[i * 3 + j];
                line += curValue + "\t";
            }
            Log.i(TAG, ">>>>>>>" + line);
        }
    }

}
