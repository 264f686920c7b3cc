/*
 * Draws an overlay on a video-sized area: a movable rectangular frame snapped to a 16×16 tile
 * grid, optional face rectangles, a line grid, and highlighted cells taken from a bitmask. The
 * frame position exists in three forms: a packed int with the horizontal tile mask in the upper 16
 * bits and the vertical mask in the lower 16, a linear index into the grid of allowed positions,
 * and a center in pixels. Setters go from value to index to center, and taps go from pixel to
 * index to center and then back to a value for the listener. Rotation (0/90/180/270) swaps which
 * half maps to which view axis and mirrors indices, and along one axis the frame moves in two-tile
 * steps. Tile sizes come from the measured size, so frame positions only mean something after
 * onMeasure, which follows setVideoSize and recomputes everything from the stored value and index.
 */
package com.nordevik.eserials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

public class RectFrame extends View implements OnTouchListener {

    /**
     * Double-tap tolerance in raw screen pixels, applied to each axis separately; both events must
     * also fall within DOUBLE_TAP_PERIOD milliseconds.
     */
    private static final  int TOUCH_SAME_POINT_MAX_RANGE=100;
    private static final String TAG = "RectFrame";
    public static final int FOCUS_2_X_4_MODE = 1;
    public static final int FOCUS_6_X_8_MODE = 2;

	private final int ANIMATION_DELAY = 1500;
	private final int DOUBLE_TAP_PERIOD = 200;
    private final int FRAME_DISPLAY_LONG_TIME=5000;
    /**
     * Number of tiles along each axis; a tile's size is the measured width or height divided by
     * this, e.g. 1600 px / 16 = 100 px.
     */
    private int kAFTileNum = 16;

    private Paint mPaintFocusRect;
	private Paint mPaintFace;
	private Paint mPaintBg;
	private Paint mPaintLine;
	private Paint mPaintGrid;

	private float mHalfWidth, mHalfHeight;
	private float mWidth, mHeight;
    private float mReferenceVideoWidth, mReferenceVideoHeight;

    /**
     * mNormalFocusTiles uses bits 0–36, and each bit lights one 2×2-tile cell in
     * drawNormalFocusTile; mLastActionDownTime holds the time of the latest touch event of any
     * action.
     */
    private long mNormalFocusTiles, mLastActionDownTime;

	/**
	 * mCurrentTile is the packed value last passed to a setter; mXTitles and mYTitles are the
	 * frame's width and height in tiles; mAFTileIndex is the frame's linear position, decoded by
	 * updateFrameCenterByIndex.
	 */
	private int mCurrentTile, mXTitles = 2, mYTitles = 4, mAFTileIndex=0x3000F;
    /**
     * Frame center in view pixels, -1 until updateFrameCenterByIndex runs.
     */
    private float mTouchCenterX = -1, mTouchCenterY = -1;
	private float mTouchFocusWidth, mTouchFocusHeight, mTouchFocusWidthHalf, mTouchFocusHeightHalf;
	/**
	 * One tile's size in pixels; zero until the view is measured, so a frame set earlier has zero
	 * size until onMeasure recomputes it.
	 */
	private float mAfTileSizeWidth, mAfTileSizeHeight;

	private final float mStokeWidth = 4;
    private final float mGridStokeWidth = 2;
	/**
	 * mImageRotation only changes the 180° branch of findTileValueByIndex; isMFMode set to true
	 * stops onDraw from arming the auto-dismiss timer.
	 */
	private boolean mShowFrame, mImageRotation,isMFMode;
    private boolean mShowGrid = false;
	private int mRotation;
    private Rect mFrame, mInvalidate;
	private float mLastActionDownXPos, mLastActionDownYPos, mActionDownXPos;
	private OnTouchPositionChangeListener mOnTouchPositionChangeListener;
	/**
	 * The same face rectangles twice: as passed in, in video coordinates, and scaled into view
	 * pixels for drawing.
	 */
	private Rect[] mFaceRectsOfVideo, mFaceRectsDrawing;

//debug
    private boolean DEBUG_GRID_ENABLE = false;
    /**
     * Number of equal parts the optional grid splits the width and height into; a value below 2
     * draws no lines on that axis.
     */
    private int mGridVerticalLines, mGridHorizontalLines;

    /**
     * Callbacks from onTouch: a double tap reports the frame position as rates, and a single tap
     * reports the packed tile value of the new frame position.
     */
    public interface OnTouchPositionChangeListener {
		/**
		 * @param x  0 <= x <= 1.0
		 * @param y  0 <= y <= 1.0
		 */
		void onPositionDoubleClick(View rectFrame, float x, float y);

		/**
		 * tile packs the x mask into the upper 16 bits and the y mask into the lower 16, e.g.
		 * 0xC000F0 for columns 6–7 and rows 4–7 at 0°.
		 */
		void onTileChanged(View rectFrame, int tile);
	}

	public RectFrame(Context context) {
		this(context, null);
	}

	public RectFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Builds the paints, then computes tile counts from mCurrentTile. That value is still 0 here,
	 * so calculateFocusXYTile takes its invalid branch and leaves both counts and the frame at
	 * zero until a tile value is set.
	 */
	public RectFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPaintLine = new Paint();
		mPaintLine.setColor(Color.BLACK);
		mPaintLine.setStyle(Style.FILL);

		mPaintFace = new Paint();
		mPaintFace.setColor(Color.WHITE);
		mPaintFace.setStrokeWidth(mStokeWidth);
		mPaintFace.setStyle(Style.STROKE);

		mPaintBg = new Paint();
		mPaintBg.setColor(Color.GRAY);
		mPaintBg.setStrokeWidth(mStokeWidth);
		mPaintBg.setStyle(Style.FILL);

        mPaintGrid = new Paint();
        mPaintGrid.setColor(Color.GRAY);
        mPaintGrid.setShadowLayer(2, 0, 0, Color.BLACK);
        mPaintGrid.setStrokeWidth(mGridStokeWidth);
        mPaintGrid.setStyle(Style.FILL);

        // The grid paint uses a shadow layer, which hardware-accelerated drawing on older API
        // levels applies only to text, so the view draws in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

		mPaintFocusRect = new Paint();
        mPaintFocusRect.setColor(Color.WHITE);
        mPaintFocusRect.setStrokeWidth(mStokeWidth);
        mPaintFocusRect.setStyle(Style.STROKE);

		mRotation = 0;

        mReferenceVideoWidth = mReferenceVideoHeight = 0;
        mTouchCenterX = mTouchCenterY = -1;
        // In the layout editor preview, fixed sizes come from dimension resources and a 4:3 video
        // size is set so the view has something to lay out.
        if (isInEditMode()) {
            mWidth = getResources().getDimensionPixelSize(R.dimen.widget_rect_frame_size_width);
            mHeight = getResources().getDimensionPixelSize(R.dimen.widget_rect_frame_size_height);
            setVideoSize((int)mWidth, (int)(mWidth*3/4));
        }

        calculateFocusXYTile(mCurrentTile);
        updateTouchFocusRect(mWidth, mHeight);

        mShowFrame = false;
        mFrame = new Rect();
        mInvalidate = new Rect();

		setOnTouchListener(this);
	}


    /**
     * Ignores its arguments and reads mWidth and mHeight. E.g. 1600×900 with a 2×4 frame gives
     * tiles of 100×56.25 px and a frame of 200×225 px.
     */
    private void updateTouchFocusRect(float width, float height) {
		mAfTileSizeWidth = mWidth / kAFTileNum;
	    mAfTileSizeHeight = mHeight / kAFTileNum;

        mTouchFocusWidth = mAfTileSizeWidth * mXTitles;
        mTouchFocusHeight = mAfTileSizeHeight * mYTitles;
        mTouchFocusWidthHalf = mTouchFocusWidth / 2;
        mTouchFocusHeightHalf = mTouchFocusHeight / 2;
    }

    /**
     * An invalid value zeroes both counts and hides the frame, and the zero counts also keep
     * onDraw from drawing it.
     */
    private void calculateFocusXYTile(int tiles) {
        if (!isTilesValid(tiles)) {
            mXTitles=0;
            mYTitles=0;
            mShowFrame = false;
            invalidate();
            Log.e("RectFrame",">>tiles invalid,tiles:"+tiles);
            return;
        }
        calculateXYTiles(tiles);
    }

    private void calculateXYTiles(int tiles){
        int xTitle,yTitle,xTilesTemp,yTilesTemp,value;

        // At 90° and 270° the halves swap, so mXTitles always counts tiles along the view's
        // horizontal axis; an angle other than the four right angles is handled like 0°.
        if (mRotation % 360 == 0 || mRotation % 360 == 180){
            xTilesTemp = (tiles >> 16) & 0xffff;
            yTilesTemp = tiles & 0xffff;
        }else if (mRotation % 360 == 90 || mRotation % 360 == 270){
            xTilesTemp = tiles&0xffff;
            yTilesTemp = (tiles>>16)&0xffff;
        }else{
            xTilesTemp=(tiles >> 16) & 0xffff;
            yTilesTemp=tiles & 0xffff;
        }

	    // Counts set bits, e.g. 0x3 gives 2 and 0xF gives 4; each half has only 16 bits, so the
	    // cap matters only if kAFTileNum is below 16.
	    value = xTilesTemp;
	    for(xTitle = 0; value > 0; value = value >> 1){
	        if((value&1) == 1){
	            xTitle++;
	        }
	    }
	    if(xTitle > kAFTileNum){
	        xTitle = kAFTileNum;
	    }
	    mXTitles = xTitle;


	    value = yTilesTemp;
	    for(yTitle = 0; value > 0; value = value >> 1){
	        if((value&1) == 1){
	            yTitle++;
	        }
	    }	
	    if(yTitle > kAFTileNum){
	    	yTitle = kAFTileNum;
	    }
	    mYTitles = yTitle;
    }

    // Both halves must be non-empty runs of contiguous set bits.
    private boolean isTilesValid(int tiles) {
    	int valueTemp,xTilesTemp,yTilesTemp;
    	boolean lastBit;
    	Log.i(TAG,">>tiles :"+tiles);
    	xTilesTemp= (tiles >> 16) & 0xffff;
        yTilesTemp = tiles&0xffff;
        Log.i(TAG,">>tiles :"+tiles);

    	if(xTilesTemp<=0 || yTilesTemp<=0)
            return false;
    	
    	// Scans from bit 0 upward: a clear bit after a set bit fails, so 0x5 (binary 101) fails at
    	// bit 1, while 0x6 passes because the zero before the run comes first.
    	valueTemp =xTilesTemp;
    	lastBit = false;	
    	while(valueTemp > 0){
    		if ((valueTemp&1) == 1) {
    			lastBit = true;
    		}else{
    			if(lastBit)
    				return false;
    		}
    		valueTemp = valueTemp >> 1;
    	}
    	
    	valueTemp =yTilesTemp;
    	lastBit = false;
    	while(valueTemp>0){
    		if((valueTemp&1) ==1){
    			lastBit = true;
    		}else{
    			if(lastBit)
    				return false;
    		}
    		valueTemp = valueTemp>>1;
    	} 
        return true;
    }


    public void setOnTouchPositionChangeListener(OnTouchPositionChangeListener l) {
        mOnTouchPositionChangeListener = l;
    }

    /**
     * Only the aspect ratio matters for layout; requestLayout makes onMeasure refit the view and
     * recompute tile sizes. setFaces also scales by these values.
     */
    public void setVideoSize(int width, int height) {
        mReferenceVideoWidth = width;
        mReferenceVideoHeight = height;
        requestLayout();
    }

	public float getRectFrameWidth() {
		return mWidth;
	}

	public float getRectFrameHeight() {
		return mHeight;
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // If the video size or the offered size is zero, the default measure is used, but the raw
        // spec sizes are still stored in mWidth and mHeight below.
        if (mReferenceVideoWidth == 0 || mReferenceVideoHeight == 0 || width == 0 || height == 0){
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else {
	    	// Shrinks one side so the view matches the video's aspect ratio inside the offered
	    	// size, e.g. 16:9 video in 1080×1080 gives 1080×607.
	    	if ((mReferenceVideoWidth / mReferenceVideoHeight) > (float)width / height){
	    		height = (int)((float)width / (mReferenceVideoWidth / mReferenceVideoHeight));
	    	}else{
	    		width = (int)((float)height * (mReferenceVideoWidth / mReferenceVideoHeight));
	    	}
	    	
	    	setMeasuredDimension(width, height);
	    }

        mWidth = width;
        mHeight = height;
        mHalfWidth = width/2f;
        mHalfHeight = height/2f;
        // Counts must come before frame size and frame size before center, because
        // updateFrameCenterByIndex reads both.
        calculateFocusXYTile(mCurrentTile);
		updateTouchFocusRect(mWidth, mHeight);

		updateFrameCenterByIndex(mAFTileIndex);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float x,y,line;

        // Draw order is grid, debug tile lines, normal-focus cells, a black strip at the right
        // edge, the frame, then faces, so later items paint over earlier ones.
        if(mShowGrid){
            drawGrid(canvas);
        }

        if(DEBUG_GRID_ENABLE){
            x=0;
            y=0;
            float span_x,span_y, mWidther,mHigher;
            span_x = mWidth/16;
            span_y = mHeight/16;
            mWidther = mWidth;
            mHigher = mHeight;
            for(line=0;line<17;line++){
                x+=span_x;
                canvas.drawLine(x,0,x,mHigher ,mPaintGrid);
            }
            for(line=0;line<17;line++){
                y+=span_y;
                canvas.drawLine(0,y,mWidther,y,mPaintGrid);
            }
        }

	  drawNormalFocusTile(mNormalFocusTiles,canvas);
		
        canvas.drawRect(mWidth-3,0,mWidth+4,mHeight+4, mPaintLine);

		// Zero counts come only from an invalid tile value, so in that case no frame is drawn even
		// when mShowFrame is set.
		if (mShowFrame && (mXTitles != 0 && mYTitles != 0)){
			x = mTouchCenterX;
			y = mTouchCenterY;

			canvas.drawRect(x - mTouchFocusWidthHalf,
							y - mTouchFocusHeightHalf,
							x + mTouchFocusWidthHalf,
							y + mTouchFocusHeightHalf, mPaintFocusRect);

			// Each draw of the frame restarts a 5-second hide timer, so the frame stays while
			// redraws keep coming and disappears 5 s after the last one.
			if (!isMFMode){
                removeCallbacks(mDismissFrameRunnable);
                postDelayed(mDismissFrameRunnable, FRAME_DISPLAY_LONG_TIME);
            }
		}


        if(mFaceRectsDrawing != null){
			for(int i = 0; i < mFaceRectsDrawing.length; i++)
                            canvas.drawRect(mFaceRectsDrawing[i].left, mFaceRectsDrawing[i].top, mFaceRectsDrawing[i].right, mFaceRectsDrawing[i].bottom, mPaintFace);
        }

	}

    /**
     * Draws N−1 interior lines per axis to split it into N equal parts, e.g. 3 vertical parts
     * gives lines at one and two thirds of the width.
     */
    private void drawGrid(Canvas canvas){
        int line;
        if(mGridVerticalLines>0){
            for(line=1;line<mGridVerticalLines;line++){
                canvas.drawLine(mWidth*line/mGridVerticalLines, 0, mWidth*line/mGridVerticalLines, mHeight , mPaintGrid);
            }
        }
        if(mGridHorizontalLines>0){
            for(line=1;line<mGridHorizontalLines;line++){
                canvas.drawLine(0, mHeight*line/mGridHorizontalLines, mWidth, mHeight*line/mGridHorizontalLines, mPaintGrid);
            }
        }
    }

    /**
     * Clamps the frame center to at least one tile from the left and right edges and two tiles
     * from the top and bottom edges.
     */
    private void correctTouchFocusCenter() {
        if (mTouchCenterX < mAfTileSizeWidth)
            mTouchCenterX = mAfTileSizeWidth;

        if (mTouchCenterX > mWidth - mAfTileSizeWidth)
            mTouchCenterX = mWidth - mAfTileSizeWidth;

        if (mTouchCenterY < mAfTileSizeHeight * 2)
            mTouchCenterY = mAfTileSizeHeight * 2;

        if (mTouchCenterY > mHeight - 2 * mAfTileSizeHeight)
            mTouchCenterY = mHeight - 2 * mAfTileSizeHeight;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN acts. A down close to the previous event in time and space is a double
        // tap, and any other down moves the frame.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isDoubleTap(mLastActionDownTime, System.currentTimeMillis(),
                    mLastActionDownXPos, mLastActionDownYPos, event.getRawX(), event.getRawY())) {
                if (mOnTouchPositionChangeListener != null) {
                    // Clamps the point so the frame would stay inside the view, then converts it
                    // to 0..1 rates over the range the frame center can cover.
                    float x = correctRectangleX(event.getX());
                    float y = correctRectangleY(event.getY());

                    float rate_x = calcTouchRateX(x, y);
                    float rate_y = calcTouchRateY(x, y);

                    mOnTouchPositionChangeListener.onPositionDoubleClick(this, rate_x, rate_y);
                }
            } else {
                // Turns the point into a grid index, moves the frame center there and reports the
                // packed value. mCurrentTile is not changed, so getTile still returns the last
                // value set through a setter.
                findTileIndexByPoint(event.getX(), event.getY());
                updateFrameCenterByIndex(mAFTileIndex);
                if (mOnTouchPositionChangeListener != null) {
                	int tile = findTileValueByIndex(mAFTileIndex);
                	mOnTouchPositionChangeListener.onTileChanged(this, tile);
                }
            }
        }
        // Recorded for every event, not only ACTION_DOWN, so the next down is compared with the
        // latest event of any action, such as the lifting of the first tap.
        mLastActionDownXPos = event.getRawX();
        mLastActionDownYPos = event.getRawY();
        mLastActionDownTime = System.currentTimeMillis();
        

        // Returning false leaves the event to the view's own touch handling.
        return false;
    }

    /**
     * True when the events are under 200 ms apart and under 100 raw pixels apart on each axis.
     */
    private boolean isDoubleTap(long lastTime, long time, float lastXPos, float lastYPos, float xPos, float yPos) {
        boolean timeValid = (time - lastTime) < DOUBLE_TAP_PERIOD;
        boolean xRangeValid = (Math.abs(xPos - lastXPos) < TOUCH_SAME_POINT_MAX_RANGE);
        boolean yRangeValid = (Math.abs(yPos - lastYPos) < TOUCH_SAME_POINT_MAX_RANGE);

        if (timeValid && xRangeValid && yRangeValid) {
            Log.i("RectFrame", "isDoubleTap return true");
            return true;
        } else {
            Log.i("RectFrame", "isDoubleTap return false");
            return false;
        }

    }

    /**
     * Keeps the center half a frame from each edge, e.g. with a 200 px frame in a 1600 px view x
     * is held in 100..1500.
     */
    private float correctRectangleX(float x) {
        float rx = x;
        if (rx < mTouchFocusWidthHalf)
            rx = mTouchFocusWidthHalf;
        if (rx > mWidth - mTouchFocusWidthHalf)
            rx = mWidth - mTouchFocusWidthHalf;
        return rx;
    }

    private float correctRectangleY(float y) {
        float ry = y;
        if (ry < mTouchFocusHeightHalf)
            ry = mTouchFocusHeightHalf;
        if (ry > mHeight - mTouchFocusHeightHalf)
            ry = mHeight - mTouchFocusHeightHalf;
        return ry;
    }

    /**
     * Maps the clamped center to 0..1 across the center's travel range, taking the axis and
     * direction from the rotation. At 0° with a 1600 px view and a 200 px frame, x = 900 gives
     * (900 − 100) / 1400 ≈ 0.57; at 90° this rate comes from y, and at 180° it is mirrored.
     */
    private float calcTouchRateX(float x, float y) {
        float rate;

        if(mRotation % 360 ==0){
            rate = (x - mTouchFocusWidthHalf) / (mWidth - mTouchFocusWidth);
        }else if(mRotation % 360 == 90){
            rate = (y - mTouchFocusHeightHalf) / (mHeight - mTouchFocusHeight);
        }else if(mRotation % 360 == 180){
            rate = (mWidth-x-mTouchFocusWidthHalf) / (mWidth - mTouchFocusWidth);
        }else if(mRotation % 360 == 270){
            rate = (mHeight-y-mTouchFocusHeightHalf) / (mHeight - mTouchFocusHeight);
        }else{
            rate = (x - mTouchFocusWidthHalf) / (mWidth - mTouchFocusWidth);
        }

        return rate;
    }

    /**
     * Same mapping for the other rate: at 90° it uses the mirrored x and at 270° the plain x.
     */
    private float calcTouchRateY(float x, float y) {
        float rate;
        if(mRotation % 360 ==0){
            rate = (y - mTouchFocusHeightHalf) / (mHeight - mTouchFocusHeight);
        }else if(mRotation % 360 == 90){
            rate = (mWidth-x-mTouchFocusWidthHalf) / (mWidth - mTouchFocusWidth);
        }else if(mRotation % 360 == 180){
            rate = (mHeight-y-mTouchFocusHeightHalf) / (mHeight - mTouchFocusHeight);
        }else if(mRotation % 360 == 270){
            rate = (x-mTouchFocusWidthHalf) / (mWidth - mTouchFocusWidth);
        }else{
            rate = (y - mTouchFocusHeightHalf) / (mHeight - mTouchFocusHeight);
        }

        return rate;
    }

		
	/**
	 * Writes mAFTileIndex only when the point leaves the zone around the current center; a small
	 * move keeps the index.
	 */
	private void findTileIndexByPoint(float x, float y){
		float rx = correctRectangleX(x);
		float ry = correctRectangleY(y);
		float offsetX = Math.abs((mTouchCenterX - rx));
		float offsetY = Math.abs((mTouchCenterY - ry));

        int xx,yy,devisorX,devisorY;
        // Along one axis the frame moves one tile per step and along the other two tiles per step:
        // 0° and 180° step y by two, 90° and 270° step x by two, and other angles act like 0°.
        if(mRotation % 360 ==0 ){
            devisorX=1;
            devisorY=2;
        }else if(mRotation % 360 == 90 ){
            devisorX=2;
            devisorY=1;
        }else if(mRotation % 360 == 180 ){
            devisorX=1;
            devisorY=2;
        }else if(mRotation % 360 == 270 ){
            devisorX=2;
            devisorY=1;
        }else{
            devisorX=1;
            devisorY=2;
        }

        // The keep-zone reaches one tile from the center on a one-step axis and half a tile on a
        // two-step axis.
        if (offsetX<mAfTileSizeWidth/devisorX && offsetY<mAfTileSizeHeight/devisorY){
			// touch is still inside the current frame, keep the index
		}else{
			// Takes the column under the point, moves one right when an even-width frame's point
			// is past the tile's middle, then subtracts half the frame width to get the frame's
			// first column.
			int ix = (int)(rx / mAfTileSizeWidth);
			float ox = rx % mAfTileSizeWidth;
            int dx=mXTitles/2;
			ix = ox > mAfTileSizeWidth/2 && ((mXTitles%2)==0) ? (ix+1) : ix;
            xx=ix-dx;
			
			int iy = (int)(ry / mAfTileSizeHeight);
			float oy = ry % mAfTileSizeHeight;
            int dy=mYTitles/2;
			iy = oy > mAfTileSizeHeight/2 && ((mYTitles%2)==0) ? (iy+1) : iy;
            yy=iy-dy;

            // On a two-step axis the first tile must be even, so an odd one moves toward the half
            // of the tile that holds the point.
            if(devisorY/2==1 && yy%2!=0){
                if(oy>mAfTileSizeHeight/2){
                    yy++;
                }
                else{
                    yy--;
                }
            }

            if(devisorX/2==1 && xx%2!=0){
                if(ox>mAfTileSizeWidth/2){
                    xx++;
                }
                else{
                    xx--;
                }
            }

            // At 0° in a 1600×900 view with a 2×4 frame, touch (730, 400) gives xx = 6 and yy = 5,
            // snapped to 4; then ix = 6, iy = 2, and the index is 2 × 15 + 6 = 36, where 15 is the
            // number of positions per row.
            ix = xx/devisorX;
            iy = yy/devisorY;
            mAFTileIndex = (iy*((kAFTileNum-mXTitles) /devisorX +1)) +ix;
		}

	}
	
    /**
     * Reverses the index layout: splits the index into row and column, turns them back into
     * first-tile positions, and shifts masks of mXTitles and mYTitles bits there.
     */
    private int findTileValueByIndex(int index) {
    	int xTilesTemp=0, yTilesTemp=0, xTiles, yTiles;
    	int xIndex, yIndex , devisorX,devisorY,x,y,xxt;

        if(mRotation % 360 ==0 ){
            devisorX=1;
            devisorY=2;
        }else if(mRotation % 360 == 90 ){
            devisorX=2;
            devisorY=1;
        }else if(mRotation % 360 == 180 ){
            devisorX=1;
            devisorY=2;
        }else if(mRotation % 360 == 270 ){
            devisorX=2;
            devisorY=1;
        }else{
            devisorX=1;
            devisorY=2;
        }

        xTiles = (kAFTileNum- mXTitles)/devisorX +1;
        yTiles = (kAFTileNum- mYTitles)/devisorY;
	    yIndex = (index/ xTiles);
	    xIndex = index%xTiles;
        // The names are crossed: xTilesTemp holds the y-count mask and goes into the lower half,
        // and yTilesTemp holds the x-count mask for the upper half.
        xTilesTemp=calculateTileModel(mYTitles);
        yTilesTemp=calculateTileModel(mXTitles);


	    if(mRotation % 360 ==0 ){
            x=xIndex*devisorX;
            y=yIndex*devisorY;
        }else if(mRotation % 360 == 90 ){
            // At 90° and 270° the grid axes map to swapped view axes, the masks are exchanged, and
            // one position is counted back from kAFTileNum.
            x=yIndex*devisorY;
            y=kAFTileNum-xIndex*devisorX-mXTitles;
            xxt = xTilesTemp;
            xTilesTemp= yTilesTemp;
            yTilesTemp=xxt;
        }else if(mRotation % 360 == 180 ){
            // With mImageRotation set, 180° keeps the plain position; otherwise both axes are
            // counted from the far edge.
            if(mImageRotation){
                x=xIndex*devisorX;
                y=yIndex*devisorY;
            }else{
                x=kAFTileNum-xIndex*devisorX-mXTitles;
                y=kAFTileNum-yIndex*devisorY-mYTitles;
            }
        }else if(mRotation % 360 == 270 ){
            x=kAFTileNum-yIndex*devisorY-mYTitles;
            y=xIndex*devisorX;
            xxt = xTilesTemp;
            xTilesTemp= yTilesTemp;
            yTilesTemp=xxt;
        }else{
            x=xIndex*devisorX;
            y=yIndex*devisorY;
        }

    	// Index 36 at 0° with a 2×4 frame gives x = 6, y = 4 and ((0x3 << 6) << 16) | (0xF << 4) =
    	// 0xC000F0.
    	long venum = ((long)(yTilesTemp << x) << 16) | (xTilesTemp << y);

    	return (int)venum;
    }

    // Mask with the lowest u bits set.
    private int calculateTileModel(int u){
    	int value = 0;
		for (int i = 0, j = u; i < j; i++) {
			// Adds 2^(u−1) down to 2^0 as doubles, and the compound assignment narrows back to
			// int, e.g. u = 4 gives 15; u of 0 or less gives 0.
			value += Math.pow(2, u - i - 1);
		}
		return value;
	}

	/**
	 * setTilesValue hides the frame, then it is shown again and redrawn, the same end state as
	 * setTilesAndInvalid.
	 */
	public void setTiles(int tiles) {
	    mCurrentTile = tiles;
	    setTilesValue(tiles);
	    mShowFrame = true;
	    invalidate();
	}

	/**
	 * Applies the value without a redraw and hides the frame; before measurement it yields a
	 * zero-sized frame until onMeasure recomputes it.
	 */
	public void setTilesValue(int tiles) {
	    mCurrentTile = tiles;
		mShowFrame = false;
	    calculateFocusXYTile(tiles);
		updateTouchFocusRect(mWidth, mHeight);
		mAFTileIndex = findIndexByTiles(tiles,false);
		updateFrameCenterByIndex(mAFTileIndex);
	}

    public void setTilesAndInvalid(int tiles) {
        mCurrentTile = tiles;
        calculateFocusXYTile(tiles);
        updateTouchFocusRect(mWidth, mHeight);
        mAFTileIndex = findIndexByTiles(tiles,false);
        updateFrameCenterByIndex(mAFTileIndex);
        mShowFrame = true;
        invalidate();
    }

    /**
     * Like setTilesAndInvalid, but stayOngrid = true keeps the index from being mirrored for
     * rotation.
     */
    public void setTilesImgRotation(int tiles) {
        mCurrentTile = tiles;
        calculateFocusXYTile(tiles);
        updateTouchFocusRect(mWidth, mHeight);
        mAFTileIndex = findIndexByTiles(tiles,true);
        updateFrameCenterByIndex(mAFTileIndex);
        mShowFrame = true;
        invalidate();
    }
	/**
	 * Splits the index into row and column by positions per row, scales each by its step in tiles
	 * and adds half the frame; odd sizes add another half tile. Index 36 at 0° with a 2×4 frame
	 * and 15 per row gives column 6 and row 2, so the center is 100 + 6 × 100 = 700 px and 2 ×
	 * 56.25 + 2 × 2 × 56.25 = 337.5 px.
	 */
	private void updateFrameCenterByIndex(int index){
		int x, y;
        int tileCount ;

        if(mRotation % 360 ==0 ){
            // Positions per row: every column on a one-step axis, every other column on a two-step
            // axis, e.g. (16 − 4) / 2 + 1 = 7 for a 4-wide frame at 90°.
            tileCount = kAFTileNum - mXTitles + 1;
        }else if(mRotation % 360 == 90 ){
            tileCount = (kAFTileNum - mXTitles)/2 + 1;
        }else if(mRotation % 360 == 180 ){
            tileCount = kAFTileNum - mXTitles + 1;
        }else if(mRotation % 360 == 270 ){
            tileCount = (kAFTileNum - mXTitles)/2 + 1;
        }else{
            tileCount = kAFTileNum - mXTitles + 1;
        }
		
		y = index/tileCount;
		x = index%tileCount;
		
		if (mXTitles % 2 == 0) {
            int devisorX=1;
            if(mRotation % 360 ==0 ){
                devisorX=1;
            }else if(mRotation % 360 == 90 ){
                devisorX=2;
            }else if(mRotation % 360 == 180 ){
                devisorX=1;
            }else if(mRotation % 360 == 270 ){
                devisorX=2;
            }else{
                devisorX=1;
            }
            mTouchCenterX = mXTitles/2*mAfTileSizeWidth + devisorX*x*mAfTileSizeWidth;

        }else{
            int devisorX=1;
            if(mRotation % 360== 0 ){
                devisorX=1;
            }else if(mRotation % 360 == 90 ){
                devisorX=2;
            }else if(mRotation % 360 == 180 ){
                devisorX=1;
            }else if(mRotation % 360 == 270 ){
                devisorX=2;
            }else{
                devisorX=1;
            }
            mTouchCenterX = mXTitles/2*mAfTileSizeWidth + mAfTileSizeWidth/2 + devisorX*x*mAfTileSizeWidth;
        }
		
		if (mYTitles % 2 == 0) {
            int devisorY=1;
            if(mRotation % 360 ==0 ){
                devisorY=2;
            }else if(mRotation % 360 == 90 ){
                devisorY=1;
            }else if(mRotation % 360 == 180 ){
                devisorY=2;
            }else if(mRotation % 360 == 270 ){
                devisorY=1;
            }else{
                devisorY=2;
            }
            mTouchCenterY = mYTitles/2*mAfTileSizeHeight + devisorY*y*mAfTileSizeHeight;
		}else{
            int devisorY=1;
            if(mRotation % 360== 0 ){
                devisorY=2;
            }else if(mRotation % 360 == 90 ){
                devisorY=1;
            }else if(mRotation % 360 == 180 ){
                devisorY=2;
            }else if(mRotation % 360 == 270){
                devisorY=1;
            }else{
                devisorY=2;
            }
            mTouchCenterY = mYTitles/2*mAfTileSizeHeight + mAfTileSizeHeight/2 + devisorY*y*mAfTileSizeHeight;
		}
	}

    /**
     * Turns a packed value into the index that updateFrameCenterByIndex reads, using the lowest
     * set bit of each half.
     */
    public int findIndexByTiles(int tiles,boolean stayOngrid) {
    	int res,x,y,stepX,stepY;
    	int xTiles,yTiles,xTilesTemp,yTilesTemp;
        int tileCount,tileCoutY;

        // x and y start as the largest allowed column and row, counted in steps; they cap the
        // positions found below, and x + 1 and y + 1 are the grid dimensions.
        if(mRotation % 360 ==0 ){
            xTilesTemp=(tiles >> 16) & 0xffff;
            yTilesTemp=tiles&0xffff;
            x=kAFTileNum - mXTitles;
            y=(kAFTileNum - mYTitles)/2;
            stepX=1;
            stepY=2;
        }else if(mRotation % 360 == 90 ){
            xTilesTemp = tiles&0xffff;
            yTilesTemp = (tiles>>16)&0xffff;
            x=(kAFTileNum - mXTitles)/2;
            y=kAFTileNum - mYTitles;
            stepX=2;
            stepY=1;
        }else if(mRotation % 360 == 180 ){
            xTilesTemp=(tiles >> 16) & 0xffff;
            yTilesTemp=tiles&0xffff;
            x=kAFTileNum - mXTitles;
            y=(kAFTileNum - mYTitles)/2;
            stepX=1;
            stepY=2;
        }else if(mRotation % 360 == 270 ){
            xTilesTemp = tiles&0xffff;
            yTilesTemp = (tiles>>16)&0xffff;
            x=(kAFTileNum - mXTitles)/2;
            y=kAFTileNum - mYTitles;
            stepX=2;
            stepY=1;
        }else{
            xTilesTemp=(tiles >> 16) & 0xffff;
            yTilesTemp=tiles&0xffff;
            x=kAFTileNum - mXTitles;
            y=(kAFTileNum - mYTitles)/2;
            stepX=1;
            stepY=2;
        }

        tileCount = x + 1;
        tileCoutY=y+1;

        // first set bit of each half gives the frame position
        for(xTiles=0; xTiles<16; xTiles+=stepX){
            if(((xTilesTemp>>xTiles)&1)>0)
                break;
        }
        // Division turns the bit position into a step count; a half with no set bit at a step
        // position ends the loop at 16 and is capped to the last position.
        xTiles = xTiles/stepX;

        if(xTiles<x)
            x=xTiles;

        for(yTiles=0; yTiles<16; yTiles+=stepY){
            if(((yTilesTemp>>yTiles)&1)>0)
                break;
        }
        yTiles = yTiles/stepY;

        if(yTiles<y)
            y=yTiles;

        // At 0° with 0xC000F0 and a 2×4 frame: x = 6, y = 4 / 2 = 2 and 15 positions per row, so 6
        // + 2 × 15 = 36, the index findTileValueByIndex starts from.
        res = x+ y*tileCount;
        // Unless stayOngrid is set, 90° mirrors the column, 180° both column and row, and 270° the
        // row.
        if(!stayOngrid){
            if (mRotation % 360 ==90) {
                res = (tileCount-1-x) + y*tileCount;
            }else if (mRotation % 360 ==180) {
                res = (tileCount-1-x) + (tileCoutY-1-y)*tileCount;
            }else if (mRotation % 360 ==270) {
                res = x + (tileCoutY-1-y)*tileCount;
            }
        }
    return res;
    }
	/**
	 * Turns on the debug tile lines, sets a 16:9 video size and applies several tile values in
	 * turn; each call replaces the previous one, so only the last is visible after the next draw.
	 */
	public void _TestSetFocusTile() {
DEBUG_GRID_ENABLE=true;
		setVideoSize(16, 9);
		setTiles(0x3000F);
		setTiles(0x30000F);
		setTiles(0x300000F);
		setTiles(0x3000000F);
		setTiles(0x3F000);
		setTiles(0xC000F000);
	}

	/**
	 * Gives the frame and faces one of two opaque ARGB colors, shows the frame and restarts a 1.5
	 * s timer that restores white, clears the normal-focus cells and hides the frame.
	 */
	public void postFocusResultAnimation(boolean success) {
		int color = success ? 0xFFFF0000 : 0xFF00FF00;
		
		mPaintFocusRect.setColor(color);
		mPaintFace.setColor(color);

		mShowFrame = true;
		invalidate();
		removeCallbacks(mFocusFinishRunnable);
		postDelayed(mFocusFinishRunnable, ANIMATION_DELAY);
	}

	/**
	 * Scales video coordinates to view pixels by the width and height ratios. With a 1600 px view
	 * and 1920 px video the ratio is 0.833, and a reflected rectangle with left 192 and right 384
	 * becomes left 1280 and right 1440.
	 */
	public void setFaces(Rect[] facePoints) {
		mFaceRectsOfVideo = facePoints;
		
		if (facePoints == null){
			mFaceRectsDrawing = null;
			invalidate();
		}else{
			float rateX = mWidth/mReferenceVideoWidth;
			float rateY = mHeight/mReferenceVideoHeight;
			mFaceRectsDrawing = new Rect[facePoints.length];
			for(int i = 0; i < mFaceRectsOfVideo.length; i++){
				Rect rect = mFaceRectsOfVideo[i];
                // Compares mRotation exactly rather than modulo 360, and 90°, 180° and 270° all
                // reflect the rectangle through the view center.
                if (mRotation == 90) {
                    mFaceRectsDrawing[i] = new Rect((int)(mWidth-rect.right * rateX), (int)(mHeight-rect.bottom * rateY),
                            (int)(mWidth-(int)(rect.left * rateX)), (int)(mHeight-(int)(rect.top * rateY)));
                } else if (mRotation == 180) {
                    mFaceRectsDrawing[i] = new Rect((int)(mWidth-rect.right * rateX), (int)(mHeight-rect.bottom * rateY),
                            (int)(mWidth-(int)(rect.left * rateX)), (int)(mHeight-(int)(rect.top * rateY)));
                } else if (mRotation == 270) {
                    mFaceRectsDrawing[i] = new Rect((int)(mWidth-rect.right * rateX), (int)(mHeight-rect.bottom * rateY),
                            (int)(mWidth-(int)(rect.left * rateX)), (int)(mHeight-(int)(rect.top * rateY)));
                } else {
                    mFaceRectsDrawing[i] = new Rect((int)(rect.left * rateX), (int)(rect.top * rateY),
                            (int)(rect.right * rateX), (int)(rect.bottom * rateY));
                }
            }
			invalidate();
		}
	}

	/**
	 * Redraws only if the frame was showing.
	 */
	public void forceDismissFrame() {
		if (mShowFrame) {
			mShowFrame = false;
			invalidate();
		}
	}

	/**
	 * Sets the flag only; the frame appears at the next redraw caused by some other call.
	 */
	public void showFrame() {
		mShowFrame = true;
	}

    /**
     * Bits 0–36 select the cells drawn by drawNormalFocusTile; the frame is hidden so only the
     * cells show.
     */
    public void setNormalFocusedTiles(long tiles) {
        mNormalFocusTiles = tiles;
        mShowFrame = false;
        invalidate();
    }

    private Runnable mFocusFinishRunnable = new Runnable() {
		
		@Override
		public void run() {
			mPaintFocusRect.setColor(Color.WHITE);
			mPaintFace.setColor(Color.WHITE);
			mNormalFocusTiles = 0;
			mShowFrame = false;
			invalidate();
		}
	};

	/**
	 * Posted from onDraw while isMFMode is false.
	 */
	private Runnable mDismissFrameRunnable = new Runnable() {

		@Override
		public void run() {
			mShowFrame = false;
			invalidate();
		}
	};

    /**
     * Bits map row by row to a diamond of 3, 5, 7, 7, 7, 5 and 3 cells on a 7×7 grid of 2×2-tile
     * cells. The grid starts one tile in from the top left, so with kAFTileNum at 16 it covers
     * tiles 1 to 15 on each axis.
     */
    private void drawNormalFocusTile(long tiles, Canvas canvas) {
    	// One Rect serves every cell, since each drawRect draws immediately.
    	Rect rect = new Rect();
    	for (int i = 0; i < 37; i++) {
			long mask = (1l << i);
            if ((mask&tiles)>0){
                Log.d("RectFrame", String.format("get one 0x%s 0x%s %d", Long.toHexString(tiles), Long.toHexString(mask), i));

                int xTilesTemp=0, yTilesTemp=3, yTilesTemp2;
                if (i <= 2) {
                    xTilesTemp = i + 0+2;
                    yTilesTemp = 0;
                } else if (i > 2 && i <= 7){
                    xTilesTemp = i-3+1;
                    yTilesTemp = 1;
                } else if (i > 7 && i <= 14){
                    xTilesTemp = i-8;
                    yTilesTemp = 2;
                } else if (i > 14 && i <= 21){
                    xTilesTemp = i-15;
                    yTilesTemp = 3;
                } else if (i > 21 && i <= 28){
                    xTilesTemp = i-22;
                    yTilesTemp = 4;
                } else if (i > 28 && i <= 33){
                    xTilesTemp = i-29+1;
                    yTilesTemp = 5;
                } else if (i > 33 && i <= 36){
                    xTilesTemp = i-34+2;
                    yTilesTemp = 6;
                } else {
                    continue;
                }

                // With kAFTileNum at 16, ((16 − 2) − 2c) / 2 − 1 equals 6 − c. So 180° mirrors
                // both axes, 90° moves the cell to column 6 − row and row = old column, and 270°
                // to column = row and row 6 − column.
                if(mRotation % 360 == 90 ){
                    yTilesTemp2=((kAFTileNum-2)-yTilesTemp*2)/2-1;
                    yTilesTemp=xTilesTemp;
                    xTilesTemp=yTilesTemp2;
                }else if(mRotation % 360 == 180 ){
                    xTilesTemp=((kAFTileNum-2)-xTilesTemp*2)/2-1;
                    yTilesTemp=((kAFTileNum-2)-yTilesTemp*2)/2-1;
                }else if(mRotation % 360 == 270 ){
                    yTilesTemp2=((kAFTileNum-2)-xTilesTemp*2)/2-1;
                    xTilesTemp=yTilesTemp;
                    yTilesTemp=yTilesTemp2;
                }

                // Bit 8 is row 2, column 0; with 100×56.25 px tiles it draws left 102, top 283,
                // right 302, bottom 395, where the +2 px insets each cell.
                rect.left = (int) (mAfTileSizeWidth * (2*xTilesTemp+1) + 2.0);
                rect.top = (int) (mAfTileSizeHeight * (2*yTilesTemp+1) + 2.0);
                rect.right = rect.left + (int) (mAfTileSizeWidth * 2);
                rect.bottom = rect.top + (int) (mAfTileSizeHeight * 2);

                canvas.drawRect(rect, mPaintFocusRect);
            }
		}
    }

	/**
	 * Acts only on a change: clears faces, stores the angle and reapplies the current value, which
	 * recomputes counts, index and center for the new axes and shows the frame.
	 */
	public void setRotate(int mRotationp){
		if (mRotation != mRotationp) {
			setFaces(null);
			mRotation = mRotationp;
			setTilesAndInvalid(mCurrentTile);
		}
	}
	
	/**
	 * With MF set, onDraw stops arming the dismiss timer, so the frame stays until another call
	 * hides it; a timer armed earlier can still fire.
	 */
	public void setfocusMethod(boolean isMF){
	    Log.d(TAG, "set Focus method is MF "+isMF);
		isMFMode = isMF;
        invalidate();
	}

    /**
     * Affects only the 180° case of findTileValueByIndex; reapplies the current value and shows
     * the frame.
     */
    public void setImgRotation(boolean obj){
        mImageRotation = obj;
        setTilesAndInvalid(mCurrentTile);
    }

    public void showGrid(boolean show){
        mShowGrid=show;
        invalidate();
    }

    public int getTile(){
        return mCurrentTile;
    }

    /**
     * Redraws only while the grid is visible; otherwise the new counts take effect when showGrid
     * turns the grid on.
     */
    public void setGridLines(int xLines,int yLines){
        mGridVerticalLines=xLines;
        mGridHorizontalLines=yLines;
        if(mShowGrid)
            invalidate();
    }


}
