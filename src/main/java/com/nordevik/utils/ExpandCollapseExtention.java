/*
 * Animates a view's layout height to show or hide it. Expanding measures the full content height
 * and grows from 0 to it. Collapsing shrinks from the current height to 0 and then marks the view
 * GONE. Both paths share one animator factory that writes each animated value into the view's
 * layout params.
 */
package com.nordevik.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class ExpandCollapseExtention {

    public static void expand(final View v) {
        v.setVisibility(View.VISIBLE);
        // Width is limited to the parent's content width when known, so wrapping content
        // measures its full natural height.
        final View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
        final int parentWidth = parent != null ? parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() : 0;
        final int widthSpec = parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The height spec is UNSPECIFIED, so getMeasuredHeight reports the whole content rather
        // than a height clipped by the current size.
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final ValueAnimator mAnimator = slideAnimator(v, 0, v.getMeasuredHeight());
        mAnimator.start();
    }


    public static void collapse(final View v) {
        // This is the height already laid out; a view not yet laid out reports 0, so it animates
        // from 0 to 0 before turning GONE.
        final int finalHeight = v.getHeight();

        ValueAnimator mAnimator = slideAnimator(v, finalHeight, 0);

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                //Height=0, but it set visibility to GONE
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
    }

    private static ValueAnimator slideAnimator(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes a fixed pixel height, so after expand the view keeps the
                // measured height instead of any wrap_content it had; v must already have layout
                // params.
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }
}
