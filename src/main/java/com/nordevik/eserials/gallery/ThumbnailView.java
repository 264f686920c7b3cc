/*
 * Square grid tile that stacks a ThumbImageView, two centred indicator images for video and raw,
 * and two bottom-corner labels for video size and length. As an HttpSource.LoadingView it receives
 * an id through setDataId and a bitmap through updateBitmap, which records the loaded flag and
 * requests layout. Each layout pass refreshes mGlobalPosRect with the tile's visible screen
 * rectangle, which same() and getRect() expose for hit testing. Check state is kept locally and
 * pushed down to Checkable children.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.eserials.R;

public class ThumbnailView extends RelativeLayout implements HttpSource.LoadingView, Checkable {
    private static final String TAG = ThumbnailView.class.getName();
    private String mDataId;
    private Context mCtx;
    private boolean mIsLoaded = false;
    private boolean mChecked = false;
    /**
     * Label margins are in pixels, as setMargins takes them.
     */
    private final int TV_MARGIN = 6;
    /**
     * Stored only for callers; nothing in this class reads it.
     */
    private int mPosition;
    /**
     * Holds screen coordinates from the last layout or requestRect call.
     */
    private Rect mGlobalPosRect;
    private ThumbImageView mImageView;
    private ImageView mVideoIndicator;
    private ImageView mRawIndicator;
    private TextView mVideoTvSize;
    private TextView mVideoTvLength;

    public ThumbnailView(Context context) {
        this(context, null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
        mGlobalPosRect = new Rect();
        mImageView = new ThumbImageView(mCtx);
        mImageView.setBackgroundColor(Color.BLACK);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imgParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added first, so the image draws beneath the indicators and labels added after it.
        addView(mImageView, imgParam);

        // This params object centres the video indicator over the image; the raw indicator gets its own.
        LayoutParams param_center_in_parent = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param_center_in_parent.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams param_left_bottom = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param_left_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.TRUE);
        param_left_bottom.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        // This gives the size label a 4 px left margin, 6 px top and right, and 12 px at the
        // bottom.
        param_left_bottom.setMargins(4, TV_MARGIN, TV_MARGIN, TV_MARGIN * 2);
        RelativeLayout.LayoutParams param_right_bottom = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param_right_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.TRUE);
        param_right_bottom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);
        param_right_bottom.setMargins(TV_MARGIN, TV_MARGIN, TV_MARGIN, TV_MARGIN * 2);
        mVideoIndicator = new ImageView(mCtx);
        mVideoIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mVideoIndicator.setLayoutParams(param_center_in_parent);
        addView(mVideoIndicator);
        mRawIndicator = new ImageView(mCtx);
        mRawIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams param_raw_center = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param_raw_center.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Both indicators sit at the same centre and overlap; the raw one draws above the video
        // one because it is added later.
        addView(mRawIndicator, param_raw_center);
        mVideoTvSize = new TextView(mCtx);
        // These placeholders stay visible until setVideoSizeAndLength replaces them.
        mVideoTvSize.setText("4K");
        mVideoTvSize.setTextSize(12);
        mVideoTvSize.setTextColor(mCtx.getResources().getColor(R.color.White));
        mVideoTvSize.setLayoutParams(param_left_bottom);
        addView(mVideoTvSize);
        mVideoTvLength = new TextView(mCtx);
        mVideoTvLength.setText("00:00");
        mVideoTvLength.setTextSize(12);
        mVideoTvLength.setTextColor(mCtx.getResources().getColor(R.color.White));
        addView(mVideoTvLength, param_right_bottom);
        setBackgroundColor(Color.BLACK);
        mVideoTvSize.setTypeface(Typeface.DEFAULT);
        mVideoTvLength.setTypeface(Typeface.DEFAULT);
        mVideoTvSize.setShadowLayer(2, 1, 1, Color.BLACK);
        mVideoTvLength.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    public void setVideoIndicator(Bitmap bm) {
        mVideoIndicator.setImageBitmap(bm);
    }

    public boolean same(float x, float y) {
        // Float coordinates are truncated, so x 10.9 tests as 10. The result uses the last
        // recorded rectangle, which goes stale if the tile moves without a new layout or
        // requestRect.
        return mGlobalPosRect.contains((int) x, (int) y);
    }

    public void setPositionInParent(int position) {
        mPosition = position;
    }

    public int getPositionInParent() {
        return mPosition;
    }

    public Rect getRect() {
        // Returns the live field, so later layouts change what the caller holds.
        return mGlobalPosRect;
    }

    public void setVideoSizeAndLength(String size, String length) {
        mVideoTvSize.setText(size);
        mVideoTvLength.setText(length);
        // Both visibilities follow size only. A null size hides both labels even when a length is
        // given, and a non-null size shows both even when length is null.
        mVideoTvSize.setVisibility(size == null ? View.INVISIBLE : View.VISIBLE);
        mVideoTvLength.setVisibility(size == null ? View.INVISIBLE : View.VISIBLE);
    }

    public void setRawIndicator(Bitmap bm) {
        mRawIndicator.setImageBitmap(bm);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width is used, so the tile is always square. A width of 300 with no padding
        // measures the image at 300x300.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        mImageView.measure(
                MeasureSpec.makeMeasureSpec(
                        size - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(
                        size - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.getMode(widthMeasureSpec)));
        setMeasuredDimension(mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight());
        // This call sets the final measured size to exactly size by size, replacing the dimension
        // set just above.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshing after every layout keeps same() aligned with where the tile now sits on
        // screen.
        requestRect();
    }

    public void requestRect() {
        getGlobalVisibleRect(mGlobalPosRect);
    }

    @Override
    public void updateBitmap(Bitmap bitmap, boolean isLoaded) {
        mIsLoaded = isLoaded;
        mImageView.setImageBitmap(bitmap);
        // The layout request leads to onLayout, which refreshes the hit rectangle.
        requestLayout();
    }

    @Override
    public void setDataId(String dataId) {
        mDataId = dataId;
    }

    @Override
    public String getDataId() {
        return mDataId;
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Among the children added here only ThumbImageView implements Checkable, so this drives
        // its border.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
        }
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        // Each child is flipped rather than set to mChecked, so the states stay matched only while
        // they already matched.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).toggle();
            }
        }
    }
}
