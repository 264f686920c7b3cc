/*
 * A vertical two-button sheet for confirming a delete: a red confirm label on top, a thin divider,
 * and a cancel label below, each button 45 dp tall. Both taps go to the same listener type the
 * bottom action bar uses, so one handler can serve both bars. show and dismiss slide the sheet by
 * twice the button height, guarded by mShow so that only state changes animate.
 */
package com.nordevik.eserials.localgallery;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.nordevik.utils.DisplayUtils;

public class CustomBottomConfirmBar extends LinearLayout {
    private static final int BOTTOM_BAR_DISMISS_DURATION = 300;
    private ImageView mMiddleLine;
    private android.widget.LinearLayout.LayoutParams mMiddleLineParam;
    private android.widget.LinearLayout.LayoutParams mCancelParam;
    private TextView mConfirmTv;
    private int mConfirmTextColor;
    private int mConfirmTextApprenence;
    private android.widget.LinearLayout.LayoutParams mConfirmParam;
    /**
     * Height of each button; the slide distance is twice this, so it covers both buttons but not
     * the 1 px divider.
     */
    private int mItemHeight;
    private Context mContext;
    /**
     * Borrowed from the bottom bar; only onClickConfirm and onClickCancel are ever called from
     * here.
     */
    private CustomBottomBar.OnBottomBarClickListener mItemClickListener;
    /**
     * Defaults to false, so the first show() always animates, starting from two button heights
     * below.
     */
    private boolean mShow;
    private TextView mCancelTv;
    private int mCancelTextColor;
    private int mCancelTextApprenence;
    public CustomBottomConfirmBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CustomBottomConfirmBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomBottomConfirmBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    private void init() {
        mItemHeight = DisplayUtils.dp2px(45, mContext);
        setOrientation(LinearLayout.VERTICAL);

        mConfirmTv = new TextView(mContext);
        mConfirmTextColor = mContext.getResources().getColor(R.color.Red);
        mConfirmTextApprenence = R.style.TextAppearance_Medium17;
        mConfirmParam = new LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight);
        mConfirmParam.gravity = Gravity.CENTER;
        mConfirmTv.setTextAppearance(mContext, mConfirmTextApprenence);
        mConfirmTv.setTextColor(mConfirmTextColor);
        // Single line with middle ellipsis keeps long labels such as a large delete count on one
        // 45 dp row.
        mConfirmTv.setSingleLine();
        mConfirmTv.setGravity(Gravity.CENTER);
        mConfirmTv.setBackgroundResource(R.drawable.recycler_view_delete_dialog_button);
        mConfirmTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(mConfirmTv, mConfirmParam);
        mConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may not be set yet; taps before setOnBottomBarClickListener are
                // ignored.
                if(mItemClickListener != null){
                    mItemClickListener.onClickConfirm();
                }
            }
        });

        mMiddleLine = new ImageView(mContext);
        // A 1 px divider inset 32 px on each side; these are raw pixels, not dp, unlike the button
        // heights.
        mMiddleLineParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        mMiddleLineParam.leftMargin = 32;
        mMiddleLineParam.rightMargin = 32;
        mMiddleLine.setBackgroundColor(mContext.getResources().getColor(R.color
                .abs__bright_foreground_disabled_holo_light));
        addView(mMiddleLine, mMiddleLineParam);

        mCancelTv = new TextView(mContext);
        mCancelTextColor = mContext.getResources().getColor(R.color.Black);
        mCancelTextApprenence = R.style.TextAppearance_Medium17;
        mCancelParam = new LayoutParams(
                LayoutParams.MATCH_PARENT, mItemHeight);
                // The cancel button gets the same background, appearance, single-line and
                // centering setup as confirm, but its text color is black.
                mCancelTv.setBackgroundResource(R.drawable.recycler_view_delete_dialog_button);
                mCancelParam.gravity = Gravity.CENTER;
                mCancelTv.setTextAppearance(mContext, mCancelTextApprenence);
                mCancelTv.setTextColor(mCancelTextColor);
                mCancelTv.setSingleLine();
                mCancelTv.setGravity(Gravity.CENTER);
                mCancelTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        addView(mCancelTv, mCancelParam);
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItemClickListener != null){
                    mItemClickListener.onClickCancel();
                }
            }
        });
    }

    public void setConfirmText(String text) {
        mConfirmTv.setText(text);
    }
    /**
     * Two overloads: a literal string, or a string resource id as used when the gallery view shows
     * this bar.
     */
    public void setCancelText(String text) {
        mCancelTv.setText(text);
    }
    public void setCancelText(int text) {
        mCancelTv.setText(text);
    }

    private void displayAnim(int duration) {
        mShow = true;
        // With 90 px buttons the sheet starts 180 px below its place and slides to 0, entering
        // from under the bottom edge.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", mItemHeight+mItemHeight, 0);
        animator.setDuration(duration).start();
    }

    /**
     * Pushes the sheet back down by both button heights; its visibility is left unchanged and only
     * the translation moves it away.
     */
    private void dismissAnim(int duration) {
        mShow = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0, mItemHeight+mItemHeight);
        animator.setDuration(duration).start();
    }

    private void displayAnim() {
        mShow = true;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", mItemHeight+mItemHeight, 0);
        animator.setDuration(BOTTOM_BAR_DISMISS_DURATION).start();
    }

    private void dismissAnim() {
        mShow = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0, mItemHeight+mItemHeight);
        animator.setDuration(BOTTOM_BAR_DISMISS_DURATION).start();
    }

    /**
     * As in the bottom bar, the mShow check makes repeated show or dismiss calls do nothing until
     * the state flips.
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

    /**
     * Same listener type as the bottom bar, so callers can pass one object to both bars.
     */
    public void setOnBottomBarClickListener(CustomBottomBar.OnBottomBarClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
