/*
 * Places a row's content at full width and its menu view just beyond the right edge, then moves
 * both together by setting their translationX to minus the offset, so the menu slides in as the
 * content slides out. Drags set the offset directly through swipeTo. finishSwipe and the smooth
 * open and close calls animate the offset with a ValueAnimator that calls swipeTo on each frame,
 * while closeMenu jumps straight to closed.
 */
package com.nordevik.eserials.gallery.custom;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * One row of a SlideMenuListView: the adapter's view, with its swipe menu laid out just past its
 * right edge. Opening the menu slides both to the left by up to the menu's width.
 */
public class SlideMenuLayout extends FrameLayout {

    private static final int ANIMATION_DURATION = 250;

    private View mContentView;
    private SlideMenuView mMenuView;
    private Interpolator mCloseInterpolator;
    private Interpolator mOpenInterpolator;
    private int mPosition;
    private float mOffset;
    private ValueAnimator mAnimator;

    public SlideMenuLayout(View contentView, SlideMenuView menuView, Interpolator closeInterpolator,
                           Interpolator openInterpolator) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenuView = menuView;
        mCloseInterpolator = closeInterpolator;
        mOpenInterpolator = openInterpolator;
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // The content keeps the height it asked for in its own layout params, or wraps its content
        // when it had none.
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
        addView(menuView, new LayoutParams(menuView.getMenuWidth(), LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        // The content is measured first because its height decides the row's height; the menu is
        // then forced to its summed item width and to that same height.
        mContentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuView.getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        mContentView.layout(0, 0, width, mContentView.getMeasuredHeight());
        // Laid out past the right edge, the menu starts hidden; only the translation in swipeTo
        // brings it into view.
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), mContentView.getMeasuredHeight());
    }

    /**
     * Shows offset pixels of the menu, held between closed (0) and fully open.
     */
    public void swipeTo(float offset) {
        // With a 240-pixel menu, an offset of 300 becomes 240 and -20 becomes 0, so a drag can
        // neither overshoot nor push the row right.
        mOffset = Math.max(0, Math.min(offset, mMenuView.getMenuWidth()));
        mContentView.setTranslationX(-mOffset);
        mMenuView.setTranslationX(-mOffset);
    }

    public float getOffset() {
        return mOffset;
    }

    public boolean isOpen() {
        // A partly shown menu also counts as open.
        return mOffset > 0;
    }

    /**
     * At the end of a drag: a menu shown more than halfway opens, otherwise it closes.
     */
    public void finishSwipe() {
        // With a 240-pixel menu the cut is 120: ending a drag at 130 opens fully, and ending at
        // 120 closes.
        if (mOffset > mMenuView.getMenuWidth() / 2f) {
            smoothOpenMenu();
        } else {
            smoothCloseMenu();
        }
    }

    public void smoothOpenMenu() {
        animateTo(mMenuView.getMenuWidth(), mOpenInterpolator);
    }

    public void smoothCloseMenu() {
        animateTo(0, mCloseInterpolator);
    }

    public void closeMenu() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        swipeTo(0);
    }

    private void animateTo(float offset, Interpolator interpolator) {
        // Cancelling the running animation first keeps two animators from fighting over the
        // offset; the new one starts from wherever the offset stands now.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, offset);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(interpolator);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                swipeTo((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    public View getContentView() {
        return mContentView;
    }

    public void setPosition(int position) {
        mPosition = position;
        mMenuView.setPosition(position);
    }

    public int getPosition() {
        return mPosition;
    }
}
