/*
 * Skin-smoothing and whitening screen that runs a native beauty SDK on the shared source bitmap.
 * initData takes the source from the CommonStatus singleton, and initView shows it in a GL display
 * and registers the SDK listener. Each onResume schedules the SDK initialisation one second later
 * on a worker thread behind a loading dialog. Releasing the slider stores its progress for the
 * current mode and starts smoothing or whitening on another thread; the SDK's onEnd callback
 * dismisses the dialog. Confirming writes either the SDK result or the untouched source back into
 * CommonStatus, and records a history step only when something was adjusted.
 */
package com.nordevik.eserials;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.seu.magicfilter.display.MagicImageDisplay;
import com.seu.magicfilter.utils.MagicSDK;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * 美颜磨皮页面
 */

public class IEToolsBeautyActivity extends IEBeautyBaseActivity {

    //美颜操作类型 磨皮
    private static final int BEAUTY_TYPE_SMOOTH = 1;
    //美颜操作类型 美白
    private static final int BEAUTY_TYPE_WHITEN = 2;
    //调节美颜程度的进度条
    private DiscreteSeekBar mSeekBar;
    //当前的显示的类型
    private int mBeautyType;
    /**
     * Bound to the looper of the thread that creates the activity, so worker threads post dialog
     * dismissal back to it.
     */
    private Handler mHandler = new Handler(Looper.myLooper());
    //后台处理的bitmap
    private Bitmap mResultBitmap;
    //显示美颜的前的bitmap
    private Bitmap mSrcBitmap;
    // 美颜磨皮cpp
    private MagicSDK mMagicSDK;
    //美颜磨皮的进度
    private int mSmoothProgress;
    //美白的进度
    private int mWhitenProgress;
    /**
     * Shared singleton used both to read the input bitmap and to return the result bitmap and
     * change flag.
     */
    private CommonStatus mCommonStatus;
    //当前图片编辑工具的key
    private int mCurrentImageEditKey;
    private GLSurfaceView mGlSurfaceView;
    private MagicImageDisplay mMagicImageDisplay;
    /**
     * Delay in milliseconds between onResume and the SDK initialisation.
     */
    private final static int DELAY_INIT_BEAUTY_LONG_TIME = 1000;

    @Override
    protected void onClickExitDialogCancel() {

    }

    /**
     * initView hides the compare button, so compare touches need no handling here.
     */
    @Override
    protected void onTopBarCompareTouchDown() {

    }

    @Override
    protected void onTopBarCompareTouchUp() {

    }


    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tools_ie_beauty);
    }

    @Override
    protected void initView() {
        setTopBarTitle(R.string.image_edit_tools_beauty);
        //隐藏顶部bar比较按钮
        setTopBarCompareVisible(false);
        //设置底部按钮 磨皮
        setBottomLeft2ImgRes(R.drawable.image_edit_beauty_smooth_status_list);
        setBottomLeft2TxvRes(R.string.image_edit_tools_beauty_smooth);
        //设置底部按钮 美白
        setBottomRight2ImgRes(R.drawable.image_edit_beauty_whiten_status_list);
        setBottomRight2TxvRes(R.string.image_edit_tools_beauty_whiten);

        //设置改变进度监听器
        mSeekBar = findViewById(R.id.seekBar);
        mSeekBar.setOnProgressChangeListener(mSeekChangeListener);
        mGlSurfaceView = findViewById(R.id.glsurfaceView);
        mMagicImageDisplay = new MagicImageDisplay(this, mGlSurfaceView);
        mMagicImageDisplay.setImageBitmap(mSrcBitmap);
        mMagicSDK = MagicSDK.getInstance();
        mMagicSDK.setMagicSDKListener(mMagicSDKListener);
        // The slider starts at the saved progress of the current mode; initData sets both
        // progresses to 0 and the mode to smoothing, so the first opening shows 0.
        if (mBeautyType == BEAUTY_TYPE_SMOOTH) {
            mSeekBar.setProgress(mSmoothProgress);
        } else {
            mSeekBar.setProgress(mWhitenProgress);
        }
    }

    @Override
    protected void initData() {
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
        //默认值
        mSmoothProgress = 0;
        mWhitenProgress = 0;
        //默认美颜方式为磨皮
        mBeautyType = BEAUTY_TYPE_SMOOTH;
        //从共享数据中获取进行图片编辑前的原图
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Button states are reset to the smoothing selection on every resume.
        setBottomLeft2ContainerEnable(false);
        setBottomRight2ContainerEnable(true);
        if (mMagicImageDisplay != null) {
            mMagicImageDisplay.onResume();
        }
        // Removing first keeps at most one pending initialisation if onResume runs again within
        // the delay.
        mHandler.removeCallbacks(mDelayInitBeautyRunnable);
        mHandler.postDelayed(mDelayInitBeautyRunnable, DELAY_INIT_BEAUTY_LONG_TIME);
    }


    @Override
    protected void onClickBottomLeft2() {
        // The disabled button marks the active mode; restoring the stored progress only moves the
        // bar, because processing in this class starts from onStopTrackingTouch.
        mBeautyType = BEAUTY_TYPE_SMOOTH;
        setBottomLeft2ContainerEnable(false);
        setBottomRight2ContainerEnable(true);
        mSeekBar.setProgress(mSmoothProgress);

    }

    @Override
    protected void onClickBottomRight2() {
        mBeautyType = BEAUTY_TYPE_WHITEN;
        setBottomLeft2ContainerEnable(true);
        setBottomRight2ContainerEnable(false);
        mSeekBar.setProgress(mWhitenProgress);
    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();
        Bitmap bitmap;
        // mAdjust is set when the slider is released; without it the source bitmap is returned
        // unchanged and no history step is added.
        if (mAdjust) {//有调整
            bitmap = mMagicSDK.getBitmap();
            OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
            //设置传递的值
            mCommonStatus.change = true;
        } else {//没有调整
            bitmap = mSrcBitmap;
            mCommonStatus.change = false;
        }
        mCommonStatus.vHandlerResBp = bitmap;
        finish();
    }

    @Override
    protected void onClickExitDialogConfirm() {
        // Same result handling as onClickBottomBarConfirm, reached from the exit dialog.
        showLoadingDialog();
        Bitmap bitmap;
        if (mAdjust) {//有调整
            bitmap = mMagicSDK.getBitmap();
            OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
            //设置传递的值
            mCommonStatus.change = true;
        } else {//没有调整
            bitmap = mSrcBitmap;
            mCommonStatus.change = false;
        }
        mCommonStatus.vHandlerResBp = bitmap;
        //退出
        finish();
    }

    private Runnable mDismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dismissLoadingDialog();
        }
    };

    private void setUpData() {
        // The dialog stays up until initMagicBeauty returns on the worker thread; dismissal is
        // posted to mHandler so it runs on the handler's thread.
        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //初始化美颜
                mMagicSDK.initMagicBeauty();
                mHandler.removeCallbacks(mDismissDialogRunnable);
                mHandler.post(mDismissDialogRunnable);
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMagicImageDisplay != null) {
            mMagicImageDisplay.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending initialisation first keeps setUpData from running after
        // uninitMagicBeauty is called here.
        mHandler.removeCallbacks(mDelayInitBeautyRunnable);
        mMagicSDK.uninitMagicBeauty();
        if (mMagicImageDisplay != null) {
            mMagicImageDisplay.onDestroy();
        }
        super.onDestroy();
    }

    private Runnable mDelayInitBeautyRunnable = new Runnable() {
        @Override
        public void run() {
            setUpData();
        }
    };

    private MagicSDK.MagicSDKListener mMagicSDKListener = new MagicSDK.MagicSDKListener() {
        @Override
        public void onEnd() {
            // Posting through mHandler makes the dismissal run on the handler's thread, whichever
            // thread calls onEnd.
            mHandler.removeCallbacks(mDismissDialogRunnable);
            mHandler.post(mDismissDialogRunnable);
        }
    };

    private DiscreteSeekBar.OnProgressChangeListener mSeekChangeListener = new DiscreteSeekBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final DiscreteSeekBar seekBar) {
            showLoadingDialog();
            // Marks the image as changed before processing starts, so cancel and confirm treat it
            // as adjusted.
            mAdjust = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mBeautyType == BEAUTY_TYPE_SMOOTH) {
                        //对磨皮进行处理
                        mSmoothProgress = seekBar.getProgress();
                        // Smoothing level is progress/10 clamped to 0..10: progress 45 gives 4.5,
                        // and 150 gives 10.
                        float realLevel = Math.min(10.0f, Math.max(0.0f, mSmoothProgress / 10.0F));
                        mMagicSDK.onStartSkinSmooth(realLevel);
                    } else {
                        //对美白进行处理
                        mWhitenProgress = seekBar.getProgress();
                        // Whitening level is progress/20 clamped to 1..5: progress 10 gives 1
                        // (raised from 0.5), 60 gives 3, and 100 gives 5.
                        float realLevel = Math.min(5.0f, Math.max(1.0f, mWhitenProgress / 20.0F));
                        mMagicSDK.onStartWhiteSkin(realLevel);
                    }
                }
            }).start();
        }
    };
}
