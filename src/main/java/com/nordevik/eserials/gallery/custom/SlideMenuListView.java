/*
 * Wraps any adapter in a SlideMenuAdapter whose rows get their menus from the creator, and runs a
 * small touch state machine ahead of the list's own handling. A down picks the row under the
 * finger. The first move past the touch slop decides between a vertical scroll, which is left to
 * the list, and a horizontal swipe, which drags that row and hides the press from the list. A down
 * while the tracked row is open only closes that row and eats the whole gesture.
 */
package com.nordevik.eserials.gallery.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows slide left to show a menu made by its SlideMenuCreator. A horizontal drag
 * opens a row (unless its position is disabled), a tap on a menu button reports the row and the
 * button, and a touch anywhere while a row is open closes it.
 */
public class SlideMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SlideMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    /**
     * NONE means the direction is not decided yet; SWIPE means this gesture drags mTouchView;
     * SCROLL means the gesture belongs to the list; CLOSE means the gesture only closed an open
     * row and is consumed to its end.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SCROLL = 2;
    private static final int TOUCH_CLOSE = 3;

    private final Interpolator mOpenInterpolator = new DecelerateInterpolator();
    private final Interpolator mCloseInterpolator = new DecelerateInterpolator();
    /**
     * Adapter positions whose rows never start a swipe; an open row at such a position is still
     * closed by a down.
     */
    private final Set<Integer> mDisableSwipePositions = new HashSet<Integer>();
    private SlideMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private int mTouchSlop;
    private int mTouchState;
    private int mTouchPosition;
    private float mDownX;
    private float mDownY;
    /**
     * The row's offset when the swipe began, so a drag on an open row continues from where it
     * stands.
     */
    private float mDownOffset;
    /**
     * The row picked at the last down; it stays set after the gesture so the next down can tell
     * whether it is still open.
     */
    private SlideMenuLayout mTouchView;

    public SlideMenuListView(Context context) {
        super(context);
        init();
    }

    public SlideMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Wraps the adapter so that each row carries the menu the current creator makes.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        SlideMenuAdapter slideMenuAdapter = new SlideMenuAdapter(getContext(), adapter) {
            @Override
            public void createMenu(SlideMenu menu) {
                // The creator is read each time a menu is made, so while it is null nothing is
                // added to the menu here.
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
            }
        };
        slideMenuAdapter.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SlideMenu menu, int index) {
                // Every shown menu starts closing before the click reaches the listener.
                closeMenuView();
                if (mOnMenuItemClickListener != null) {
                    mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                }
            }
        });
        super.setAdapter(slideMenuAdapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the row tracked by the last down is checked, and this down is spent closing
                // it rather than pressing anything.
                if (mTouchView != null && mTouchView.isOpen()) {
                    mTouchView.smoothCloseMenu();
                    mTouchView = null;
                    mTouchState = TOUCH_CLOSE;
                    return true;
                }
                mTouchState = TOUCH_NONE;
                mDownX = ev.getX();
                mDownY = ev.getY();
                // A down between or below rows gives INVALID_POSITION and getChildAt then returns
                // null, so no row is tracked and the gesture goes to the list.
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                // Child indexes count from the first visible row: position 12 with first visible
                // 10 is child 2.
                View row = getChildAt(mTouchPosition - getFirstVisiblePosition());
                mTouchView = row instanceof SlideMenuLayout ? (SlideMenuLayout) row : null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_CLOSE) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                if (mTouchState == TOUCH_NONE && mTouchView != null
                        && !mDisableSwipePositions.contains(mTouchPosition)) {
                    // Vertical movement is tested first, so a diagonal drag that passes the slop
                    // both ways scrolls.
                    if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                        mTouchState = TOUCH_SCROLL;
                    } else if (Math.abs(dx) > mTouchSlop) {
                        mTouchState = TOUCH_SWIPE;
                        mDownOffset = mTouchView.getOffset();
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipeStart(mTouchPosition);
                        }
                        // the list forgets the press, so the drag neither clicks nor scrolls it
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mTouchState == TOUCH_SWIPE) {
                    // A leftward drag makes dx negative and widens the menu: from closed, dx = -60
                    // gives offset 60; from fully open at 240, dx = 50 gives 190.
                    mTouchView.swipeTo(mDownOffset - dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_CLOSE) {
                    return true;
                }
                if (mTouchState == TOUCH_SWIPE) {
                    mTouchView.finishSwipe();
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeEnd(mTouchPosition);
                    }
                    // Returning true keeps the list from treating the lift as a click on the row.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Closes every row whose menu shows.
     */
    public void closeMenuView() {
        // Only attached child views are visited, so rows scrolled off screen are left as they are.
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof SlideMenuLayout && ((SlideMenuLayout) row).isOpen()) {
                ((SlideMenuLayout) row).smoothCloseMenu();
            }
        }
    }

    /**
     * The guide drags open the row it points at (pos is the index of the row on screen) and
     * closes it when it starts over.
     */
    public void setSlideGuideView(SlideGuideView guideView) {
        guideView.setAutoOnScrollListener(new SlideGuideView.OnAutoScrollListener() {
            @Override
            public void onAutoScroll(int pos, float offsetX) {
                View row = getChildAt(pos);
                if (row instanceof SlideMenuLayout) {
                    ((SlideMenuLayout) row).swipeTo(offsetX);
                }
            }

            @Override
            public void onRestart() {
                // A restart of the guide closes every shown menu, not only the row it drags.
                closeMenuView();
            }
        });
    }

    public void addDisableSwipePosition(int position) {
        mDisableSwipePositions.add(position);
    }

    public void removeDisableSwipePosition(int position) {
        mDisableSwipePositions.remove(position);
    }

    public void setMenuCreator(SlideMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public Interpolator getOpenInterpolator() {
        return mOpenInterpolator;
    }

    public Interpolator getCloseInterpolator() {
        return mCloseInterpolator;
    }
}
