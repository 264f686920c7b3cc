/*
 * Builds an AlertDialog around one inflated layout, which the constructor installs as the dialog
 * view; the setters then fill its title, icon, message, list and custom panel directly. Title and
 * message setters also raise flags. resetUi runs from create and show and hides the title and
 * message panels whose flag was never set. create keeps a weak reference to the dialog it made, so
 * that list item clicks can pass that dialog to the listener. show reuses that dialog when create
 * was called first.
 */
package com.nordevik.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.eserials.R;

import java.lang.ref.WeakReference;

/*
 * This class is to create a custom dialog
 */
public class CustomDialogBuilder extends AlertDialog.Builder {
    private Context mContext;
    private ListView mListView;
    private View mContentMsgPanel;
    private FrameLayout mContentCustomPanel;
    private ImageView mIcon;
    private View mTopTitlePanel;
    private TextView mTitle;
    private View mDivider;
    private TextView mMessage;
    private View mDialogView;
    private String[] mListStringItems;
    private DialogInterface.OnClickListener mListener;
    private WeakReference<AlertDialog> mAlertDialog;

    private boolean mShowTitle;
    private boolean mShowMsg;

    public CustomDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        mDialogView = View.inflate(context, R.layout.custom_alert_dialog_layout, null);
        // Calls the superclass directly because this class's setView adds to the custom panel
        // instead of replacing the dialog view.
        super.setView(mDialogView);

        mTitle = (TextView)mDialogView.findViewById(com.iv.ant.R.id.alertTitle);
        mIcon = (ImageView)mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        mMessage = (TextView)mDialogView.findViewById(com.iv.ant.R.id.message);
        mTopTitlePanel = mDialogView.findViewById(com.iv.ant.R.id.topPanel);
        mContentMsgPanel = mDialogView.findViewById(R.id.msgPanel);
        mContentCustomPanel = (FrameLayout)mDialogView.findViewById(com.iv.ant.R.id.customPanel);
        mListView = (ListView)mDialogView.findViewById(R.id.listPanel);
        mShowTitle = false;
        mShowMsg = false;
    }
    
    public CustomDialogBuilder setDividerColor(String color){
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, such as
        // anything other than #RRGGBB, #AARRGGBB or a known color name.
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }
    
    public CustomDialogBuilder setTitle(CharSequence title) {
        mShowTitle = true;
        mTitle.setText(title);
        return this;
    }
    
    public AlertDialog.Builder setTitle(int titleId) {
        mShowTitle = true;
        mTitle.setText(mContext.getString(titleId));
        return this;
    }
    
    public CustomDialogBuilder setTitleColor(String color){
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }
    
    public CustomDialogBuilder setMessage(int textResId) {
        mShowMsg = true;
        mMessage.setText(textResId);
        return this;
    }
    
    public CustomDialogBuilder setMessage(CharSequence text){
        mShowMsg = true;
        mMessage.setText(text);
        return this;
    }

    public CustomDialogBuilder setIcon(int iconId) {
        mIcon.setImageResource(iconId);
        return this;
    }

    public CustomDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }
    
    private void setCustomView(View v){
        mContentCustomPanel.addView(v);
    }

    /**
     * Views passed here are added inside the custom panel of the inflated layout; several calls
     * stack several children, and null is ignored.
     */
    public android.app.AlertDialog.Builder setView(View v) {
        if(v != null){
            setCustomView(v);
        }
        return this;
    }

    public android.app.AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        mListener = listener;
        // When items is null, the array set earlier, as by the resource overload, is kept.
        if(items != null){
            mListStringItems = new String[items.length];
            for(int i=0;i<items.length;i++){
                mListStringItems[i] = items[i].toString();
            }
        }
        if(mListView != null){
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(new MyAdapter(mContext,android.R.layout.simple_list_item_1,android.R.id.text1,mListStringItems));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // mAlertDialog is set only in create, so a click needs create to have run; the
                    // superclass show calls create, so show covers this.
                    mListener.onClick(mAlertDialog.get(), position);
                }
            });
            if(mDialogView != null){
                // Hides the message panel so the list takes its place.
                mContentMsgPanel.setVisibility(View.GONE);
            }
        }        
        return this;
    }

    public android.app.AlertDialog.Builder setItems(int resId, DialogInterface.OnClickListener listener) {
        mListStringItems = mContext.getResources().getStringArray(resId);
        // Passing null keeps the array just loaded from resources, while still setting the
        // listener and the list adapter.
        return this.setItems(null, listener);
    }

    public AlertDialog create() {
        AlertDialog dialog = super.create();
        resetUi();
        // Held weakly, so this builder does not keep the dialog from being garbage collected.
        mAlertDialog = new WeakReference<AlertDialog>(dialog);
        return dialog;
    }

    public AlertDialog show() {
        resetUi();
        // Without an earlier create, the superclass show builds the dialog by calling this class's
        // create, which sets the reference for later calls.
        if(mAlertDialog == null) {
            return super.show();
        }
        mAlertDialog.get().show();
        return mAlertDialog.get();
    }

    private void resetUi() {
        if(!mShowTitle){
            mTopTitlePanel.setVisibility(View.GONE);
        }
        if(!mShowMsg){
            mContentMsgPanel.setVisibility(View.GONE);
        }
    }

    private class MyAdapter extends ArrayAdapter<String>{

        public MyAdapter(Context context, int resource,
                int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // Applies the text_color_selector color resource to every row's text.
            view.setTextColor(mContext.getResources().getColor(R.color.text_color_selector));
            return view;
        }
        
    }
}
