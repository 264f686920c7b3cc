/*
 * Draws a filled 256-bin histogram of counts that arrive as little-endian bytes through the
 * CamPlayer histogram callback or as an int array. Each update is wrapped in a HistogramData,
 * formatted into a Path and placed in a buffer list, and a flag is set before the view is
 * invalidated. onDraw swaps the buffer into the display list, rebuilds any path whose layout is
 * stale, and draws the fill and outline before a baseline and two side ticks. onLayout supplies
 * the width, height and the shared per-bin x positions in mPosX, so paths formatted before the
 * first layout are built against zero sizes and get rebuilt once layout sets mRequestLayout.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.papaya.camplayer.CamPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomIEHistogramView extends View implements CamPlayer.HistogramCallback {

	private static final String TAG = "CusHistogramView";
	private static final boolean DEBUG = true;

	/**
	 * The list onDraw paints; new data goes into mHistogramDataListBuff, and
	 * mHistogramDataListSwap only holds a reference while the two are exchanged.
	 */
	private ArrayList<HistogramData> mHistogramDataList;
	private ArrayList<HistogramData> mHistogramDataListBuff;
	private ArrayList<HistogramData> mHistogramDataListSwap;
	/**
	 * Set by invalidateData and cleared by drawHistogramData once the buffer list has been swapped
	 * in.
	 */
	private AtomicBoolean mHistogramDataBuffAvailable;

	private Paint mBottomBgPaint;
	private Paint mLeftRightBgPaint;
	
	/**
	 * Set by calculateHistogramRect so paths built for an older size are rebuilt;
	 * drawHistogramData clears it after the first reformatted entry.
	 */
	private boolean mRequestLayout = false;

	private int mWidth;
	private int mHeight;

	/**
	 * Pixel x of each of the 256 bins, filled by calculateHistogramRect and shared by every
	 * HistogramData.formatData call.
	 */
	private int[] mPosX = null;

	private static final int LENGTH_256 = 256;

	private static final int DATA_LENTGH_INTEGER = 256;
	private static final int DATA_MAX_PADDING_TOP = 10;

	private static final int BACKGROUND_FLAG_MARGIN = 5;
	private static final int BACKGROUND_LINE_STROKE_WIDTH = 2;
	private static final int BACKGROUND_LEFT_RIGHT_HEIGHT = 15;
	private static final int BACKGROUND_LEFT_RIGHT_PADDING_BOTTOM = 5;

	private boolean mParseHistogram = true;
	private int mFrame = 0;

	public CustomIEHistogramView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomIEHistogramView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomIEHistogramView(Context context) {
		this(context, null);
	}

	private void init() {
		mHistogramDataList = new ArrayList<HistogramData>(5);
		mHistogramDataListBuff = new ArrayList<HistogramData>(5);
		mPosX = new int[LENGTH_256];
		mHistogramDataBuffAvailable = new AtomicBoolean(false);
		
		mBottomBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBottomBgPaint.setStrokeWidth(BACKGROUND_LINE_STROKE_WIDTH);
		mBottomBgPaint.setStyle(Style.FILL);
		mBottomBgPaint.setColor(Color.GRAY);
		mBottomBgPaint.setAntiAlias(true);

		mLeftRightBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLeftRightBgPaint.setShadowLayer(BACKGROUND_FLAG_MARGIN * 2, BACKGROUND_FLAG_MARGIN, 0, Color.GRAY);
		mLeftRightBgPaint.setStrokeWidth(BACKGROUND_LINE_STROKE_WIDTH + 1);
		mLeftRightBgPaint.setStyle(Style.STROKE);
		mLeftRightBgPaint.setColor(Color.WHITE);
		mLeftRightBgPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (DEBUG)
			Log.i(TAG, "onDraw");
		
		// The histogram is drawn first so that the baseline and ticks are painted on top of the
		// filled path.
		drawHistogramData(canvas);
		drawHistogramBg(canvas);

		super.onDraw(canvas);
	}

	private void drawHistogramBg(Canvas canvas) {
		// Gray baseline two pixels above the bottom, inset by margin plus stroke (7 px) at each
		// end, matching the first and last bin x.
		canvas.drawLine(BACKGROUND_FLAG_MARGIN + BACKGROUND_LINE_STROKE_WIDTH, mHeight - BACKGROUND_LINE_STROKE_WIDTH, mWidth - BACKGROUND_LINE_STROKE_WIDTH - BACKGROUND_FLAG_MARGIN, mHeight - BACKGROUND_LINE_STROKE_WIDTH, mBottomBgPaint);
		// Left tick: a vertical 15 px white stroke from mHeight-7 up to mHeight-22 at x=2, with
		// its gray shadow offset 5 px to the right.
		canvas.drawLine(BACKGROUND_LINE_STROKE_WIDTH, mHeight - BACKGROUND_FLAG_MARGIN - BACKGROUND_LINE_STROKE_WIDTH, BACKGROUND_LINE_STROKE_WIDTH, mHeight - BACKGROUND_FLAG_MARGIN - BACKGROUND_LEFT_RIGHT_HEIGHT - BACKGROUND_LINE_STROKE_WIDTH, mLeftRightBgPaint);
		canvas.drawLine(mWidth - BACKGROUND_LINE_STROKE_WIDTH, mHeight - BACKGROUND_FLAG_MARGIN - BACKGROUND_LINE_STROKE_WIDTH, mWidth - BACKGROUND_LINE_STROKE_WIDTH, mHeight - BACKGROUND_FLAG_MARGIN - BACKGROUND_LEFT_RIGHT_HEIGHT - BACKGROUND_LINE_STROKE_WIDTH, mLeftRightBgPaint);
	}

	private void drawHistogramData(Canvas canvas) {
		// Swap in the buffered data list when new data has been posted
		if (mHistogramDataBuffAvailable.get()) {
			mHistogramDataListSwap = mHistogramDataList;
			mHistogramDataList = mHistogramDataListBuff;
			mHistogramDataListBuff = mHistogramDataListSwap;

			mHistogramDataBuffAvailable.set(false);

			invalidate();
		}

		for (int index = 0; index < mHistogramDataList.size(); index++) {
			HistogramData histogramData = mHistogramDataList.get(index);
			// Rebuild when the entry was never formatted or the view size changed since it was.
			if (!histogramData.mFormated || mRequestLayout){
				histogramData.formatData(mHeight, mWidth, mPosX);
				mRequestLayout = false;
			}
			
			canvas.drawPath(histogramData.mPath, histogramData.mPaint);
			canvas.drawPath(histogramData.mPath, histogramData.mLintPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (DEBUG)
			Log.i(TAG, "onLayout");

		// Sizes come from the layout bounds, and every later formatData call uses them.
		mWidth = right - left;
		mHeight = bottom - top;

		super.onLayout(changed, left, top, right, bottom);
		calculateHistogramRect(mWidth, mHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (DEBUG)
			Log.i(TAG, "onMeasure");

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void calculateHistogramRect(int width, int height) {
		// Drawable width between the two insets; for width 300 this is 300-4-10 = 286.
		int span = width - BACKGROUND_LINE_STROKE_WIDTH - BACKGROUND_LINE_STROKE_WIDTH - BACKGROUND_FLAG_MARGIN - BACKGROUND_FLAG_MARGIN;

		for (int i = 0; i < LENGTH_256; i++) {
			if (i == 0){
				mPosX[i] = 0;
			}else if (i == (LENGTH_256 - 1)){
				mPosX[i] = span;
			}else{
				// Integer division spreads the bins; for span 286, bin 128 lands at 286*128/256 =
				// 143. The last bin is forced to span so the right edge reaches it exactly.
				mPosX[i] = 0 + span * i / LENGTH_256;
			}
			// Shift every bin right by 7 px, so for width 300 the bins run from 7 to 293.
			mPosX[i] += BACKGROUND_FLAG_MARGIN + BACKGROUND_LINE_STROKE_WIDTH;
		}
		
		// Data already formatted for the old size is rebuilt on the next draw.
		mRequestLayout = true;
	}
	
	@Override
	public void onHistogram(byte[] bytedata) {
		if (DEBUG){
			Log.d(TAG, "onHistogram");
		}
		// Counts every callback since construction or clearFrameRate, including those ignored
		// while parsing is off.
		mFrame ++;
		if (mParseHistogram){
			HistogramData histogramData = new HistogramData();
			histogramData.setSource(bytedata);
			updateYuvData(histogramData);
		}
	}
	
	public void updateHistogramYuvY(int[] data){
		if (DEBUG){
			Log.d(TAG, "onHistogram");
		}
		HistogramData histogramData = new HistogramData();
		histogramData.setSource(data);
		updateYuvData(histogramData);
	}
	
	public void invalidateData(){
		mHistogramDataBuffAvailable.set(true);
		invalidate();
	}

	/**
	 * The buffer keeps only the newest entry, and formatting here lets the draw pass skip it
	 * unless the layout has changed since.
	 */
	public void updateYuvData(HistogramData histogramData) {
		mHistogramDataListBuff.clear();
		mHistogramDataListBuff.add(histogramData);
		if (!histogramData.mFormated){
			histogramData.formatData(mHeight, mWidth, mPosX);
		}
		invalidateData();
	}
	
	public int getFrameRate(){	
		return mFrame;
	}
	
	public void clearFrameRate(){	
		mFrame = 0;
	}

	public void setParseHistogram(boolean parseHistogram) {
		mParseHistogram = parseHistogram;
	}

	public class HistogramData {

		public Paint mPaint;
		public Paint mLintPaint;
		public boolean mFormated = false;

		public int[] mPosY = null;

		public double mHeigthRate = 0.5;

		public int[] mSourceInt = null;

		public int mMax = 0;
		public long mTotals = 0;

		public Path mPath;

		public HistogramData() {
			mPosY = new int[LENGTH_256];
			mFormated = false;
		}
		
		public void setSource(int[] data){
			// Only arrays of exactly 256 counts are taken; any other input leaves mSourceInt null
			// and formatData returns without building a path.
			if (data != null && data.length == LENGTH_256){
				mSourceInt = data;
				for (int i = 0; i < LENGTH_256; i++){
					mMax = Math.max(mMax, mSourceInt[i]);
					mTotals += mSourceInt[i];
				}
			}
		}
		
		// Decodes little-endian 32-bit counts
		public void setSource(byte[] data){
			// asIntBuffer reads whole 4-byte groups, so 1024 bytes give the 256 counts that the
			// int overload accepts.
			ByteBuffer bb = ByteBuffer.wrap(data);
			IntBuffer ib = bb.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
			int[] result = new int[ib.remaining()];
			ib.get(result);
			setSource(result);
		}
		
		public void releaseSource() {
			mSourceInt = null;
		}

		public void formatData(int height, int width, int[] posX) {		
			// Height available to bars; for height 200 it is 200-2-10 = 188.
			int valueRealHeight = height - BACKGROUND_LINE_STROKE_WIDTH - DATA_MAX_PADDING_TOP;

			if (mSourceInt == null) {
				return;
			}
			
			// Scale each count so that the maximum reaches the top padding
			for (int i = 0; i < LENGTH_256; i++) {
				// For height 200, max 100 and count 50: 200 - 50*188/100 - 2 = 104; the maximum
				// count maps to 10, the top padding. An all-zero histogram stays on the baseline.
				mPosY[i] = height - (mMax == 0 ? 0 : mSourceInt[i] * valueRealHeight / mMax) - BACKGROUND_LINE_STROKE_WIDTH;
			}

			mPath = new Path();
			// The path starts on the baseline at the left inset, passes through each bin's top,
			// drops to the baseline at the last bin and closes back, so the fill covers the area
			// under the curve.
			mPath.moveTo(BACKGROUND_FLAG_MARGIN + BACKGROUND_LINE_STROKE_WIDTH, height - BACKGROUND_LINE_STROKE_WIDTH);

			for (int index = 0; index < LENGTH_256; index++) {
				mPath.lineTo(posX[index], mPosY[index]);
			}

			mPath.lineTo(posX[LENGTH_256 - 1], height - BACKGROUND_LINE_STROKE_WIDTH);

			mPath.lineTo(BACKGROUND_FLAG_MARGIN + BACKGROUND_LINE_STROKE_WIDTH, height - BACKGROUND_LINE_STROKE_WIDTH);
			mPath.close();

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStrokeWidth(1);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Style.FILL);
			mPaint.setAntiAlias(true);
			
			// Outline paint drawn over the white fill with a gray shadow of radius 3.
			mLintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mLintPaint.setShadowLayer(3, 0, 0, Color.GRAY);
			mLintPaint.setStrokeWidth(1);
			mLintPaint.setStyle(Style.STROKE);
			mLintPaint.setColor(Color.GRAY);
			mLintPaint.setAntiAlias(true);

			// Marks the path as current so drawHistogramData reuses it until the layout changes.
			mFormated = true;
		}
	}
}
