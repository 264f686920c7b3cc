/*
 * Feeds an Android list or grid with camera settings in one of two modes: the rows of a list of
 * configs, each showing its key's localized title and current value, or the choices of one config,
 * each showing a localized choice label. The constructors fill exactly one of mConfigs and
 * mConfig, and the count, item and view methods branch on which one is set. A caller marks one row
 * with setSelection, and getView draws a check on that row in either the list-style or the
 * grid-style layout.
 */
package com.nordevik.zstream.monitor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.utils.Utils;

import java.util.List;

class CamareControlAdapter extends BaseAdapter {

    private Context mContext;
    private List<CameraConfig> mConfigs;
    /**
     * Index of the marked row; it starts at 0, so the first row is marked until setSelection is
     * called, and a value of -1 or one past the end marks no row.
     */
    private int mSelection;
    private boolean use_list_style = false;
    private CameraConfig mConfig;

    public CamareControlAdapter(Context c, List<CameraConfig> configs, boolean use_list_style) {
        mContext = c;
        mConfigs = configs;
        this.mConfig = null;
        this.use_list_style = use_list_style;
    }

    public CamareControlAdapter(Context c, CameraConfig config, boolean use_list_style) {
        mContext = c;
        this.mConfig = config;
        this.mConfigs = null;
        this.use_list_style = use_list_style;
    }

    public CamareControlAdapter(Context c, CameraConfig config) {
        mContext = c;
        this.mConfig = config;
        this.mConfigs = null;
        this.use_list_style = false;
    }

    public void setSelection(int i) {
        mSelection = i;
    }

    public int getSelection() {
        return mSelection;
    }

    @Override
    public int getCount() {
        // A non-null mConfig means choice mode, so the count is the number of choices, e.g. 5 for
        // a config with five choices; otherwise mConfigs must be non-null.
        if(mConfig != null) {
            return mConfig.mChoices.size();
        } else {
            return mConfigs.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if(mConfig != null) {
            return mConfig.mChoices.get(position);
        } else {
            return mConfigs.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String title = null;
        String value = null;
        // Choice mode leaves value null, which hides the value text in the list-style row.
        if (mConfigs != null) {
            title = Utils.getStringForKey(mContext, mConfigs.get(position).mKey);
            value = mConfigs.get(position).mCurrentValue;
        } else {
            title = Utils.getLocaleStringForNetwork(mContext, mConfig.mChoices.get(position));
        }

        TextView tv;

        if (use_list_style) {
            // A recycled row keeps its old views and only its texts and icons are reset below, so
            // each branch must set every view it shows.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                convertView = mInflater.inflate(R.layout.pop_window_list_item, null);
            }
            tv = ((TextView) convertView.findViewById(R.id.pop_window_list_item_name));
            ImageView imgView = ((ImageView) convertView.findViewById(R.id.pop_window_list_item_arrow));
            TextView tvValue = ((TextView) convertView.findViewById(R.id.pop_window_list_item_value));


            if (null == value) {
                tvValue.setVisibility(View.GONE);
            } else {
                tvValue.setVisibility(View.VISIBLE);
                tvValue.setText(value);
            }
            if (mSelection == position) {
                imgView.setVisibility(View.VISIBLE);
                imgView.setImageResource(R.drawable.ic_check_red_500_24dp);
            } else {
                // INVISIBLE rather than GONE keeps the space of the check icon, so unmarked rows
                // line up with the marked one.
                imgView.setVisibility(View.INVISIBLE);
            }
        } else {
            ImageView iv;
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                convertView = mInflater.inflate(R.layout.popup_option_item_layout, null);
            }
            iv = ((ImageView) convertView.findViewById(R.id.grid_item_image));
            if (mSelection == position) {
                iv.setImageResource(R.drawable.wifi_item_checked);
            } else {
                iv.setImageResource(R.drawable.wifi_item_uncheck);
            }
            tv = ((TextView) convertView.findViewById(R.id.grid_item_label));
        }

        tv.setText(title);
        return convertView;
    }
}
