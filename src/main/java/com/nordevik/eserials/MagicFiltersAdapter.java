/*
 * Supplies a RecyclerView with one tile per FilterInfo and keeps a single selection highlighted.
 * Each tile's thumbnail, name and colour come from ImageEditConfig lookups keyed by the filter
 * type. setFilterList must be called before the list is laid out, because getItemCount and binding
 * read filterList directly. A tap moves the mSelected flag from the item at lastSelected to the
 * tapped item, refreshes both rows, and then reports the tapped filter type and position to the
 * registered listener. setLastSelected lets the caller match the tracked index to whichever item
 * it marked selected in the list.
 */
package com.nordevik.eserials;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.bean.FilterInfo;
import com.seu.magicfilter.filter.helper.MagicFilterType;

import java.util.List;

public class MagicFiltersAdapter extends RecyclerView.Adapter<MagicFiltersAdapter.FilterViewHolder>
{

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Index of the highlighted item. It starts at 0, so the first entry counts as selected until
     * setLastSelected says otherwise.
     */
    private int lastSelected = 0;
    private List<FilterInfo> filterList;
    private onFilterChangeListener onFilterChangeListener;

    public interface onFilterChangeListener
    {
        void onFilterChanged(MagicFilterType filterType, int position);
    }

    public MagicFiltersAdapter(Context context)
    {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getItemCount()
    {
        return filterList.size();
    }

    /**
     * The constructor leaves these fields null, and onCreateViewHolder fills them straight after
     * building the holder.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder
    {

        ImageView thumbImage;
        TextView filterName;
        FrameLayout filterRoot;
        FrameLayout thumbSelected;
        View thumbSelected_bg;

        public FilterViewHolder(View view)
        {
            super(view);
        }
    }


    @Override
    public void onBindViewHolder(final FilterViewHolder holder, int position)
    {
        FilterInfo filterInfo = filterList.get(position);

        holder.thumbImage.setImageResource(ImageEditConfig.filterType2Thumb(filterInfo.mType));
        holder.filterName.setText(ImageEditConfig.filterType2Name(filterInfo.mType));
        holder.filterName.setBackgroundColor(ContextCompat.getColor(mContext, ImageEditConfig.filterType2Color(filterInfo.mType)));
        // The selected overlay reuses the filter's colour at 60% opacity. The else branch hides it
        // so a recycled view does not keep another row's highlight.
        if (filterInfo.mSelected) {
            holder.thumbSelected.setVisibility(View.VISIBLE);
            holder.thumbSelected_bg.setBackgroundColor(ContextCompat.getColor(mContext, ImageEditConfig.filterType2Color(filterInfo.mType)));
            holder.thumbSelected_bg.setAlpha(.6f);
        } else {
            holder.thumbSelected.setVisibility(View.GONE);
        }
        // The position is stored as a tag so the click handler reads the position this view was
        // last bound to, not a value captured by an older binding.
        holder.filterRoot.setTag(position);
        holder.filterRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int curPosition = (int) v.getTag();
                //点击的是同一个不刷新
                if (curPosition != lastSelected) {
                    //不同则要看是否被选中
                    FilterInfo filterInfo = filterList.get(curPosition);
                    // Example: with lastSelected 0 and a tap on position 3, item 0 is cleared and
                    // item 3 is flagged. Rows 0 and 3 are rebound, and lastSelected becomes 3. If
                    // item 3 is already flagged, nothing changes here.
                    if (!filterInfo.mSelected) {
                        FilterInfo lastFilterInfo = filterList.get(lastSelected);
                        lastFilterInfo.mSelected = false;
                        filterInfo.mSelected = true;
                        notifyItemChanged(lastSelected);
                        notifyItemChanged(curPosition);
                        lastSelected = curPosition;
                    }
                }

                // The listener fires on every tap, including a repeat tap on the already selected
                // tile, so the receiver may apply the same filter again.
                if (MagicFiltersAdapter.this.onFilterChangeListener != null) {
                    MagicFiltersAdapter.this.onFilterChangeListener.onFilterChanged(filterList.get(curPosition).mType, curPosition);
                }

            }
        });

    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.image_edit_vintage_filter_item_layout,
                parent, false);
        FilterViewHolder FilterViewHolder = new FilterViewHolder(view);

        FilterViewHolder.thumbImage = (ImageView) view.findViewById(R.id.filter_thumb_image);
        FilterViewHolder.filterName = (TextView) view.findViewById(R.id.filter_thumb_name);
        FilterViewHolder.filterRoot = (FrameLayout) view.findViewById(R.id.filter_root);
        FilterViewHolder.thumbSelected = (FrameLayout) view.findViewById(R.id.filter_thumb_selected);
        FilterViewHolder.thumbSelected_bg = view.findViewById(R.id.filter_thumb_selected_bg);

        return FilterViewHolder;
    }

    public void setLastSelected(int lastSelected)
    {
        this.lastSelected = lastSelected;
    }


    public int getLastSelected()
    {
        return lastSelected;
    }

    /**
     * Only the reference is stored, so the adapter later changes the mSelected flags inside the
     * caller's own list. Every row is then redrawn.
     */
    public void setFilterList(List<FilterInfo> filterList)
    {
        this.filterList = filterList;
        notifyDataSetChanged();
    }

    public void setOnFilterChangeListener(onFilterChangeListener onFilterChangeListener) {
        this.onFilterChangeListener = onFilterChangeListener;
    }
}
