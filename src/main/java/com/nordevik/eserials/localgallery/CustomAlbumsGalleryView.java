/*
 * Builds a vertical gallery screen: a top bar, then a container that holds the album list (or a
 * centered message when there are no albums) and, once selection starts, a bottom action bar and a
 * delete confirmation bar layered at its bottom edge. The adapter reports selection events back
 * through the listener methods here. Those methods relabel the top bar, enable the bottom actions
 * and update the confirm text, then pass the mode change on to an optional outside listener.
 * Outside code drives the rest: showConfirmBar needs an earlier selection report, exitSelectMode
 * restores the normal top bar, and destroy tears down the adapter and children.
 */
package com.nordevik.eserials.localgallery;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.eserials.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the adapter's event listener in init, so selection changes made in the list flow
 * back here to update the bars.
 */
public class CustomAlbumsGalleryView extends LinearLayout implements PhRecyclerAdapter.OnEventModeChangeListener{
    private static final String TAG = "CusLocalGallery";
    /**
     * Stays null when the view is built from XML attributes, which makes init show the empty-state
     * message.
     */
    private ArrayList<Album> mAlbums;
    private CustomTopBarView mTopBar;
    private CustomBottomBar mBottomBar;
    private RecyclerView mMainRV;

    private int mMainBackgroundColor;
    private int mTopBarHeight;
    private int mBottomBarColor;
    private int mTopBarColor;

    private FrameLayout mBottomContainer;
    private FrameLayout.LayoutParams mBottomParam;
    private FrameLayout.LayoutParams mBottomConfirmParam;
    private LinearLayout.LayoutParams mTopBarParams;
    private LinearLayout.LayoutParams mMainRVParams;
    private Configuration mConfig;
    private CustomBottomConfirmBar mBottomConfirmBar;
    private ArrayList<ThumbnailItem> mSelectThb;
    private CustomPhotoGalleryView.OnModeChangeListener mModelChangeListener;
    /**
     * These two flags make sure each bar is added to the container at most once, however often
     * select mode or the confirm bar is entered.
     */
    private boolean mBottomBarAdd;
    private boolean mBottomConfirmBarAdd;
    private AbRecyclerAdapter mAdapter;

    private Context mContext;
    private boolean mChinese;

    /**
     * mAlbums must be assigned before init, because init reads it to build the adapter and to
     * choose between the list and the empty message.
     */
    public CustomAlbumsGalleryView(Context context, ArrayList<Album> albums) {
        super(context);
        mContext = context;
        mAlbums=albums;
        init();
    }
    /**
     * Leaves mAlbums null, so init always takes the empty-state branch for views inflated this
     * way.
     */
    public CustomAlbumsGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    public CustomAlbumsGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }
    private void init() {
        mConfig = this.getResources().getConfiguration();
        mChinese = Utils.isChinese(mConfig.locale);
        setOrientation(LinearLayout.VERTICAL);

        // This one height sizes the top bar and the bottom bar, and doubled it sizes the confirm
        // bar.
        mTopBarHeight = DisplayUtils.dp2px(CustomPhotoGalleryView.TOP_BAR_HEIGHT_DP, mContext);

        // Runs before any other addView, so the top bar becomes the first child and sits above the
        // list in this vertical layout.
        loadNormalModeTopBar();

        mBottomContainer = new FrameLayout(mContext);
        LayoutParams mainRvlp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mMainRV = new RecyclerView(mContext);
        mMainBackgroundColor = mContext.getResources().getColor(R.color.WelcomeBlackBackground);
        mMainRVParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mMainRV.setBackgroundColor(mMainBackgroundColor);
        // A null album list is replaced by an empty one so the adapter never receives null.
        mAdapter = new AbRecyclerAdapter(mContext, mAlbums == null ? new ArrayList<>() : mAlbums, mMainRV);
        mAdapter.setOnEventChangeListener(this);
        mMainRV.setLayoutManager(new LinearLayoutManager(mContext));
        mMainRV.setAdapter(mAdapter);
        // With no albums the message is added straight to this layout, between the top bar and the
        // container, and the RecyclerView is never attached, although it still holds the adapter.
        if(mAlbums == null || mAlbums.size() == 0){
            LayoutParams textLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            TextView textView = new TextView(mContext);
            textView.setText(mChinese ? "没有照片、视频" : "No photos、videos");
            textView.setGravity(Gravity.CENTER);
            addView(textView, textLp);
        }else{
            mBottomContainer.addView(mMainRV, mMainRVParams);
        }

        // The bottom bar is only created here; onSelectMode attaches it later with BOTTOM gravity
        // so it overlays the foot of the list.
        mBottomBarAdd = false;
        mBottomBar = new CustomBottomBar(mContext);
        mBottomParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, mTopBarHeight);
        mBottomParam.gravity = Gravity.BOTTOM;
        mBottomBarColor = Color.WHITE;
        mBottomBar.setBackgroundColor(Color.WHITE);

        mBottomConfirmBarAdd = false;
        mBottomConfirmBar = new CustomBottomConfirmBar(mContext);
        // Twice the bar height because the confirm bar stacks two buttons.
        mBottomConfirmParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, mTopBarHeight + mTopBarHeight);
        mBottomConfirmParam.gravity = Gravity.BOTTOM;

        mBottomConfirmBar.setBackgroundColor(mBottomBarColor);
        // Added last so the container fills the space left under the top bar (and under the empty
        // message, if present).
        addView(mBottomContainer, mainRvlp);
    }
    /**
     * Creates the top bar on first use, then clears the left and right slots and sets the title
     * and a Cancel item, so calling it again from exitSelectMode resets whatever select mode put
     * there.
     */
    private void loadNormalModeTopBar(){
        if (mTopBar == null){
            mTopBar = new CustomTopBarView(mContext, mTopBarHeight);
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, mTopBarHeight);
            addView(mTopBar, mTopBarParams);
        }

        mTopBar.removeLeftOne();
        mTopBar.removeLeftTwo();
        mTopBar.removeRightOne();
        mTopBar.setTitle(mChinese ? "本地相簿" : "Local Album");
        mTopBar.addBarRightItem(mChinese ? "取消" : "Cancel");
    }
    /**
     * Same lazy creation as the normal bar, but it also clears the middle slot and fills the left
     * with an exit icon plus a hint, and the right with Select all.
     */
    private void loadSelectModeTopBar(){
        if (mTopBar == null){
            mTopBar = new CustomTopBarView(mContext, DisplayUtils.dp2px(CustomPhotoGalleryView.TOP_BAR_HEIGHT_DP, mContext));
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, DisplayUtils.dp2px(CustomPhotoGalleryView.TOP_BAR_HEIGHT_DP, mContext));
            addView(mTopBar, mTopBarParams);
        }

        mTopBar.removeLeftOne();
        mTopBar.removeLeftTwo();
        mTopBar.removeMiddleOne();
        mTopBar.removeRightOne();
        mTopBar.addBarLeftItem(R.drawable.ic_menu_select_mode_exit);
        mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    @Override
    public void onSelectAll(boolean select) {
        mTopBar.removeRightOne();
        mTopBar.addBarRightItem(mChinese ? (select ? "全选" : "全不选") : (select ? "Select all" : "Deselect all"));
    }

    @Override
    public void onSelectMode() {
        loadSelectModeTopBar();
        if(!mBottomBarAdd){
            mBottomBarAdd = true;
            mBottomContainer.addView(mBottomBar, mBottomParam);
        }
        mBottomBar.show();
        mBottomBar.enableLeft(false);
        mBottomBar.enableRight(false);
        if(mModelChangeListener != null){
            mModelChangeListener.onSelectMode();
        }
    }

    @Override
    public void onSelectItemChange(ArrayList<ThumbnailItem> selectedThb, int total) {
        // Kept so showConfirmBar and getSelectThumbnails can read the latest selection later.
        mSelectThb = selectedThb;
        int size = selectedThb.size();

        mBottomBar.enableRight(size > 0);
        mBottomBar.enableLeft(size > 0);
        // The old count label is removed before a new one is added, so only one label ever
        // occupies that slot.
        mTopBar.removeLeftTwo();
        setBottomConfirmText(size);
        if(size == 0){
            mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        }else if(size == 1){
            // Singular wording only for exactly one item: size 1 shows "1 item selected", size 3
            // shows "3 items selected".
            mTopBar.addBarLeftItem(mChinese ? (size + " 个选中") : (size + " item selected"));
        }else{
            mTopBar.addBarLeftItem(mChinese ? (size + " 个选中") : (size + " items selected"));
        }
        // When every item is selected, for example 3 of 3, the right item becomes Deselect all;
        // otherwise, for example 2 of 3, it offers Select all.
        if(size == total){
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全不选" : "Deselect all");
        }else{
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
        }
    }
    /**
     * Builds the confirm label from a count: 4 gives "Delete 4 pictures".
     */
    public void setBottomConfirmText(int size){
        mBottomConfirmBar.setConfirmText(mChinese ? ("删除 " + size + " 张照片") : ("Delete " + size + " pictures"));
    }
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
        mMainRV.getAdapter().notifyDataSetChanged();
    }
    public CustomTopBarView getActionBar() {
        return mTopBar;
    }
    /**
     * Both setters only hand the listener to the adapter; clicks are dispatched from there.
     */
    public void setOnCusAlbumClickListener(AbRecyclerAdapter.OnAlbumClickListener clickAlbumsListener) {
        mAdapter.setOnAlbumsClickListener(clickAlbumsListener);
    }
    public void setOnThumbnailListener(CustomPhotoGalleryView.OnThumbnailClickListener thumbnailListener) {
        mAdapter.setOnThumbnailListener(thumbnailListener);
    }
    /**
     * Attaches the confirm bar on first use, refreshes its delete count from the last reported
     * selection and slides it in.
     */
    public void showConfirmBar(){
        if(!mBottomConfirmBarAdd){
            mBottomConfirmBarAdd = true;
            mBottomContainer.addView(mBottomConfirmBar, mBottomConfirmParam);
        }
        // Depends on onSelectItemChange having run at least once, since mSelectThb is only set
        // there.
        int size = mSelectThb.size();
        setBottomConfirmText(size);
        mBottomConfirmBar.setCancelText(R.string.dialog_confirm_cancel);
        mBottomConfirmBar.show();
    }

    public void dismissConfirmBar() {
        if(mBottomConfirmBar != null){
            mBottomConfirmBar.dismiss();
        }
    }

    public List<ThumbnailItem> getSelectThumbnails() {
        return mSelectThb;
    }
    /**
     * Clears selection in the adapter, slides both bottom bars out (they stay attached), and
     * rebuilds the normal top bar.
     */
    public void exitSelectMode() {
        mAdapter.exitSelectMode();
        mBottomBar.dismiss();
        dismissConfirmBar();
        loadNormalModeTopBar();
    }

    public CustomBottomBar getBottomBar() {
        return mBottomBar;
    }
    public void setSelectAll() {
        mAdapter.setSelectAll();
    }
    public AbRecyclerAdapter getAdapter() {
        return mAdapter;
    }

    public CustomBottomConfirmBar getBottomConfirmBar() {
        return mBottomConfirmBar;
    }
    public void setOnModelChangeListener(CustomPhotoGalleryView.OnModeChangeListener listener) {
        this.mModelChangeListener = listener;
    }

    /**
     * Releases the adapter first, then detaches every child, including the top bar and container.
     */
    public void destroy() {
        mAdapter.destroy();
        removeAllViews();
    }
}
