/*
 * Lets the user pick a decorative frame for the image being edited and hands the framed bitmap
 * back through the shared CommonStatus singleton. initData reads the source bitmap and the edit
 * key. initView fills a horizontal list with frame thumbnails, and onResume builds the ImageFrame
 * that combines a chosen frame with the source. Selecting a thumbnail renders a preview and marks
 * the edit as adjusted. Confirming, from either the bottom bar or the exit dialog, writes that
 * preview or the untouched source into CommonStatus, records a history step when a frame was
 * picked, and finishes.
 */
package com.nordevik.eserials;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.custom.CustomIEHorizontalListView;
import com.nordevik.custom.ImageFrame;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.OperateHistoryUtil;

import java.util.ArrayList;
import java.util.List;

public class IEFilterFrameActivity extends IEToolsBaseActivity {
    private ImageView                         mContentIv;
    private Bitmap                            mSrcBitmap;
    private Bitmap                            mResultBitmap;
    private CustomIEHorizontalListView mFrameListView;
    private HorizontalScrollViewAdapter       mAdapter;
    private ArrayList<Integer> mFrameList;
    private ImageFrame mFrameContent;
    /**
     * Full-size frame drawables whose index i must match FrameIcons[i], because the list shows
     * icons but a selection indexes this array with the same position; for example, position 2
     * shows the label 3 and combines image_edit_frame_003.
     */
    private int[]                             Frames     = { R.drawable.image_edit_frame_001, R.drawable.image_edit_frame_002,
                                                                       R.drawable.image_edit_frame_003, R.drawable.image_edit_frame_004,
                                                                       R.drawable.image_edit_frame_005, R.drawable.image_edit_frame_006,
                                                                       R.drawable.image_edit_frame_007, R.drawable.image_edit_frame_008,
                                                                       R.drawable.image_edit_frame_009, R.drawable.image_edit_frame_010,
                                                                       R.drawable.image_edit_frame_011, R.drawable.image_edit_frame_012, };
    private int[]                             FrameIcons = { R.drawable.image_edit_frame_001_icon, R.drawable.image_edit_frame_002_icon,
                                                                       R.drawable.image_edit_frame_003_icon, R.drawable.image_edit_frame_004_icon,
                                                                       R.drawable.image_edit_frame_005_icon, R.drawable.image_edit_frame_006_icon,
                                                                       R.drawable.image_edit_frame_007_icon, R.drawable.image_edit_frame_008_icon,
                                                                       R.drawable.image_edit_frame_009_icon, R.drawable.image_edit_frame_010_icon,
                    R.drawable.image_edit_frame_011_icon, R.drawable.image_edit_frame_012_icon, };



    /**
     * Edit type read from the launching intent, 0 when the extra is absent; the history step is
     * filed under this key.
     */
    private int               mCurrentImageEditKey;

    private CommonStatus mCommonStatus;

    @Override
    protected void setRootView() {
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_filter_frame);
    }

    @Override
    protected void initView() {

        mContentIv = (ImageView) findViewById(R.id.waterMarkContentIv);
        // mSrcBitmap is assigned in initData, so this shows the source only if initData has
        // already run.
        mContentIv.setImageBitmap(mSrcBitmap);

        setTopBarTitle(R.string.image_edit_filters_frames);
        setTopBarCompareVisible(false);

        setBottomNameVisible(false);
        setBottomValueVisible(false);

        mFrameListView = findViewById(R.id.frameListView);
        mAdapter = new HorizontalScrollViewAdapter();
        mFrameListView.setAdapter(mAdapter);

        // Each selection rebuilds the preview from the source and the chosen frame rather than
        // layering onto the previous result; it relies on mFrameContent, which onResume creates.
        mFrameListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mAdjust = true;
                mResultBitmap = mFrameContent.combineFrame(Frames[position]);
                mContentIv.setImageBitmap(mResultBitmap);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Appends the icon ids to the list that initData created empty, so a second run here would
        // repeat every icon.
        prepareData();
        mAdapter.setData(mFrameList);
    }

    @Override
    protected void initData() {
        mFrameList = new ArrayList<>();
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY,0);
    }

    /**
     * Copies the icon ids in array order, which fixes each icon's adapter position to its index in
     * Frames.
     */
    private void prepareData(){
        for (int i = 0; i < FrameIcons.length; i++) {
            mFrameList.add(FrameIcons[i]);
        }
    }

    @Override
    protected void onTopBarCompareTouchDown() {

    }

    @Override
    protected void onTopBarCompareTouchUp() {

    }

    /**
     * Publishes the outcome for the calling screen: if a frame was picked, the framed preview, a
     * history entry and change=true; otherwise the original source with change=false.
     */
    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();

        if(mAdjust){
            mCommonStatus.vHandlerResBp = mResultBitmap;
            OperateHistoryUtil.addStep(mCurrentImageEditKey, mCommonStatus.vHandlerResBp);
            mCommonStatus.change = true;
        }else{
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

    /**
     * Gives the same outcome as the bottom-bar confirm, so leaving through the exit dialog keeps a
     * picked frame.
     */
    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();

        if(mAdjust){
            mCommonStatus.vHandlerResBp = mResultBitmap;
            OperateHistoryUtil.addStep(mCurrentImageEditKey, mCommonStatus.vHandlerResBp);
            mCommonStatus.change = true;
        }else{
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
        }

        finish();
    }

    @Override
    protected void onClickExitDialogCancel() {

    }

    /**
     * Adapter over drawable resource ids, one numbered thumbnail per id; setData swaps in a new
     * list and tells the list view to redraw.
     */
    private class HorizontalScrollViewAdapter extends BaseAdapter {

        public HorizontalScrollViewAdapter() {
            this.resIDs = new ArrayList<>();
        }

        public HorizontalScrollViewAdapter(List<Integer> resIDs) {
            this.resIDs = resIDs;
        }

        public void setData(List<Integer> resIDs) {
            this.resIDs = resIDs;
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }


        private List<Integer> resIDs;

        @Override
        public int getCount() {
            return resIDs.size();
        }

        @Override
        public Object getItem(int position) {
            return resIDs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // Recycled rows carry their child views in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.image_edit_frame_listview_item,
                        null , false);
                viewHolder = new ViewHolder();
                viewHolder.position = (TextView) convertView
                        .findViewById(R.id.positionTv);
                viewHolder.content = (ImageView) convertView.findViewById(R.id.itemTv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.content.setImageResource(resIDs.get(position));
            // Labels are 1-based: position 0 shows 1.
            viewHolder.position.setText(String.valueOf(position+1));
            return convertView;
        }

        class ViewHolder {
            ImageView content;
            TextView position;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume from the current source bitmap, so each frame combination starts
        // from that source.
        mFrameContent = new ImageFrame(mContext,mSrcBitmap);
    }
}
