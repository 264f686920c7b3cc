/*
 * Feeds a list or grid with camera options in one of two modes. In one mode it shows the choices
 * of a single CameraConfig; in the other it shows a list of CameraConfigs by their keys, with
 * current values. Each constructor sets exactly one of mConfig and mConfigs, and getCount, getItem
 * and getView branch on which one is set. The use_list_style flag picks between a list row with
 * value text and a check mark, and a grid tile whose image marks the selection. setSelection only
 * stores the position; it does not notify the view, so the change shows on the next getView.
 */
package com.nordevik.eserials;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.utils.Utils;

import java.util.List;

class OptionConfigAdapter extends BaseAdapter {

    private Context mContext;
    private CameraConfig mConfig;
    private List<CameraConfig> mConfigs;
    /**
     * Position of the highlighted entry. It defaults to 0, so the first item appears selected
     * until setSelection is called.
     */
    private int mSelection;
    private boolean use_list_style;

    public OptionConfigAdapter(Context context, CameraConfig config, boolean use_list_style) {
        mContext = context;
        mConfig = config;
        mConfigs = null;
        this.use_list_style = use_list_style;
    }
    
    public OptionConfigAdapter(Context context, List<CameraConfig> configs, boolean use_list_style) {
        mContext = context;
        mConfig = null;
        mConfigs = configs;
        this.use_list_style = use_list_style;
    }
    
    /**
     * Shorthand for the single-config, grid-style case.
     */
    public OptionConfigAdapter(Context context, CameraConfig config) {
        mContext = context;
        mConfig = config;
        mConfigs = null;
        use_list_style = false;
    }

    public void setSelection(int selection) {
        mSelection = selection;
    }
    
    public int getSelection() {
        return mSelection;
    }
    
    @Override
    public int getCount() {
        if (mConfig != null) {
            return mConfig.mChoices.size();
        }
        return mConfigs.size();
    }

    @Override
    public Object getItem(int position) {
        if (mConfig != null) {
            return mConfig.mChoices.get(position);
        }
        return mConfigs.get(position);   
    }

    /**
     * Positions double as ids, so an id stays tied to the same entry only while the backing list
     * is unchanged.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = null;
        String current_value =  null;
        // In multi-config mode, the label is the localized string for the config key and the
        // current value is shown beside it. In single-config mode, only the choice text is
        // localized, and current_value stays null, which hides the value view below.
        if (mConfigs != null) {
            name = Utils.getStringForKey(mContext,mConfigs.get(position).mKey);
            current_value = mConfigs.get(position).mCurrentValue;
        } else {
            name = Utils.getLocaleStringForNetwork(mContext, mConfig.mChoices.get(position));
        }
                    
        if (use_list_style) {
                // Rows are inflated without a parent and reused through convertView. Because of
                // that, every view state below is set on each call, in both its shown and hidden
                // cases.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_list_item,null);
                }
                
                TextView mItemTextView = (TextView)convertView.findViewById(R.id.pop_window_list_item_name);
                
                ImageView mItemImageView = (ImageView)convertView.findViewById(R.id.pop_window_list_item_arrow);
                
                TextView mItemValueView = (TextView)convertView.findViewById(R.id.pop_window_list_item_value);
                
                if (current_value ==  null) {
                    mItemValueView.setVisibility(View.GONE);
                } else {
                    mItemValueView.setVisibility(View.VISIBLE);
                    mItemValueView.setText(current_value);
                }      
                
                if (mSelection == position) {
                    mItemImageView.setVisibility(View.VISIBLE);
                    mItemImageView.setImageResource(R.drawable.ic_check_red_500_24dp);
                } else {
                    // INVISIBLE rather than GONE keeps the check mark's space, so the row text
                    // stays in the same place whether or not it is selected.
                    mItemImageView.setVisibility(View.INVISIBLE);
                }
                
                mItemTextView.setText(name);
        } else {
        
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.popup_option_item_layout,
                        null);
            }
            
            ImageView mItemImageView = (ImageView)convertView.findViewById(R.id.grid_item_image);
            
            if (mSelection == position) {
                mItemImageView.setImageResource(R.drawable.ctrl_popup_item_selected);
            } else {
                mItemImageView.setImageResource(R.drawable.ctrl_popup_item_state_list);
            }
            
            TextView mItemTextView = (TextView)convertView.findViewById(R.id.grid_item_label);
            
            mItemTextView.setText(name);
        }
        

        return convertView;
    }
}
