/*
 * Shows the image's edit history as a list with the newest step at the top and lets the user
 * preview any step, delete it or reopen the tool that made it. The chosen step's bitmap is handed
 * back through the shared CommonStatus singleton. OperateHistoryUtil supplies the records oldest
 * first, and HistoryAdapter reverses that order: adapter position 0 is the newest record, and
 * mHistoryCurrentPosition holds an adapter position. onResume reloads the records and rebuilds the
 * adapter every time, so it picks up steps that a reopened tool has added. A first tap on a row
 * selects and previews it; tapping the selected row again opens a popup whose delete and re-edit
 * buttons route to onClick.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordevik.custom.CustomIEEditImageView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.OperateHistoryUtil.Record;
import com.nordevik.utils.DisplayUtils;
import com.iv.ant.AntAgent;

import java.util.ArrayList;

public class IEHistoryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private static final String TAG = IEHistoryActivity.class.getName();
    /**
     * Milliseconds the tapped step's name stays on the top label after the latest tap.
     */
    private static final int TIME_LONG_TOP_ITEM_DISPLAY = 1000;

    private Context mContext;
    private CustomIEEditImageView mContent;
    private ListView mHistoryLv;
    private ImageView mBackTv;
    private View mParentView;
    private ArrayList<Record> mHistoryRecords;
    /**
     * The selected row as an adapter position, where 0 is the newest record; its index in the
     * chronological list is size - position - 1.
     */
    private int mHistoryCurrentPosition;

    private LayoutInflater mInflater;
    private PopupWindow mDetailPopWindow;
    private AlertDialog mDialog;
    private HistoryAdapter mAdapter;
    private TextView mTopItemTv;
    /**
     * Row height in pixels, converted from 50dp and applied to every row in getView.
     */
    private int mHistoryItemHeight;

    /**
     * Set in onDestroy and cleared in onResume; while it is set, showHistoryDetailDialog does
     * nothing.
     */
    private boolean mActivityPause;
    private Handler mHandler = new Handler();
    private Runnable mDismissTopTvRunnable = new Runnable() {

        @Override
        public void run() {
            mTopItemTv.setVisibility(View.GONE);
        }
    };

    private CommonStatus mCommonStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHistoryCurrentPosition = 0;
        mInflater = getLayoutInflater();
        mHistoryItemHeight = DisplayUtils.dp2px(50, mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mCommonStatus = CommonStatus.getInstance();
        // The shared result is cleared on entry; only the back paths below fill it in again.
        mCommonStatus.vHandlerResBp = null;
        this.setupUI();
    }

    private void setupUI () {
        mParentView = mInflater.inflate(R.layout.activity_ie_history, null, false);
        setContentView(mParentView);
        mContent = (CustomIEEditImageView) findViewById(R.id.contentIv);
        mHistoryLv = (ListView) findViewById(R.id.historyLv);
        mHistoryLv.setOnItemClickListener(this);
        mBackTv = (ImageView) findViewById(R.id.backIv);
        mBackTv.setOnClickListener(this);
        mTopItemTv = (TextView) findViewById(R.id.topItemTv);
        mTopItemTv.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Record record = (Record) mAdapter.getItem(mHistoryCurrentPosition);
        // the record listed below the current one is the step before it
        Record recordNext = null;
        // A row below the selection exists only when the count is at least position + 2. For
        // example, with 3 rows and position 1 the check 3 >= 3 passes and row 2 is taken, while at
        // position 2 recordNext stays null.
        if(mAdapter.getCount() >= mHistoryCurrentPosition + 1 + 1) {
            recordNext = (Record) mAdapter.getItem(mHistoryCurrentPosition + 1);
        }
        switch (id) {
            case R.id.backIv:
                // The back icon returns the selected step's bitmap as the result with change set,
                // whichever step that is.
                mCommonStatus.vHandlerResBp = record.bitmap;
                mCommonStatus.change = true;
                finish();
                break;
            case R.id.deleteIv:
                deleteAction(record);
                break;
            case R.id.reEditIv:
                startActivity(record, recordNext);
                break;
            default:
                break;
        }
    }

    private void deleteAction(Record record) {
        // Removes the step by its chronological index, then the adapter row at the same spot; with
        // 4 records and position 1, the index passed is 4 - 1 - 1 = 2.
        OperateHistoryUtil.removeStep(mHistoryRecords.size() - mHistoryCurrentPosition - 1);
        mAdapter.removeRecord(mHistoryCurrentPosition);
            mHistoryCurrentPosition -- ;
            // The selection moves one row up to the next newer step and is kept within 0 and the
            // last row; deleting position 2 of 4 rows leaves 3 rows with position 1 selected.
            mHistoryCurrentPosition = Math.min(mAdapter.getCount() - 1, Math.max(0, mHistoryCurrentPosition));
            mAdapter.notifyDataSetChanged();

            // Shows the newly selected step and rebuilds the adapter so that its cached size
            // matches the shorter list; a step without a bitmap closes the screen.
            Record rc = mHistoryRecords.get(mHistoryRecords.size() - mHistoryCurrentPosition - 1);
            Bitmap b = rc.bitmap;
            if(b != null) {
                mContent.setImageBitmap(b);
                mAdapter = new HistoryAdapter(mHistoryRecords);
                mHistoryLv.setAdapter(mAdapter);
            } else {
                finish();
            }
            // The popup's buttons acted on the deleted row, so the popup is closed.
            if(mDetailPopWindow != null) {
                if(mDetailPopWindow.isShowing()) {
                    mDetailPopWindow.dismiss();
                }
            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
        // Hands back the selected step the same way the back icon does.
        Record record = (Record) mAdapter.getItem(mHistoryCurrentPosition);
        mCommonStatus.vHandlerResBp = record.bitmap;
        mCommonStatus.change = true;
        finish();
    }

    private void startActivity(Record record, Record recordNext) {
        // Opens the tool that produced the record. The image to start from goes in
        // CommonStatus.vHandlerSrcBp, which the tool reads as its source (IEFilterVintageActivity
        // does so in initData), and the record's key goes in the intent extra the tool records its
        // new step under.
        Intent intent = new Intent();
        // Vignette, crop, tune, lens blur, black and white, skin beauty, vintage, watermark and
        // rotate start from the selected step's own bitmap; glass sphere, mosaics, bulge, beauty,
        // frames and others start from recordNext's bitmap, the image before that step.
        switch(record.key) {
            case ImageEditConfig.kImageEditToolsVignette:
                intent.setClass(mContext, IEToolsVignetteActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsVignette);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsGlassSphere:
                // With no earlier step, glass sphere opens nothing.
                if(recordNext != null) {
                    intent.setClass(mContext, IEToolsGlassSphereActivity.class);
                    mCommonStatus.vHandlerSrcBp = recordNext.bitmap;
                    intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsGlassSphere);
                    AppActiveUtils.startActivity(mContext, intent);
                }
                break;
            case ImageEditConfig.kImageEditToolsMosaics:
                intent.setClass(mContext, IEToolsMosaicActivity.class);
                mCommonStatus.vHandlerSrcBp = recordNext.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsMosaics);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsCrop:
                intent.setClass(mContext, IEToolsCropImageActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsCrop);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsTuneImage:
                intent.setClass(mContext, IEToolsTuneImageActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsTuneImage);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsBulgeDistortion:
                intent.setClass(mContext, IEToolsBulgeDistortionActivity.class);
                mCommonStatus.vHandlerSrcBp = recordNext.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsBulgeDistortion);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsBeauty:
                intent.setClass(mContext, IEToolsBeautyActivity.class);
                mCommonStatus.vHandlerSrcBp = recordNext.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsBeauty);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersLensBlur:
                intent.setClass(mContext, IEFilterBlurActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersLensBlur);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersBlackWhite:
                intent.setClass(mContext, IEFilterBlackWhiteActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersBlackWhite);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersSkinBeauty:
                intent.setClass(mContext, IEFilterSkinBeautyActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersSkinBeauty);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersVintage:
                intent.setClass(mContext, IEFilterVintageActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersVintage);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersFrames:
                intent.setClass(mContext, IEFilterFrameActivity.class);
                mCommonStatus.vHandlerSrcBp = recordNext.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersFrames);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersOthers:
                intent.setClass(mContext, IEFilterOthersActivity.class);
                mCommonStatus.vHandlerSrcBp = recordNext.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersOthers);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsWaterMark:
                intent.setClass(mContext, IEToolsWaterMarkActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsWaterMark);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsRotate:
                intent.setClass(mContext, IEToolsRotationActivity.class);
                mCommonStatus.vHandlerSrcBp = record.bitmap;
                intent.putExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsRotate);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            // Keys not listed open nothing.
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The row's holder carries the record and the adapter position that getView last bound to
        // it.
        HistoryAdapter.ViewHolder holder = (HistoryAdapter.ViewHolder) v.getTag();
        Rect rectTv = new Rect();
        // The row's on-screen rectangle, which is used to place the detail popup beside it.
        v.getGlobalVisibleRect(rectTv);
        mTopItemTv.setText(ImageEditConfig.getNameResIdByKey(holder.record.key));
        mTopItemTv.setVisibility(View.VISIBLE);
        // Reposting the hide task makes the label disappear 1000 ms after the latest tap rather
        // than the first.
        mHandler.removeCallbacks(mDismissTopTvRunnable);
        mHandler.postDelayed(mDismissTopTvRunnable, TIME_LONG_TOP_ITEM_DISPLAY);
        // A record without a bitmap leaves the preview unchanged.
        Bitmap b = holder.record.bitmap;
        if(b != null) {
            mContent.setImageBitmap(b);
        }
        if(mDetailPopWindow != null) {
            if(mDetailPopWindow.isShowing()) {
                mDetailPopWindow.dismiss();
            }
        }
                    // Asks the list to rebind its rows, which getView colours against
                    // mHistoryCurrentPosition.
                    mAdapter.notifyDataSetChanged();
        // The popup opens only when the tapped row was already selected and is not the bottom,
        // oldest row. With 4 rows, tapping selected row 1 opens it, tapping row 3 never does, and
        // tapping an unselected row only selects it.
        if(position != mHistoryCurrentPosition || position == mAdapter.getCount() - 1) {
        } else {
            showHistoryDetailDialog(rectTv);
        }
        // The selection is stored after the check above, so that check compares against the
        // previous selection.
        mHistoryCurrentPosition = holder.position;
    }

    private void showHistoryDetailDialog(Rect rectTv2) {
        if(mActivityPause) {
            return;
        }
        if(mDetailPopWindow != null) {
            if(mDetailPopWindow.isShowing()) {
                mDetailPopWindow.dismiss();
            }
        }
        Rect rect = rectTv2;
        // The popup is three quarters of the row's width and its full height, placed 12 px left of
        // the row with its bottom level with the row's bottom. For example, a row spanning x 400
        // to 720 and 100 px tall gives a 240 by 100 popup at x 400 - 240 - 12 = 148.
        int vHandlersw = (int) (rect.width() * 0.75f);
        int vHandlersh = rect.height();
        mDetailPopWindow = new PopupWindow();
        mDetailPopWindow.setWidth(vHandlersw);
        mDetailPopWindow.setHeight(vHandlersh);
        mDetailPopWindow.setFocusable(true);
        mDetailPopWindow.setAnimationStyle(R.style.PopupAnimation);
        mDetailPopWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.image_edit_crop_corner_blue)));
        View contentView = mInflater.inflate(R.layout.image_edit_history_detail_item, null, false);
        ImageView deleteIv = (ImageView) contentView.findViewById(R.id.deleteIv);
        // Both buttons route to onClick, which acts on the selected record.
        deleteIv.setOnClickListener(this);
        ImageView reEditIv = (ImageView) contentView.findViewById(R.id.reEditIv);
        reEditIv.setOnClickListener(this);

        mDetailPopWindow.setContentView(contentView);
        int vHandlerpx = rect.left - vHandlersw - 12;
        int vHandlerpy = rect.bottom - vHandlersh ;
        mDetailPopWindow.showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, vHandlerpx, vHandlerpy);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup's position came from a row rectangle taken at tap time, so it is closed on a
        // configuration change.
        if(mDetailPopWindow != null) {
            if(mDetailPopWindow.isShowing()) {
                mDetailPopWindow.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPause = false;
        // The list is reloaded on every resume, so steps added by a tool opened from here appear;
        // an empty history closes the screen.
        mHistoryRecords = OperateHistoryUtil.getListRecords();
        if(mHistoryRecords.size() == 0) {
            finish();
        } else {
            // The adapter position is kept across resumes, so the same row is shown again; for
            // example, position 0 of 5 records shows index 4, the newest.
            Record rc = mHistoryRecords.get(mHistoryRecords.size() - mHistoryCurrentPosition - 1);
            Bitmap b = rc.bitmap;
            if(b != null) {
                mContent.setImageBitmap(b);
                mAdapter = new HistoryAdapter(mHistoryRecords);
                mHistoryLv.setAdapter(mAdapter);
            } else {
                finish();
            }
        }
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the popup from opening once the activity is destroyed.
        mActivityPause = true;
    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
        // Any open popup is closed when the screen pauses.
        if(mDetailPopWindow != null) {
            if(mDetailPopWindow.isShowing()) {
                mDetailPopWindow.dismiss();
            }
        }
    }

    // lists the records newest first
    class HistoryAdapter extends BaseAdapter {
        /**
         * This is the same list the activity passes in, so removals here also change
         * mHistoryRecords.
         */
        ArrayList<Record> records;
        /**
         * Cached count, refreshed on each getCount; getItem, removeRecord and getView index
         * against it, mapping position p to index size - p - 1.
         */
        int size;
        public HistoryAdapter(ArrayList<Record> records) {
            this.records = records;
            this.size = records.size();
        }

        public void removeRecord (int position) {
            // Uses the size from before this removal, so the position maps to the same record
            // getItem returned; with size 4, position 1 removes index 2.
            records.remove(size - position - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            size = records.size();
            return size;
        }

        @Override
        public Object getItem(int position) {
            // With 4 records, position 0 gives index 3 and position 3 gives index 0.
            return records.get(size - position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new view gets a holder stored as its tag, and a reused view
            // takes its holder back.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.image_edit_history_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.titleTv);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iconIv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Record record = records.get(size - position - 1);
            // The holder keeps the bound position and record for onItemClick.
            viewHolder.position = position;
            viewHolder.record = record;
            int historyImageKey = ImageEditConfig.getHistoryImgResIdByKey(record.key);

            // A key with no history icon yields 0, and the icon is then cleared so a recycled row
            // shows no stale image.
            if (historyImageKey == 0) {
                viewHolder.icon.setImageBitmap(null);
            }else{
                viewHolder.icon.setImageResource(historyImageKey);
            }

            viewHolder.title.setText(ImageEditConfig.getNameStrByKey(mContext, record.key));
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHistoryItemHeight));
            // Rows below the selection (older steps) use the normal black with white text, rows
            // above it (newer steps) use the disabled black with grey text, and the selected row
            // is blue with white text.
            if(position > mHistoryCurrentPosition) {
                convertView.setBackgroundColor(getResources().getColor(R.color.image_edit_history_list_normal_black));
                viewHolder.title.setTextColor(getResources().getColor(R.color.White));
            } else if(position < mHistoryCurrentPosition) {
                convertView.setBackgroundColor(getResources().getColor(R.color.image_edit_history_list_disable_black));
                viewHolder.title.setTextColor(getResources().getColor(R.color.Grey));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.image_edit_crop_corner_blue));
                viewHolder.title.setTextColor(getResources().getColor(R.color.White));
            }
            return convertView;
        }

        public class ViewHolder {
            TextView title;
            ImageView icon;
            int position;
            Record record;
        }
    }
}
