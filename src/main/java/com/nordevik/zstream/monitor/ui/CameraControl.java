/*
 * A text view that shows one camera setting, prefixed by a unit string, and opens a popup list of
 * that setting's choices when tapped. setKey or updateByKey asks the shared camera controller for
 * the config of mKey and, on success, stores it, shows its current value and enables the view only
 * when the config is not read-only. A tap builds a new popup through getOptionPopupWindow and
 * fills it with a CamareControlAdapter over the config's choices. A picked choice is sent to the
 * controller with setConfig, and the text changes only after the controller reports success.
 */
package com.nordevik.zstream.monitor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;

public class CameraControl extends  AppCompatTextView{

    public static String TAG = CameraControl.class.getSimpleName();
    /**
     * Width ratios applied to mWidth when getOptionPopupWindow sizes the popup, e.g. 1000 * 0.85
     * gives 850 pixels in portrait.
     */
    final static float POPUP_WINDOW_WIDTH_RATIO_LANDSCAPE = (float)0.7;
    final static float POPUP_WINDOW_WIDTH_RATIO = (float)0.85;

    private int mWidth;
    private int mHeight;

    private String mUnit;
    private String mKey;
    private String mValue;

    CameraController mCameraController;

    private boolean mIsEnable = false;
    /**
     * Holds the inverse of the config's read-only flag, so it is true when the setting can be
     * changed, and it is the value passed to setEnabled.
     */
    private boolean mIsReadOnly = true;
    private CameraConfig mCurrentConfig;
    private PopupWindow mSettingPopupWindow;

    public CameraControl(Context context) {
        super(context);
        init();
    }
    public CameraControl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    void init(){
        setOnClickListener( mListener);
    }
    OnClickListener mListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d( TAG, "onclick");
            showConfigOptionWindowList();
        }
    };

    public void setUnit(String unit){
            mUnit = unit;
    }
    /**
     * Must run before updateByKey or a tap, as both use mKey and the popup needs the
     * mCurrentConfig this request stores.
     */
    public void setKey( String key, final String unit) {
        mKey = key;
        mUnit = unit;
        Log.d( TAG, "set key" );
        if( mCameraController == null ) {
            mCameraController = CameraController.getSharedCameraController();
        }
        mCameraController.getConfig( mKey, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestId, int status_code, Object extra) {
                // Success needs request id 0, status 200 and a config; on failure the old config
                // and text stay and only the flag is cleared.
                if( requestId == 0 && status_code == 200 && extra != null ) { //OK
                    mCurrentConfig = (CameraConfig) extra;
                    mIsReadOnly = !mCurrentConfig.mIsReadOnly;
                    mValue = mCurrentConfig.mCurrentValue;
                    setText( mUnit + mValue );
                    CameraControl.this.setEnabled( mIsReadOnly );
                } else { //Error

                    mIsReadOnly = false;

                }
            }
        });
    }

    /**
     * Re-reads the config of the key last passed to setKey, with the same success rule.
     */
    public void updateByKey(){
        if( mCameraController == null ) {
            mCameraController = CameraController.getSharedCameraController();
        }
        mCameraController.getConfig( mKey, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestId, int status_code, Object extra) {
                if( requestId == 0 && status_code == 200 && extra != null ) { //OK
                    mCurrentConfig = (CameraConfig) extra;
                    mIsReadOnly = !mCurrentConfig.mIsReadOnly;
                    mValue = mCurrentConfig.mCurrentValue;
                    setText( mUnit + mValue );
                    CameraControl.this.setEnabled( mIsReadOnly );
                } else { //Error
                    mIsReadOnly = false;
                }
            }
        });
    }

    public void enablePopWindows( boolean enable ) {
        mIsEnable = enable;
    }

    public void setPopWindowsParams( int width, int height ) {
        mWidth = width;
        mHeight = height;

        Log.d(TAG, "width is " + width + " height is " + height);
    }

    private void ShowErrorToast(int requestId, int status_code, int duration) {

        return;
    }

    private void hidePopMenuContainer( boolean isSetConfig) {

    }

    private void showConfigOptionWindowList() {

        // Each tap replaces the previous popup, which getOptionPopupWindow dismisses first.
        PopupWindow popupWindow = getOptionPopupWindow();
        Log.d(TAG, "popupWindow is " + popupWindow );
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopMenuContainer(false);
            }
        });
        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(getContext()).
                inflate(R.layout.config_popup_option_list, null);
        Log.d(TAG, "contentView is " + contentView);
        popupWindow.setContentView(contentView);

        // With no config loaded yet, the popup is never shown.
        if (mCurrentConfig == null) {
            Log.d( TAG, "config is null" );
            return;
        }

        final CamareControlAdapter adapter = new CamareControlAdapter(getContext(), mCurrentConfig, true);


        ListView lv = (ListView) contentView.findViewById(R.id.popup_config_list);

        // indexOf gives -1 when the current value is not among the choices, and then no row is
        // marked.
        int selectIndex = mCurrentConfig.mChoices.indexOf( mCurrentConfig.mCurrentValue );

        lv.setAdapter(adapter);

        adapter.setSelection(selectIndex);



        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Tapping the row already marked leaves the popup open and sends nothing.
                if (adapter.getSelection() == position) {

                    return;
                }
                String newValue;

                // For the ev key, the value sent is looked up by row position through
                // CameraConfig.getActualEvByIndex, and on success the shown text comes from
                // getUIEvByIndex, so the stored current value is the display form.
                if( mCurrentConfig.mKey.equalsIgnoreCase("ev")) {
                    newValue = CameraConfig.getActualEvByIndex( position );
                } else {
                    newValue = mCurrentConfig.mChoices.get(position);
                }
                final String fNewValue = newValue;

                mCameraController.setConfig( mCurrentConfig.mKey, newValue,
                        new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int requestId, int status_code, Object extra) {
                                if (requestId == 0 && status_code == 200 && extra != null ) {

                                    String value = fNewValue;
                                    if( mCurrentConfig.mKey.equalsIgnoreCase("ev")) {
                                        value = CameraConfig.getUIEvByIndex( position );
                                    }
                                    setText(mUnit + value);
                                    mCurrentConfig.mCurrentValue = value;

                                } else {
                                    ShowErrorToast(requestId, status_code, -1);
                                }
                            }
                        });
                // The popup closes right after the request is sent, without waiting for its
                // result.
                popupWindow.dismiss();
            }
        });
        lv.smoothScrollToPosition(selectIndex);
        lv.measure(0, 0);
        int contentListViewWidth = lv.getMeasuredWidth();
        Log.d(TAG, "contentListView width is" + contentListViewWidth );
        // The context must be an Activity, or this cast throws ClassCastException.
        WindowManager windowManager = ((Activity)getContext()).getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The popup is at least a third of the screen wide, e.g. 360 pixels on a 1080-pixel-wide
        // screen.
        int min_width = metrics.widthPixels/3;
        if( contentListViewWidth < min_width ) {
            contentListViewWidth = min_width;
        }
        // Room for about seven rows: a measured list height of 60 gives (60 + 10) * 7 = 490
        // pixels.
        int contentListViewHeight = (lv.getMeasuredHeight()+10)*7;

        Log.d(TAG, "contentListView height is" + contentListViewHeight );
        // These sizes replace the ones getOptionPopupWindow set from mWidth.
        popupWindow.setWidth(contentListViewWidth);
        popupWindow.setHeight(contentListViewHeight);
        popupWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 20);

        // The list is scrolled to and selected on the marked row again after showAtLocation, now
        // that it sits in the shown popup.
        lv.smoothScrollToPosition(selectIndex);
        lv.setSelection(selectIndex);
    }

    private PopupWindow getOptionPopupWindow() {

        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }

        mSettingPopupWindow = new PopupWindow(getContext());

        // In both orientations the height is mWidth times a fraction resource read with base 1.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float fractionHeight = getResources().getFraction(R.fraction.popup_option_window_heigth_ratio_landscape, 1, 1);
            mSettingPopupWindow.setWidth((int) (mWidth * POPUP_WINDOW_WIDTH_RATIO_LANDSCAPE));
            mSettingPopupWindow.setHeight((int) (mWidth * fractionHeight));
        } else {
            mSettingPopupWindow.setWidth((int) (mWidth * POPUP_WINDOW_WIDTH_RATIO));
            float fractionHeight = getResources().getFraction(R.fraction.popup_option_window_heigth_ratio, 1, 1);
            mSettingPopupWindow.setHeight((int) (mWidth * fractionHeight));
        }

        // Focusable lets the popup take key and touch focus so its list can be used.
        mSettingPopupWindow.setFocusable(true);
        mSettingPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        return mSettingPopupWindow;
    }
}
