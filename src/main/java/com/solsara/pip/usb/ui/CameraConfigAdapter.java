/*
 * Lists a property's enumerated values for a selection list. The count comes from description.
 * Each row's text comes from txtValues when present, otherwise from the camera's wording of the
 * raw value. One row can be marked as checked.
 */
package com.solsara.pip.usb.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.solsara.pip.usb.ptp.IPtpCamera;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;

/**
 * The values a PTP property may take, one row each, as the camera words them; the selected row
 * (the current value) is checked.
 */
public class CameraConfigAdapter extends BaseAdapter {

    private final Context mContext;
    private final IPtpCamera mCamera;
    private final DevicePropDesc mProperty;
    /**
     * -1 means no row is checked.
     */
    private int mSelection = -1;

    public CameraConfigAdapter(Context context, IPtpCamera camera, DevicePropDesc property) {
        mContext = context;
        mCamera = camera;
        mProperty = property;
    }

    public void setSelection(int selection) {
        mSelection = selection;
        // Redraws the rows so the check moves to the new row.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mProperty.description.length;
    }

    @Override
    public Object getItem(int position) {
        // txtValues may be absent or shorter than description; rows past its end fall back to the
        // camera's text.
        if (mProperty.txtValues != null && position < mProperty.txtValues.length) {
            return mProperty.txtValues[position];
        }
        return mCamera.ptpPropertyToString(mProperty.code, mProperty.description[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are, so every piece of view state below is set
            // again on each call.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.pop_window_list_item_name)).setText((String) getItem(position));
        convertView.findViewById(R.id.pop_window_list_item_value).setVisibility(View.GONE);
        ImageView check = convertView.findViewById(R.id.pop_window_list_item_arrow);
        // INVISIBLE, unlike GONE, keeps the icon's space, so checked and unchecked rows line up.
        check.setVisibility(position == mSelection ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
