/*
 * Places adapter rows side by side on a strip that scrolls. After each data change, measureRows
 * measures every row once into mRowLeft. Each onLayout then moves all children to the recycle pile
 * and adds back only the rows that overlap the window starting at mScrollPos. Drags, flings and
 * the Scroller change the offset only through scrollTo, which requests a layout. Touches go only
 * to the GestureDetector.
 */
package com.nordevik.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontally scrolling list of the adapter's rows, left to right. Rows off screen are handed
 * back to the adapter as convert views. Dragging or flinging scrolls; a tap on a row reports it
 * through the OnItemSelectedListener.
 */
public class CustomIEHorizontalListView extends AdapterView<ListAdapter> {
    private static final String TAG = "CusHorizontalListView";

    private ListAdapter mAdapter;
    /**
     * Views taken out of layout, which obtainRow hands back to the adapter as convert views; the
     * view added last is reused first.
     */
    private final ArrayList<View> mRecycled = new ArrayList<>();
    /**
     * Left edge of each row in the whole strip; the last entry is the strip's width.
     */
    private int[] mRowLeft = new int[1];
    /**
     * Adapter position of the leftmost child, so child i shows row mFirstPosition + i.
     */
    private int mFirstPosition;
    private int mScrollPos;
    private int mSelected = INVALID_POSITION;
    private boolean mDataChanged = true;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // A replaced or invalidated data set starts again at the strip's left end, with any
            // fling stopped.
            mScrollPos = 0;
            mScroller.forceFinished(true);
            onChanged();
        }
    };

    public CustomIEHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the finger's movement since the last event and is positive when the finger
                // moves left, so adding it drags the strip along with the finger.
                scrollTo((int) (mScrollPos + dx));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The velocity is negated because a rightward fling moves back toward the strip's
                // start. The fling is bounded to 0..maxScroll(), and computeScroll feeds its
                // positions back through scrollTo.
                mScroller.fling(mScrollPos, 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        mSelected = position;
                        OnItemSelectedListener listener = getOnItemSelectedListener();
                        if (listener != null) {
                            listener.onItemSelected(CustomIEHorizontalListView.this, child, position,
                                    mAdapter.getItemId(position));
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Resets the scroll position and marks the data changed, even when the new adapter is
        // null.
        mObserver.onInvalidated();
    }

    @Override
    public View getSelectedView() {
        int index = mSelected - mFirstPosition;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    @Override
    public void setSelection(int position) {
        mSelected = position;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // No touch reaches the children, so rows react only through OnItemSelectedListener.
        return mGesture.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    private int maxScroll() {
        // The strip's width, taken from mRowLeft's last entry, minus the view width and never
        // below 0. Before the first measureRows the array is {0}, which gives 0.
        return Math.max(0, mRowLeft[mRowLeft.length - 1] - getWidth());
    }

    private void scrollTo(int pos) {
        int clamped = Math.max(0, Math.min(maxScroll(), pos));
        if (clamped != mScrollPos) {
            mScrollPos = clamped;
            requestLayout();
        }
    }

    private View obtainRow(int position) {
        // Takes the most recently recycled view, or null when there is none, for the adapter to
        // fill.
        View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
        View row = mAdapter.getView(position, convert, this);
        if (row.getLayoutParams() == null) {
            row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The width is unbounded, so a row takes its natural width; the height is fixed to the
        // view's inner height.
        row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        return row;
    }

    private void recycleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            mRecycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    /**
     * Measures every row once after a data change, to know where each starts.
     */
    private void measureRows() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        mRowLeft = new int[count + 1];
        for (int i = 0; i < count; i++) {
            // Each row is fetched and measured once. With widths 100, 150 and 120, mRowLeft
            // becomes {0, 100, 250, 370}, and the views go to the recycle pile for layout to
            // reuse.
            View row = obtainRow(i);
            mRowLeft[i + 1] = mRowLeft[i] + row.getMeasuredWidth();
            mRecycled.add(row);
        }
        mDataChanged = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout starts with no children, so each visible row is fetched from the adapter
        // again.
        recycleChildren();
        if (mAdapter == null) {
            return;
        }
        // A size change also triggers a new measurement, since row heights follow the view's
        // height.
        if (mDataChanged || changed) {
            measureRows();
        }
        mScrollPos = Math.max(0, Math.min(maxScroll(), mScrollPos));
        int count = mRowLeft.length - 1;
        mFirstPosition = 0;
        // Skips rows that end at or before mScrollPos. With {0, 100, 250, 370}, a 200-wide view
        // and mScrollPos 120, row 1 comes first.
        while (mFirstPosition < count && mRowLeft[mFirstPosition + 1] <= mScrollPos) {
            mFirstPosition++;
        }
        // In that case row 1 goes at x = padding - 20 and row 2 at padding + 130. Row 2 is the
        // last row, so the loop stops there.
        for (int i = mFirstPosition; i < count && mRowLeft[i] - mScrollPos < getWidth(); i++) {
            View row = obtainRow(i);
            int x = getPaddingLeft() + mRowLeft[i] - mScrollPos;
            addViewInLayout(row, -1, row.getLayoutParams(), true);
            row.layout(x, getPaddingTop(), x + row.getMeasuredWidth(), getPaddingTop() + row.getMeasuredHeight());
        }
        invalidate();
    }
}
