/*
 * Drives a grid RecyclerView that shows one album's items sorted and split into day groups, each
 * group led by a header item. insertDate copies and sorts the album's photos and inserts a mock
 * ThumbnailItem flagged isDate whenever the formatted day changes; getItemViewType picks the
 * header or thumbnail layout from that flag. Bitmaps come from a NativeImageLoader, requested on
 * bind for unloaded items and for the visible range when scrolling goes idle. onLoadFinish then
 * marks the item loaded and rebinds it. A long press enters select mode, where taps toggle single
 * items or whole day groups; selection changes go to OnEventModeChangeListener together with the
 * count of non-header items. Deletions remove items and then any headers left empty.
 */
package com.nordevik.eserials.localgallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.eserials.R;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.TimeUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NativeImageLoader.OnNativeImageLoadListener {
    /**
     * View type for the inserted header items; only items with isDate set get it.
     */
    private static final int RECYCLER_VIEW_ITEM_TYPE_DATE = 80;
    private static final int RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL = 96;
    /**
     * Event modes: taps open items in normal mode and toggle selection in select mode.
     */
    public static final int RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL = 112;
    public static final int RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT = 128;
    private static final String TAG = "PhRecyclerAdapter";

    private Context mContext;
    private List<ThumbnailItem> mContents;
    private RecyclerView mRecyclerview;
    private LayoutInflater mInflater;
    private int mCurrentEventMode;
    /**
     * Count of non-header items. It starts at the album size, is decremented per deletion, and is
     * recounted by getSelectItems.
     */
    private int mMaxData;
    private NativeImageLoader mImageLoader;
    private static boolean mChinese;

    private CustomPhotoGalleryView.OnThumbnailClickListener mThumbnailClickListener;
    private OnEventModeChangeListener mEventChangeListener;

    /**
     * When scrolling stops, pending load requests are cleared and loads are queued only for
     * visible positions not yet loaded, so rows passed during a scroll are not fetched.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (mContents == null || mContents.size() == 0)
                    return;
                mImageLoader.clearLoadReq();

                GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                int first = manager.findFirstVisibleItemPosition();
                int last = manager.findLastVisibleItemPosition();

                for (int i = first; i <= last; i++) {
                    if (!mContents.get(i).load) {
                        mImageLoader.loadBitmap(mContents.get(i));
                    }
                }
            }
        }
    };

    /**
     * album must be non-null, since album.photos is read directly. The loader is set to thumbnail
     * mode, a queue size of 100, and this adapter as its callback.
     */
    public PhRecyclerAdapter(Context context, Album album, RecyclerView recyclerView) {
        mContext = context;
        mContents = insertDate(album);

        mMaxData = album.photos.size();
        mRecyclerview = recyclerView;
        mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;
        mRecyclerview.addOnScrollListener(mScrollListener);
        mImageLoader = new NativeImageLoader(mContext);
        mImageLoader.setLoadThumbnail(true);
        mImageLoader.setOnNativeImageLoadListener(this);
        mImageLoader.setLoadQuenSize(100);
        mInflater = LayoutInflater.from(context);
        mChinese = Utils.isChinese(mContext.getResources().getConfiguration().locale);
    }


    /**
     * Copies the photos so the album's own list keeps its order; ThumbnailItem's natural ordering
     * decides the sort. Returns null for a null or empty album.
     */
    private List<ThumbnailItem> sortData(Album album) {
        if (album == null || album.photos.size() == 0)
            return null;

        List<ThumbnailItem> temp = new ArrayList<>();
        List<ThumbnailItem> target = album.photos;
        for (int i=0; i<target.size(); i++) {
            temp.add(target.get(i));
        }
        Collections.sort(temp);
        return temp;
    }

    /**
     * mark starts null, so the first item always gets a header. Each header copies its item's time
     * so it formats to the same day. Example: sorted A and B on one day and C on the next give
     * [header, A, B, header, C].
     */
    private List<ThumbnailItem> insertDate(Album album) {
        List<ThumbnailItem> sortResult = sortData(album);
        List<ThumbnailItem> temp = new ArrayList<>();
        String mark = null;

        if (sortResult == null || sortResult.size() == 0)
            return temp;

        for (int i=0; i<sortResult.size(); i++) {
            ThumbnailItem source = sortResult.get(i);
            String tag = TimeUtils.getDateFromMillis(source.time, true);
            if (!tag.equalsIgnoreCase(mark)) {
                ThumbnailItem newItem = new ThumbnailItem("", source.time, "", ""); //mock item
                newItem.isDate = true;
                temp.add(newItem);
            }

            temp.add(source);
            mark = tag;
        }

        return temp;

    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = null;
        if (i == RECYCLER_VIEW_ITEM_TYPE_DATE) {
            return new CusDateHolder(mInflater.inflate(R.layout.recycler_view_date_thumbnail_item, viewGroup, false));
        }

        if (i == RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL) {
            return new CusPhotoRVHolder(mInflater.inflate(R.layout.recycler_view_photo_thumbnail_item, viewGroup, false));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final int type = getItemViewType(position);
        final ThumbnailItem item = mContents.get(position);
        final int target = position;

        if (type == RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL) {
            final CusPhotoRVHolder holder = (CusPhotoRVHolder) viewHolder;
            // The video badge is shown only for the "video/mp4" MIME type; INVISIBLE keeps the
            // layout space.
            if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                holder.videoContainer.setVisibility(View.VISIBLE);
            } else {
                holder.videoContainer.setVisibility(View.INVISIBLE);
            }
            // A recycled view may still show an old bitmap, so it is cleared before the load
            // request. Otherwise the item is marked loaded and its current bitmap is shown.
            if (item.bitmap == null && !item.load) {
                holder.content.setImageBitmap(null);
                mImageLoader.loadBitmap(item);
            } else {
                mContents.get(target).load = true;
                holder.content.setImageBitmap(mContents.get(target).bitmap);
            }

            // The row height is reset from CustomGalleryView.getItemMeasure() on every bind.
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams)holder.container.getLayoutParams();
            params.height = CustomGalleryView.getItemMeasure();
            holder.container.setLayoutParams(params);

            // Binding in normal mode also clears the item's selected flag, so leaving select mode
            // leaves no stale selections.
            if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                holder.select.setVisibility(View.INVISIBLE);
                mContents.get(target).selected = false;
            } else {
                holder.select.setVisibility(View.VISIBLE);

                if (item.selected) {
                    holder.select.setImageResource(R.drawable.ic_thumbnail_select);
                } else {
                    holder.select.setImageResource(R.drawable.ic_thumbnail_not_select);
                }
            }

            // Returning true consumes the long press so the click listener does not fire too.
            // notifyDataSetChanged rebinds every row to show the select icons.
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                        mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT;
                        notifyDataSetChanged();
                        if (mEventChangeListener != null) {
                            mEventChangeListener.onSelectMode();
                        }
                    }
                    return true;
                }
            });

            // In select mode the tap flips the flag and updates the icon directly without a
            // rebind, then reports the new selection list.
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                        if (mThumbnailClickListener != null ) {
                            mThumbnailClickListener.onThumbnailClick(item,false);
                        }
                    } else if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                        if (item.selected) {
                            mContents.get(target).selected = false;
                            holder.select.setImageResource(R.drawable.ic_thumbnail_not_select);
                        } else {
                            mContents.get(target).selected = true;
                            holder.select.setImageResource(R.drawable.ic_thumbnail_select);
                        }

                        if (mEventChangeListener != null) {
                            mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
                        }
                    }

                }
            });




        } else if (type == RECYCLER_VIEW_ITEM_TYPE_DATE) {
            final CusDateHolder holder = (CusDateHolder) viewHolder;
            // The formatted date is split on the characters 年, 月 and 日: the text before 年 is the
            // year, between 年 and 月 the month, and between 月 and 日 the day. A "Y年M月D日" string
            // shows "D" and "Y/M".
            String DateString = TimeUtils.getDateFromMillis(item.time, true);
            String dayTag = DateString.substring(DateString.indexOf("月")+1, DateString.indexOf("日"));
            holder.day.setText(dayTag);
            String yearTag = DateString.substring(0, DateString.indexOf("年"));
            String monthTag = DateString.substring(DateString.indexOf("年") + 1, DateString.indexOf("月"));
            holder.date.setText(yearTag + "/" + monthTag);
            // The day string stored as the tag is read back by the click listener to find the
            // group.
            holder.container.setTag(DateString);
            holder.date.setTag(true);

            final String finalDateString = DateString;
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                        mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT;
                        notifyDataSetChanged();
                        if (mEventChangeListener != null) {
                            mEventChangeListener.onSelectMode();
                        }
                    }
                    return true;
                }
            });

            // In select mode the tap toggles the whole day group; in normal mode the group's items
            // are passed to onDateClick.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                        String time = (String) v.getTag();
                        setChildSelect(time);
                        if (mEventChangeListener != null) {
                            mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
                        }
                    } else {
                        if (mThumbnailClickListener != null) {
                            mThumbnailClickListener.onDateClick(getThumbnails(finalDateString));
                        }
                    }

                }
            });
        }
    }

    /**
     * Since items are sorted, a day's items are contiguous: collection starts at the first
     * non-header match and stops at the first mismatch after it. The header matches the day but is
     * skipped by the isDate check. Returns null for a null or empty day.
     */
    private List<ThumbnailItem> getThumbnails(String time) {
        boolean isBegin = false;
        List<ThumbnailItem> result = new ArrayList<>();
        if (time == null || time.equals("")) {
            return null;
        }

        for (int i=0; i<mContents.size(); i++) {
            if (TimeUtils.getDateFromMillis(mContents.get(i).time, true).equals(time) && !mContents.get(i).isDate) {
                isBegin = true;
                result.add(mContents.get(i));
            } else {
                if (isBegin)
                    break;
            }
        }
        return result;

    }

    /**
     * As a side effect it resets mMaxData to the current number of non-header items.
     */
    private ArrayList<ThumbnailItem> getSelectItems() {
        ArrayList<ThumbnailItem> temp = new ArrayList<>();
        mMaxData = 0;
        for (int i=0; i<mContents.size(); i++) {
            if (!mContents.get(i).isDate) {
                if (mContents.get(i).selected) {
                    temp.add(mContents.get(i));
                }
                mMaxData++;
            }
        }
        return temp;
    }
    
    /**
     * Uses the state from selected(): a fully selected day is cleared, otherwise every item of the
     * day is selected, header included. Scanning stops at the first non-matching item after the
     * header.
     */
    private void setChildSelect(String time) {
        boolean isBegin = false;
        boolean selected = selected(time);
        for (int i=0; i<mContents.size(); i++) {
            if (TimeUtils.getDateFromMillis(mContents.get(i).time, true).equalsIgnoreCase(time)) {
                if (mContents.get(i).isDate) {
                    isBegin = true;
                }
                mContents.get(i).selected = !selected;
            } else {
                if (isBegin)
                    break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns false at the first unselected non-header item of the day. It returns true once the
     * day's run ends with all items selected, and also when nothing matches.
     */
    private boolean selected(String time) {
        boolean isBegin = false;
        for (int i=0; i< mContents.size(); i++) {
            if (TimeUtils.getDateFromMillis(mContents.get(i).time, true).equalsIgnoreCase(time)) {
                if (!mContents.get(i).isDate) {
                    if (!mContents.get(i).selected) {
                        return false;
                    } else {
                        isBegin = true;
                    }
                }
            } else {
                if (isBegin)
                    return true;
            }
        }
        return true;
    }

    /**
     * True when every non-header item is selected, including when there are none.
     */
    private boolean selectAll() {
        for (int i=0; i<mContents.size(); i++) {
            if (!mContents.get(i).isDate) {
                if (!mContents.get(i).selected) {
                    return false;
                }
            }
        }
        return true;

    }

    @Override
    public int getItemViewType(int position) {
        if (mContents.get(position).isDate)
            return  RECYCLER_VIEW_ITEM_TYPE_DATE;
        else
            return  RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * The id is the position, so ids shift after items are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mContents.size();
    }

    class CusDateHolder extends RecyclerView.ViewHolder {
        TextView day;
        TextView date;
        View container;

        public CusDateHolder(View itemView) {
            super(itemView);
            day = (TextView) itemView.findViewById(R.id.dayTv);
            date = (TextView) itemView.findViewById(R.id.dateTv);
            container = itemView;
        }
    }

    class CusPhotoRVHolder extends RecyclerView.ViewHolder {
        ImageView content;
        ImageView select;
        RelativeLayout videoContainer;
        TextView videoInfoTv;
        ImageView videoIv;
        View container;
        public CusPhotoRVHolder(View itemView) {
            super(itemView);
            content = (ImageView) itemView.findViewById(R.id.thumbnailIv);
            select = (ImageView) itemView.findViewById(R.id.thumbnailSelect);
            videoContainer = (RelativeLayout) itemView.findViewById(R.id.thumbnailVideoContainer);
            videoInfoTv = (TextView) itemView.findViewById(R.id.thumbnailVideoInfoTv);
            videoIv = (ImageView) itemView.findViewById(R.id.thumbnailVideoTypeIv);
            container = itemView;
        }
    }

    /**
     * Matches by id ignoring case; header items have an empty id. While RecyclerView is computing
     * a layout, notifyItemChanged is not allowed, so only the load flag is set and the image
     * appears on the next bind.
     */
    @Override
    public void onLoadFinish(ThumbnailItem info) {
        for (int i=0; i<mContents.size(); i++) {
            if (mContents.get(i).id.equalsIgnoreCase(info.id)) {
                mContents.get(i).load = true;
                if (mRecyclerview.isComputingLayout())
                    break;
                notifyItemChanged(i);
                break;
            }
        }
    }

    // Removes date headers that no longer have any thumbnails after them
    private void checkThumbnails() {
        // Relies on index 0 being a header. Example: [H0, H1, A] at i=1 finds adjacent headers,
        // removes H0, steps i back and sets last to 0, leaving [H1, A]. A trailing header with
        // nothing after it is removed after the loop; notifyItemRemoved uses the new size, which
        // is the old last index.
        int last = 0;
        for (int i=1; i<mContents.size(); i++) {
            if (mContents.get(i).isDate) {
                if (last + 1 == i) {
                    mContents.remove(last);
                    notifyItemRemoved(last);
                    i--;
                }
                last = i;
            }
        }
        if (mContents.size() > 0 && mContents.get(mContents.size() - 1).isDate) {
            mContents.remove(mContents.size() - 1);
            notifyItemRemoved(mContents.size());
        }
    }

    /**
     * The contains check uses equals, but removal matches by id. No notification is sent here;
     * deleteThumbnails handles it.
     */
    public void deleteThumbnail(ThumbnailItem item) {
        if (item == null || !mContents.contains(item))
            return;
        for (int i=0; i<mContents.size(); i++) {
            if (mContents.get(i).id.equalsIgnoreCase(item.id) ) {
                mContents.remove(i);
                mMaxData--;
                break;
            }
        }
    }

    /**
     * Item removals are followed by a full refresh, then header cleanup with per-item removal
     * notices. The selection report comes last so the recount sees the final list.
     */
    public void deleteThumbnails(List<ThumbnailItem> items) {
        if (items == null || items.size() <= 0)
            return;

        for (int i = 0; i< items.size(); i++) {
            deleteThumbnail(items.get(i));
        }

        notifyDataSetChanged();
        checkThumbnails();

        if (mEventChangeListener != null) {
            mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
        }
    }


    /**
     * No change notification is sent here, so the caller must refresh the view; album must be
     * non-null.
     */
    public void setAlbum(Album album) {
        mContents = insertDate(album);
        mMaxData = album.photos.size();
    }

    public void setOnThumbnailClickListener(CustomPhotoGalleryView.OnThumbnailClickListener l) {
        mThumbnailClickListener = l;
    }

    public void setOnEventChangeListener(OnEventModeChangeListener l) {
        mEventChangeListener = l;
    }

    /**
     * Toggles everything: if all items were already selected they are cleared, otherwise all are
     * selected, headers included. onSelectAll receives the state before the toggle.
     */
    public void setSelectAll() {
        boolean selected = selectAll();
        for (int i=0; i<mContents.size(); i++) {
            mContents.get(i).selected = !selected;
        }

        if (mEventChangeListener != null) {
            mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
            mEventChangeListener.onSelectAll(selected);
        }

        notifyDataSetChanged();
    }


    /**
     * Clears every selection flag and rebinds all rows so the select icons are hidden.
     */
    public void exitSelectMode() {
        mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;
        for (int i=0; i<mContents.size(); i++) {
            mContents.get(i).selected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Releases the loader's request queue; call it when the grid is discarded.
     */
    public void destroy() {
        if (mImageLoader != null) {
            mImageLoader.destroyQueue();
        }
    }

    /**
     * count is the number of non-header items, recomputed when each selection is reported.
     */
    public interface OnEventModeChangeListener {
        void onSelectMode();
        void onSelectItemChange(ArrayList<ThumbnailItem> selectResult, int count);
        void onSelectAll(boolean state);
    }
}
