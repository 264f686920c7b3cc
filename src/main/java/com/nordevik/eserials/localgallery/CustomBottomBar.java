/*
 * A horizontal strip of two equal-weight image buttons, share on the left and delete on the right,
 * that reports clicks to one listener and slides in or out from below. show and dismiss animate
 * translationY between the bar's 45 dp height and zero. The mShow flag turns repeated calls into
 * no-ops, so an animation never restarts for the state the bar is already in.
 */
package com.nordevik.eserials.localgallery;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordevik.eserials.R;
import com.nordevik.utils.DisplayUtils;

public class CustomBottomBar extends LinearLayout implements View.OnClickListener {

    private static final int BOTTOM_BAR_DISMISS_DURATION = 300;
    /**
     * Both buttons use this height, and it is also the distance the bar slides when shown or
     * hidden.
     */
    private int mBottomBarHeight;

    private ImageView mLeftIv;
    private LayoutParams mLeftParam;
    /**
     * Stored as each button's tag so one onClick can tell the buttons apart.
     */
    private static final int BOTTOM_BAR_ITEM_LEFT_TAG = 1;
    private static final int BOTTOM_BAR_ITEM_RIGHT_TAG = 2;
    private ImageView mRightTv;
    private LayoutParams mRightParam;
    private Context mContext;
    /**
     * Starts false even though the bar is drawn in place at first, so the first show() still runs:
     * it jumps down by the bar height and slides back up.
     */
    private boolean mShow;

    public CustomBottomBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CustomBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    private void init() {
        mShow = false;
        setOrientation(LinearLayout.HORIZONTAL);
        mBottomBarHeight = DisplayUtils.dp2px(45, mContext);

        mLeftIv = new ImageView(mContext);
        mLeftIv.setId(DisplayUtils.generateId());
        mLeftIv.setImageResource(R.drawable.ic_thumbnail_share_state_list);
        // Width 0 with weight 1 on both buttons splits the width evenly between them.
        mLeftParam = new LayoutParams(0, mBottomBarHeight);
        mLeftParam.gravity = Gravity.CENTER;
        mLeftParam.weight = 1;
        mLeftIv.setOnClickListener(this);
        mLeftIv.setTag(BOTTOM_BAR_ITEM_LEFT_TAG);

        mRightTv = new ImageView(mContext);
        mRightTv.setId(DisplayUtils.generateId());
        mRightTv.setImageResource(R.drawable.ic_thumbnail_delete_state_list);
        mRightParam = new LayoutParams(0, mBottomBarHeight);
        mRightParam.gravity = Gravity.CENTER;
        mRightParam.weight = 1;
        mRightTv.setOnClickListener(this);
        mRightTv.setTag(BOTTOM_BAR_ITEM_RIGHT_TAG);

        addView(mLeftIv, mLeftParam);
        addView(mRightTv, mRightParam);
    }

    /**
     * The confirm bar reuses this interface for its confirm and cancel taps, so one implementation
     * can handle all four actions.
     */
    public interface OnBottomBarClickListener {
        void onClickShare();
        void onClickDelete();
        void onClickConfirm();
        void onClickCancel();
    }

    private OnBottomBarClickListener mItemClickListener;

    @Override
    public void onClick(View v) {
        // The view tag tells which bar item was clicked
        int tag = (Integer) v.getTag();

        switch (tag) {
            case BOTTOM_BAR_ITEM_LEFT_TAG:
                if (mItemClickListener != null) {
                    mItemClickListener.onClickShare();
                }
                break;
            case BOTTOM_BAR_ITEM_RIGHT_TAG:
                if (mItemClickListener != null) {
                    mItemClickListener.onClickDelete();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slides from one bar height below into place; with a 90 px bar, translationY goes from 90 to
     * 0.
     */
    private void displayAnim(final int duration) {
        mShow = true;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", mBottomBarHeight, 0);
        animator.setDuration(duration).start();
    }

    /**
     * The reverse of displayAnim: it moves the bar down by its own height but does not set it
     * invisible, so it leaves the area through translation alone.
     */
    private void dismissAnim(final int duration) {
        mShow = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0, mBottomBarHeight);
        animator.setDuration(duration).start();
    }

    private void displayAnim() {
        mShow = true;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", mBottomBarHeight, 0);
        animator.setDuration(BOTTOM_BAR_DISMISS_DURATION).start();
    }

    private void dismissAnim() {
        mShow = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0, mBottomBarHeight);
        animator.setDuration(BOTTOM_BAR_DISMISS_DURATION).start();
    }

    /**
     * Each show and dismiss overload only animates when the state actually changes, so calling
     * show twice in a row animates only once.
     */
    public void show() {
        if(!mShow){
            displayAnim();
        }
    }

    public void dismiss() {
        if(mShow){
            dismissAnim();
        }
    }

    public void show(int animDuration) {
        if(!mShow){
            displayAnim(animDuration);
        }
    }

    public void dismiss(int animDuration) {
        if(mShow){
            dismissAnim(animDuration);
        }
    }

    public void setOnBottomBarClickListener(OnBottomBarClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Disabled buttons ignore taps, and their state-list drawable can show the disabled look.
     */
    public void enableLeft(boolean enabled) {
        mLeftIv.setEnabled(enabled);
    }

    public void enableRight(boolean enabled) {
        mRightTv.setEnabled(enabled);
    }

}
