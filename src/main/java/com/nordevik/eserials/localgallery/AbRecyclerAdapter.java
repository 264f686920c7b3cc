/*
 * Shows each album that has photos as a RecyclerView row: a title above a GridView of at most
 * eight thumbnails, where the last slot becomes a tile that opens the album when it holds more.
 * Each bind builds a fresh inner grid adapter over the shared Album objects in mContents. Bitmaps
 * come back from a NativeImageLoader through onLoadFinish, are written into those objects, and
 * then the matching visible grid is refreshed. A long press on a thumbnail puts the whole adapter
 * into select mode, where clicks toggle selected flags and each change reports the selected items
 * and the selectable count to the mode listener. Deletions edit the same list, drop albums left
 * empty and recompute the video and photo totals shown under the last row.
 */
package com.nordevik.eserials.localgallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.eserials.R;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The adapter registers itself with its image loader, so each finished thumbnail load is delivered
 * to onLoadFinish below.
 */
public class AbRecyclerAdapter extends RecyclerView.Adapter<AbRecyclerAdapter.CusAlbumRVHolder> implements NativeImageLoader.OnNativeImageLoadListener {

    private final static String TAG = "AbRecyclerAdapter";


    private OnAlbumClickListener mAlbumClickListener;
    private CustomPhotoGalleryView.OnThumbnailClickListener mThumbnailClickListener;
    private LayoutInflater mInflater;
    /**
     * Holds one of the two mode constants. Title clicks, thumbnail clicks and getView all branch
     * on it, so after changing it the rows must be rebound before the select marks appear or
     * disappear.
     */
    private int mCurrentMode;
    public static final int RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT = 0x80;
    public static final int RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL = 0x70;
    private ArrayList<Album> mContents;
    /**
     * Count of selectable preview thumbnails. It is recomputed only as a side effect of
     * getSelectItems, so read it only after that call.
     */
    private int mMaxData;
    private RecyclerView mRecyclerView;
    /**
     * Fixed once from the locale at construction; it chooses the wording of the totals text under
     * the last row.
     */
    private boolean mChinese;
    private PhRecyclerAdapter.OnEventModeChangeListener mEventChangeListener;
    private NativeImageLoader mImageLoader;
    /**
     * Cap on the preview grid. When an album has more photos, index 7 (the eighth slot) becomes
     * the "more" tile, and several methods below hard-code 7 for that slot.
     */
    private static final int GRID_VIEW_MOST_DISPLAY_ITEMS = 8;

    public AbRecyclerAdapter(Context context, ArrayList<Album> contents, RecyclerView recyclerView) {

        // mContext must be set first, because the locale check, the image loader and the inflater
        // below all use it; photo lists are then sorted before the totals are summed.
        mContext = context;
        mContents = checkDataValied(contents);
        mRecyclerView = recyclerView;
        mCurrentMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;
        mChinese = Utils.isChinese(mContext.getResources().getConfiguration().locale);
        mImageLoader = new NativeImageLoader(mContext);
        mImageLoader.setLoadThumbnail(true);
        mImageLoader.setOnNativeImageLoadListener(this);
        mInflater = LayoutInflater.from(mContext);
        sortData(mContents);
        calculateItemNum();

    }

    /**
     * Builds a new list that keeps only albums whose photo list is non-null and non-empty. A null
     * argument gives an empty list, so getItemCount returns 0 instead of throwing. The Album
     * objects themselves are shared with the caller.
     */
    private ArrayList<Album> checkDataValied(ArrayList<Album> albums) {
        ArrayList<Album> arrayList = new ArrayList<>();
        if (albums != null) {
            for (int i = 0; i < albums.size(); i++) {
                Album album = albums.get(i);
                if (album.photos != null && album.photos.size() > 0) {
                    arrayList.add(album);
                }
            }
        }
        return arrayList;
    }


    /**
     * Sorts each album's photo list in place by ThumbnailItem's natural order, so the eight
     * preview thumbnails are the first eight in that order. Album order is left as given. It is
     * called with mContents itself, so the write-back by index targets the same album.
     */
    private void sortData(ArrayList<Album> mDataSet) {
        if (mDataSet != null && mDataSet.size() > 0) {
            for (int i = 0; i < mDataSet.size(); i++) {
                List<ThumbnailItem> temp = mDataSet.get(i).photos;
                Collections.sort(temp);
                mContents.get(i).photos = temp;
            }
        }
    }


    @Override
    public CusAlbumRVHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = mInflater.inflate(R.layout.recycler_view_album_item, viewGroup, false);
        return new CusAlbumRVHolder(v);
    }


    /**
     * 画面刷新时使用
     *
     * @param holder
     * @param position
     */

    @Override
    public void onBindViewHolder(CusAlbumRVHolder holder, final int position) {
        // A new grid adapter is made on every bind. It gets the preview slice plus the full photo
        // count, from which it decides whether to show the "more" tile.
        final PartGridViewAdapter gridAdapter = new PartGridViewAdapter(prepareData(mContents.get(position).photos), mContents.get(position).photos.size());

        gridAdapter.setPosition(position);
        holder.gridView.setNumColumns(CustomGalleryView.getSpanCount());
        holder.gridView.setColumnWidth(CustomGalleryView.getItemMeasure());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.gridView.getLayoutParams();

        int count = gridAdapter.getCount();
        // Rows are ceil(count / span). For example, 8 thumbnails with a span of 3 give 3 rows;
        // with a measure of 200 and a space of 4 the height is (200 + 4 + 4) * 3 = 624. Space is
        // added twice because getView puts that margin above and below each thumbnail.
        int row = (int) Math.ceil(count * 1.0 / CustomGalleryView.getSpanCount());

        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = (CustomGalleryView.getItemMeasure() + CustomGalleryView.getItemSpace() + CustomGalleryView.getItemSpace()) * row;

        holder.gridView.setLayoutParams(layoutParams);
        holder.gridView.setAdapter(gridAdapter);
        holder.title.setText(mContents.get(position).name);
        // The album id stored as a tag is how onLoadFinish finds the on-screen row for a loaded
        // bitmap.
        holder.title.setTag(mContents.get(position).id);

        // In normal mode a title click opens the album by name. In select mode it toggles the
        // whole preview: if every selectable preview photo is already selected they are all
        // cleared, otherwise they are all selected.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                    if (mAlbumClickListener != null) {
                        mAlbumClickListener.onAlbumClick(v, mContents.get(position).name);
                    }
                } else if (mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                    if (selectAll(mContents.get(position).photos)) {
                        selectAlbum(position, false);
                    } else {
                        selectAlbum(position, true);
                    }
                    if (mEventChangeListener != null) {
                        mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
                    }
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });

        // Only the last row shows the totals, and they are recomputed here so that deletions are
        // reflected on the next bind.
        if (position == mContents.size() - 1) {
            holder.number.setVisibility(View.VISIBLE);
            calculateItemNum();
            // English plurals: 3 videos and 1 photo give "3 Videos 、1 Photo"; 0 or 1 video gives
            // "Video", and 0 or 1 photo gives "Photo".
            holder.number.setText(mChinese ? (mVideoTotal + " 个视频 、" + mImgTotal + " 张照片")
                    : (mVideoTotal + " Video" + (mVideoTotal < 2 ? "" : "s") + " 、" + mImgTotal + " Photo" + (mImgTotal >= 2 ? "s" : "")));
        } else {
            holder.number.setVisibility(View.GONE);
        }
    }

    /**
     * 仅取前8张图片用于展示
     *
     * @param photos
     * @return
     */
    private ArrayList<ThumbnailItem> prepareData(List<ThumbnailItem> photos) {
        ArrayList<ThumbnailItem> temp = new ArrayList<>();
        // The slice holds the same ThumbnailItem objects as the album, so selection flags and
        // bitmaps set through mContents show in the grid. Twenty photos give 8 items; three give
        // 3.
        int maxItem = photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : photos.size();
        for (int i = 0; i < maxItem; i++) {
            temp.add(photos.get(i));
        }
        return temp;
    }

    @Override
    public int getItemCount() {
        return mContents.size();
    }

    @Override
    public void onLoadFinish(ThumbnailItem item) {

        // Only children currently attached to the RecyclerView are searched, and each title tag is
        // compared to item.albumId ignoring case. If the album's row is off screen the bitmap is
        // not stored here, and the next bind requests it again because the bitmap is still null.
        if (item != null) {
            View target = null;
            int targetIndex = -1;
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View v = mRecyclerView.getChildAt(i);
                TextView textView = v.findViewById(R.id.albumName);
                String tag = (String) textView.getTag();
                if (tag.equalsIgnoreCase(item.albumId)) {
                    target = v;
                    targetIndex = mRecyclerView.getChildAdapterPosition(v);
                    break;
                }
            }
            if (target != null && targetIndex != RecyclerView.NO_POSITION) {
                // Only the preview slice is scanned. The bitmap goes into the album's own item,
                // and that row's grid adapter is refreshed so it redraws.
                int maxItem = mContents.get(targetIndex).photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : mContents.get(targetIndex).photos.size();
                for (int j = 0; j < maxItem; j++) {
                    if (mContents.get(targetIndex).photos.get(j).id.equals(item.id)) {
                        mContents.get(targetIndex).photos.get(j).bitmap = item.bitmap;
                        GridView gridView = target.findViewById(R.id.partThumbnail);
                        PartGridViewAdapter adapter = (PartGridViewAdapter) gridView.getAdapter();
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }


    /**
     * Caches the three views of one album row, found once when the row is inflated.
     */
    class CusAlbumRVHolder extends RecyclerView.ViewHolder {
        TextView title;
        GridView gridView;
        TextView number;

        public CusAlbumRVHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.albumName);
            gridView = itemView.findViewById(R.id.partThumbnail);
            number = itemView.findViewById(R.id.albumNumberInfo);
        }
    }


    /**
     * One instance per bound row. It shows the preview slice and uses childCount, the album's full
     * photo count, for the "more" tile; parentPosition is the row index used to reach the album in
     * mContents.
     */
    private class PartGridViewAdapter extends BaseAdapter {

        ArrayList<ThumbnailItem> thumbnailItems;
        boolean moreData;
        int childCount;
        int parentPosition;

        public PartGridViewAdapter(ArrayList<ThumbnailItem> thumbnailItems, int childCount) {
            super();
            this.thumbnailItems = thumbnailItems;
            this.childCount = childCount;
            // For example, 9 photos turn it on and exactly 8 leave it off.
            this.moreData = childCount > GRID_VIEW_MOST_DISPLAY_ITEMS;
        }

        public void setMore(boolean more) {
            this.moreData = more;
        }

        public void setPosition(int position) {
            parentPosition = position;
        }

        @Override
        public int getCount() {
            return thumbnailItems.size();
        }

        @Override
        public Object getItem(int position) {
            return thumbnailItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            ThumbnailItem item = thumbnailItems.get(position);
            ViewHolder holder;
            // A new view gets a fresh holder, which is attached by setTag at the end of this
            // method, so a recycled convertView always carries one.
            if (convertView == null) {
                holder = new ViewHolder();
                v = mInflater.inflate(R.layout.recycler_view_part_grid_image, parent, false);
                holder.contentIv = v.findViewById(R.id.partGridIv);
                holder.transBg = v.findViewById(R.id.partGridIvTrans);
                holder.numberTv = v.findViewById(R.id.thumbnailCountTv);
                holder.selectIv = v.findViewById(R.id.thumbnailAlbumSelect);
                holder.videoContainer = v.findViewById(R.id.thumbnailVideoContainer);
                holder.videoInfoTv = v.findViewById(R.id.thumbnailVideoInfoTv);
                holder.videoIv = v.findViewById(R.id.thumbnailVideoTypeIv);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Videos are recognised only by the MIME type derived from the path being "video/mp4";
            // their info text is set to a fixed duration string.
            if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                holder.videoContainer.setVisibility(View.VISIBLE);
                holder.videoInfoTv.setText("00:00:00");
            } else {
                holder.videoContainer.setVisibility(View.INVISIBLE);
            }

            holder.numberTv.setVisibility(View.INVISIBLE);
            holder.parentPosition = parentPosition;

            // For an album of 20 photos, slot 7 shows "13": the eighth photo plus the twelve
            // beyond the preview.
            if (moreData && position == 7) {
                holder.more = true;
                holder.numberTv.setText((childCount - 7) + "");
                holder.transBg.setVisibility(View.VISIBLE);
            } else {
                holder.more = false;
                holder.transBg.setVisibility(View.GONE);
            }
            // Makes each thumbnail a square of the shared item size with itemSpace margin on every
            // side. The same params are applied to the overlay so it covers the image exactly.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.contentIv.getLayoutParams();
            params.width = CustomGalleryView.getItemMeasure();
            params.height = params.width;
            params.leftMargin = CustomGalleryView.getItemSpace();
            params.topMargin = CustomGalleryView.getItemSpace();
            params.rightMargin = CustomGalleryView.getItemSpace();
            params.bottomMargin = CustomGalleryView.getItemSpace();
            holder.contentIv.setLayoutParams(params);
            holder.transBg.setLayoutParams(params);
            holder.item = item;

            if (mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                holder.selectIv.setVisibility(View.VISIBLE);
                if (holder.item.selected) {
                    holder.selectIv.setBackgroundResource(R.drawable.ic_thumbnail_select);
                } else {
                    holder.selectIv.setBackgroundResource(R.drawable.ic_thumbnail_not_select);
                }
            } else if (mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                holder.selectIv.setVisibility(View.INVISIBLE);
            }
            // Setting the null bitmap clears any image left on a recycled view before the loader
            // is asked for it; the result arrives later through onLoadFinish.
            if (item.bitmap == null) {
                holder.contentIv.setImageBitmap(item.bitmap);
                mImageLoader.loadBitmap(item);
            } else {
                holder.contentIv.setImageBitmap(item.bitmap);
            }

            // This runs after the select-mode branch so that the "more" tile never shows a select
            // mark and always shows its count.
            if (moreData && position == 7) {
                holder.numberTv.setVisibility(View.VISIBLE);
                holder.selectIv.setVisibility(View.INVISIBLE);
            }
            v.setTag(holder);
            // Both listeners are shared by every cell of this grid and find their cell's data
            // through the holder tag.
            v.setOnClickListener(itemClickListener);
            v.setOnLongClickListener(itemLongClickListener);
            return v;
        }


        /**
         * Looks for the item by id, ignoring case, among the first eight photos of the album at
         * that row and sets its flag. Items beyond the preview are never touched.
         */
        private void selectThumbnailSelect(int parent, ThumbnailItem item, boolean select) {
            Album a = mContents.get(parent);
            if (item != null && a != null && a.photos != null && a.photos.size() > 0) {
                int maxItem = a.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : a.photos.size();
                for (int i = 0; i < maxItem; i++) {
                    if (a.photos.get(i).id.equalsIgnoreCase(item.id)) {
                        mContents.get(parent).photos.get(i).selected = select;
                        break;
                    }
                }
            }
        }

        /**
         * Returns the matching preview photo's flag, or false when the item is null or not found.
         */
        private boolean getThumbnailSelect(int parent, ThumbnailItem item) {
            Album a = mContents.get(parent);
            if (item != null && a != null && a.photos != null && a.photos.size() > 0) {
                int maxItem = a.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : a.photos.size();
                for (int i = 0; i < maxItem; i++) {
                    if (a.photos.get(i).id.equalsIgnoreCase(item.id)) {
                        return a.photos.get(i).selected;
                    }
                }
            }
            return false;
        }

        /**
         * In normal mode the "more" tile opens the album and other cells open the thumbnail. In
         * select mode the "more" tile is ignored and other cells toggle their flag.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                    if (holder.more) {
                        if (mAlbumClickListener != null) {
                            mAlbumClickListener.onAlbumClick(v, mContents.get(holder.parentPosition).name);
                        }
                    } else {
                        if (mThumbnailClickListener != null) {
                            mThumbnailClickListener.onThumbnailClick(holder.item, true);
                        }
                    }
                } else if (mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                    if (holder.more) {
                        return;
                    }
                    if (getThumbnailSelect(holder.parentPosition, holder.item)) {
                        selectThumbnailSelect(holder.parentPosition, holder.item, false);
                    } else {
                        selectThumbnailSelect(holder.parentPosition, holder.item, true);
                    }
                    if (mEventChangeListener != null) {
                        mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
                    }
                    // This refreshes only this grid. The title-level state of other rows is not
                    // rebound.
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * A long press enters select mode only from normal mode and refreshes the whole
         * RecyclerView so every grid redraws with marks. Returning true consumes the event, so no
         * click follows the long press.
         */
        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                    mCurrentMode = RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT;
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    if (mEventChangeListener != null) {
                        mEventChangeListener.onSelectMode();
                    }
                }
                return true;
            }
        };


        private class ViewHolder {
            ImageView contentIv;
            ImageView transBg;
            TextView numberTv;
            ImageView selectIv;
            ThumbnailItem item;
            RelativeLayout videoContainer;
            ImageView videoIv;
            TextView videoInfoTv;
            boolean more;
            int parentPosition;
        }
    }


    public interface OnAlbumClickListener {
        void onAlbumClick(View v, String albumName);
    }

    public void setOnThumbnailListener(CustomPhotoGalleryView.OnThumbnailClickListener listener) {
        mThumbnailClickListener = listener;
    }

    public void setOnAlbumsClickListener(AbRecyclerAdapter.OnAlbumClickListener listener) {
        mAlbumClickListener = listener;
    }


    private Context mContext;

    /**
     * Stops the loader's queue; call it when the host screen goes away so that no more load
     * callbacks arrive.
     */
    public void destroy() {
        if (mImageLoader != null) {
            mImageLoader.destroyQueue();
        }
    }

    /**
     * True only when every album's preview is fully selected. With no albums it returns true, so
     * setSelectAll on an empty list reports all as selected.
     */
    private boolean selectAll() {
        for (int i = 0; i < mContents.size(); i++) {
            if (!selectAll(mContents.get(i).photos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the preview photos and skips slot 7 when that slot is the "more" tile. For example,
     * with 10 photos only indexes 0 to 6 are checked. A null or empty list returns false.
     */
    private boolean selectAll(List<ThumbnailItem> thumbnailItems) {
        if (thumbnailItems == null || thumbnailItems.size() <= 0) {
            return false;
        }
        boolean result = true;
        int maxItem = thumbnailItems.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : thumbnailItems.size();
        for (int i = 0; i < maxItem; i++) {
            if (thumbnailItems.size() > GRID_VIEW_MOST_DISPLAY_ITEMS && i == 7) {
                continue;
            }
            if (!thumbnailItems.get(i).selected) {
                result = false;
                break;
            }
        }
        return result;
    }


    /**
     * Toggles everything: if all preview photos are selected they are cleared, otherwise all are
     * selected. onSelectAll receives the state from before the toggle.
     */
    public void setSelectAll() {
        boolean isAll = selectAll();
        for (int i = 0; i < mContents.size(); i++) {
            selectAlbum(i, !isAll);
        }
        if (mEventChangeListener != null) {
            mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
            mEventChangeListener.onSelectAll(isAll);
        }
        notifyDataSetChanged();
    }

    /**
     * Collects the selected preview photos and counts the selectable ones as it goes. Albums of 10
     * and 5 photos give mMaxData = 7 + 5 = 12, because slot 7 of the first album is the "more"
     * tile.
     */
    private ArrayList<ThumbnailItem> getSelectItems() {
        ArrayList<ThumbnailItem> selectItems = new ArrayList();
        mMaxData = 0;
        for (int i = 0; i < mContents.size(); i++) {
            List<ThumbnailItem> thumbnailItems = mContents.get(i).photos;
            int maxItem = thumbnailItems.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : thumbnailItems.size();
            for (int j = 0; j < maxItem; j++) {
                if (thumbnailItems.size() > GRID_VIEW_MOST_DISPLAY_ITEMS && j == 7) {
                    continue;
                }
                if (thumbnailItems.get(j).selected) {
                    selectItems.add(thumbnailItems.get(j));
                }
                mMaxData++;
            }
        }
        return selectItems;
    }

    /**
     * Sets the flag on every selectable preview photo of one album, leaving slot 7 out when the
     * album has more than eight photos.
     */
    private void selectAlbum(int position, boolean selected) {
        Album album = mContents.get(position);
        if (album != null && album.photos != null && album.photos.size() > 0) {
            int maxItem = album.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : album.photos.size();
            for (int i = 0; i < maxItem; i++) {
                if (album.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS) {
                    if (i != 7) {
                        mContents.get(position).photos.get(i).selected = selected;
                    }
                } else {
                    mContents.get(position).photos.get(i).selected = selected;
                }
            }

        }
    }

    /**
     * Removes each item, rebinds, then drops albums left empty (each with its own removal notice),
     * reports the new selection and recomputes the totals. The totals are recomputed even for an
     * empty or null argument.
     */
    public void deleteThumbnails(List<ThumbnailItem> thumbnailItems) {
        if (thumbnailItems != null && thumbnailItems.size() > 0) {
            for (int i = 0; i < thumbnailItems.size(); i++) {
                deleteThumbnail(thumbnailItems.get(i));
            }
            notifyDataSetChanged();
            checkAlbum();
            if (mEventChangeListener != null) {
                mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
            }
        }
        calculateItemNum();
    }

    /**
     * Removes only the first photo whose id matches, ignoring case, and searches only each album's
     * first eight photos. It lowers that album's video or image counter according to the MIME type
     * before removing the photo.
     */
    public void deleteThumbnail(ThumbnailItem target) {
        if (target != null) {
            boolean deleted = false;
            for (int i = 0; i < mContents.size(); i++) {
                List<ThumbnailItem> thumbnailItems = mContents.get(i).photos;
                int maxItem = thumbnailItems.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : thumbnailItems.size();
                for (int j = 0; j < maxItem; j++) {
                    if (thumbnailItems.get(j).id.equalsIgnoreCase(target.id)) {
                        if (FileUtils.getFileMime(mContents.get(i).photos.get(j).path).equals("video/mp4")) {
                            mContents.get(i).videoTotal--;
                        } else {
                            mContents.get(i).imgTotal--;
                        }
                        mContents.get(i).photos.remove(j);
                        deleted = true;
                        break;
                    }
                }
                if (deleted) {
                    break;
                }
            }
        }
    }

    private void checkAlbum() {
        for (int i = 0; i < mContents.size(); i++) {
            if (mContents.get(i) == null || mContents.get(i).photos == null || mContents.get(i).photos.size() == 0) {
                // Removes albums that are null, have a null photo list or have no photos, and
                // notifies each removal at its own index.
                mContents.remove(i);
                notifyItemRemoved(i);
                // 移除后下一项前移到当前位置，需重新检查
                i--;
            }
        }
    }

    /**
     * Returns to normal mode and clears the flags on every selectable preview photo before
     * rebinding, so re-entering select mode starts with nothing selected.
     */
    public void exitSelectMode() {
        mCurrentMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;
        for (int i = 0; i < mContents.size(); i++) {
            selectAlbum(i, false);
        }
        notifyDataSetChanged();
    }

    private int mVideoTotal = 0;
    private int mImgTotal = 0;

    /**
     * Sums the per-album counters. Those counters are only lowered in this class, by
     * deleteThumbnail, so the totals track deletions as long as the initial counts were filled in.
     */
    private void calculateItemNum() {
        if (mContents != null) {
            mImgTotal = 0;
            mVideoTotal = 0;
            for (int i = 0; i < mContents.size(); i++) {
                mVideoTotal += mContents.get(i).videoTotal;
                mImgTotal += mContents.get(i).imgTotal;
            }
        }
    }

    /**
     * Returns the totals from the last calculation, which runs at construction, on each bind of
     * the last row and after deletions.
     */
    public int getVideoTotal() {
        return mVideoTotal;
    }

    public int getImgTotal() {
        return mImgTotal;
    }


    public void setOnEventChangeListener(PhRecyclerAdapter.OnEventModeChangeListener onEventChangeListener) {
        mEventChangeListener = onEventChangeListener;
    }
}
