package com.nordevik.eserials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.zstream.streamer.GLVideoView;
import com.nordevik.zstream.streamer.HistView;
import com.papaya.camplayer.VideoView;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlActivity extends Activity implements VideoView.OnStreamEventListener, VideoView.OnVideoSizeChangedListener, CameraController.CameraEventListener, RectFrame.OnTouchPositionChangeListener, CustomFocusView.FocusViewCallback, EasyPermissions.PermissionCallbacks, com.nordevik.zstream.streamer.VideoView.OnStreamEventListener, com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private boolean isRotation;
    boolean isZoomOut;
    private CameraConfig mAfMode;
    private RectFrame mAfRectFrame;
    private View mAudioInfoContainer;
    private ImageButton mBtnGallery;
    private ImageView mBtnShutdown;
    private ImageButton mBtnStartStop;
    private CameraController mCameraController;
    private View mCenterViewContainer;
    private Configuration mConfiguration;
    private String mCurrentLut;
    private CustomFocusView mCustomFocusView;
    private boolean mDoubleTap;
    private View mEvView;
    private View mFocus2View;
    private View mGalleryView;
    private boolean mGotSession;
    private HistView mHistView;
    private View mIrisView;
    private boolean mIsMF;
    private View mIsoView;
    private View mLandRecordView;
    private View mLutView;
    private View mMfView;
    private boolean mModeChanged;
    private View mOrientationChange;
    private EagleSharedReference mReference;
    private View mSettingView;
    private View mShutterView;
    private GLVideoView mSspVideoView;
    private boolean mStatusCameraHasStorage;
    private TextView mTvColorTemp;
    private TextView mTvEv;
    private TextView mTvFNumber;
    private TextView mTvFps;
    private TextView mTvIso;
    private TextView mTvLut;
    private TextView mTvResolution;
    private TextView mTvShutterTime;
    private TextView mTvTimeLapseHave;
    private TextView mTvTimeRemain;
    private TextView mTvTimeTiming;
    private TextView mTvVfr;
    private View mWbView;
    private boolean useEclispeAPI = true;
    private Handler mHandler;
    Runnable mUpdateBuddyUiRunnable;

    private void updateLookStatus() {
        Log.d("ControlActivity", "updateLookStatus");
        String xLook = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LOOKS_TYPE);

        // On a product camera the preview look applies only while the camera's own LUT is
        // "Z-Log2". Otherwise the look button is disabled and the view is sent status 0 whatever
        // look is stored.
        if(!"Z-Log2".equals(mCurrentLut) && CameraController.cameraInfo.isProductCamera()) {
            mLutView.setEnabled(false);
            mSspVideoView.setLookStatus(0, "");
            Log.d("ControlActivity", "no display lut set for native");
        }else {

            // Stays -1 when the stored look is null, or is an unknown name not ending in ".cube".
            // setLookStatus is still called with it.
            int xNumLut = -1;
            String xLutFileName = "";
            mLutView.setEnabled(true);
            mLutView.setActivated(true);
            Log.d("ControlActivity", "updateLookStatus update Look to " + xLook);
            if(null != xLook && xLook.equals(getString(R.string.setting_switch_off))) {
                // Looks are passed as enum ordinals, so reordering LUT_3D_ENUM changes the number
                // sent for every look.
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_NO_LUT.ordinal();
                mLutView.setActivated(false);
            } else if ("Rec709".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_REC709_NORMAL.ordinal();
            } else if ("Rec2020".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_REC2020_NORMAL.ordinal();
            } else if ("HLG".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_HLG_NORMAL.ordinal();
            } else if ("zRGB-ar".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_AR_NORMAL.ordinal();
            } else if ("zRGB-ax2".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_AX2_NORMAL.ordinal();
            } else if ("LC709A".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_LC709_NORMAL.ordinal();
            } else if ("v709".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_V709_NORMAL.ordinal();
            } else if ("sRGB".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_SRGB_NORMAL.ordinal();
            } else if ("sCine709".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_S709_NORMAL.ordinal();
            } else if ("P3D60".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_P3D60_NORMAL.ordinal();
            } else if ("P3D65".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_P3D65_NORMAL.ordinal();
            } else if ("F709 Film Look".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZRGB_F709_FILMLOOK_NORMAL.ordinal();
            } else {
                // Custom .cube LUT file
                if (xLook != null && xLook.endsWith(".cube")) {
                    // Any name ending in ".cube" is sent as 1000 with the name itself as the file,
                    // so a built-in look name must never end in ".cube".
                    xNumLut = 1000;
                    xLutFileName = xLook;
                }
            }
            // Every look except "off" is remembered as the last look, including unknown names that
            // produced -1 above.
            if(xLook != null && !xLook.equals(getString(R.string.setting_switch_off))) {
                mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_LOOKS_TYPE,xLook);
            }
            mSspVideoView.setLookStatus(xNumLut, xLutFileName);
        }

    }

    private void updateScopeStatus() {
        boolean audapt = false;
        int scopeStatus = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE);
        // Scope preferences hold string resource ids, not indexes. The scope is fed pre-LUT data
        // only when the target is before_lut.
        int action = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SCOPE_TOOL_WORK_ON);
        if (action == R.string.before_lut) {
            audapt = true;
        }
        // Histogram is 0, component 1, waveform 2. An unknown id leaves the current scope running
        // instead of stopping it.
        switch (scopeStatus) {
            case R.string.setting_switch_off:
                mHistView.stopStatisticsPaint();
                break;
            case R.string.scope_component:
                mHistView.doStatisticsPaint(1, audapt);
                break;
            case R.string.scope_histogram:
                mHistView.doStatisticsPaint(0, audapt);
                break;
            case R.string.scope_waveform:
                mHistView.doStatisticsPaint(2, audapt);
                break;
        }
    }

    private void updateBeautyStatus() {
        int beautyStatus = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_BEAUTY_TYPE);
        String beautyEyesize = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_EYE);
        String beautyFace = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_CHEEK);
        String beautyWhiteskin = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_WHITE);
        String beautySmoothskin = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_SMOOTH);

        boolean actiongroup = false;
        // Only the stored on id enables the effect; the four strengths are parsed and sent even
        // when it is off.
        if (beautyStatus == R.string.setting_switch_on) {
            actiongroup = true;
        }
        // Stored values are whole-number percents, e.g. "35" gives 0.35. Integer.parseInt throws
        // NumberFormatException on null or on text like "35.5", so all four must hold integers.
        float eyeSize = ((float)Integer.parseInt(beautyEyesize)) / 100;
        float facelift = ((float)Integer.parseInt(beautyFace)) / 100;
        float whiteSkin = ((float)Integer.parseInt(beautyWhiteskin)) / 100;
        float smoothSkin = ((float)Integer.parseInt(beautySmoothskin)) / 100;
        mSspVideoView.setBeautyFace(actiongroup, eyeSize, facelift, whiteSkin, smoothSkin);

    }

    /**
     * Hides every camera-control view for a non-product camera. Readouts reappear only where the
     * buddy camera reports support for them.
     */
    private void nonProductCameraUI() {
        mSettingView.setVisibility(View.GONE);
        if(mGalleryView != null) {
            mGalleryView.setVisibility(View.GONE);
        }
        mBtnGallery.setVisibility(View.GONE);
        mWbView.setVisibility(View.GONE);
        mShutterView.setVisibility(View.GONE);
        mIsoView.setVisibility(View.GONE);
        mIrisView.setVisibility(View.GONE);
        mEvView.setVisibility(View.GONE);
        mLutView.setVisibility(View.GONE);
        mMfView.setVisibility(View.GONE);
        mFocus2View.setVisibility(View.GONE);
        mOrientationChange.setVisibility(View.GONE);
        if(mLandRecordView != null) {
            mLandRecordView.setVisibility(View.GONE);
        }
        if(mTvTimeRemain != null) {
            mTvTimeRemain.setVisibility(View.GONE);
        }
        if(mTvTimeLapseHave != null) {
            mTvTimeLapseHave.setVisibility(View.GONE);
        }
        if(mTvTimeTiming != null) {
            mTvTimeTiming.setVisibility(View.GONE);
        }

        mTvVfr.setVisibility(View.GONE);
        mTvResolution.setVisibility(View.GONE);
        mTvFps.setVisibility(View.GONE);
        // Show F-Number only for buddy cameras that support aperture
        if(!CameraController.cameraInfo.buddySupportApture) {
            // INVISIBLE keeps the aperture slot in the layout, unlike the GONE used for the other
            // readouts.
            mTvFNumber.setVisibility(View.INVISIBLE);
        } else {
            mTvFNumber.setVisibility(View.VISIBLE);
        }
        mTvColorTemp.setVisibility(View.GONE);

        if(!CameraController.cameraInfo.buddySupportIso) {
            mTvIso.setVisibility(View.GONE);
        } else {
            mTvIso.setVisibility(View.VISIBLE);
        }

        if(!CameraController.cameraInfo.buddySupportEv) {
            mTvEv.setVisibility(View.GONE);
        } else {
            mTvEv.setVisibility(View.VISIBLE);
        }

        if(!CameraController.cameraInfo.buddySupportShutter) {
            mTvShutterTime.setVisibility(View.GONE);
        } else {
            mTvShutterTime.setVisibility(View.VISIBLE);
        }

        mBtnShutdown.setVisibility(View.INVISIBLE);
        if(CameraController.cameraInfo.buddySupportVideo && CameraController.cameraInfo.buddyConnected) {
            mBtnStartStop.setVisibility(View.VISIBLE);
        } else {
            mBtnStartStop.setVisibility(View.GONE);
        }
        // Removing before posting keeps at most one pending buddy UI refresh in the queue.
        mHandler.removeCallbacks(mUpdateBuddyUiRunnable);
        mHandler.post(mUpdateBuddyUiRunnable);
    }

    private void monitorOnlyUI() {
        // Runs only without a session, and never re-enables anything once a session exists.
        if(!mGotSession) {
            mWbView.setVisibility(View.GONE);
            mShutterView.setVisibility(View.GONE);
            mIsoView.setVisibility(View.GONE);
            // The iris view keeps its layout space, unlike its neighbours.
            mIrisView.setVisibility(View.INVISIBLE);
            mEvView.setVisibility(View.GONE);
            mMfView.setVisibility(View.GONE);
            mFocus2View.setVisibility(View.GONE);
            mBtnShutdown.setVisibility(View.INVISIBLE);
            if (mLandRecordView != null) {
                mLandRecordView.setVisibility(View.GONE);
            }

            mTvVfr.setEnabled(false);
            mTvLut.setEnabled(false);
            mTvResolution.setEnabled(false);
            mTvFps.setEnabled(false);
            mTvFNumber.setEnabled(false);
            mTvColorTemp.setEnabled(false);
            mTvIso.setEnabled(false);
            mTvEv.setEnabled(false);
            mTvShutterTime.setEnabled(false);
            mBtnStartStop.setEnabled(false);
        }
    }

    void updateIconsMayChangeRecord(boolean record) {
        mTvVfr.setEnabled(record);
        mTvFps.setEnabled(record);
        mTvResolution.setEnabled(record);
        mTvLut.setEnabled(record);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With camera storage, volume keys are swallowed on key down so the system volume never
        // changes. The action fires on key up.
        if (mStatusCameraHasStorage) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mStatusCameraHasStorage) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                // If this preference matches neither capture option, key up goes to super, but its
                // key down was already consumed above.
                int volumnKeyAction = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_VOLUMNE_KEY_RECORD_OR_CAPTURE);
                if (volumnKeyAction == R.string.capture_movie) {
                    startModeAction();
                    return true;
                } else if (volumnKeyAction == R.string.capture_still) {
                    startStillCaptureInRecMode();
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void localSessionXXXXX() {

    }

    /**
     * Red 0, green 1, blue 2, grey 3; note blue and green are not in id order. Any other id gives
     * -1.
     */
    int mappingSingleColor(int color) {
        int ret = -1;
        switch (color) {
            case R.string.color_red:
                ret = 0;
                break;
            case R.string.color_blue:
                ret = 2;
                break;
            case R.string.color_green:
                ret = 1;
                break;
            case R.string.color_grey:
                ret = 3;
                break;
        }
        return ret;
    }

    @Override
    public void asyncUsbCable() {

    }

    @Override
    public void asyncModeUpdate(String modeInfo) {

    }

    @Override
    public void asyncPcUsbConnected() {
    }

    @Override
    public void asyncUpdatePlaybackDuration(int duration) {

    }

    @Override
    public void asyncHdmiEvent() {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    final class ControlGestureListener implements GestureDetector.OnGestureListener {
        private int MIN_SWIPE_DISTANCE_X = 100;
        private int MIN_SWIPE_DISTANCE_Y = 100;
        private int MAX_SWIPE_DISTANCE_X = 1000;
        private int MAX_SWIPE_DISTANCE_Y = 1000;

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("ControlActivity", "onDown: " + e.toString());
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // While isZoomOut is set, drags are passed to updateZoom. Returning false leaves the
            // scroll unconsumed.
            if(isZoomOut && useEclispeAPI) {
                if(mSspVideoView != null) {
                        updateZoom(e2, true, distanceX, distanceY);
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are ignored while isZoomOut is set, so a drag only moves the zoom and never
            // toggles panels.
            if(isZoomOut) {
                return false;
            }

            // The start event can be null on some devices; the fling is consumed without action.
            if (e1 == null || e2 == null) {
                Log.d("ControlActivity", " e1 " + e1 + " e2 " + e2);
                return true;
            }

            // Start minus end, so a positive value means a move left or up. For example, x from
            // 600 to 450 gives 150, which is inside 100–1000, so the settings container is sent
            // false.
            float x = e1.getX() - e2.getX();
            float y = e1.getY() - e2.getY();

            float absX = Math.abs(x);
            float absY = Math.abs(y);

            // Horizontal swipes act only in landscape. A diagonal landscape swipe can pass both
            // range checks and run both branches.
            if ((absX >= MIN_SWIPE_DISTANCE_X) && (absX <= MAX_SWIPE_DISTANCE_X) &&
                    mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (x > 0) {
                    hideSlideSettingContainer(false);
                } else {
                    hideSlideSettingContainer(true);
                }
            }

            if ((absY >= MIN_SWIPE_DISTANCE_Y) && (absY <= MAX_SWIPE_DISTANCE_Y)) {

                if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (y > 0) {
                        hideSlideSettingContainer(false);
                    } else {
                        hideSlideSettingContainer(true);
                    }
                } else {
                    // In landscape a vertical swipe toggles the center and audio containers
                    // together, keyed on the center container's state.
                    if (mCenterViewContainer.getVisibility() != View.VISIBLE){
                        mCenterViewContainer.setVisibility(View.VISIBLE);
                        mAudioInfoContainer.setVisibility(View.VISIBLE);
                    }else {
                        mCenterViewContainer.setVisibility(View.GONE);
                        mAudioInfoContainer.setVisibility(View.GONE);
                    }
                }
            }
            return true;

        }
    }

    final class ControlGestureTapListener implements GestureDetector.OnDoubleTapListener{
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("ControlActivity", "onSingleTapUp: " + e.toString());

            // Tap-to-focus only applies outside manual focus. The tap must fall strictly inside
            // the focus view and is shifted by the view's window offset before it is passed on.
            if(!mIsMF & useEclispeAPI) {
                int tapHeight = mCustomFocusView.getHeight();
                int tapWidth = mCustomFocusView.getWidth();
                int[] location = new int[2];
                mCustomFocusView.getLocationInWindow(location);
                float x = e.getX();
                float y = e.getY();
                if (x > location[0] && x < location[0] + tapWidth && y > location[1] && y < location[1] + tapHeight) {
                    x = x - location[0];
                    y = y - location[1];
                    mCustomFocusView.onSingleTapUp(x, y);
                }
            }
            return true;

        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("ControlActivity", "onDoubleTap: " + e.toString());

            // A double tap toggles: if zoomed, zoom resets to (false, 0, 0) and the flag clears;
            // otherwise zoom is applied at the tap point.
            if(useEclispeAPI & mSspVideoView!= null) {
                if(isZoomOut) {
                    mSspVideoView.setZoomStatus(false, 0, 0);
                    isZoomOut = false;
                } else {
                    updateZoom(e, false, 0, 0);
                }
            }

        return true;

        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e){
        return false;
        }
    }

    /**
     * Deferred autofocus for a tile index. It is dropped if the AF mode changed or a double tap
     * came in after scheduling.
     */
    private class DelayFocusRunnable implements Runnable {
        int tiles;
        public DelayFocusRunnable(int tile) {
            tiles = tile;
        }

        @Override
        public void run() {
            if(mAfMode!= null) {
                // Tile 0 means no tile, so selection AF is skipped. mCurrentValue must not be null
                // here.
                if(mAfMode.mCurrentValue.equals("Selection") && !mModeChanged && !mDoubleTap && tiles != 0) {
                    mCameraController.doAFAtTile(tiles, null);
                    // isRotation picks the rotated tile image instead of the plain redraw.
                    if(isRotation) {
                        mAfRectFrame.setTilesImgRotation(tiles);
                    } else {
                        mAfRectFrame.setTilesAndInvalid(tiles);
                    }
                } else if(mAfMode.mCurrentValue.equals("Normal") && !mModeChanged && !mDoubleTap){
                    mCameraController.doAFNormal(null);
                }
                // Cleared after every run while mAfMode is set, so a double tap cancels only the
                // next pending focus.
                mDoubleTap = false;
            }
        }
    }

}
