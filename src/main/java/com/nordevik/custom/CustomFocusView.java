/*
 * Draws camera-preview overlays on top of a video stream that is fitted inside the view: autofocus
 * corner brackets, a grid, a center crosshair and aspect-ratio frame lines. Coordinates move
 * between three spaces, per-mille (0 to 1000) of the stream, stream pixels and view pixels,
 * converted through the ratio and screen offsets that getTransferRatioAndPos stores in shared
 * fields. A tap outside manual focus is turned into a per-mille top-left corner, handed to the
 * FocusViewCallback, and marks request_draw. The next updateAFArea then shows white brackets,
 * updateAfDone recolors them green or red, and a delayed task clears them 1.5 seconds after a
 * draw. setStreamSize has to come first, because every conversion scales by the stream size.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.nordevik.eserials.R;

public class CustomFocusView extends View implements View.OnTouchListener{
private final String TAG = "CustomFocusView";
    private Context mContext;
	private GestureDetectorCompat mDetector;
	/**
	 * Stream pixels per view pixel; the larger of the two axis ratios, so the whole stream fits
	 * inside the view.
	 */
	private float ratio;
	/**
	 * View-pixel position of the displayed stream's left and top edges; the leftover margin is
	 * split evenly on both sides.
	 */
	private float screen_x_start;
	private float screen_y_start;
	/**
	 * Held in per-mille of the stream size and measured to the AF box's top-left corner; a tap
	 * outside the video keeps the previous value.
	 */
	private int request_x, request_y; // final focus point
	/**
	 * Width and height of the stream as displayed, in view pixels.
	 */
	private float x_valid_range,y_valid_range;
	private FocusViewCallback mCallback;
    private float frame_line_ratio = (float)1.0;
	
	// framing and redraw
	private int af_area_x, af_area_y, af_area_w, af_area_h;
	/**
	 * AF box edges in view pixels, read by onDraw.
	 */
	private int on_screen_top = 0, on_screen_bottom = 0, on_screen_left = 0, on_screen_right = 0;
    private Paint mPaintFocusRect;
    private Paint mPaintGrid;
    private Paint mPaintCenterMask;
    private Paint mPaintFrameLine;
    private Paint mPaintClear;
    private Handler mHandler;

    private int mGridVerticalLines = 3;
    private int mGridHorizontalLines = 3;

    // project need
    private int  mStreamVideoWidth, mStreamVideoHeight;;
    /**
     * While true, and not in manual focus, onDraw draws the AF brackets; the delayed task after AF
     * completes clears it.
     */
    boolean needUpdate = false;
    boolean afDone = false;
    /**
     * Set by a tap and consumed by updateAFArea, so only the area report that follows a tap is
     * drawn.
     */
    boolean request_draw = false; // redraw on the next AF area update
    boolean draw_grid = false;
    boolean draw_center_mask = false;
    boolean draw_frame_line = false;
    private boolean isMFMode;

    public CustomFocusView(Context context) {
        this(context, null, 0);
    }

    public CustomFocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Default box size in stream pixels, used to center the first tap before any updateAFArea.
        af_area_w = 200;
        af_area_h = 200;
        mPaintFocusRect = new Paint();
        mPaintFocusRect.setStyle(Paint.Style.STROKE);
        mPaintFocusRect.setStrokeWidth(5);
        mHandler = new Handler();
        mPaintGrid = new Paint();
        mPaintGrid.setColor(Color.WHITE);
        mPaintGrid.setShadowLayer(2,0,0,Color.BLACK);
        mPaintGrid.setStrokeWidth(2);
        mPaintGrid.setStyle(Paint.Style.FILL);
        mPaintCenterMask = new Paint();
        mPaintCenterMask.setColor(Color.WHITE);
        mPaintCenterMask.setShadowLayer(2,0,0,Color.BLACK);
        mPaintCenterMask.setStrokeWidth(2);
        mPaintCenterMask.setStyle(Paint.Style.FILL);
        mPaintFrameLine = new Paint();
        mPaintFrameLine.setColor(Color.WHITE);
        mPaintFrameLine.setShadowLayer(2,0,0,Color.BLACK);
        mPaintFrameLine.setStrokeWidth(2);
        mPaintFrameLine.setStyle(Paint.Style.FILL);
        mPaintClear = new Paint();
        mPaintClear.setColor(Color.DKGRAY);
        // Half-transparent gray that shades the video outside the frame-line area.
        mPaintClear.setAlpha(128);
    }

    /**
     * para holds x, y, w, h in per-mille of the stream. With a 1920x1080 stream in a 1000x1000
     * view and para {400,300,100,100}: box 768,324,192,108 in stream pixels, ratio 1.92, y start
     * 218.75, so left 400, right 500, top 387, bottom 443.
     */
    public void updateAFArea(int[] para) {
        af_area_x = para[0] * mStreamVideoWidth / 1000;
        af_area_y = para[1] * mStreamVideoHeight / 1000;
        af_area_w = para[2] * mStreamVideoWidth / 1000;
        af_area_h = para[3] * mStreamVideoHeight / 1000;
        getTransferRatioAndPos();
        on_screen_left = (int)(af_area_x  / ratio + screen_x_start);
        on_screen_right = (int)((af_area_x + af_area_w) / ratio + screen_x_start);
        on_screen_top = (int)(af_area_y / ratio + screen_y_start);
        on_screen_bottom = (int)((af_area_y + af_area_h) / ratio + screen_y_start);
        // Resets any earlier green or red so a new area shows in white until AF reports a result.
        mPaintFocusRect.setColor(Color.WHITE);
        // Area reports that do not follow a tap update the stored box but trigger no redraw.
        if(request_draw) {
            needUpdate = true;
            request_draw = false;
            this.invalidate();
        }
        Log.d(TAG,"update AF area : " + para[0] + " " + para[1] + " " + para[2] + " " + para[3] + " ");
        Log.d(TAG,"onScreen  L: " + on_screen_left + " R " + on_screen_right + " Top " + on_screen_top + " Bottom " + on_screen_bottom + " ");
    }

    /**
     * The string "0" paints the brackets green; any other value paints them red.
     */
    public void updateAfDone(String para) {
        if(para.equals("0")) {
            mPaintFocusRect.setColor(Color.GREEN);
        } else {
            mPaintFocusRect.setColor(Color.RED);
        }
        afDone = true;
        this.invalidate();
        Log.d(TAG,"update AF done " + para);
    }

    public void setFocusMode(boolean isMFMode){
        this.isMFMode=isMFMode;
    }
	
    public void setStreamSize(int width,int height) {
		mStreamVideoHeight = height;
		mStreamVideoWidth = width;
        Log.d(TAG,"update stream size : " + width + " " + height);
    }
    
    /**
     * Builds four L-shaped brackets whose arms are offset pixels long; each moveTo starts a
     * separate subpath, so the box sides between corners stay undrawn.
     */
    private Path createCornersPath(int left, int top, int right, int bottom, int offset) {
        Path cornersPath = new Path();
        cornersPath.moveTo(left, top + offset);
        cornersPath.lineTo(left, top);
        cornersPath.lineTo(left + offset, top);
        cornersPath.moveTo(right - offset, top);
        cornersPath.lineTo(right, top);
        cornersPath.lineTo(right, top + offset);
        cornersPath.moveTo(left, bottom - offset);
        cornersPath.lineTo(left, bottom);
        cornersPath.lineTo(left + offset, bottom);
        cornersPath.moveTo(right - offset, bottom);
        cornersPath.lineTo(right, bottom);
        cornersPath.lineTo(right, bottom - offset);
        return cornersPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG,"onDraw");
        // In manual focus the brackets are hidden even when needUpdate is set.
        if(!isMFMode) {
            if (needUpdate) {// draw the AF area corners
                canvas.drawPath(createCornersPath(on_screen_left, on_screen_top, on_screen_right, on_screen_bottom, 20), mPaintFocusRect);
            }
        }
        // Each draw while afDone posts a task that, after 1500 ms, clears both flags and redraws,
        // which removes the brackets; a draw during that wait posts another task.
        if(afDone) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    afDone = false;
                    needUpdate = false;
                    invalidate();
                }
            }, 1500);
        }
        // These overlays are drawn after the brackets, so they paint over them.
        if(draw_grid) {
            drawGrid(canvas);
        }
        if(draw_center_mask) {
            drawCenterMast(canvas);
        }
        if(draw_frame_line) {
            drawFrameLine(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "TouchEvent: " + event.toString() + " x " + event.getX() + " y " + event.getY()
                + " width " + getWidth() + " height " + getHeight());
        // Gestures the detector does not consume fall back to View's own touch handling.
        if(mDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Example: stream 1920x1080 in a 1000x1000 view gives 1.92 and 1.08, so ratio 1.92, displayed
     * size 1000x562.5, x start 0 and y start 218.75.
     */
    private void getTransferRatioAndPos() { // get current display ratio
        float temp_hor =  (float)mStreamVideoWidth / (float)getWidth();
        float temp_ver =  (float)mStreamVideoHeight / (float)getHeight();
        ratio =  (temp_hor > temp_ver) ? temp_hor : temp_ver;
        x_valid_range = mStreamVideoWidth / ratio;
        y_valid_range = mStreamVideoHeight / ratio;
        screen_x_start = (getWidth() - x_valid_range) / 2;
        screen_y_start = (getHeight() - y_valid_range) / 2;
        Log.d(TAG," Transfer Pos , screen_x_start " + screen_x_start + " y start " + screen_y_start + " ratio " + ratio + " view size " + getWidth()+ " " + getHeight());
    }
    
    /*
     * from touch screen , zoom to stream real position
     */ 
    private void translateTouchPositionToVideo(float x, float y ) {
    	// Recomputed on each tap so the conversion follows the current view and stream sizes.
    	getTransferRatioAndPos();
    	float x_end = getWidth() - screen_x_start;
    	float y_end = getHeight();
		// Only taps strictly inside the displayed video change the request.
		if(x > screen_x_start && x< x_end && y > screen_y_start && y < (y_end - screen_y_start)) {
            Log.d(TAG, "temp " + (y -screen_y_start) * ratio);
            // Converts to stream pixels and subtracts half the box so the tap becomes the box
            // center. In the example above, a tap at (500,500) gives 960-100=860 and 540-100=440,
            // then 860*1000/1920=447 and 440*1000/1080=407 after integer division.
            request_x = (int)((x - screen_x_start) * ratio) - af_area_w / 2;
            request_y = (int)((y - screen_y_start) * ratio) - af_area_h / 2;
			request_x = request_x * 1000 / mStreamVideoWidth ;
			request_y = request_y * 1000 / mStreamVideoHeight ;
        }
		// Only the lower bound is clamped, for taps near the top or left edge.
		if(request_x < 0) request_x = 0;
		if(request_y < 0) request_y = 0;
    }

    public void setCallback(FocusViewCallback callback) {
        mCallback = callback;
    }
	
	/**
	 * mCallback must have been set through setCallback before the first tap reaches here.
	 */
	private void setFocusPostion() {
		Log.d(TAG, "send rquest focus " + request_x +" " + request_y);
		mCallback.setRequestFocusPosSet(request_x, request_y);
	}

	/*
        show grid lines over the video area
	 */

    public void setGridVisibility(boolean status) {
        draw_grid = status;
        Log.d(TAG,"set grid visible " + status);
        invalidate();
    }

    /**
     * Divides the displayed video, not the whole view, into equal cells; with 3 vertical lines,
     * lines are drawn at 1/3 and 2/3 of the width.
     */
    private void drawGrid(Canvas canvas) {
        getTransferRatioAndPos();
        if(mGridVerticalLines > 0) {
            for(int i = 1 ; i < mGridVerticalLines; i++) {
                canvas.drawLine(screen_x_start + x_valid_range * i / mGridVerticalLines
                        ,screen_y_start,screen_x_start + x_valid_range * i / mGridVerticalLines,
                        screen_y_start + y_valid_range, mPaintGrid);
            }
        }
        if(mGridHorizontalLines > 0) {
            for(int i = 1; i < mGridHorizontalLines;i++){
                canvas.drawLine(screen_x_start, screen_y_start + y_valid_range * i / mGridHorizontalLines,
                        screen_x_start + x_valid_range, screen_y_start + y_valid_range * i / mGridHorizontalLines,
                        mPaintGrid);
            }
        }
    }

    /**
     * The same color is applied to the grid paint as well.
     */
    public void setCenterMaskAttr(boolean enable, int color) {
        draw_center_mask = enable;
        mPaintCenterMask.setColor(color);
        mPaintGrid.setColor(color);
        invalidate();
    }

    /**
     * mRatioMode is a string resource id whose text has the form "w:h" and is parsed into w/h; the
     * switch-off id disables the lines. Text without a colon leaves the flag and the ratio
     * unchanged.
     */
    public void setFrameLineAttr(int mRatioMode, int color) {
        if(R.string.setting_switch_off == mRatioMode) {
            draw_frame_line = false;
        } else {
            String ratio_para = mContext.getString(mRatioMode);
            String[] para_array = ratio_para.split(":");
            if(null != para_array && para_array.length > 1) {
                draw_frame_line = true;
                mPaintFrameLine.setColor(color);
                Log.i(TAG,"setFrameLineAttr "+ ratio_para + " " + para_array[0] + " " + para_array[1]);
                frame_line_ratio = (Float.valueOf(para_array[0])) / (Float.valueOf(para_array[1]));
            }
        }
        invalidate();
    }

    private void drawFrameLine(Canvas canvas) {
        getTransferRatioAndPos();
        // A target wider than the displayed area is bounded by horizontal lines. Example:
        // displayed 1000x562.5 and ratio 2.35 gives 1321.9 > 1000, so the real height is 425.5 and
        // the top offset is 68.5, with both bands shaded.
        if(y_valid_range * frame_line_ratio > x_valid_range) {
            float y_real_range = x_valid_range / frame_line_ratio;
            float top_offset = (y_valid_range - y_real_range) / 2;
            canvas.drawRect(screen_x_start,screen_y_start,screen_x_start + x_valid_range, screen_y_start + top_offset,mPaintClear);
            canvas.drawRect(screen_x_start, screen_y_start + top_offset + y_real_range,screen_x_start + x_valid_range,screen_y_start + y_valid_range,mPaintClear);
            canvas.drawLine(screen_x_start + 0,screen_y_start + top_offset,screen_x_start + x_valid_range + 0,screen_y_start + top_offset,mPaintFrameLine);
            canvas.drawLine(screen_x_start + 0,screen_y_start + top_offset + y_real_range,screen_x_start + x_valid_range + 0,screen_y_start + top_offset + y_real_range,mPaintFrameLine);
        } else {
            // Otherwise the target is bounded by vertical lines. Example: ratio 4/3 on 1000x562.5
            // gives a real width of 750 and a left offset of 125.
            float x_real_range = y_valid_range * frame_line_ratio;
            float left_offset = (x_valid_range - x_real_range) / 2;
            canvas.drawRect(screen_x_start,screen_y_start,screen_x_start + left_offset,screen_y_start + y_valid_range,mPaintClear);
            canvas.drawRect(screen_x_start + left_offset + x_real_range,screen_y_start,screen_x_start + x_valid_range,screen_y_start + y_valid_range,mPaintClear);
            canvas.drawLine(screen_x_start + left_offset,screen_y_start + 0,screen_x_start + left_offset,screen_y_start + y_valid_range,mPaintFrameLine);
            canvas.drawLine(screen_x_start + left_offset + x_real_range,screen_y_start + 0,screen_x_start + left_offset + x_real_range,screen_y_start + y_valid_range,mPaintFrameLine);
        }
    }

    private void drawCenterMast(Canvas canvas) {
        // Crosshair arms are one tenth of the view's shorter side; a 1000x800 view gives 80-pixel
        // arms around the center.
        float mask_unit = (getWidth() > getHeight() ? getHeight() : getWidth()) / 10.0f;
        canvas.drawLine(getWidth() / 2 - mask_unit , getHeight() / 2, getWidth() / 2 + mask_unit, getHeight() / 2,mPaintCenterMask);
        canvas.drawLine(getWidth() / 2 , getHeight() / 2 - mask_unit, getWidth() / 2, getHeight()/2 + mask_unit,mPaintCenterMask);
    }

    /**
     * Receives the requested focus corner in per-mille of the stream size.
     */
    public interface FocusViewCallback {
        void setRequestFocusPosSet(int x, int y);
    }

    final class FocusGestureListener extends  GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d(TAG, "onSingleTapUp: " + event.toString());
            if(!isMFMode) {
                translateTouchPositionToVideo(event.getX(), event.getY());
                setFocusPostion();
                request_draw = true;
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "onDown: " + e.toString());
            return true;
        }
    }

    /**
     * Same path as the gesture listener's tap, but without the manual-focus check.
     */
    public void onSingleTapUp(float x, float y) {
        Log.d(TAG, "onSingleTapUp " + x + "  " + y);
        translateTouchPositionToVideo(x, y);
        setFocusPostion();
        request_draw = true;
    }

    /**
     * Clamps mValue into the range; the minimum is checked last, so it wins if the bounds cross.
     * Example: 1200 with max 1000 and min 0 returns 1000.
     */
    private int validPositionRange(int mValue,int mMaxrange, int mMinRange) {
        if(mValue >= mMaxrange) {
            mValue = mMaxrange;
        }
        if(mValue <= mMinRange) {
            mValue = mMinRange;
        }
        return mValue;
    }
}
