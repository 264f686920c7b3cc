/*
 * Lets the user pick a watermark drawable from one of three tabbed lists and places it over the
 * shared source bitmap with CustomIEWaterMarkView. initData builds the three lists and must run
 * before initView, which shows the combined list first and highlights its tab. Tab clicks swap the
 * adapter's list and recolour the tabs; selecting an item passes its resource id to the watermark
 * view and marks the edit as adjusted. On each window focus change and configuration change, the
 * drawable size and the ImageView's frame are passed to the watermark view so it lines up with the
 * displayed image.
 */
package com.nordevik.eserials;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.custom.CustomCircleImageView;
import com.nordevik.custom.CustomIEHorizontalListView;
import com.nordevik.custom.CustomIEWaterMarkView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.OperateHistoryUtil;

import java.util.ArrayList;
import java.util.List;

public class IEToolsWaterMarkActivity extends IEToolsBaseActivity implements View.OnClickListener {
    /**
     * Milliseconds to wait after a configuration change before reading the ImageView's bounds.
     */
    private static final int DELAY_GET_IMAGE_VIEW_LOCATION = 200;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper,
     * where view bounds can be read.
     */
    private Handler mHandler = new Handler();
    private TextView mWMAllTv;
    private TextView mWMStickerTv;
    private TextView mWMTv;
    private ImageView mContentIv;
    private CustomIEHorizontalListView mWaterMarkListView;
    private CustomIEWaterMarkView mWaterMarkView;
    /**
     * The three resource-id lists are filled once in prepareData. mAllWaterMarkList holds the
     * entries of the other two, watermark entries first.
     */
    private ArrayList<Integer> mAllWaterMarkList;
    private ArrayList<Integer> mStickerWaterMarkList;
    private ArrayList<Integer> mWaterMarkList;
    private CommonStatus mCommonStatus;
    private Bitmap mResultBitmap, mSrcBitmap;
    private HorizontalScrollViewAdapter mAdapter;
    private static final int WATER_MARK_ITEM_ALL = 1;
    private static final int WATER_MARK_ITEM_STICKER = 2;
    private static final int WATER_MARK_ITEM_WATER_MARK = 3;
    /**
     * Holds one of the WATER_MARK_ITEM_* constants. It decides which tab refreshUI highlights and
     * guards onClick against re-selecting the active tab.
     */
    private int mCurrentItem;
    private int mCurrentImageEditKey;

    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_water_mark);
    }

    @Override
    protected void initView() {
        mWMAllTv = (TextView) findViewById(R.id.waterMarkAllTv);
        mWMAllTv.setOnClickListener(this);

        mWMStickerTv = (TextView) findViewById(R.id.waterMarkStickerTv);
        mWMStickerTv.setOnClickListener(this);

        mWMTv = (TextView) findViewById(R.id.waterMarkTv);
        mWMTv.setOnClickListener(this);

        mContentIv = (ImageView) findViewById(R.id.waterMarkContentIv);
        // mSrcBitmap comes from initData, so initView must run after it.
        mContentIv.setImageBitmap(mSrcBitmap);

        mWaterMarkView = (CustomIEWaterMarkView) findViewById(R.id.waterMarkView);
        mWaterMarkView.setBackgroundColor(getResources().getColor(R.color.Grey500));
        mWaterMarkView.setContentBitmap(mSrcBitmap);

        mWaterMarkListView = (CustomIEHorizontalListView) findViewById(R.id.waterMarkListView);
        mAdapter = new HorizontalScrollViewAdapter();
        mWaterMarkListView.setAdapter(mAdapter);
        mWaterMarkListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns a boxed Integer, and the cast unboxes it into the drawable
                // resource id.
                int resId = (int) mAdapter.getItem(position);
                mWaterMarkView.setWaterMarkBitmap(resId);
                // Selecting any item counts as an adjustment, so a later confirm saves the
                // watermarked result instead of the source.
                mAdjust = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setTopBarTitle(R.string.image_edit_tools_water_mark);
        setTopBarCompareVisible(false);
        setBottomNameVisible(false);
        setBottomValueVisible(false);

        // The combined list is shown first, matching mCurrentItem being set to WATER_MARK_ITEM_ALL
        // in initData.
        mAdapter.setData(mAllWaterMarkList);
        refreshUI();
    }

    @Override
    protected void initData() {
        mAllWaterMarkList = new ArrayList<Integer>();
        mStickerWaterMarkList = new ArrayList<Integer>();
        mWaterMarkList = new ArrayList<Integer>();
        mCurrentItem = WATER_MARK_ITEM_ALL;
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
        prepareData();
    }

    @Override
    protected void onTopBarCompareTouchDown() {

    }

    @Override
    protected void onTopBarCompareTouchUp() {

    }

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();
        if (mAdjust) {
            // The bitmap is read from the watermark view before addWaterMark is called. A history
            // step and change = true follow only when addWaterMark returns true. On false,
            // vHandlerResBp still holds the view's bitmap and change keeps its earlier value.
            mCommonStatus.vHandlerResBp = mWaterMarkView.getWaterMarkBitmap();
            boolean retValue = mWaterMarkView.addWaterMark();
            if (retValue) {
                OperateHistoryUtil.addStep(mCurrentImageEditKey, mCommonStatus.vHandlerResBp);
                mCommonStatus.change = true;
            }
        } else {
            // Without any selection, the source bitmap is returned and change is cleared.
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
        }
        finish();
    }

    @Override
    protected void onClickExitDialogCancel() {

    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();
        if (mAdjust) {
            // Same steps as the exit dialog confirm; this also finishes without waiting for a
            // callback.
            mCommonStatus.vHandlerResBp = mWaterMarkView.getWaterMarkBitmap();
            boolean retValue = mWaterMarkView.addWaterMark();
            if (retValue) {
                OperateHistoryUtil.addStep(mCurrentImageEditKey, mCommonStatus.vHandlerResBp);
                mCommonStatus.change = true;
            }
        } else {
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
        }
        finish();
    }

    @Override
    protected void onClickBottomLeft2() {

    }

    @Override
    protected void onClickBottomRight2() {

    }

    private void refreshUI() {
        // The chosen tab is drawn in OrangeRed and the other two in White. A value outside the
        // three constants leaves all colours as they were.
        switch (mCurrentItem) {
            case WATER_MARK_ITEM_ALL:
                mWMAllTv.setTextColor(getResources().getColor(R.color.OrangeRed));
                mWMStickerTv.setTextColor(getResources().getColor(R.color.White));
                mWMTv.setTextColor(getResources().getColor(R.color.White));
                break;
            case WATER_MARK_ITEM_STICKER:
                mWMAllTv.setTextColor(getResources().getColor(R.color.White));
                mWMStickerTv.setTextColor(getResources().getColor(R.color.OrangeRed));
                mWMTv.setTextColor(getResources().getColor(R.color.White));
                break;
            case WATER_MARK_ITEM_WATER_MARK:
                mWMAllTv.setTextColor(getResources().getColor(R.color.White));
                mWMStickerTv.setTextColor(getResources().getColor(R.color.White));
                mWMTv.setTextColor(getResources().getColor(R.color.OrangeRed));
                break;
        }
    }

    private void prepareData() {
        // prepare mWaterMarkList, also added to mAllWaterMarkList
        for (int i = 0; i < 20; i++) {
            if (i % 2 == 0) {
                mWaterMarkList.add(R.drawable.image_edit_water_mark_sticker);
                mAllWaterMarkList.add(R.drawable.image_edit_water_mark_sticker);
            } else {
                mWaterMarkList.add(R.drawable.image_edit_water_mark_sticker01);
                mAllWaterMarkList.add(R.drawable.image_edit_water_mark_sticker01);
            }
        }

        // prepare mStickerWaterMarkList, also added to mAllWaterMarkList
        for (int i = 0; i < 20; i++) {
            if (i % 2 == 0) {
                mAllWaterMarkList.add(R.drawable.image_edit_water_mark_sticker02);
                mStickerWaterMarkList.add(R.drawable.image_edit_water_mark_sticker02);
            } else {
                mAllWaterMarkList.add(R.drawable.image_edit_water_mark_live);
                mStickerWaterMarkList.add(R.drawable.image_edit_water_mark_live);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.waterMarkAllTv:
                // Tapping the tab that is already active does nothing, so the list is not reset.
                if (mCurrentItem != WATER_MARK_ITEM_ALL) {
                    mAdapter.setData(mAllWaterMarkList);
                    mCurrentItem = WATER_MARK_ITEM_ALL;
                    refreshUI();
                }
                break;
            case R.id.waterMarkStickerTv:
                if (mCurrentItem != WATER_MARK_ITEM_STICKER) {
                    mAdapter.setData(mStickerWaterMarkList);
                    mCurrentItem = WATER_MARK_ITEM_STICKER;
                    refreshUI();
                }
                break;
            case R.id.waterMarkTv:
                if (mCurrentItem != WATER_MARK_ITEM_WATER_MARK) {
                    mAdapter.setData(mWaterMarkList);
                    mCurrentItem = WATER_MARK_ITEM_WATER_MARK;
                    refreshUI();
                }
                break;
            default:
                break;
        }
    }

    private class HorizontalScrollViewAdapter extends BaseAdapter {

        /**
         * Holds the caller's list itself, not a copy, so changes to that list reach the adapter
         * without a notification.
         */
        private List<Integer> bitmaps;

        public HorizontalScrollViewAdapter() {
            bitmaps = new ArrayList<Integer>();
        }

        public HorizontalScrollViewAdapter(List<Integer> resIds) {
            this.bitmaps = resIds;
        }

        public void setData(List<Integer> resIds) {
            this.bitmaps = resIds;
            // Both notifications are sent after the swap, so the list view drops its old rows and
            // rebuilds them from the new list.
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return bitmaps.size();
        }

        @Override
        public Object getItem(int position) {
            return bitmaps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the same id can refer to different drawables after a list
            // swap.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A row is inflated and its ViewHolder stored as the tag only when
            // no convertView is offered; otherwise the stored holder is reused and only the image
            // resource is rebound.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.image_edit_water_mark_listview_item, null, false);
                holder = new ViewHolder();
                holder.content = (CustomCircleImageView) convertView.findViewById(R.id.circleIv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.content.setImageResource(bitmaps.get(position));
            return convertView;
        }

        class ViewHolder {
            CustomCircleImageView content;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Runs on both gaining and losing focus. The drawable's bounds give the image size, and
        // the rectangle is the ImageView's frame in its parent; together they tell the watermark
        // view where the image is drawn.
        Rect drawableRect = mContentIv.getDrawable().getBounds();
        Rect imageViewRect = new Rect(mContentIv.getLeft(), mContentIv.getTop(),
                mContentIv.getRight(), mContentIv.getBottom());

        mWaterMarkView.setImgPosition(drawableRect.width(), drawableRect.height(), imageViewRect);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebinds the list rows for the new configuration.
        mAdapter.notifyDataSetChanged();
        // ImageView need to blank for a while to get correct location,
        // depend on it to calculate the new watermarkView's size
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same measurement as in onWindowFocusChanged, taken after the delay once the
                // layout has settled.
                Rect drawableRect = mContentIv.getDrawable().getBounds();
                Rect imageViewRect = new Rect(mContentIv.getLeft(), mContentIv.getTop(),
                        mContentIv.getRight(), mContentIv.getBottom());

                mWaterMarkView.setImgPosition(drawableRect.width(), drawableRect.height(), imageViewRect);
            }
        }, DELAY_GET_IMAGE_VIEW_LOCATION);
    }
}
