/*
 * An ImageView that shows one bitmap through its own matrix, fits it to the usable screen area,
 * and lets the user drag, pinch-zoom and double-tap it, while one-finger slides become value
 * changes or vertical scroll callbacks. setImageBitmap and onConfigurationChanged compute a fit
 * scale in bitmapFitScreen, center the result and keep it as mRootMatrix. onTouchEvent snapshots
 * mCurrentMatrix into mSrcMatrix when a gesture starts, rebuilds mCurrentMatrix from that snapshot
 * on each move, and then CheckView clamps the zoom and recenters. setImageFile loads a path
 * through a disk cache in a worker task, with an optional loading dialog, and passes the result to
 * setImageBitmap.
 */
package com.nordevik.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.MotionEventCompat;

import com.nordevik.eserials.R;
import com.nordevik.eserials.gallery.DetailImageDiskCache;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;

import java.io.File;

/**
 * monitor a ImageView custom specially for IE album.
 */
public class CustomIEImageEditView extends ImageView implements View.OnTouchListener {
	private static final String TAG = "CusImageEditView";

	/**
	 * calculateStatusBar casts this to Activity, so the view must be built with an Activity
	 * context or construction throws ClassCastException.
	 */
	private Context mContext;
	
	private static final int IMAGE_MAX_SIZE = 1024;

	/**
	 * doubleTap compares this to mMinScale with exact equality to choose between resetting and
	 * zooming in.
	 */
	private float mCurrentScale;
	/**
	 * Bitmap bounds mapped through mCurrentMatrix in screen pixels, refreshed by each center call;
	 * calculateTran reads it to bound drags and skips the update while it is still null.
	 */
	private RectF mCurrentBMPRect;
	private Bitmap mBitmap;
	private boolean mShowDialog;

	
	private static final int DOUBLE_TAP_SAME_POINT_RANGE = 20;
	private static final int DOUBLE_TAP_TIMEOUT = 200; // millis second
	/**
	 * doubleTap zooms to mMaxScale divided by this, e.g. a fit scale of 0.5 gives max 7.5 and a
	 * double-tap scale of 1.5.
	 */
	private static final int DOUBLE_TAP_SCALE = 5;
	
	private static final int KEY_IMAGE_EDIT_SLIDE_NONE = -1;
	private static final int KEY_IMAGE_EDIT_SLIDE_HORIZONTAL = 1;
	private static final int KEY_IMAGE_EDIT_SLIDE_VERTICAL = 2;
	/**
	 * A first move must travel at least this many pixels along its dominant axis before a slide
	 * direction is locked in mSlideMode.
	 */
	private static final int KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS = 10;

	// ----------------------- double tap vars ----------------------
	private long mFirstTapTime;
	private PointF mFirstTapPoint;
	/**
	 * Set when a second finger lands; it suppresses slide callbacks until the next ACTION_DOWN
	 * clears it.
	 */
	private boolean mIsDoubleTap;

	// ----------------------pinch event start
	// point---------------------
	private PointF mStartPointerPoint = new PointF();
	private PointF mMiddlePoint = new PointF();

	/**
	 * Finger spacing when the pinch began; it is only stored when above 10 px, which keeps the
	 * ratio in actionZoom away from division by a near-zero spacing.
	 */
	private float mStartPointersDis;

	// -----------------------srcMatrix
	// include current matrix status---------------------
	private Matrix mSrcMatrix = new Matrix();

	// -----------------------render matrix
	// ----------------------

	private Matrix mCurrentMatrix = new Matrix();

	// -----------------------root status matrix
	// ----------------------
	private Matrix mRootMatrix = new Matrix();

	// --------------------------normal vars------------------------
	private static final float MAX_SCALE_NUMBER = 15f;
	private static final float MIN_SCALE_NUMBER = 1f;

	private float mMaxScale;

	// what here means the scale for the width or height equal screen width or
	// height
	// --default
	private float mMinScale;

	// ------------------------activity mode ----------------------
	private int mActivityMode;

	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private static final int MODE_NONE = 3;
	private static final int MODE_UNABLE = 4;

	// ------------------------- mMaxTran left right up down
	private float mMaxTranLeft;
	private float mMaxTranRight;
	private float mMaxTranDown;
	private float mMaxTranUp;

	// ----------------------enable drag if photo is wider or heigher than the
	// screen.Otherwise,disable drag function -----------
	private boolean mWidthOverflow;
	private boolean mHeightOverflow;

	/**
	 * -1 marks that no fit scale was applied.
	 */
	private float mScaleDisplay;

	private Configuration mConfiguration;

	private int mStatusBarHeight;

	/**
	 * Usable area from calculateDisplayMeasure, based on the whole screen rather than this view's
	 * measured size.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;

	private boolean mEnableDrag;

	private DisplayMetrics mDisplayMetrics;

	// if activity has bottom bar set it to true
	private boolean mHaveBottomBar;

	// bottom bar height in pix
	private int mBottomBarHeightPix;

	// detail image information in disk
	private DetailImageDiskCache mDetailCache;

	// current value
	private int mCurrentValue;
	private int mChangeValueMin;
	private int mChangeValueMax;

	private int mCurrentSlideValue;
	private ImageEditChangeListener mImageEditChangeListener;

	/**
	 * Locks a gesture to horizontal or vertical slide handling once chosen; reset on each
	 * ACTION_DOWN.
	 */
	private int mSlideMode;

	/**
	 * onTouch fires on each first-finger down, onChangeValue with a clamped value,
	 * onScrollVertical with the raw y, and onFinish on each finger lift.
	 */
	public interface ImageEditChangeListener {
		public void onChangeValue(int progress);

		public void onScrollVertical(float yPoint);

		public void onFinish();

		public void onTouch(PointF touchPoint);
	}

	/**
	 * if activity has bottom bar,set it to TRUE. and then imageview can
	 * calculate the entire show pixes
	 * 
	 * @param barHeight
	 *            bar height in pixes
	 */
	public void setBottomBar(int barHeight) {
		mHaveBottomBar = true;
		mBottomBarHeightPix = barHeight;
		calculateDisplayMeasure();
	}

	/**
	 * Zoomed in, it restores mRootMatrix; at exactly the minimum, it replaces the whole matrix
	 * with a scale about the tap point and leaves center to fix the translation. A pinch that ends
	 * above the minimum makes the next double tap a reset.
	 */
	private void doubleTap(float x, float y) {
		if (mCurrentScale > mMinScale) {
			mCurrentScale = mMinScale;
			mCurrentMatrix.set(mRootMatrix);
			setImageMatrix(mCurrentMatrix);
		} else if (mCurrentScale == mMinScale) {
			scale(mMaxScale / DOUBLE_TAP_SCALE, x, y);
		} else {
			Log.e(TAG, "scale smaller than minScale");
		}
	}

	/**
	 * only compare x y axis.if they are in DOUBLE_TAP_SAME_POINT_RANGE pixels
	 * range,consider them be the same point
	 * 
	 * @param event
	 * @return
	 */
	private boolean isSamePoint(MotionEvent event) {
		if (null != event) {
			float tempX = Math.abs(event.getX() - mFirstTapPoint.x);
			float tempY = Math.abs(event.getY() - mFirstTapPoint.y);
			// Strict comparison: 19 px apart on both axes counts as the same point, 20 px does
			// not.
			if (tempX < DOUBLE_TAP_SAME_POINT_RANGE
					&& tempY < DOUBLE_TAP_SAME_POINT_RANGE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * a tap counts as double tap if it comes within DOUBLE_TAP_TIMEOUT millis
	 * of the previous tap and at the same point
	 * 
	 * @param event
	 * @return
	 */
	private boolean isDoubleTap(long lastFirstTapTime, MotionEvent event) {
		// mFirstTapTime starts at 0, so the first tap's elapsed time far exceeds the timeout and
		// isSamePoint is not reached while mFirstTapPoint is still null.
		if (lastFirstTapTime != -1) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastFirstTapTime <= DOUBLE_TAP_TIMEOUT) {
				return isSamePoint(event);
			}
		}
		return false;
	}

	/**
	 * Until a mode is locked, horizontal wins when |dx| >= |dy| and |dx| >= 10; with a tie such as
	 * 15 and 15 it wins because onTouchEvent tests it first. A locked vertical mode always returns
	 * false here.
	 */
	private boolean isHorizontalSlide(MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_NONE) {
			float offsetX = Math.abs(curX - mStartPointerPoint.x);
			float offsetY = Math.abs(curY - mStartPointerPoint.y);
			return (offsetX >= offsetY)
					&& (offsetX >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS);
		} else if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_HORIZONTAL) {
			return true;
		} else {
			return false;
		}
	}

	private void horizontalAction(MotionEvent event) {
		// horizontal slide callback
		if (mImageEditChangeListener != null) {
			float startXPoint = mStartPointerPoint.x;
			float curXPoint = event.getX();
			int xOffsetPix = (int) (curXPoint - startXPoint);

			// Every 10 px of offset is one step, truncated toward zero: +57 px gives +5 and -57 px
			// gives -5. mCurrentValue is not updated, so each move is measured from the value at
			// the start, e.g. 50 plus 5 gives 55.
			int currentStepValue = mCurrentValue + (xOffsetPix / 10);
			// Locking here makes isVerticalSlide return false for the rest of the gesture; the
			// lock only happens when a listener is set.
			mSlideMode = KEY_IMAGE_EDIT_SLIDE_HORIZONTAL;
			// Clamps to the range set through setChangeValueMin and setChangeValueMax, which both
			// default to 0.
			if (currentStepValue >= mChangeValueMax) {
				currentStepValue = mChangeValueMax;
			} else if (currentStepValue <= mChangeValueMin) {
				currentStepValue = mChangeValueMin;
			}
			mImageEditChangeListener.onChangeValue(currentStepValue);
		}
	}

	private void verticalAction(MotionEvent event) {
		// vertical slide callback
		if (mImageEditChangeListener != null) {
			// Once locked vertical, every later move reports its raw y, however small the offset.
			mSlideMode = KEY_IMAGE_EDIT_SLIDE_VERTICAL;
			mImageEditChangeListener.onScrollVertical(event.getY());
		}
	}

	private boolean isVerticalSlide(MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_NONE) {
			float offsetX = Math.abs(curX - mStartPointerPoint.x);
			float offsetY = Math.abs(curY - mStartPointerPoint.y);
			return (offsetY >= offsetX)
					&& (offsetY >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS);
		} else if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_VERTICAL) {
			return true;
		} else {
			return false;
		}
	}

	private void printMatrixValue(Matrix matrix) {
		float matrixValue[] = new float[9];
		matrix.getValues(matrixValue);
		for (int i = 0; i < 3; i++) {
			String matrixRowValueStr = new String();
			for (int j = 0; j < 3; j++) {
				matrixRowValueStr += (matrixValue[i * 3 + j] + "\t");
			}
		}
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CustomIEImageEditView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		// onTouch returns false, so events still reach onTouchEvent.
		setOnTouchListener(this);

		// initialize params
		initParameters();
	}

	public CustomIEImageEditView(Context context) {
		this(context, null, 0);
	}

	public CustomIEImageEditView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initParameters() {
		mScaleDisplay = -1.0f;
		mEnableDrag = true;
		mHaveBottomBar = false;
		mMinScale = MIN_SCALE_NUMBER;
		mMaxScale = MAX_SCALE_NUMBER;

		// The cache instance is shared with any other code that calls getDetailImageDiskCache.
		mDetailCache = DetailImageDiskCache.getDetailImageDiskCache();

		mConfiguration = getResources().getConfiguration();
		calculateStatusBar();
		calculateDisplayMeasure();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass result is ignored; the return value is decided below.
		super.onTouchEvent(event);

		int motionAction = MotionEventCompat.getActionMasked(event);
		switch (motionAction) {
		case MotionEvent.ACTION_DOWN:
			mIsDoubleTap = false;
			mSlideMode = KEY_IMAGE_EDIT_SLIDE_NONE;
			if (mImageEditChangeListener != null) {
				PointF fp = new PointF(event.getX(), event.getY());
				mImageEditChangeListener.onTouch(fp);
			}
			// This check must run before mFirstTapTime and mFirstTapPoint are overwritten, since
			// it compares against the previous tap.
			if (isDoubleTap(mFirstTapTime, event)) {
				doubleTap(event.getX(), event.getY());
			}
			mFirstTapTime = System.currentTimeMillis();
			mFirstTapPoint = new PointF(event.getX(), event.getY());
			// Snapshot taken after a possible doubleTap, so a drag starts from the zoomed matrix.
			mSrcMatrix.set(mCurrentMatrix);
			calculateTran();
			mStartPointerPoint.set(event.getX(), event.getY());
			mActivityMode = MODE_DRAG;
			if (enableDragLeftRight() || enableDragUpDown()) {
				// Stops a scrolling parent from taking the gesture while the image can still move.
				this.getParent().requestDisallowInterceptTouchEvent(true);
			}
			setImageMatrix(mCurrentMatrix);
			CheckView();
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			mIsDoubleTap = true;
			float pDis = distance(event);
			// Fingers closer than 10 px do not start a zoom; the mode stays drag.
			if (pDis > 10f) {
				mActivityMode = MODE_ZOOM;
				mStartPointersDis = pDis;

				mSrcMatrix.set(mCurrentMatrix);
				middlePoint(mMiddlePoint, event);// get midlle point
			}

			if (enableDragLeftRight() || enableDragUpDown()) {
				this.getParent().requestDisallowInterceptTouchEvent(true);
			}
			setImageMatrix(mCurrentMatrix);
			CheckView();
			return true;
		// Lifting either finger ends the gesture, so after a pinch the remaining finger's moves
		// neither drag nor zoom. ACTION_CANCEL goes to default and leaves the mode and listener
		// untouched.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mActivityMode = MODE_NONE;
			if (mImageEditChangeListener != null) {
				mImageEditChangeListener.onFinish();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Slide callbacks and drag both run on the same move; a slide does not stop the image
			// from moving.
			if (!mIsDoubleTap) {
				if (isHorizontalSlide(event)) {
					horizontalAction(event);
				} else if (isVerticalSlide(event)) {
					verticalAction(event);
				}
			}

			if (mActivityMode == MODE_DRAG && mEnableDrag) {
				actionDrag(event);
			} else if (mActivityMode == MODE_ZOOM) {
				actionZoom(event);
			}
			break;
		default:
			break;
		}

		// After each event the matrix is applied again, then clamped and recentered.
		setImageMatrix(mCurrentMatrix);
		CheckView();

		// When the image fits on both axes, false is returned and the parent is free to intercept.
		if (!enableDragLeftRight() && !enableDragUpDown()) {
			return false;
		}
		this.getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * initialize matrix info
	 * 
	 * @param bitmap
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);

		mBitmap = bitmap;

		// Order matters: display size, then fit scale, then centering, and only then is the root
		// state stored.
		calculateStatusBar();
		calculateDisplayMeasure();

		// initial scale adjust
		bitmapFitScreen(bitmap);

		// initial image position adjust
		center(true, true);

		mRootMatrix.set(mCurrentMatrix);
		setImageMatrix(mCurrentMatrix);

		// print initial matrix value
		printMatrixValue(mCurrentMatrix);
	}

	/**
	 * drag is enabled only if photo is wider or higher than display metrics
	 */
	private boolean enableDragLeftRight() {
		return mWidthOverflow;
	}

	private boolean enableDragUpDown() {
		return mHeightOverflow;
	}

	// whether the screen oritation is portrait or landscape
	private boolean isLandscapeScreen() {
		// Any orientation other than landscape, including an unknown one, counts as portrait.
		if (mConfiguration == null) {
			Log.e(TAG, "mConfiguration == NULL");
			return false;
		} else {
			if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return true;
			} else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				return false;
			} else {
				Log.e(TAG, "unknown");
				return false;
			}
		}
	}

	/**
	 * calculate status bar height
	 */
	private void calculateStatusBar() {
		Rect rectangle = new Rect();
		Window window = ((Activity) mContext).getWindow();

		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		// The top of the visible window frame is taken as the status bar height.
		mStatusBarHeight = rectangle.top;
	}

	/**
	 * calculate display metrics
	 */
	private void calculateDisplayMeasure() {
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();

		if (mHaveBottomBar) {
			// E.g. 1920 px screen, 72 px status bar and a 144 px bottom bar give 1704 px usable
			// height.
			mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight
					- mBottomBarHeightPix;

		} else {
			mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight;
		}

		mDisplayWidth = mDisplayMetrics.widthPixels;
	}

	/**
	 * adjust matrix when zoom/drag/double tap
	 */
	private void CheckView() {
		float[] nineMatrix = new float[9];
		mCurrentMatrix.getValues(nineMatrix);
		// Scale limits are only enforced during a pinch. Below the minimum the whole matrix is
		// replaced by a plain scale and center repositions it; above the maximum the matrix
		// reverts to the snapshot from the pinch start.
		if (mActivityMode == MODE_ZOOM) {
			float scaleXScaleValue = nineMatrix[Matrix.MSCALE_X];
			if (scaleXScaleValue < mMinScale) {
				scale(mMinScale);
			}

			if (scaleXScaleValue > mMaxScale) {
				mCurrentMatrix.set(mSrcMatrix);
				mCurrentScale = mMaxScale;
			}
		}

		center(true, true);
	}

	/**
	 * second times scale, get centercrop as the center.
	 * 
	 * @param scale
	 */
	private void scale(float scale) {
		// setScale drops any translation, so center must run afterwards to place the image.
		mCurrentMatrix.setScale(scale, scale);
		mCurrentScale = scale;
	}

	/**
	 * double tap scale from centercrop
	 * 
	 * @param scale
	 * @param x
	 * @param y
	 */
	private void scale(float scale, float x, float y) {
		mCurrentMatrix.setScale(scale, scale, x, y);
		mCurrentScale = scale;
	}

	/**
	 * zoom two pointers's middle point
	 * 
	 * @param point
	 * @param event
	 */
	private void middlePoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set((x / 2), (y / 2));
	}

	/**
	 * adjust the image position,go back to normal if the image out of
	 * boundary.this method would auto-execute whenever matrix was set, so we
	 * can use mRootMatrix as the default matrix
	 */
	protected void center(boolean horizontal, boolean vertical) {
		// An axis smaller than the display is centered; a larger one has any gap at an edge
		// closed. E.g. height 1200 with top 300 on a 1704 display: deltaY = 504 / 2 - 300 = -48,
		// moving top to 252.
		if (mBitmap == null) {
			return;
		}

		Matrix m = new Matrix();
		m.set(mCurrentMatrix);
		mCurrentBMPRect = new RectF(0, 0, mBitmap.getWidth(),
				mBitmap.getHeight());
		m.mapRect(mCurrentBMPRect);

		float height = mCurrentBMPRect.height();
		float width = mCurrentBMPRect.width();

		float deltaX = 0;
		float deltaY = 0;

		if (vertical) {
			if (height < mDisplayHeight) {
				deltaY = (mDisplayHeight - height) / 2 - mCurrentBMPRect.top;
			} else if (mCurrentBMPRect.top > 0) {
				deltaY = -mCurrentBMPRect.top;
			} else if (mCurrentBMPRect.bottom < mDisplayHeight) {
				deltaY = getHeight() - mCurrentBMPRect.bottom;
			}
			// The int cast ignores sub-pixel excess: a height of 1704.6 on a 1704 display does not
			// enable vertical drag.
			if ((int) height <= mDisplayHeight) {
				mHeightOverflow = false;
			} else {
				mHeightOverflow = true;
			}
		}

		if (horizontal) {
			if (width < mDisplayWidth) {
				deltaX = (mDisplayWidth - width) / 2 - mCurrentBMPRect.left;
			} else if (mCurrentBMPRect.left > 0) {
				deltaX = -mCurrentBMPRect.left;
			} else if (mCurrentBMPRect.right < mDisplayWidth) {
				deltaX = mDisplayWidth - mCurrentBMPRect.right;
			}
			if ((int) width <= mDisplayWidth) {
				mWidthOverflow = false;
			} else {
				mWidthOverflow = true;
			}
		}
		mCurrentMatrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * Only axes that overflow move; if neither does, mCurrentMatrix is left as it is.
	 */
	private void actionDrag(MotionEvent event) {
		Log.i(TAG, "actionZoom drag");

		float tranX = calculateTranX(mStartPointerPoint.x, event.getX());
		float tranY = calculateTranY(mStartPointerPoint.y, event.getY());

		if (enableDragLeftRight() && enableDragUpDown()) {
			mCurrentMatrix.set(mSrcMatrix);
			mCurrentMatrix.postTranslate(tranX, tranY);
		} else if (enableDragLeftRight()) {
			mCurrentMatrix.set(mSrcMatrix);
			mCurrentMatrix.postTranslate(tranX, 0);
		} else if (enableDragUpDown()) {
			mCurrentMatrix.set(mSrcMatrix);
			mCurrentMatrix.postTranslate(0, tranY);
		}
	}

	private void calculateTran() {
		// if mCurrentBMPRect is equal null,set it by center
		if (mCurrentBMPRect != null) {
			// Each limit is how far the image may shift before an edge leaves the display edge;
			// they come from the rect of the last center call.
			mMaxTranLeft = -(mCurrentBMPRect.right - mDisplayWidth);
			mMaxTranRight = -mCurrentBMPRect.left;
			mMaxTranDown = -mCurrentBMPRect.top;
			mMaxTranUp = -(mCurrentBMPRect.bottom - mDisplayHeight);
		}
	}

	private float calculateTranX(float fromX, float toX) {
		float tran = toX - fromX;

		if (tran == 0) {
			return 0;
		} else if (toX > fromX) {
			// E.g. with mMaxTranRight 100, a 250 px drag to the right is cut to 100.
			tran = tran > mMaxTranRight ? mMaxTranRight : tran;
		} else {
			tran = tran < mMaxTranLeft ? mMaxTranLeft : tran;
		}
		return tran;
	}

	private float calculateTranY(float fromY, float toY) {
		float tran = toY - fromY;

		if (tran == 0) {
			return 0;
		} else if (toY > fromY) {
			tran = tran > mMaxTranDown ? mMaxTranDown : tran;
		} else {
			tran = tran < mMaxTranUp ? mMaxTranUp : tran;
		}

		return tran;
	}

	private void actionZoom(MotionEvent event) {
		Log.i(TAG, "actionZoom zoom");

		// Once a finger lifts the mode is no longer zoom, but this guard also covers a move event
		// that still carries one pointer.
		if (event.getPointerCount() < 2) {
			return;
		}

		float pointersDis = distance(event);
		if (pointersDis > 10f) {
			mCurrentMatrix.set(mSrcMatrix);

			// E.g. spacing 200 at the start and 300 now gives 1.5 about the start midpoint,
			// applied to the snapshot, not stacked on the last move.
			float pinchScale = pointersDis / mStartPointersDis;
			mCurrentMatrix.postScale(pinchScale, pinchScale, mMiddlePoint.x,
					mMiddlePoint.y);
			float[] values = new float[9];
			mCurrentMatrix.getValues(values);
			mCurrentScale = values[Matrix.MSCALE_X];
		}
	}

	/**
	 * x:event.getX(0) - event.getX(1) y:event.getY(0) - event.getY(1)
	 * 
	 * @param event
	 * @return distance between two pointers
	 */
	private float distance(MotionEvent event) {
		// Returns 0 for a single pointer, which falls under the 10 px thresholds used by the
		// callers.
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private String actionToString(int action) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			return "single down";
		case MotionEvent.ACTION_UP:
			return "up";
		case MotionEvent.ACTION_POINTER_DOWN:
			return "double down";
		case MotionEvent.ACTION_POINTER_UP:
			return "double up";
		case MotionEvent.ACTION_MOVE:
			return "move";
		case MotionEvent.ACTION_CANCEL:
			return "cancel";
		}

		return "unknown";
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mConfiguration = newConfig;

		// recalculate display metrics after screen configuration changed
		calculateStatusBar();
		calculateDisplayMeasure();

		// initial scale adjust
		bitmapFitScreen(mBitmap);

		// initial image position adjust
		center(true, true);

		mRootMatrix.set(mCurrentMatrix);
		setImageMatrix(mCurrentMatrix);

		// print initial matrix value
		printMatrixValue(mCurrentMatrix);
	}

	private void bitmapFitScreen(Bitmap bitmap) {

		if (null == bitmap) {
			return;
		}

		int bmpHeight = bitmap.getHeight();
		int bmpWidth = bitmap.getWidth();

		// E.g. 4000x3000 on 1080x1704: width ratio 0.27 and height ratio 0.568, so 0.27 fits the
		// whole image and the maximum becomes 4.05. If either side already equals the display
		// side, the else branch runs and the matrix is not changed.
		if (bmpHeight != mDisplayHeight && bmpWidth != mDisplayWidth) {
			float heightScaleSize = mDisplayHeight * 1.0f / bmpHeight;
			float widthScaleSize = mDisplayWidth * 1.0f / bmpWidth;

			mScaleDisplay = Math.min(heightScaleSize, widthScaleSize);
			mCurrentScale = mScaleDisplay;
			mCurrentMatrix.setScale(mScaleDisplay, mScaleDisplay);

			mMaxScale = MAX_SCALE_NUMBER * mScaleDisplay;
			mMinScale = mScaleDisplay;
		} else {
			mScaleDisplay = -1.0f;
			mMinScale = MIN_SCALE_NUMBER;
			mMaxScale = MAX_SCALE_NUMBER;
		}
	}

	
	/**
	 * Each task makes its own dialog, shown only when mShowDialog was set before execute, and
	 * dismissed by the progress value 100.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap> {
		Dialog dialog = new Dialog(mContext,R.style.TransDialogCustom);
		ImageView imageView = new ImageView(mContext);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mShowDialog){
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				llp.gravity = Gravity.CENTER;
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.detail_img_loading);
				imageView.setImageResource(R.drawable.ic_detail_img_loading);
				imageView.startAnimation(animation);
				dialog.addContentView(imageView, llp);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			String address = params[0];
			// A cached bitmap for the same path skips decoding altogether.
			Bitmap bitmap = mDetailCache.getBitmapFromDiskCache(address);
			if (null != bitmap) {
				publishProgress(100);
				return bitmap;
			}

			String fileMime = FileUtils.getFileMime(address);
			// Only an exact "video/mp4" type is decoded as a video frame; everything else goes
			// through BitmapFactory.
			boolean isVideo = fileMime.equals("video/mp4");
			if (isVideo) {
				bitmap = DisplayUtils.decodeBitmapForVideo(address,
						mDisplayWidth, mDisplayHeight, false);

			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;// alloc dynamic memory to store
											// decode bitmap while it will throw
											// OOM in the normal method

				int scale = 4;
				if (mDisplayWidth != 0 && mDisplayHeight != 0) {
					scale = Utils.computeSampleSizeFromFile(address,
							mDisplayWidth, mDisplayHeight);
				}
				Log.i(TAG, "calculateInSampleSize2 scale:" + scale);
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(address, options);
			}

			// Progress 100 dismisses the dialog before the bitmap is cached and returned.
			publishProgress(100);
			mDetailCache.addBitmapDataToCache(address, bitmap);

			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == 100) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A null result leaves the previous image in place.
			if (result != null) {
				setImageBitmap(result);
			}
			if (dialog != null && dialog.isShowing()) {
			}
		}

	}

	/**
	 * A new task is started on each call and earlier ones are not cancelled, so whichever finishes
	 * last sets the image.
	 */
	private void decodeBitmap(String address) {
		BitmapWorkerTask task = new BitmapWorkerTask();
		task.execute(address);
	}
	
	/**
	 * set detail image for specified detail image activity.
	 * 
	 * @param address
	 *            detail image file path
	 */
	public void setImageFile(String address) {
		// This overload keeps whatever mShowDialog the last two-argument call set; it starts as
		// false.
		if (address == null || address.equals("")) {
			Log.e(TAG, "error file path");
			return;
		}

		decodeBitmap(address);

		return;
	}

	public void setImageFile(String address, boolean showDialog) {
		if (address == null || address.equals("")) {
			Log.e(TAG, "error file path");
			return;
		}
		mShowDialog = showDialog;
		decodeBitmap(address);

		return;
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * av_file must not be null.
	 */
	public void setImageFile(File av_file) {
		setImageFile(av_file.getAbsolutePath());
	}

	public void setImageEditChangeListener(
			ImageEditChangeListener imageEditChangeListener) {
		mImageEditChangeListener = imageEditChangeListener;
	}

	/**
	 * Only gates dragging; slides and zoom still work when disabled.
	 */
	public void enableDrag(boolean enable) {
		if (mEnableDrag != enable) {
			mEnableDrag = enable;
		}
	}

	public void setChangeValueMin(int value) {
		mChangeValueMin = value;
	}

	public void setChangeValueMax(int value) {
		mChangeValueMax = value;
	}

	/**
	 * Base value for horizontal slides; it is not checked against the min and max.
	 */
	public void setCurrentValue(int value) {
		mCurrentValue = value;
	}
}
