/*
 * Draws 256-bin histograms as filled curves over a translucent gray panel with four vertical guide
 * lines and a black frame. Counts arrive either as little-endian int bytes through the camera
 * callback or as int arrays. Each set is wrapped in a HistogramData, put in a back list, and the
 * view is invalidated. On the next draw the back and front lists are swapped, and each entry turns
 * its counts into a Path using the x positions computed at layout. A new layout makes every entry
 * in the front list rebuild its path on the next draw.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.papaya.camplayer.CamPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class HistogramView extends View implements CamPlayer.HistogramCallback {

    private static final boolean DEBUG = false;

    private static final String TAG = "HistogramView";

    /**
     * Number of histogram bins, and the length of the shared x-position table.
     */
    private static final int LENGTH_256 = 256;

    private static final int VERTICAL_LINE_COUNT = 4;

    /**
     * Bin-count thresholds for formatData: more than 200 bins in one extreme band triggers
     * rescaling, and more than 225 nearly empty bins raises the stretch from 2x to 3x.
     */
    private static final int LENGTH_256_9_10 = 225;
    private static final int LENGTH_256_3_QUATER = 200;
    /**
     * Required length of an int source array; setSource ignores arrays of any other length.
     */
    private static final int DATA_LENTGH_INTEGER = 256;

    private static final int RECT_STROKE_SIZE_SMALL = 1;

    private static final int RECT_STROKE_SIZE_LARGE = 2;

    private int mWidth;

    private int mHeight;

    /**
     * Set by calculateHistogramRect and cleared after each draw pass, so paths built for an old
     * size are rebuilt exactly once.
     */
    private boolean mRequestLayout = false;

    private Rect mBgRectFrame;

    private Paint mBgPaintFill;

    private Paint mBgPaintNotFillSmall;

    private Paint mBgPaintNotFill;

    private Rect[] mLine;

    /**
     * X coordinate of each bin, shared by every HistogramData and rebuilt only on layout.
     */
    private int[] mPosX;

    /**
     * Front list, read only by onDraw.
     */
    private ArrayList<HistogramData> mHistogramDataList;

    /**
     * Back list, filled by the update methods; the two lists trade places when
     * mHistogramDataBuffAvailable is set.
     */
    private ArrayList<HistogramData> mHistogramDataListBuff;

    private ArrayList<HistogramData> mHistogramDataListSwap;

    private AtomicBoolean mHistogramDataBuffAvailable;

    /**
     * When false, onHistogram still counts frames but discards the data.
     */
    private boolean mParseHistogram = true;

    /**
     * Number of onHistogram calls since the last clearFrameRate, as a plain count with no time
     * base.
     */
    private int mFrame = 0;

    public HistogramView(Context context) {
        this(context, null);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mHistogramDataList = new ArrayList<HistogramData>(5);
        mHistogramDataListBuff = new ArrayList<HistogramData>(5);

        mLine = new Rect[VERTICAL_LINE_COUNT];
        for (int i = 0; i < VERTICAL_LINE_COUNT; i++) {
            mLine[i] = new Rect();
        }
        mPosX = new int[LENGTH_256];

        mHistogramDataBuffAvailable = new AtomicBoolean(false);

        mBgPaintFill = new Paint(Paint.FILTER_BITMAP_FLAG);
        mBgPaintFill.setStrokeWidth(RECT_STROKE_SIZE_LARGE);
        mBgPaintFill.setColor(Color.GRAY);
        mBgPaintFill.setAlpha(100);
        mBgPaintFill.setStyle(Style.FILL);
        mBgPaintFill.setAntiAlias(true);

        mBgPaintNotFill = new Paint(Paint.FILTER_BITMAP_FLAG);
        mBgPaintNotFill.setStrokeWidth(RECT_STROKE_SIZE_LARGE);
        mBgPaintNotFill.setColor(Color.BLACK);
        mBgPaintNotFill.setStyle(Style.STROKE);
        mBgPaintNotFill.setAntiAlias(true);

        mBgPaintNotFillSmall = new Paint(Paint.FILTER_BITMAP_FLAG);
        mBgPaintNotFillSmall.setStrokeWidth(RECT_STROKE_SIZE_SMALL);
        mBgPaintNotFillSmall.setColor(Color.BLACK);
        mBgPaintNotFillSmall.setStyle(Style.STROKE);
        mBgPaintNotFillSmall.setAntiAlias(true);

        if (DEBUG) {
            debugRandomData();
        }
    }

    private void debugRandomData() {
        HistogramData data = new HistogramData("Y");
        int[] sourceInt = new int[DATA_LENTGH_INTEGER];
        for (int i = 0; i < DATA_LENTGH_INTEGER; i++) {
            sourceInt[i] = (int) (Math.random() * 1000);
        }

        // Zeroed bins leave a visible notch in the debug curve.
        sourceInt[120] = 0;
        sourceInt[121] = 0;
        sourceInt[122] = 0;
        sourceInt[123] = 0;

        data.setSource(sourceInt);

        mHistogramDataList.add(data);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill and guide lines go first, the curves over them, and the frame last so its
        // outline stays above the curves.
        drawBackground(canvas);
        drawHistogramData(canvas);
        drawBackgroundFrame(canvas);

        super.onDraw(canvas);
    }

    private void drawBackground(Canvas canvas) {
        // mBgRectFrame exists only after the first layout.
        if (mBgRectFrame == null) {
            return;
        }

        canvas.drawRect(mBgRectFrame, mBgPaintFill);

        for (int i = 0; i < VERTICAL_LINE_COUNT; i++) {

            canvas.drawLine(mLine[i].left, mLine[i].top, mLine[i].right, mLine[i].bottom,
                    mBgPaintNotFillSmall);
        }
    }

    private void drawBackgroundFrame(Canvas canvas) {
        if (mBgRectFrame == null) {
            return;
        }

        canvas.drawRect(mBgRectFrame, mBgPaintNotFill);
    }

    private void drawHistogramData(Canvas canvas) {
        // Swap in the buffer filled by the update methods
        if (mHistogramDataBuffAvailable.get()) {
            mHistogramDataListSwap = mHistogramDataList;

            mHistogramDataList = mHistogramDataListBuff;

            mHistogramDataListBuff = mHistogramDataListSwap;

            mHistogramDataBuffAvailable.set(false);

            // Requests one more draw after the swap.
            invalidate();
        }

        for (int i = 0; i < mHistogramDataList.size(); ++i) {
            HistogramData data = mHistogramDataList.get(i);
            // Builds a path for entries never formatted, or for all entries when the size changed
            // since the last draw.
            if (!data.mFormated || mRequestLayout) {
                data.formatData(mHeight, mWidth, mPosX);
            }

            // Entries whose formatData returned early have no path and are skipped.
            if (data.mPath != null && data.mPaint != null) {
                canvas.drawPath(data.mPath, data.mPaint);
            }
        }
        mRequestLayout = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Stored for formatData, which needs the full view size.
        mWidth = right - left;
        mHeight = bottom - top;

        super.onLayout(changed, left, top, right, bottom);

        calculateHistogramRect(mWidth, mHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public class HistogramData {

        public HistogramData(String tag) {
            mTag = tag;
            mPosY = new int[LENGTH_256];
            mFormated = false;
        }

        public boolean mFormated = false;

        public Paint mPaint;

        public Path mPath;

        public String mTag = "";

        public int[] mPosY = null;

        public int[] mSourceInt = null;

        /**
         * Largest count, used as the scaling denominator; zero means nothing is drawn.
         */
        public int mMax = 0;

        public long mTotals = 0;

        public double mHeigthRate = 0.5;

        public void setSource(int[] sourceInt) {
            // Null or wrong-length input is ignored and leaves the previous source in place.
            if (sourceInt == null || sourceInt.length != DATA_LENTGH_INTEGER) {
                return;
            }

            mSourceInt = sourceInt;

            for (int i = 0; i < LENGTH_256; ++i) {
                mMax = Math.max(mMax, mSourceInt[i]);
                mTotals += mSourceInt[i];
            }
        }

        public void setSource(byte[] sourceBytes) {
            // A 1024-byte array yields 256 ints; trailing bytes short of a whole int are dropped,
            // and any other int count is rejected by setSource(int[]).
            IntBuffer buffer = ByteBuffer.wrap(sourceBytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            
            int[] sourceInt = new int[buffer.remaining()];
            buffer.get(sourceInt);

            setSource(sourceInt);
        }

        public void releaseSource() {
            mSourceInt = null;
        }

        public void formatData(int height, int width, int[] posX) {
            int offset = RECT_STROKE_SIZE_SMALL;
            // A one-pixel inset keeps the curve inside the frame; y grows downward, so
            // histogramHeigth is the baseline and 0 the top.
            int histogramHeigth = height - offset * 2;

            // mFormated stays false here, so every draw tries again until usable data exists.
            if (mSourceInt == null || mMax == 0) {
                return;
            }

            int histogramHeigth_QUATER = histogramHeigth / 4;
            int histogramHeigth_3_QUATER = histogramHeigth_QUATER * 3;
            int histogramHeigth_9_10 = (int) (histogramHeigth * 0.9);
            int histogramHeigth_OVER = histogramHeigth;

            int lines_medium = 0;
            int lines_full = 0;
            int lines_one_off = 0;
            // Counts bins whose y falls in the top quarter (near the peak), below three quarters,
            // and below 90% of the height (near zero).
            for (int i = 0; i < LENGTH_256; ++i) {
                // Example: height 100, mMax 400, count 100 gives y = 100 - 100*100/400 = 75.
                mPosY[i] = histogramHeigth - mSourceInt[i] * histogramHeigth / mMax;
                if (mPosY[i] < histogramHeigth_QUATER) {
                    ++lines_one_off;
                }
                if (mPosY[i] > histogramHeigth_3_QUATER) {
                    ++lines_medium;
                }
                if (mPosY[i] > histogramHeigth_9_10) {
                    ++lines_full;
                }
            }
            // Rescale when most values are very low (stretch) or very high (shrink)
            if (lines_medium > LENGTH_256_3_QUATER) {
                // Example: height 100, 210 low bins and 230 near-empty bins give factor 3, so
                // histogramHeigth_OVER is 300, and a count of 40 with mMax 400 lands at y = 70
                // instead of 90.
                histogramHeigth_OVER = (int) (histogramHeigth * (lines_full > LENGTH_256_9_10 ? 3.0 : 2.0));

                for (int i = 0; i < LENGTH_256; ++i) {
                    mPosY[i] = histogramHeigth - mSourceInt[i] * histogramHeigth_OVER / mMax;
                }
            } else if (lines_one_off > LENGTH_256_3_QUATER) {
                // More than 200 bins near the peak shrink the curve: with height 100 the peak bin
                // lands at y = 40.
                histogramHeigth_OVER = (int) (histogramHeigth * 0.6);

                for (int i = 0; i < LENGTH_256; ++i) {
                    mPosY[i] = histogramHeigth - mSourceInt[i] * histogramHeigth_OVER / mMax;
                }
            }

            // Starts on the baseline at the first bin's x, follows every bin, then returns along
            // the baseline, so the FILL paint covers the area under the curve.
            mPath = new Path();
            mPath.moveTo(RECT_STROKE_SIZE_LARGE, histogramHeigth);

            for (int i = 0; i < LENGTH_256; ++i) {
                mPath.lineTo(posX[i], mPosY[i]);
            }

            mPath.lineTo(posX[255], histogramHeigth);
            mPath.lineTo(RECT_STROKE_SIZE_LARGE, histogramHeigth);
            mPath.close();

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            mPaint.setStrokeWidth(RECT_STROKE_SIZE_SMALL);
            // Tag letters pick the fill color; both "Y" and "Gray" give gray.
            mPaint.setColor(getPainColorByTag());
            mPaint.setStyle(Style.FILL);
            mPaint.setAntiAlias(true);

            mFormated = true;
        }

        private int getPainColorByTag() {
            // Any tag not listed below keeps red.
            int result = Color.RED;
            if (mTag.equalsIgnoreCase("Y")) {
                result = Color.GRAY;
            } else if (mTag.equalsIgnoreCase("R")) {
                result = Color.RED;
            } else if (mTag.equalsIgnoreCase("G")) {
                result = Color.GREEN;
            } else if (mTag.equalsIgnoreCase("B")) {
                result = Color.BLUE;
            } else if (mTag.equalsIgnoreCase("Gray")) {
                result = Color.GRAY;
            } else if (mTag.equalsIgnoreCase("black")) {
                result = Color.BLACK;
            }

            return result;
        }
    }

    public void calculateHistogramRect(int widthPixel, int heightPixel) {

        int leftOffset = RECT_STROKE_SIZE_SMALL;

        int topOffset = RECT_STROKE_SIZE_SMALL;

        int rightOffset = RECT_STROKE_SIZE_SMALL;

        int bottomOffset = RECT_STROKE_SIZE_SMALL;

        // Frame inset one pixel on every side, matching the small stroke width.
        mBgRectFrame = new Rect(leftOffset, topOffset, widthPixel - rightOffset, heightPixel
                - bottomOffset);

        // Example: width 501 gives posOffset 100, and lines at x = 101, 201, 301, 401.
        int posOffset = (widthPixel) / (VERTICAL_LINE_COUNT + 1);
        int postion = leftOffset;
        for (int i = 0; i < VERTICAL_LINE_COUNT; i++) {
            postion += posOffset;
            mLine[i].left = postion;
            mLine[i].top = topOffset;
            mLine[i].right = postion;
            mLine[i].bottom = heightPixel - bottomOffset;
        }

        final int minWidth = 0;
        // Example: width 260 gives widthSize 256, so posX[i] = i + 2 for i < 255 and posX[255] =
        // 258; posX[0] = 2 matches the path's starting x.
        final int maxWidth = widthPixel - RECT_STROKE_SIZE_LARGE - RECT_STROKE_SIZE_LARGE;
        final int widthSize = maxWidth - minWidth;

        for (int i = 0; i < LENGTH_256; ++i) {
            if (0 == i) {
                mPosX[i] = minWidth;
            } else if (255 == i) {
                mPosX[i] = widthSize + minWidth;
            } else {
                mPosX[i] = widthSize * i / LENGTH_256 + minWidth;
            }

            mPosX[i] += RECT_STROKE_SIZE_LARGE;
        }

        // Forces every drawn entry to rebuild its path for the new positions.
        mRequestLayout = true;
    }

    @Override
    public void onHistogram(byte[] histogram) {
        // Counted before the mParseHistogram check, so every callback counts.
        ++mFrame;

        if (mParseHistogram) {
            HistogramData data = new HistogramData("Y");
            data.setSource(histogram);

            updateYuvData(data);
        }
    }

    public void updateHistogramYuvY(int[] arrayInt) {
        HistogramData data = new HistogramData("Y");
        data.setSource(arrayInt);

        updateYuvData(data);
    }

    public void invalidateData() {
        // The flag must be set before invalidate, otherwise the following draw would not swap in
        // the new list.
        mHistogramDataBuffAvailable.set(true);
        invalidate();
    }

    public void updateYuvData(HistogramData yData) {
        // Replaces whatever the back list held, so data not yet drawn is dropped in favor of the
        // newest.
        mHistogramDataListBuff.clear();
        mHistogramDataListBuff.add(yData);

        // Paths are built here only once layout has run; otherwise onDraw builds them.
        if (mBgRectFrame != null && !yData.mFormated) {
            yData.formatData(mHeight, mWidth, mPosX);
        }

        invalidateData();
    }

    public void updateRgbData(HistogramData r, HistogramData g, HistogramData b) {
        mHistogramDataListBuff.clear();
        mHistogramDataListBuff.add(r);
        mHistogramDataListBuff.add(g);
        mHistogramDataListBuff.add(b);

        // All three channels share the same x table and are drawn in the order red, green, blue,
        // so blue paints over the others.
        if (mBgRectFrame != null) {
            if (!r.mFormated)
                r.formatData(mHeight, mWidth, mPosX);

            if (!g.mFormated)
                g.formatData(mHeight, mWidth, mPosX);

            if (!b.mFormated)
                b.formatData(mHeight, mWidth, mPosX);
        }

        invalidateData();
    }

    /**
     * Returns the raw count since clearFrameRate; the caller has to divide by elapsed time.
     */
    public int getFrameRate() {
        return mFrame;
    }

    public void clearFrameRate() {
        mFrame = 0;
    }

    public void setParseHistogram(boolean parseHistogram) {
        mParseHistogram = parseHistogram;
    }
}
