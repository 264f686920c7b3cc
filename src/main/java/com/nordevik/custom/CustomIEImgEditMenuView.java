/*
 * Builds a full-screen overlay menu for image editing: a vertical RecyclerView of sections, each
 * with a title and a GridView of buttons that is sized to show all its rows. Every tap goes to the
 * one OnClickMenuItemListener. The transparent background, the top-left cancel icon and each
 * section title call onClickMenuItemCancel, and a grid button calls onClickMenuItem with its key.
 * init sets the column count and content width from the current orientation, and the nested
 * adapters read those fields from this view while binding. A configuration change clears all
 * children and runs init again, which rebuilds the views, the adapter and the sizes.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.eserials.R;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.utils.DisplayUtils;

import java.util.ArrayList;

public class CustomIEImgEditMenuView extends FrameLayout {

    private static final String TAG = "CusImgEditMenuView";

    /**
     * Columns per grid row; landscape gets one more column than portrait, and the count also
     * drives the content width.
     */
    private static final int SPAN_COUNT_LANDSCAPE = 3;
    private static final int SPAN_COUNT_PORTRAIT = 2;
    /**
     * Used for both the horizontal and vertical grid spacing and in the content width sum, so
     * changing it moves all three together.
     */
    private static final int GRID_VIEW_ITEM_MARGIN_DP = 12;

    private static final int MAIN_CONTENT_MARGIN_LEFT_RIGHT_LANDSCAPE_DP = 78;
    private static final int MAIN_CONTENT_MARGIN_LEFT_RIGHT_PORTRAIT_DP = 32;

    private Context mContext;
    private LayoutInflater mInflater;
    private Configuration mConfig;

    private int mSpanCount;
    private int mBackColorResId;
    private int mCancelResId;

    private int mDisplayWidth;
    /**
     * Pixel width given to every section title and grid, worked out in calculateContentWidth and
     * never wider than the display.
     */
    private int mContentWidth;

    private RecyclerView mContentRv;
    private ImageView mCancelIv;
    private FrameLayout.LayoutParams mContentParam;
    private FrameLayout.LayoutParams mCancelParam;

    private MenuRecyclerViewAdapter mAdapter;
    private OnClickMenuItemListener mMenuListener;

    public CustomIEImgEditMenuView(Context context) {
        super(context);
        mContext = context;

        init();
    }

    public CustomIEImgEditMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomIEImgEditMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev.getAction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Order matters here: mConfig and mSpanCount must be set before calculateContentWidth reads
     * them. The children are added in order, so the full-size click catcher sits beneath the list
     * and cancel icon, and those two get touches first.
     */
    private void init() {
        mInflater = LayoutInflater.from(mContext);
        mConfig = mContext.getResources().getConfiguration();
        if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSpanCount = SPAN_COUNT_LANDSCAPE;
        } else {
            mSpanCount = SPAN_COUNT_PORTRAIT;
        }

        mBackColorResId = R.color.edit_main_menu_background_transparent;
        setBackgroundResource(mBackColorResId);

        // Transparent full-size button: tapping outside the menu cancels it
        Button clickView = new Button(mContext);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        clickView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        clickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMenuListener != null) {
                    mMenuListener.onClickMenuItemCancel();
                }
            }
        });
        addView(clickView, param);

        // Runs before the adapter exists, so mContentWidth is ready by the time any row is bound.
        calculateContentWidth();

        mContentRv = new RecyclerView(mContext);
        mContentRv.setId(DisplayUtils.generateId());
        // The adapter keeps the list returned by ImageEditConfig.getMenuContents() and reads its
        // size and entries directly.
        mAdapter = new MenuRecyclerViewAdapter(ImageEditConfig.getMenuContents());
        mContentRv.setLayoutManager(new LinearLayoutManager(mContext));
        mContentParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mContentParam.gravity = Gravity.CENTER;
        // This margin of 32 is in raw pixels, not converted from dp like the grid spacing.
        mContentParam.bottomMargin = 32;
        mContentRv.setAdapter(mAdapter);
        addView(mContentRv, mContentParam);

        mCancelIv = new ImageView(mContext);
        mCancelIv.setId(DisplayUtils.generateId());
        mCancelResId = R.drawable.image_edit_cancel;
        int size = getResources().getDimensionPixelSize(R.dimen.image_edit_menu_cancel_size);
        mCancelParam = new LayoutParams(size, size);
        // The icon is pinned to the top-left corner, with the same dimension used for its left and
        // top margin.
        mCancelParam.gravity = Gravity.TOP | Gravity.LEFT;
        int margin = getResources().getDimensionPixelSize(R.dimen.image_edit_menu_cancel_margin);
        mCancelParam.leftMargin = margin;
        mCancelParam.topMargin = margin;
        mCancelIv.setImageResource(mCancelResId);
        addView(mCancelIv, mCancelParam);

        mCancelIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuListener != null) {
                    mMenuListener.onClickMenuItemCancel();
                }
            }
        });
    }

    /**
     * Portrait uses (itemWidth + margin) * span, and landscape adds one more margin. For example,
     * itemWidth 100 px and margin 36 px (12 dp at density 3) give 272 px in portrait and 444 px in
     * landscape. On a 400 px wide display the landscape value is then clamped to 400.
     */
    private void calculateContentWidth() {
        int mItemMargin = DisplayUtils.dp2px(GRID_VIEW_ITEM_MARGIN_DP, mContext);
        mDisplayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.image_edit_menu_item_width);
        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mContentWidth = (itemWidth + mItemMargin) * mSpanCount;
        } else {
            mContentWidth = (itemWidth + mItemMargin) * mSpanCount + mItemMargin;
        }

        mContentWidth = mContentWidth > mDisplayWidth ? mDisplayWidth : mContentWidth;
    }

    /**
     * init reads the configuration from the context's resources and sets mConfig and mSpanCount
     * again, replacing the values set here.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
        if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSpanCount = SPAN_COUNT_LANDSCAPE;
        } else {
            mSpanCount = SPAN_COUNT_PORTRAIT;
        }

        // Clearing first keeps the rebuilt children from stacking on the old ones. mMenuListener
        // survives because init never resets it.
        removeAllViews();
        init();
    }

    /**
     * onClickMenuItemCancel fires from three places (background, cancel icon, section title).
     * onClickMenuItem receives the key of the tapped MenuItem.
     */
    public interface OnClickMenuItemListener {
        void onClickMenuItemCancel();
        void onClickMenuItem(int key);
    }

    public void setOnClickMenuItemListener(OnClickMenuItemListener listener) {
        mMenuListener = listener;
    }

    /**
     * Shows one row per RVItem: a title TextView above a GridView of that item's MenuItems.
     */
    class MenuRecyclerViewAdapter extends RecyclerView.Adapter<MenuRecyclerViewAdapter.MenuViewHolder> {

        ArrayList<RVItem> contents;

        /**
         * A single shared listener is used for all titles, so tapping a section title cancels the
         * menu like the cancel icon does.
         */
        private View.OnClickListener mTitleClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMenuListener != null) {
                    mMenuListener.onClickMenuItemCancel();
                }
            }
        };

        public MenuRecyclerViewAdapter(ArrayList<RVItem> items) {
            contents = items;
        }

        @Override
        public int getItemCount() {
            return contents.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(mInflater.inflate(R.layout.image_edit_menu_item, parent, false));
        }

        /**
         * All sizing is redone on every bind because mContentWidth and mSpanCount can change after
         * a configuration change.
         */
        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            RVItem item = contents.get(position);
            holder.titleTv.setText(item.title);
            int titleHeight = getResources().getDimensionPixelSize(R.dimen.image_edit_menu_item_title_height);
            int titleMarginTop = getResources().getDimensionPixelSize(R.dimen.image_edit_menu_item_title_margin_top);
            // The title view is as wide as the grid, and its height includes the top gap.
            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(mContentWidth, titleHeight + titleMarginTop);
            int titlePaddingLeft = holder.titleTv.getPaddingLeft();
            int titlePaddingRight = holder.titleTv.getPaddingRight();
            int titlePaddingBottom = holder.titleTv.getPaddingBottom();
            // The top gap is applied as top padding inside the title rather than as a margin, so
            // the gap is also part of the title's tap area.
            holder.titleTv.setPadding(titlePaddingLeft, titleMarginTop, titlePaddingRight, titlePaddingBottom);
            holder.titleTv.setLayoutParams(titleParam);
            holder.titleTv.setLines(1);
            holder.titleTv.setSingleLine();
            holder.titleTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            holder.titleTv.setTextAppearance(mContext, R.style.TextAppearance_Medium15Monospace);
            holder.titleTv.setShadowLayer(2.0f, 1.0f, 1.0f, getResources().getColor(R.color.Grey500));
            holder.titleTv.setOnClickListener(mTitleClickListener);

            // Sets the column count to the current orientation's span, matching the width sum in
            // calculateContentWidth.
            holder.contentGv.setNumColumns(mSpanCount);
            int gridViewItemSpacing = DisplayUtils.dp2px(GRID_VIEW_ITEM_MARGIN_DP, mContext);
            int singleHeight = getResources().getDimensionPixelSize(R.dimen.image_edit_menu_item_height);

            // Size the grid to fit all rows so it never scrolls inside the list
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            int itemCount = item.contents.size();
            // For example, 5 items with 2 columns give ceil(2.5) = 3 rows.
            int rowCount = (int) Math.ceil(itemCount * 1.0f / mSpanCount);
            // Spacing falls only between rows, so one spacing is taken off. With a row height of
            // 120 px and spacing of 36 px, 3 rows give 3 * 156 - 36 = 432 px.
            int initHeight = rowCount * (singleHeight + gridViewItemSpacing) - gridViewItemSpacing;
            param.height = initHeight;
            param.width = mContentWidth;
            holder.contentGv.setLayoutParams(param);
            holder.contentGv.setVerticalSpacing(gridViewItemSpacing);
            holder.contentGv.setGravity(Gravity.CENTER);

            holder.contentGv.setHorizontalSpacing(gridViewItemSpacing);
            // Each bind gets a fresh GridViewAdapter over that section's items.
            holder.contentGv.setAdapter(new GridViewAdapter(item.contents));
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {

            TextView titleTv;
            GridView contentGv;

            public MenuViewHolder(View itemView) {
                super(itemView);

                titleTv = itemView.findViewById(R.id.imageEditMenuTitle);
                contentGv = itemView.findViewById(R.id.imageEditMenuGv);
            }
        }

        /**
         * Fills one section's grid; each cell is a single TextView that reports its MenuItem key
         * when tapped.
         */
        class GridViewAdapter extends BaseAdapter {

            ArrayList<MenuItem> items;

            /**
             * The key is read from the GridViewHolder stored as the tapped view's tag, which
             * getView sets on every view it returns.
             */
            private View.OnClickListener menuItemClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMenuListener != null) {
                        GridViewHolder holder = (GridViewHolder) view.getTag();
                        mMenuListener.onClickMenuItem(holder.key);
                    }
                }
            };

            public GridViewAdapter(ArrayList<MenuItem> items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                return items.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            /**
             * Reuses a recycled cell when one is passed in. The inflated layout's root must be a
             * TextView because it is cast directly.
             */
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                MenuItem item = items.get(i);
                GridViewHolder holder;
                if (view == null) {
                    view = mInflater.inflate(R.layout.image_edit_menu_grid_item, viewGroup, false);
                    holder = new GridViewHolder();
                    holder.nameTv = (TextView) view;
                    view.setTag(holder);
                } else {
                    holder = (GridViewHolder) view.getTag();
                }
                // The key is reset on every call, so a recycled cell reports the key of the item
                // it now shows, not the one it showed before.
                holder.key = item.key;

                holder.nameTv.setTextColor(item.textColor);
                // contentResId is passed to setText(int), so it must be a string resource id.
                holder.nameTv.setText(item.contentResId);
                holder.nameTv.setBackgroundResource(item.bgResId);
                // Every cell shares the one listener, which tells cells apart only through the
                // holder in the tag.
                view.setOnClickListener(menuItemClickListener);

                return view;
            }

            class GridViewHolder{

                int key;
                TextView nameTv;
            }
        }
    }

    /**
     * One grid button. contentResId is a string resource, bgResId is a background drawable
     * resource, and textColor is a color value passed straight to setTextColor, not a resource id.
     */
    public static class MenuItem {
        public int key;
        public int contentResId;
        public int bgResId;
        public int textColor;

        public MenuItem(int key, int contentResId, int bgResId, int textColor) {

            this.key = key;
            this.contentResId = contentResId;
            this.bgResId = bgResId;
            this.textColor = textColor;
        }
    }

    /**
     * One menu section. title is a string resource id passed to setText, and contents is the list
     * of buttons for its grid.
     */
    public static class RVItem {
        public int title;
        public ArrayList<MenuItem> contents;
    }
}
