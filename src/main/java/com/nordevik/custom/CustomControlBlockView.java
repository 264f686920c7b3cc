/*
 * Shows one setting item as name, value and mode text views, inflated from custom_control_block
 * into this layout. Each setter shows its view with the given text, or hides it with GONE when
 * passed null, so the row closes up around it. The key is only stored and returned, letting
 * callers tell blocks apart.
 */
package com.nordevik.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevik.eserials.R;

/*
 * This class is to create view to show the title, value, mode of a Setting item
 */
public class CustomControlBlockView extends LinearLayout {
    private String mKey;
    private TextView mValue;
    private TextView mName;
    private TextView mMode;
    public CustomControlBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as root attaches the inflated views to this layout, so the returned view is
        // this block and the lookups below search its children.
        View view = inflate(getContext(), R.layout.custom_control_block,this);

        mValue = (TextView) view.findViewById(R.id.custom_control_block_value);
        mValue.setSingleLine(true);
        
        mName = (TextView) view.findViewById(R.id.custom_control_block_name);
        mMode = (TextView) view.findViewById(R.id.custom_control_block_mode);
    }
    
    public void setViewKey(String key) {
        mKey = key;
    }
    
    public String getViewKey() {
        return mKey;
    }
    
    public void setDisplayName(String displayName) {
        if (displayName != null) {
            mName.setText(displayName);
            mName.setVisibility(View.VISIBLE);
        } else {
            mName.setVisibility(View.GONE);
        }
    }

    public void setDisplayValue(String value) {
        if (value != null) {
            mValue.setVisibility(View.VISIBLE);
            mValue.setText(value);
        } else {
            mValue.setVisibility(View.GONE);
        }
    }
    
    public void setDisplayMode(String mode) {
        if(mode != null){
            mMode.setVisibility(View.VISIBLE);
            mMode.setText(mode);
        } else {
            mMode.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only the value text follows the enabled state; name and mode keep their look.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mValue.setEnabled(enabled);
    }
    
}
