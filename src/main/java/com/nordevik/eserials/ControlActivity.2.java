package com.nordevik.eserials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.zstream.streamer.GLVideoView;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Camera control screen. It drives the camera through CameraController, shows the live stream,
 * pushes up to three RTMP streams and handles the touch tools for focus, zoom and faces.
 */
public class ControlActivity extends Activity implements VideoView.OnStreamEventListener, VideoView.OnVideoSizeChangedListener, CameraController.CameraEventListener, RectFrame.OnTouchPositionChangeListener, CustomFocusView.FocusViewCallback,
        EasyPermissions.PermissionCallbacks,
        com.nordevik.zstream.streamer.VideoView.OnStreamEventListener, com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener{

    private ViewGroup mRootView;
    private ImageView mGuideIv;
    private boolean mStartBurstCapturing;
    private RectFrame mAfRectFrame;

    private View mIsoView;
    private PopupWindow mSettingPopupWindow;

    private GLVideoView mSspVideoView;

    private boolean mMainActionStart;

    private int mStatusCameraMode;

    private View mGuideContainer;

    private int[] mFocus2AreaGuide;

    private ImageView mImgWifi,mImgCard,mImgBattery;

    private boolean mIsExecuteClickMethod;

    private boolean mActivityPause;

    private boolean mEnableFaceDetectTimer;
    private boolean mPopMenuShowing;
    private boolean mMfBtnContainerShowing;
    private boolean mFocus2ContainerShowing;


    private CameraConfig mCurrentConfig;
    private CameraController mCameraController;
    private View mFocus2B;
    private View mFocus2A;
    private String mFocus2BPos;
    private String mFocus2APos;

    private Configuration mConfiguration;

    private final int VIEW_SHOW_LONG_TIME = 3000;
    private final int DELAY_SHOW_VIEW_LONG_TIME = 300;

    private final int DELAY_SHOW_GRID_LONG_TIME = 100;

    private boolean isStandBy = false;

    private final int FACE_DETECT_INTERVAL = 1000 ;

    private boolean mRecordStarted=false;


    private boolean mSupportEv,mSupportShutterChange;

    private boolean mSupportIris;

    private TextView mTvTemp;

    private TextView mTvFNumber;

    private TextView mTvIso;

    private TextView mTvEv,mTxtBattery;

    private TextView mTvShutterTime;

    private boolean mIsEnglish;

    private final int RECORDING_SAMPLE_RATE = 48000;  // 声音采样率

    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;// 录音通道

    private boolean isMonitorOnly = false;

    private boolean mIsProductcamera = true;

    private int streamWidth = 1280;
    private int streamheight = 720;


    @Override
    public void setRequestFocusPosSet(int x, int y) {
        // In monitor-only mode, touch focus is not sent to the camera.
        if(isMonitorOnly)
            return;

        mCameraController.setAfFocusTargetPos(x,y, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int status, int statusSubCode, Object data) {
                // As in the other requests here, success means status 0, sub-code 200 and non-null
                // data. Anything else counts as failure.
                if (status == 0 && statusSubCode == 200 && data != null) {
                    Log.d("ControlActivity", "Set AF surrcess !");

                } else {
                    Log.d("ControlActivity", "Set AF target fail!");
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        Log.d("ControlActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        setupUI();

        stopLiveView();

        updateSystemWindowStatus();

        updateCtrlBtnBackground();

        mAfRectFrame.forceDismissFrame();
        mConfiguration = getResources().getConfiguration();
        // Drops a pending delayed refresh so it cannot run against the layout rebuilt by setupUI.
        mHandler.removeCallbacks(mDelayRefreshUIRunnable);

        mMainActionStart = false;
        // A burst capture in progress is stopped on rotation. Otherwise the camera connection is
        // checked again.
        if (mStartBurstCapturing) {
            stopBurstCapture();
        } else {
            ensureCameraConnected();
        }

        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }

        hidePopMenuContainer(!mPopMenuShowing);
        hideMfBtnContainer(!mMfBtnContainerShowing);
        hideFocus2Container(!mFocus2ContainerShowing);

        // Picks one of four six-image guide sets, by orientation and by English or not. All four
        // sets must stay the same length, because the stored step index is reused.
        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_en,
                        R.drawable.guide_step_2_en,
                        R.drawable.guide_step_3_en,
                        R.drawable.guide_step_4_en,
                        R.drawable.guide_step_5_en,
                        R.drawable.guide_step_6_en
                };
            } else {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_cn,
                        R.drawable.guide_step_2_cn,
                        R.drawable.guide_step_3_cn,
                        R.drawable.guide_step_4_cn,
                        R.drawable.guide_step_5_cn,
                        R.drawable.guide_step_6_cn
                };
            }
        } else {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_en_land,
                        R.drawable.guide_step_2_en_land,
                        R.drawable.guide_step_3_en_land,
                        R.drawable.guide_step_4_en_land,
                        R.drawable.guide_step_5_en_land,
                        R.drawable.guide_step_6_en_land
                };
            } else {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_cn_land,
                        R.drawable.guide_step_2_cn_land,
                        R.drawable.guide_step_3_cn_land,
                        R.drawable.guide_step_4_cn_land,
                        R.drawable.guide_step_5_cn_land,
                        R.drawable.guide_step_6_cn_land
                };
            }
        }

        if (mGuideContainer != null) {
            // The tag must hold the current guide step as an Integer in 0..5. A null tag would
            // throw on unboxing. The image is reloaded because the array above was rebuilt for the
            // new orientation and language.
            int currentIndex = (int) mGuideContainer.getTag();
            mGuideIv.setImageResource(mFocus2AreaGuide[currentIndex]);
        }

        // Runs last, after the views are rebuilt and the popups are hidden, so the camera state is
        // drawn onto the new layout.
        syncCameraAllStatusAfterStreamSet();

    }

    private Handler mHandler = new Handler();

    private Handler mAudioHandler = new Handler();

    private Runnable mShowGridRunnable = new Runnable() {
        @Override
        public void run() {
            mAfRectFrame.showGrid(true);

        }
    };

    private Runnable mDelayRefreshUIRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the refresh while mIsExecuteClickMethod is set or while mStatusCameraMode is
            // 67.
            if (mIsExecuteClickMethod || mStatusCameraMode == 67) {
                return;
            }
            refreshUI();
        }
    };

    private TextView[] mRtmpSpeed;

    boolean rtmpStarted;

    /**
     * Byte counts from the previous speed tick, one slot per RTMP stream. There are three slots to
     * match the three status bits read in mUpdateRtmpUiRunnable.
     */
    private long[] last_bytes = new long[3];

    private Runnable mUpdateRtmpUiRunnable = new Runnable() {
        @Override
        public void run() {
            int stat = mSspVideoView.getRtmpStatus();
            for (int i = 0; i < 3; i++) {
                // Bit i of the status marks stream i as active. Only streams 0 to 2 are read, so
                // mRtmpSpeed needs at least three entries.
                if (((1<<i)&stat)>0) {
                    long current_bytes = mSspVideoView.getRtmpSendBytes(i);
                    long speed = current_bytes - last_bytes[i];
                    last_bytes[i] = current_bytes;
                    // The byte delta over one tick of about 1 s is turned into megabits per
                    // second. For example, 1,250,000 bytes gives 1250000 / 1000 / 1000 * 8 = 10.0
                    // Mbps.
                    float ss = 1f*speed/1000/1000*8;
                    mRtmpSpeed[i].setText( String.format("%.1f", ss)+" Mbps");
                }
            }
            // Reschedules itself every second. The chain ends only when removeCallbacks is called
            // in startRtmp once no stream is active.
            mHandler.postDelayed(mUpdateRtmpUiRunnable,1000);
        }
    };

    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc = new CustomLiveListDialog.VideoEncoderFunc() {
        @Override
        public int setVideoEncoderBitRate(int bitRate) {
            mSspVideoView.setVideoEncoderBitRate(bitRate);
            return 0;
        }
    };
    CustomLiveListDialog.RtmpLiveFunc mLiveFunc = new CustomLiveListDialog.RtmpLiveFunc() {
        @Override
        public int startRtmp(int id, String rtmpUrl, String username, boolean bStart, int debug) {
            // Resets the baseline so the first speed for this stream is measured from zero rather
            // than from the count of an earlier session.
            last_bytes[id] = 0;
            mSspVideoView.startRtmp(id,rtmpUrl,username,bStart);

            if(bStart) {
                mRtmpSpeed[id].setVisibility(View.VISIBLE);
                mRtmpSpeed[id].setText( "0.0 Mbps");
            } else {
                mRtmpSpeed[id].setText( "0.0 Mbps");
                mRtmpSpeed[id].setVisibility(View.INVISIBLE);

            }

            int stat = mSspVideoView.getRtmpStatus();
            // Any set status bit means some stream is still pushing. The speed timer stops and the
            // status icons return only when every stream has stopped and this call is not a start.
            if (stat>0 || bStart) {
                Log.i("ControlActivity", "startRtmp stat "+stat);
                // This guard keeps a single update chain running. A second chain would share
                // last_bytes with the first, so each would measure a shorter interval and show a
                // lower speed.
                if(!rtmpStarted) {
                    rtmpStarted = true;
                    mHandler.postDelayed(mUpdateRtmpUiRunnable,1000);
                }
                mImgWifi.setVisibility(View.INVISIBLE);
                mImgCard.setVisibility(View.INVISIBLE);
                mImgBattery.setVisibility(View.INVISIBLE);
                mTxtBattery.setVisibility(View.INVISIBLE);
                mTvTemp.setVisibility(View.INVISIBLE);
            } else {
                Log.i("ControlActivity", "startRtmp removeCallbacks stat "+stat);
                rtmpStarted = false;
                mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
                mImgWifi.setVisibility(View.VISIBLE);
                mTxtBattery.setVisibility(View.VISIBLE);
                mTvTemp.setVisibility(View.VISIBLE);
            }
            return 0;
        }
    };

    private Runnable mHideConfigSliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSettingPopupWindow != null) {
                mSettingPopupWindow.dismiss();
            }
        }
    };

    private Runnable mUpdateConfigSliderRunnable = new Runnable() {
        @Override
        public void run() {
            // The current value is sent only while the settings popup is showing.
            if (mCurrentConfig == null) return;

            if (!mSettingPopupWindow.isShowing()) return;

            mCameraController.setConfig(mCurrentConfig.mKey, mCurrentConfig.mCurrentValue, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });
        }
    };


    private View.OnTouchListener mLensZoomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            String action = null;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On press, the view tag names the zoom action. Release always sends "stop",
                    // and all other actions send nothing.
                    action = (String) v.getTag();
                    break;
                case MotionEvent.ACTION_UP:
                    action = "stop";
                    break;
                default:

                    break;
            }
            if (action != null && !action.equals("")) {
                setLensZoomAction(action);
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    };



    private View.OnClickListener mFocusMfOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = (String) v.getTag();
            mCameraController.setConfig("mf_drive", value, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });

        }
    };

    private View.OnClickListener mFocus2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String value = (String) v.getTag();
            if (value == null) return;
            Animation animationNarrow = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.focus_2_narrow);
            final Animation animationEnlarge = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.focus_2_enlarge);

            // The enlarge animation starts when the narrow one ends, on the same view, giving a
            // press-and-release effect.
            animationNarrow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (value.equals("FA")) {
                        mFocus2A.startAnimation(animationEnlarge);

                    } else {
                        mFocus2B.startAnimation(animationEnlarge);

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Any tag other than "FA" is treated as point B here and in the request below.
            if (value.equals("FA")) {
                mFocus2A.startAnimation(animationNarrow);
            } else {
                mFocus2B.startAnimation(animationNarrow);
            }

            Log.d("ControlActivity", "set focus A " + mFocus2APos + " B " + mFocus2BPos);
            // Sends the position stored by a long press. It is null if that point was never
            // stored.
            mCameraController.setConfig("lens_focus_pos", value.equals("FA") ? mFocus2APos : mFocus2BPos, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });
        }
    };

    private View.OnLongClickListener mFocus2LongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final String value = (String) v.getTag();
            if (value == null) return false;
            mCameraController.getConfig("lens_focus_pos", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {
                        CameraConfig config = (CameraConfig) data;
                        // Only the exact tags "FA" and "FB" store a position. The vibration still
                        // runs for any other tag.
                        if (value.equals("FA")) {
                            Log.d("ControlActivity", "FA pos stored");
                            mFocus2APos = config.mCurrentValue;
                        } else if (value.equals("FB")) {
                            Log.d("ControlActivity", "FB pos stored");
                            mFocus2BPos = config.mCurrentValue;

                        }

                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // A 100 ms vibration confirms that the current lens position was stored.
                        vibrator.vibrate(100);

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });
            // Returning true consumes the long press, so the click listener does not also fire and
            // move the lens.
            return true;
        }
    };




    private Runnable mFaceDetectTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEnableFaceDetectTimer) {
                mCameraController.getFaces(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        // The reply can arrive after the timer has been turned off. Checking again
                        // keeps stale faces from being drawn.
                        if (!mEnableFaceDetectTimer) return;
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            mAfRectFrame.setFaces((Rect[]) data);
                        } else {
                            // A failed request clears the face boxes instead of leaving old ones
                            // on screen.
                            mAfRectFrame.setFaces(null);
                        }
                    }
                });
                // Reposts every FACE_DETECT_INTERVAL (1000 ms) without waiting for the reply, so
                // requests can overlap if the camera answers slower than that. The loop ends at
                // the first tick that finds the flag cleared.
                mRootView.postDelayed(mFaceDetectTimerRunnable, FACE_DETECT_INTERVAL);
            }
        }
    };

    @Override
    public void onBackPressed() {
        Log.d("ControlActivity", "onBackPressed");
        super.onBackPressed();

        AppActiveUtils.onBackKeyPress(null);
    }

    Runnable mUpdateBuddyUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses non-short-circuit & on two booleans. Both sides are evaluated, with the same
            // result as &&.
            if (CameraController.cameraInfo.buddyConnected & !mActivityPause) {
                // The four reads are independent, and their replies can arrive in any order. Each
                // reply updates only its own views.
                mCameraController.getConfig("ev", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mSupportEv = !cameraConfig.mIsReadOnly;
                            mTvEv.setText("EV" + cameraConfig.mCurrentValue);
                            mTvEv.setEnabled(mSupportEv);
                        } else {
                            // On failure the EV text keeps its last value. Only the support flag
                            // is cleared.
                            mSupportEv = false;
                        }
                    }
                });

                mCameraController.getConfig("iris", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mSupportIris = !cameraConfig.mIsReadOnly;
                            Log.d("ControlActivity", "Iris config " + cameraConfig);
                            mTvFNumber.setText("F" + cameraConfig.mCurrentValue);
                            mTvFNumber.setEnabled(mSupportIris);
                        } else {
                            mSupportIris = false;
                            Log.d("ControlActivity", "iris read error");
                            // On failure the F-number shows "F--" instead of keeping a stale
                            // value.
                            mTvFNumber.setText("F--");
                        }
                    }
                });

                mCameraController.getConfig("iso", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mTvIso.setText("ISO" + cameraConfig.mCurrentValue);
                            mTvIso.setEnabled(!cameraConfig.mIsReadOnly);
                            // ISO has no support flag. Both views simply follow the read-only
                            // state.
                            mIsoView.setEnabled(!cameraConfig.mIsReadOnly);
                        }
                    }
                });

                mCameraController.getConfig("shutter_time", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mSupportShutterChange = !cameraConfig.mIsReadOnly;
                            mTvShutterTime.setEnabled(mSupportShutterChange);
                            mTvShutterTime.setText(cameraConfig.mCurrentValue);

                        }
                    }
                });

            }

        }
    };
}
