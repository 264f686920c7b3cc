/*
 * Shows one album's photos as a thumbnail grid under a black top bar, and switches between a
 * normal browsing mode and a selection mode. The view stacks the top bar above a FrameLayout,
 * where the RecyclerView fills the space and the bottom bar and delete-confirm bar, when shown,
 * sit over its lower edge. The PhRecyclerAdapter drives the mode changes by calling back
 * onSelectMode, onSelectAll and onSelectItemChange. Those callbacks relabel the top bar and enable
 * the bottom bar. onSelectItemChange also stores the current selection, which showConfirmBar and
 * getSelectThumbnails later read, so the confirm bar expects at least one selection callback to
 * have run first.
 */
package com.nordevik.eserials.localgallery;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.eserials.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoGalleryView extends LinearLayout implements PhRecyclerAdapter.OnEventModeChangeListener {
    private static final String TAG = "CusPhotoGalleryView";
    public static final int TOP_BAR_HEIGHT_DP = 45;
    public static final boolean THUMBNAIL_SORE_DESCENDING = true;
    private FrameLayout mBottomContainer;
    /**
     * Set once the bottom bar has been added to the container; adding a view that already has a
     * parent throws, so the flag keeps addView to a single call.
     */
    private boolean mBottomBarAdd;
    public RecyclerView mMainRV;
    private CustomTopBarView mTopBar;
    private CustomBottomBar mBottomBar;
    private CustomBottomConfirmBar mBottomConfirmBar;
    private boolean mBottomConfirmBarAdd;
    private LinearLayout.LayoutParams mMainRVParams, mTopBarParams;
    private FrameLayout.LayoutParams mBottomParam, mBottomConfirmParam;
    private GridLayoutManager mLayoutManager;
    /**
     * The list from the most recent onSelectItemChange; it stays null until the adapter first
     * reports a selection.
     */
    private ArrayList<ThumbnailItem> mSelectedThumbnails;
    private int mMainBackgroundColor;
    private int mBottomBarItemHeight;
    private int mBottomBarColor;
    private int mTopBarColor;
    private OnModeChangeListener mModelChangeListener;
    private Context mContext;
    private PhRecyclerAdapter mAdapter;
    private Configuration mConfig;
    private boolean mChinese;
    private Album mAlbum;

    public CustomPhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * Only this constructor sets mAlbum before init, which uses it for the top bar title and hands
     * it to the new adapter.
     */
    public CustomPhotoGalleryView(Context context, Album album) {
        super(context);
        this.mContext = context;
        this.mAlbum = album;
        init();
    }

    public CustomPhotoGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {
        setBackgroundResource(R.color.WelcomeBlackBackground);
        this.mConfig = mContext.getResources().getConfiguration();
        mChinese = Utils.isChinese(mConfig.locale);
        setOrientation(LinearLayout.VERTICAL);
        // Runs before the container is added, so the top bar becomes the first child and sits
        // above the grid in this vertical layout.
        loadNormalModeTopBar();

        mBottomContainer = new FrameLayout(mContext);
        LayoutParams containerParam = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mMainRV = new RecyclerView(mContext);
        mMainBackgroundColor = mContext.getResources().getColor(R.color.Grey500);
        mMainRVParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLayoutManager = new GridLayoutManager(mContext, CustomGalleryView.getSpanCount());

        mMainRV.setLayoutManager(mLayoutManager);
        mMainRV.setItemAnimator(new DefaultItemAnimator());
        mMainRV.addItemDecoration(new CusItemdecoration());

        // The grid fills the FrameLayout, so bars added later with bottom gravity overlay its
        // lower part rather than shrinking it.
        mBottomContainer.addView(mMainRV, mMainRVParams);

        mBottomBarAdd = false;
        mBottomBar = new CustomBottomBar(mContext);
        mBottomBarItemHeight = DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext);
        mBottomParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mBottomParam.height = mBottomBarItemHeight;
        mBottomParam.gravity = Gravity.BOTTOM;
        mBottomBarColor = Color.WHITE;
        mBottomBar.setBackgroundColor(mBottomBarColor);

        mBottomConfirmBarAdd = false;
        mBottomConfirmBar = new CustomBottomConfirmBar(mContext);
        mBottomConfirmParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The confirm bar is twice the bottom bar's height; if dp2px turns 45 dp into 90 px, the
        // confirm bar is 180 px tall.
        mBottomConfirmParam.height = mBottomBarItemHeight + mBottomBarItemHeight;
        mBottomConfirmParam.gravity = Gravity.BOTTOM;
        mBottomConfirmBar.setBackgroundColor(mBottomBarColor);

        mAdapter = new PhRecyclerAdapter(mContext, mAlbum, mMainRV);
        mAdapter.setOnEventChangeListener(this);
        mMainRV.setAdapter(mAdapter);

        addView(mBottomContainer, containerParam);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the new configuration so getFooterInfo follows the current locale, while mChinese
        // stays as computed in init, so bar labels keep their first language.
        mConfig = newConfig;
        mLayoutManager.setSpanCount(CustomGalleryView.getSpanCount());
    }

    public String getFooterInfo(int count) {
        // For example, a count of 12 gives "12 Photos" in a non-Chinese locale.
        return count + " " + (Utils.isChinese(mConfig.locale) ? "张照片" : "Photos");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onSelectMode() {
        loadSelectModeTopBar();
        // The bar is added to the container on the first entry into selection mode only, and is
        // afterwards just shown again.
        if (!mBottomBarAdd) {
            mBottomBarAdd = true;
            mBottomContainer.addView(mBottomBar, mBottomParam);
        }
        mBottomBar.show();
        // Both bottom actions start disabled because nothing is selected yet; onSelectItemChange
        // enables them once the selection is non-empty.
        mBottomBar.enableLeft(false);
        mBottomBar.enableRight(false);

        if (mModelChangeListener != null) {
            mModelChangeListener.onSelectMode();
        }
    }

    @Override
    public void onSelectAll(boolean selectAll) {
        // The right slot holds one label, so it is cleared before the new one is added, to avoid
        // stacking labels.
        mTopBar.removeRightOne();
        mTopBar.addBarRightItem(mChinese ?
                (selectAll ? "全选" : "全不选") :
                (selectAll ? "Select all" : "Deselect all"));
    }

    @Override
    public void onSelectItemChange(ArrayList<ThumbnailItem> selectItems, int size) {
        // size is the total item count, compared below with the selection size to choose the
        // right-hand label.
        mSelectedThumbnails = selectItems;
        boolean enable = selectItems.size() > 0;
        mBottomBar.enableRight(enable);
        mBottomBar.enableLeft(enable);
        mTopBar.removeLeftTwo();
        // Keeps the confirm bar's delete count in step with the selection even while that bar is
        // hidden.
        setBottomConfirmText(selectItems.size());
        if (selectItems.size() == 0) {
            mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        } else if (selectItems.size() == 1) {
            mTopBar.addBarLeftItem(mChinese ?
                    selectItems.size() + " 个选中" :
                    selectItems.size() + " item selected");
        } else {
            mTopBar.addBarLeftItem(mChinese ?
                    selectItems.size() + " 个选中" :
                    selectItems.size() + " items selected");
        }
        // When every item is selected, the right action becomes deselect. For example, 3 of 3
        // selected gives "3 items selected" and "Deselect all", while 1 of 5 gives "1 item
        // selected" and "Select all".
        if (selectItems.size() == size) {
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全不选" : "Deselect all");
        } else {
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
        }
    }

    private void loadSelectModeTopBar() {
        if (mTopBar == null) {
            mTopBar = new CustomTopBarView(mContext, DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
            addView(mTopBar, mTopBarParams);
        }
        // All four slots are emptied before new items are added, so entering selection mode again
        // does not stack duplicate buttons or labels.
        mTopBar.removeLeftOne();
        mTopBar.removeLeftTwo();
        mTopBar.removeMiddleOne();
        mTopBar.removeRightOne();
        mTopBar.addBarLeftItem(R.drawable.ic_menu_select_mode_exit);
        mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
    }

    private void loadNormalModeTopBar() {
        if (mTopBar == null) {
            mTopBar = new CustomTopBarView(mContext, DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
            addView(mTopBar, mTopBarParams);
        }
        // Clears whatever selection mode put into each slot, then restores the title, the back
        // icon and the Cancel label.
        mTopBar.removeLeftOne();
        mTopBar.removeMiddleOne();
        mTopBar.removeRightOne();
        mTopBar.removeLeftTwo();
        mTopBar.setTitle(mAlbum.name);
        mTopBar.addBarLeftItem(R.drawable.ic_menu_back_state_list);
        mTopBar.addBarRightItem(mChinese ? "取消" : "Cancel");
    }

    public void destroy() {
        // Nulling the adapter makes a second call do nothing. The adapter-backed methods of this
        // view then have no adapter to call.
        if (mAdapter != null) {
            mAdapter.destroy();
            mAdapter = null;
            removeAllViews();
        }
    }

    public CustomTopBarView getActionBar() {
        return mTopBar;
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        mAdapter.setOnThumbnailClickListener(listener);
    }

    public void setOnModelChangeListener(OnModeChangeListener listener) {
        this.mModelChangeListener = listener;
    }

    public void setSelectAll() {
        mAdapter.setSelectAll();
    }

    public void exitSelectMode() {
        // The adapter leaves selection first, then both bottom bars are hidden and the normal top
        // bar is rebuilt. The bars stay attached to the container, so a later selection mode only
        // shows them again.
        mAdapter.exitSelectMode();
        mBottomBar.dismiss();
        dismissConfirmBar();
        loadNormalModeTopBar();
    }

    public CustomBottomBar getBottomBar() {
        return mBottomBar;
    }

    public CustomBottomConfirmBar getBottomConfirmBar() {
        return mBottomConfirmBar;
    }

    public PhRecyclerAdapter getAdapter() {
        return mAdapter;
    }

    public List<ThumbnailItem> getSelectThumbnails() {
        return mSelectedThumbnails;
    }

    public void setAlbum(Album album) {
        this.mAlbum = album;
        // The title is updated right away, while the adapter is refreshed only if destroy has not
        // cleared it.
        mTopBar.setTitle(album.name);
        if (mAdapter != null) {
            mAdapter.setAlbum(album);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void showConfirmBar() {
        // As with the bottom bar, the confirm bar is attached only once and is shown or dismissed
        // after that.
        if (!mBottomConfirmBarAdd) {
            mBottomConfirmBarAdd = true;
            mBottomContainer.addView(mBottomConfirmBar, mBottomConfirmParam);
        }
        // Reads the stored selection, so this needs a prior onSelectItemChange; otherwise the list
        // is still null.
        setBottomConfirmText(mSelectedThumbnails.size());
        mBottomConfirmBar.setCancelText(R.string.dialog_confirm_cancel);
        mBottomConfirmBar.show();
    }

    public void dismissConfirmBar() {
        if (mBottomConfirmBar != null) {
            mBottomConfirmBar.dismiss();
        }
    }

    public void setBottomConfirmText(int num) {
        // For example, num 2 gives "Delete 2 pictures" in a non-Chinese locale.
        mBottomConfirmBar.setConfirmText(mChinese ?
                ("删除 " + num + " 张照片") :
                ("Delete " + num +" pictures"));
    }

    public interface OnThumbnailClickListener {
        void onDateClick(List<ThumbnailItem> items);
        /**
         * fromOnBindView marks whether the click is reported while the adapter binds a view rather
         * than from a user tap.
         */
        void onThumbnailClick(ThumbnailItem item, boolean fromOnBindView);
    }

    public interface OnModeChangeListener {
        void onSelectMode();
    }

    // Adds equal spacing around every grid cell
    private class CusItemdecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every side of each cell gets the same offset, so neighbouring cells are separated by
            // twice the space while outer edges get it once. For example, a space of 4 px gives 8
            // px between cells and 4 px at the grid border.
            int itemSpace = CustomGalleryView.getItemSpace();
            outRect.set(itemSpace, itemSpace, itemSpace, itemSpace);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }
    }
}
