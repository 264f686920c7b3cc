/*
 * Binds the activity's camera settings bar: five CameraControl widgets tied to camera parameter
 * keys, a live-stream button that opens a stream dialog, and three speed labels. The constructor
 * finds the bar and then runs both init methods, so the activity must already contain that layout.
 * setCallbackFunc must supply both callbacks before the live button responds. After that,
 * updateSettingBar refreshes the controls, the speed methods drive the labels and handleSlide
 * shows or hides the bar.
 */
package com.solsara;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.eserials.R;
import com.nordevik.zstream.monitor.ui.CameraControl;

public class CameraSettingsUICtrl {
    public static String TAG = "CameraSettingsUICtrl";

    Activity mActivity;
    private View mCameraSettingBar;

    private CameraControl mApertureBtn;
    private CameraControl mShutterTimeBtn;
    private CameraControl mIsoBtn;
    private CameraControl mExposureBtn;
    private CameraControl mColorTempBtn;

    private CameraControl mTempBtn;
    private CameraControl mBatteryBtn;
    private View mRtmpLiveBtn;
    private View mNetworkBtn;
    private View mSwitchBtn;
    private View mCardBtn;

    private TextView[] mRtmpSpeed;

    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc;
    CustomLiveListDialog.RtmpLiveFunc mLiveFunc;

    public CameraSettingsUICtrl(Activity act) {
        mActivity = act;
        // Every later lookup searches inside this bar, so if the bar is missing, both init methods
        // fail with a null dereference.
        mCameraSettingBar = mActivity.findViewById(R.id.camera_setting_bar);
        initSettingBar();
        initRtmpBtn();
    }

    public void dis() {

    }

    public void initSettingBar() {
        mApertureBtn = (CameraControl) mCameraSettingBar.findViewById(R.id.camera_setting_aperture);
        // setKey pairs a parameter key with a display prefix; shutter and white balance use an
        // empty prefix, and only aperture gets a pop-up window, sized 1080 by 1920.
        mApertureBtn.setKey("iris", "F");
        mApertureBtn.enablePopWindows(true);
        mApertureBtn.setPopWindowsParams(1080, 1920);

        mShutterTimeBtn = (CameraControl) mCameraSettingBar.findViewById(R.id.camera_setting_shutter);
        mShutterTimeBtn.setKey("shutter_time", "");
        mIsoBtn = (CameraControl) mCameraSettingBar.findViewById(R.id.camera_setting_iso);
        mIsoBtn.setKey("iso", "ISO");
        mExposureBtn = (CameraControl) mCameraSettingBar.findViewById(R.id.camera_setting_exposure);
        mExposureBtn.setKey("ev", "EV");
        mColorTempBtn = (CameraControl) mCameraSettingBar.findViewById(R.id.camera_setting_color_temp);
        mColorTempBtn.setKey("mwb", "");
    }

    public void initRtmpBtn() {
        mRtmpLiveBtn = mCameraSettingBar.findViewById(R.id.top_ssp_rtmp_live);
        mRtmpLiveBtn.setOnClickListener(mRtmpClickListener);
        // The array holds labels 0 to 2, which updateSpeedText and setSpeedVisibility index
        // without a range check, so index 3 throws ArrayIndexOutOfBoundsException.
        mRtmpSpeed = new TextView[3];
        mRtmpSpeed[0] = (TextView) mCameraSettingBar.findViewById(R.id.top_ssp_rtmp_mbps);
        mRtmpSpeed[1] = (TextView) mCameraSettingBar.findViewById(R.id.top_ssp_rtmp_mbps1);
        mRtmpSpeed[2] = (TextView) mCameraSettingBar.findViewById(R.id.top_ssp_rtmp_mbps2);
        for (int i = 0; i < 3; i++) {
            mRtmpSpeed[i].setText("0.0 Mbps");
            // INVISIBLE keeps each label's layout space, so showing one later does not shift its
            // neighbours.
            mRtmpSpeed[i].setVisibility(View.INVISIBLE);
        }
        mCameraSettingBar.findViewById(R.id.top_ssp_resolution).setVisibility(View.GONE);
        mCameraSettingBar.findViewById(R.id.top_camera_flip).setVisibility(View.GONE);
    }

    public void setCallbackFunc(CustomLiveListDialog.VideoEncoderFunc videoFunc,
                                CustomLiveListDialog.RtmpLiveFunc liveFunc) {
        mLiveFunc = liveFunc;
        mEncoderFunc = videoFunc;
    }

    private void showRtmpDialog() {
        // If either callback is null, a click on the live button silently does nothing.
        if (mLiveFunc != null && mEncoderFunc != null) {
            CustomLiveListDialog.getDialog(mActivity,
                    false, mLiveFunc, mEncoderFunc, true);
        }
    }

    private View.OnClickListener mRtmpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRtmpDialog();
        }
    };

    public void updateSpeedText(int index, String speed) {
        mRtmpSpeed[index].setText(speed);
    }

    public void updateSettingBar() {
        Log.d(TAG, "updateSettingBar");
        // This relies on initSettingBar having assigned all five controls, which the constructor
        // ensures.
        mApertureBtn.updateByKey();
        mShutterTimeBtn.updateByKey();
        mIsoBtn.updateByKey();
        mExposureBtn.updateByKey();
        mColorTempBtn.updateByKey();
    }

    public void setSpeedVisibility(int index, boolean isVisibility) {
        if (isVisibility) {
            mRtmpSpeed[index].setVisibility(View.VISIBLE);
        } else {
            mRtmpSpeed[index].setVisibility(View.INVISIBLE);
        }
    }

    public void handleSlide(boolean isShow) {
        if (isShow) {
            mCameraSettingBar.setVisibility(View.VISIBLE);
        } else {
            // Unlike the INVISIBLE speed labels, GONE removes the whole bar from layout so the
            // space it used is freed.
            mCameraSettingBar.setVisibility(View.GONE);
        }
    }
}
