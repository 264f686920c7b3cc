/*
 * Drives the monitor's settings overlay: a compact bar of toggles and a detail panel of tabbed
 * sub-settings, whose clicks, seek bars and switches feed a TexureViewListener that applies LUTs,
 * mirroring, anamorphic scale, assist tools, SSP and statistics overlays. The constructor finds
 * the views and runs the init methods so that the detail tabs exist before the LUT, scale, peak,
 * zebra, camera and mono panels search inside them, then clears the current LUT slot. Choices such
 * as LUT slot paths, LUT strength, zebra and peak levels and colours are stored through
 * EagleSharedReference. The per-tool argument rows in mAssitArgs are sent whenever the matching
 * tool button is active. The listener is attached afterwards through setAssistToolListener, which
 * replays the LUT state, while handleSlide, dismissDetail and hideSettingDetailBar move between
 * the hidden, bar and detail states.
 */
package com.solsara;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.Slide;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;
import com.solsara.pip.usb.util.PackageUtil;

import java.util.ArrayList;

public class MonitorSettingsUICtrl {


    public static String TAG = "MonitorSettingsUICtrl";

    private AppCompatActivity mActivity;

    private View mSettingBar, mSettingBarDetail;
    private View mSettingBtn;

    /**
     * Mirror modes passed to setMirrorState; the three non-zero values are also stored as tags on
     * the mirror labels, and MIRROR_NONE is sent when the active label is toggled off.
     */
    public static int MIRROR_NONE = 0;
    public static int MIRROR_HORIZONAL = 1;
    public static int MIRROR_VERTICAL = 2;
    public static int MIRROR_BOTH = 3;

    /**
     * Callback into the video surface; changes made here reach the picture only through these
     * calls. Only updateLutIconStatus checks the listener for null, so it must be attached via
     * setAssistToolListener before the user touches the other controls.
     */
    public static interface TexureViewListener {
        /**
         * Called from updateLutIconStatus with the stored path of the current slot, or with enable
         * false and an empty path; ltuPercent is one minus the stored LUT slider value over 100.
         */
        void setLut(boolean enable, String path, float ltuPercent);

        void setMirrorState(int mode);

        /**
         * tool is an AssistToolStatus value and args is that tool's row of mAssitArgs; OFF with
         * null args is sent when the active tool button is toggled off.
         */
        void setAssistToolStatus(int tool, int[] args);

        /**
         * isH is true for the H entries of SCALE_VALUES, and dir carries the factor parsed from
         * that entry, e.g. 1.33 for "H 1.33x".
         */
        void setScale(boolean isH, float dir);

        void setSspStatus(boolean enable);

        /**
         * type is 0 for histogram, 1 for parade and 2 for waveform; enable false is always sent
         * with type 0.
         */
        void setHistStatus(boolean enable, int type);
    }

    /**
     * Tool ids that double as row indexes into mAssitArgs and as tags on the assist buttons; OFF
     * is only sent to turn the active tool off, never used as a row index here.
     */
    public static class AssistToolStatus {
        public static final int OFF = 0;
        public static final int FALSE_COLOR = 1;
        public static final int ZEBRA = 2;
        public static final int PEAK = 3;
        public static final int MONO = 4;
    }

    /**
     * Returns from the detail panel to the bar only when the detail panel is showing and the bar
     * is not; in any other state it does nothing.
     */
    public void dismissDetail() {
        if (mSettingBar.getVisibility() != View.VISIBLE &&
                mSettingBarDetail.getVisibility() == View.VISIBLE) {
            mSettingBar.setVisibility(View.VISIBLE);
            mSettingBarDetail.setVisibility(View.GONE);
        }
    }

    private View mFalseClorBtn, mPeakBtn, mZebraBtn, mMonoBtn;
    /**
     * One row of four ints per AssistToolStatus value, handed to the listener as that tool's
     * arguments. Zebra uses columns 1 and 2 for its low and high levels with 0 and 100 around
     * them, peak uses column 1 for colour and 2 for threshold, mono uses column 0 for colour;
     * other cells stay zero as far as this class goes.
     */
    int[][] mAssitArgs = new int[5][4];

    private CustomFocusView mCustomFocusView;
    /**
     * Makes the four assist buttons mutually exclusive: the new state is read before all buttons
     * are cleared, so tapping the active button turns every tool off while tapping another one
     * switches to it.
     */
    View.OnClickListener mAssitBtnClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View views[] = {mFalseClorBtn, mPeakBtn, mZebraBtn, mMonoBtn};
            boolean enable = !view.isActivated();

            for (int i = 0; i < views.length; i++) {
                views[i].setActivated(false);
            }

            // need to finish setting for this tool, then enable this tool
            view.setActivated(enable);
            // The tag set in initSettingBarAssit selects both the tool id and its argument row;
            // the false-colour bar is shown only while the false-colour tool is on.
            if (enable) {
                Integer tool = (Integer) view.getTag();
                mTexureViewListener.setAssistToolStatus(tool, mAssitArgs[tool]);
                if (view.getId() == mFalseClorBtn.getId()) {
                    mFalseColorBar.setVisibility(View.VISIBLE);
                } else {
                    mFalseColorBar.setVisibility(View.GONE);
                }
            } else {
                mTexureViewListener.setAssistToolStatus(AssistToolStatus.OFF, null);
                mFalseColorBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Toggles SSP on each tap and forwards the new state; unlike the assist and statistics buttons
     * it does not affect any other button.
     */
    View.OnClickListener mSspBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            boolean enable = !view.isActivated();
            view.setActivated(enable);
            mTexureViewListener.setSspStatus(enable);
        }
    };

    private ImageView mLutBtn;


    //////////////////////////////////////////////////////////////////////////////
    // initial assistant statistics
    //////////////////////////////////////////////////////////////////////////////
    private View mParadeBtn;
    private View mWaveFormBtn;
    private View mHistgramBtn;


    private View mNetworkBtn;
    View.OnClickListener mNetworkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };


    TexureViewListener mTexureViewListener;

    private View mTitleLut, mTitleGrid, mTitleScale, mTitlePeak, mTitleZebra, mTitleMono, mTitleCamera;
    private View mSubLut, mSubGrid, mSubScale, mSubPeak, mSubZebra, mSubMono, mSubCamera;
    /**
     * Selects a detail tab: clears every title's highlight, hides every sub-panel, then highlights
     * the tapped title and shows only the panel whose title id matched.
     */
    private View.OnClickListener mTitleClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View all_title[] = {mTitleGrid, mTitleLut, mTitleScale, mTitlePeak, mTitleZebra,
                    mTitleCamera, mTitleMono};
            for (int i = 0; i < all_title.length; i++) {
                View titleView = all_title[i];
                View subLayout = (View) view.getTag();
                subLayout.setVisibility(View.GONE);
                titleView.setBackgroundColor(Color.TRANSPARENT);
            }
            view.setBackgroundColor(0xFF555555);

            mSubGrid.setVisibility(View.GONE);
            mSubLut.setVisibility(View.GONE);
            mSubScale.setVisibility(View.GONE);

            mSubPeak.setVisibility(View.GONE);
            mSubZebra.setVisibility(View.GONE);
            mSubCamera.setVisibility(View.GONE);
            mSubMono.setVisibility(View.GONE);

            if (view.getId() == mTitleLut.getId()) {
                mSubLut.setVisibility(View.VISIBLE);
            } else if (view.getId() == mTitleGrid.getId()) {
                mSubGrid.setVisibility(View.VISIBLE);
            } else if (view.getId() == mTitleScale.getId()) {
                mSubScale.setVisibility(View.VISIBLE);
            } else if (view.getId() == mTitlePeak.getId()) {
                mSubPeak.setVisibility(View.VISIBLE);
            } else if (view.getId() == mTitleZebra.getId()) {
                mSubZebra.setVisibility(View.VISIBLE);
            } else if (view.getId() == mTitleCamera.getId()) {
                mSubCamera.setVisibility(View.VISIBLE);
            } else if (view.getId() == mTitleMono.getId()) {
                mSubMono.setVisibility(View.VISIBLE);
            }
        }
    };
    private View mFalseColorBar;

    /**
     * Six LUT slots; the three resource arrays below are indexed by slot 0 to 5 and give the
     * thumbnail for a slot with a file, without a file, and when it is the current slot.
     */
    static int LUT_SIZE = 6;
    ImageView[] mLutImg = new ImageView[LUT_SIZE];

    int[] LUT_ResourceId = new int[]{R.drawable.lut1, R.drawable.lut2, R.drawable.lut3,
            R.drawable.lut4, R.drawable.lut5, R.drawable.lut6};

    int[] LUT_no_file_ResourceId = new int[]{R.drawable.lut1_no_file, R.drawable.lut2_no_file, R.drawable.lut3_no_file,
            R.drawable.lut4_no_file, R.drawable.lut5_no_file, R.drawable.lut6_no_file};

    int[] LUT_selected_ResourceId = new int[]{R.drawable.lut1_select, R.drawable.lut2_select, R.drawable.lut3_select,
            R.drawable.lut4_select, R.drawable.lut5_select, R.drawable.lut6_select};
    /**
     * The current slot is kept in preferences as a 1-based position where 0 means no LUT, so slot
     * index pos is stored as pos + 1; e.g. tapping the third thumbnail gives pos 2 and stores 3.
     */
    View.OnClickListener mLutClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // pos stays 0 if the tapped view matches no thumbnail id.
            int pos = 0;
            for (int i = 0; i < LUT_SIZE; i++) {
                if (view.getId() == mLutImg[i].getId()) {
                    pos = i;
                }
            }

            int curPos = EagleSharedReference.getSharedReference(mActivity).
                    getAppSharePreferenceInt(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS);

            // click same to pervious one, need unselect the lut on view.
            if ((pos + 1) == curPos) {
                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS, 0);
                // update the icon for surface
                updateLutIconStatus();
            } else {
                // Each slot's file path is stored under the path key with the slot index appended;
                // an empty string marks a slot with no file, which sends the tap to the file
                // chooser instead.
                String filePathKey = EagleSharedReference.REF_KEY_LUT_STORE_POS_PATH + pos;
                String lutFilePath = EagleSharedReference.getSharedReference(mActivity).
                        getAppSharePreferenceString(filePathKey);
                // if this pos already has file, set to current and notify update lut icon
                if (lutFilePath.length() > 0) {
                    EagleSharedReference.getSharedReference(mActivity).
                            setAppSharePreference(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS, pos + 1);
                    updateLutIconStatus();
                } else {
                    // otherwise, choice file from phone
                    popLutChoiceWindow(pos);
                }
            }
        }
    };


    /**
     * A long press always opens the chooser for the slot, even when it already has a file, so a
     * stored LUT can be replaced; returning true consumes the press so the tap listener does not
     * also run.
     */
    View.OnLongClickListener mLutLongClk = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int pos = 0;
            for (int i = 0; i < LUT_SIZE; i++) {
                if (view.getId() == mLutImg[i].getId()) {
                    pos = i;
                }
            }

            popLutChoiceWindow(pos);

            return true;
        }
    };

    /**
     * Only one chooser popup exists at a time; getOptionPopupWindow dismisses the previous one
     * before building a new one.
     */
    PopupWindow mSettingPopupWindow;

    /**
     * Parade, waveform and histogram share mStatistBtnClick, which tells them apart by view id.
     */
    void initSettingBarStastics() {
        mParadeBtn = mSettingBar.findViewById(R.id.toggle_parade);
        mWaveFormBtn = mSettingBar.findViewById(R.id.toggle_waveform);
        mHistgramBtn = mSettingBar.findViewById(R.id.toggle_histogram);
        mParadeBtn.setOnClickListener(mStatistBtnClick);
        mWaveFormBtn.setOnClickListener(mStatistBtnClick);
        mHistgramBtn.setOnClickListener(mStatistBtnClick);
    }

    void initSettingBarSSP() {
        mSspBtn = mSettingBar.findViewById(R.id.toggle_ssp);
        mSspBtn.setOnClickListener(mSspBtnClick);
    }

    /**
     * Re-sends a tool's argument row only while its button is active, so slider and colour changes
     * made with the tool off are kept in mAssitArgs and take effect when the tool is next switched
     * on.
     */
    public void updateAssistToolArgs(View v) {
        if (v.isActivated()) {
            Integer tool = (Integer) v.getTag();
            mTexureViewListener.setAssistToolStatus(tool, mAssitArgs[tool]);
        }
    }


    /**
     * Tags carry the AssistToolStatus id that mAssitBtnClk uses as both tool id and row index; all
     * four buttons share that one listener.
     */
    void initSettingBarAssit() {
        mMonoBtn = mSettingBar.findViewById(R.id.toggle_mono);
        mFalseClorBtn = mSettingBar.findViewById(R.id.toggle_falsecolor);
        mPeakBtn = mSettingBar.findViewById(R.id.toggle_peak);
        mZebraBtn = mSettingBar.findViewById(R.id.toggle_zebra);
        mMonoBtn.setOnClickListener(mAssitBtnClk);
        mPeakBtn.setOnClickListener(mAssitBtnClk);
        mFalseClorBtn.setOnClickListener(mAssitBtnClk);
        mZebraBtn.setOnClickListener(mAssitBtnClk);
        mFalseClorBtn.setTag(AssistToolStatus.FALSE_COLOR);
        mPeakBtn.setTag(AssistToolStatus.PEAK);
        mZebraBtn.setTag(AssistToolStatus.ZEBRA);
        mMonoBtn.setTag(AssistToolStatus.MONO);
    }

    void initSettingBarNetwork() {
        mNetworkBtn = mSettingBar.findViewById(R.id.monitor_bar_more_action);
        mNetworkBtn.setOnClickListener(mNetworkClick);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button also gives up its space in the bar.
     */
    public void enableNetworkDlg(boolean enable) {
        if (enable) {
            mNetworkBtn.setVisibility(View.VISIBLE);
        } else {
            mNetworkBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the seven title and panel pairs, each title carrying its panel as tag; the frame title
     * starts highlighted, and this method sets no panel visibility, which only changes when a
     * title is tapped.
     */
    void initSettingBarDetail() {
        mTitleLut = mSettingBarDetail.findViewById(R.id.detail_lut_setting);
        mTitleGrid = mSettingBarDetail.findViewById(R.id.detail_frame_setting);
        mTitleScale = mSettingBarDetail.findViewById(R.id.detail_anamophic_setting);

        mTitlePeak = mSettingBarDetail.findViewById(R.id.detail_peak_setting);
        mTitleZebra = mSettingBarDetail.findViewById(R.id.detail_zebra_setting);
        mTitleCamera = mSettingBarDetail.findViewById(R.id.detail_camera_setting);
        mTitleMono = mSettingBarDetail.findViewById(R.id.detail_mono_setting);

        mSubGrid = mSettingBarDetail.findViewById(R.id.subsetting_frame);
        mSubLut = mSettingBarDetail.findViewById(R.id.subsetting_lut);
        mSubScale = mSettingBarDetail.findViewById(R.id.subsetting_anamophic);

        mSubPeak = mSettingBarDetail.findViewById(R.id.subsetting_peak);
        mSubZebra = mSettingBarDetail.findViewById(R.id.subsetting_zebra);
        mSubCamera = mSettingBarDetail.findViewById(R.id.subsetting_camera);
        mSubMono = mSettingBarDetail.findViewById(R.id.subsetting_mono);

        mTitleLut.setTag(mSubLut);
        mTitleGrid.setTag(mSubGrid);
        mTitleScale.setTag(mSubScale);
        mTitlePeak.setTag(mSubPeak);
        mTitleZebra.setTag(mSubZebra);
        mTitleCamera.setTag(mSubCamera);
        mTitleMono.setTag(mSubMono);

        mTitleLut.setOnClickListener(mTitleClk);
        mTitleGrid.setOnClickListener(mTitleClk);
        mTitleScale.setOnClickListener(mTitleClk);
        mTitleZebra.setOnClickListener(mTitleClk);
        mTitlePeak.setOnClickListener(mTitleClk);
        mTitleCamera.setOnClickListener(mTitleClk);
        mTitleMono.setOnClickListener(mTitleClk);

        mTitleGrid.setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Redraws all six thumbnails from the stored paths, then marks the current slot and pushes the
     * LUT state to the listener. Taps, the bar toggle, the strength slider and the chooser all
     * change preferences first and then call this to apply them.
     */
    void updateLutIconStatus() {
        for (int i = 0; i < LUT_SIZE; i++) {

            String filePathKey = EagleSharedReference.REF_KEY_LUT_STORE_POS_PATH + i;
            String lutPath = EagleSharedReference.getSharedReference(mActivity).
                    getAppSharePreferenceString(filePathKey);

            if (lutPath.length() > 0) {
                mLutImg[i].setImageResource(LUT_ResourceId[i]);
            } else {
                mLutImg[i].setImageResource(LUT_no_file_ResourceId[i]);
            }
        }

        int initValue = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_LUT_PERCENT);
        // The stored strength is inverted: a slider value of 30 gives 1 - 30/100 = 0.7, and 0
        // gives 1.0.
        float realPercent = 1.0f - (float) initValue / 100;

        // if current working lut file, set the icon
        int curPos = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS);
        // The stored position is 1-based with 0 meaning none, so 0 gives -1 and fails the range
        // check; a stored value above 6 is treated as none as well.
        int adjustPos = curPos - 1;
        if (adjustPos >= 0 && adjustPos < LUT_SIZE) {
            String filePathKey2 = EagleSharedReference.REF_KEY_LUT_STORE_POS_PATH + adjustPos;
            String lutPath2 = EagleSharedReference.getSharedReference(mActivity).
                    getAppSharePreferenceString(filePathKey2);
            // The selected icon is drawn only when the slot has a file, but the bar button is
            // activated and setLut(true) is sent for any in-range position, with whatever path is
            // stored.
            if (lutPath2.length() > 0) {
                mLutImg[adjustPos].setImageResource(LUT_selected_ResourceId[adjustPos]);
            }

            mLutBtn.setActivated(true);
            if (mTexureViewListener != null) {
                mTexureViewListener.setLut(true, lutPath2, realPercent);
            }
        } else {
            mLutBtn.setActivated(false);
            if (mTexureViewListener != null) {
                mTexureViewListener.setLut(false, "", realPercent);
            }
        }
    }

    /**
     * The bar's LUT button toggles the current slot: with one active it is saved as the last
     * position and cleared; with none it restores the last one; with no history it opens the
     * detail panel on the LUT tab so a file can be chosen.
     */
    void initSettingBarDetailLut() {
        mLutBtn = mSettingBar.findViewById(R.id.toggle_lut);
        mLutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int curPos = EagleSharedReference.getSharedReference(mActivity).
                        getAppSharePreferenceInt(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS);

                // make the history back up, and clear the current one
                if (curPos > 0) {
                    EagleSharedReference.getSharedReference(mActivity).
                            setAppSharePreference(EagleSharedReference.REF_KEY_LUT_STORE_LAST_POS, curPos);
                    EagleSharedReference.getSharedReference(mActivity).
                            setAppSharePreference(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS, 0);
                    updateLutIconStatus();
                } else {
                    int lastPos = EagleSharedReference.getSharedReference(mActivity).
                            getAppSharePreferenceInt(EagleSharedReference.REF_KEY_LUT_STORE_LAST_POS);
                    if (lastPos > 0) {
                        EagleSharedReference.getSharedReference(mActivity).
                                setAppSharePreference(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS, lastPos);
                        updateLutIconStatus();
                    } else {
                        // Switches to the detail panel and simulates a tap on the LUT title so
                        // mTitleClk highlights it and shows the LUT sub-panel.
                        mSettingBar.setVisibility(View.GONE);
                        mSettingBarDetail.setVisibility(View.VISIBLE);
                        mTitleLut.performClick();
                    }
                }
            }
        });

        // The thumbnail order here defines slot indexes 0 to 5, used for preference keys and for
        // the three resource arrays.
        mLutImg[0] = mSubLut.findViewById(R.id.detail_lut1);
        mLutImg[1] = mSubLut.findViewById(R.id.detail_lut2);
        mLutImg[2] = mSubLut.findViewById(R.id.detail_lut3);
        mLutImg[3] = mSubLut.findViewById(R.id.detail_lut4);
        mLutImg[4] = mSubLut.findViewById(R.id.detail_lut5);
        mLutImg[5] = mSubLut.findViewById(R.id.detail_lut6);

        for (int i = 0; i < LUT_SIZE; i++) {
            mLutImg[i].setOnClickListener(mLutClk);
            mLutImg[i].setOnLongClickListener(mLutLongClk);
        }

        // The import button only tells the user where to place LUT files; it reads or copies
        // nothing itself.
        importLut = mSubLut.findViewById(R.id.detail_lut_import);
        importLut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String lutPath = "/ZCamera/lut";
                int sdk = Build.VERSION.SDK_INT;
                // On SDK levels above 29 the message names the app's external files directory with
                // //lut appended, otherwise the fixed /ZCamera/lut path.
                if (sdk > 29) {
                    lutPath = mActivity.getExternalFilesDir(null).getAbsolutePath() + "//lut";
                    Log.i("Util", "lut path " + lutPath);
                }

                String msg = mActivity.getResources().getString(R.string.import_luts_added) + lutPath;
                new MaterialAlertDialogBuilder(mActivity)
                        .setMessage(msg)
                        .show();
            }
        });

        // The slider starts from the stored strength; each change is saved and re-applied through
        // updateLutIconStatus, so the listener receives every step of a drag.
        mLutPeek = mSubLut.findViewById(R.id.detail_lut_per);
        int initValue = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_LUT_PERCENT);
        mLutPeek.setProgress(initValue);
        mLutPeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_LUT_PERCENT, progress);
                // refresh the status
                updateLutIconStatus();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // update the state
        updateLutIconStatus();
    }

    /**
     * Attaching the listener immediately replays the LUT state, since updateLutIconStatus skipped
     * the callback while the listener was still null during construction; other tool states are
     * not replayed here.
     */
    public void setAssistToolListener(TexureViewListener listener) {
        mTexureViewListener = listener;

        // notify lut initial information
        updateLutIconStatus();
    }

    /**
     * Hides only the camera tab title; its sub-panel keeps whatever visibility mTitleClk last gave
     * it.
     */
    public void hideCameraSetting() {
        mTitleCamera.setVisibility(View.GONE);
    }

    /**
     * Opens a list of LUT files below thumbnail pos; picking one stores the full path for that
     * slot and refreshes the icons, but does not make the slot current.
     */
    private void popLutChoiceWindow(int pos) {
        ArrayList<String> lutFileList = Utils.getLutFileList(mActivity);
        // A null list from Utils.getLutFileList only shows a message naming the LUT folder, picked
        // by SDK level in the same way as the import button.
        if (lutFileList == null) {
            String lutPath = "/ZCamera/lut";
            int sdk = Build.VERSION.SDK_INT;
            if (sdk > 29) {
                lutPath = mActivity.getExternalFilesDir(null).getAbsolutePath() + "//lut";
                Log.i("Util", "lut path " + lutPath);
            }

            String msg = mActivity.getResources().getString(R.string.no_luts_in_phone_path_added) + lutPath;
            new MaterialAlertDialogBuilder(mActivity)
                    .setMessage(msg)
                    .show();

            return;
        }

        mSettingPopupWindow = getOptionPopupWindow();

        // Sizes come from the system display metrics: in portrait a 1080 by 2340 screen gives 360
        // by 936, and the landscape branch swaps the axes, so landscape metrics of 2340 by 1080
        // also give 360 by 936.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        //set size of popwindon
        int configOrientation = mActivity.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == configOrientation) {
            mSettingPopupWindow.setWidth(width / 3);
            mSettingPopupWindow.setHeight(height * 2 / 5);
        } else {
            mSettingPopupWindow.setWidth(height / 3);
            mSettingPopupWindow.setHeight(width * 2 / 5);
        }

        View contentView = View.inflate(mActivity, R.layout.pop_simple_list, null);

        ListView listView = contentView.findViewById(R.id.pop_list);

        // Rows show the bare file names from the list; the full path is rebuilt from the LUT
        // directory when a row is picked.
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(mActivity,
                R.layout.pop_list_simple_item, R.id.text1, lutFileList);
        listView.setAdapter(itemsAdapter);
        listView.setFocusable(false);
        listView.setClickable(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mSettingPopupWindow.setContentView(contentView);


        String filePathKey = EagleSharedReference.REF_KEY_LUT_STORE_POS_PATH + pos;
        String lutFilePath = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceString(filePathKey);
        Log.i(TAG, "current path for " + pos + " " + lutFilePath);

        // Finds the slot's current file in the list by a suffix match on the stored path, taking
        // the first hit, and checks that row; -1 leaves no row marked.
        int currentPos = -1;
        for (int i = 0; i < lutFileList.size(); i++) {
            if (lutFilePath.endsWith(lutFileList.get(i))) {
                Log.i(TAG, "current pos in lut list " + i);
                currentPos = i;
                break;
            }
        }
        if (currentPos >= 0 && currentPos < lutFileList.size()) {
            listView.setSelection(currentPos);
            listView.setItemChecked(currentPos, true);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored path is the LUT directory plus // plus the chosen name, which the
                // suffix match above finds again when the chooser reopens.
                String choicedFile = Utils.getLutFileDir(mActivity) + "//" + itemsAdapter.getItem(position);
                mSettingPopupWindow.dismiss();
                String filePathKey = EagleSharedReference.REF_KEY_LUT_STORE_POS_PATH + pos;
                Log.i(TAG, "set lut for: " + filePathKey);
                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreferenceString(filePathKey, choicedFile);
                updateLutIconStatus();
            }
        });

        mSettingPopupWindow.showAsDropDown(mLutImg[pos], Gravity.BOTTOM, 0, mLutImg[pos].getHeight());
    }

    /**
     * Rebuilds the frame overlay from the button states: the active ratio's string id or the
     * switch-off id when none is active, a line colour defaulting to white, the grid toggle, and
     * the centre mark, which uses the same colour. The stream size is fixed at 1920 by 1080 and
     * the overlay is made visible on every call.
     */
    private void updateAssitFrameLines() {
        // update the frame ratio & line color
        mCustomFocusView.setStreamSize(1920, 1080);
        mCustomFocusView.setVisibility(View.VISIBLE);

        int frameRatio = 0;
        if (mRatio241.isActivated()) {
            frameRatio = R.string.scale_241;
        } else if (mRatio2351.isActivated()) {
            frameRatio = R.string.scale_2351;
        } else if (mRatio191.isActivated()) {
            frameRatio = R.string.scale_191;
        } else if (mRatio43.isActivated()) {
            frameRatio = R.string.scale_43;
        }
        frameRatio = frameRatio == 0 ? R.string.setting_switch_off : frameRatio;

        int lineColor = Color.WHITE;
        if (mFrameColorRed.isActivated()) {
            lineColor = Color.RED;
        } else if (mFrameColorGreen.isActivated()) {
            lineColor = Color.GREEN;
        } else if (mFrameColorBlue.isActivated()) {
            lineColor = Color.BLUE;
        } else if (mFrameColorOrange.isActivated()) {
            lineColor = Color.YELLOW;
        } else if (mFrameColorWhite.isActivated()) {
            lineColor = Color.WHITE;
        }

        mCustomFocusView.setFrameLineAttr(frameRatio, lineColor);
        mCustomFocusView.setGridVisibility(mGrid.isActivated());
        mCustomFocusView.setCenterMaskAttr(mCenterMark.isActivated(), lineColor);
    }

    /**
     * Plain on/off toggle for the grid and centre mark; the activated state is itself the setting,
     * read back by updateAssitFrameLines.
     */
    private View.OnClickListener mClickActivate = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setActivated(!view.isActivated());
            // update the camera frame
            updateAssitFrameLines();
        }
    };

    /**
     * Ratio labels are exclusive toggles: all are reset to inactive white, then the tapped one
     * takes the inverted state and turns red if now active, so tapping the active ratio removes
     * the frame lines.
     */
    private View.OnClickListener mClickTextColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof TextView) {
                boolean enable = !view.isActivated();

                TextView texts[] = {mRatio241, mRatio2351, mRatio191, mRatio43};
                for (int i = 0; i < texts.length; i++) {
                    TextView textView = texts[i];
                    textView.setActivated(false);
                    textView.setTextColor(Color.WHITE);
                }

                view.setActivated(enable);
                if (view.isActivated()) {
                    ((TextView) view).setTextColor(Color.RED);
                }
            }

            // update the camera frame
            updateAssitFrameLines();
        }
    };

    /**
     * Exactly one frame colour stays active: tapping any swatch, even the active one, leaves it
     * selected, and white is activated at init.
     */
    private View.OnClickListener mClickFrameColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView views[] = {mFrameColorRed, mFrameColorGreen, mFrameColorBlue,
                    mFrameColorOrange, mFrameColorWhite};

            for (int i = 0; i < views.length; i++) {
                views[i].setActivated(false);
            }

            view.setActivated(true);

            // update the camera frame
            updateAssitFrameLines();
        }
    };

    /**
     * Mirror labels work like the ratio labels; the active label's tag becomes the mirror mode,
     * and clearing it sends MIRROR_NONE.
     */
    View.OnClickListener mMirrorClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView texts[] = {mHorizonalMirror, mVerticalMirror, mBothMirror};
            boolean enable = !view.isActivated();
            for (int i = 0; i < texts.length; i++) {
                TextView textView = texts[i];
                textView.setActivated(false);
                textView.setTextColor(Color.WHITE);
            }

            view.setActivated(enable);
            if (view.isActivated()) {
                ((TextView) view).setTextColor(Color.RED);

                Integer mode = (Integer) view.getTag();
                mTexureViewListener.setMirrorState(mode);
            } else {
                mTexureViewListener.setMirrorState(MIRROR_NONE);
            }
        }
    };

    /**
     * Ten scale steps, five horizontal then five vertical; the text from index 2 up to the
     * trailing x is the numeric factor.
     */
    String SCALE_VALUES[] = new String[]{"H 1.0x", "H 1.33x", "H 1.5x", "H 1.8x", "H 2.0x",
            "V 1.0x", "V 1.33x", "V 1.5x", "V 1.8x", "V 2.0x"};

    private TextView mHorizonalMirror, mVerticalMirror, mBothMirror;
    private View mScaleLeftArrow;
    private View mScaleRightArrow;
    private TextView mScaleTxt;
    /**
     * Index into SCALE_VALUES; it is not saved, so each controller starts at the first entry.
     */
    private int mCurrentScaleIdx = 0;
    View.OnClickListener mArrowClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == mScaleRightArrow.getId()) {
                // The right arrow steps forward with wraparound, so from 9 (V 2.0x) it goes back
                // to 0.
                mCurrentScaleIdx = (mCurrentScaleIdx + 1) % SCALE_VALUES.length;
            } else if (view.getId() == mScaleLeftArrow.getId()) {
                // Java's % keeps the sign of the left operand, so from 0 the left arrow gives -1,
                // which the next lines lift to 9.
                mCurrentScaleIdx = (mCurrentScaleIdx - 1) % SCALE_VALUES.length;
                if (mCurrentScaleIdx < 0) {
                    mCurrentScaleIdx += SCALE_VALUES.length;
                }
            }

            mScaleTxt.setText(SCALE_VALUES[mCurrentScaleIdx]);

            // For "V 1.33x" the substring is "1.33"; the leading H or V decides the direction
            // flag.
            String floatString = SCALE_VALUES[mCurrentScaleIdx].substring(2, SCALE_VALUES[mCurrentScaleIdx].length() - 1);
            mTexureViewListener.setScale(SCALE_VALUES[mCurrentScaleIdx].startsWith("H"), Float.valueOf(floatString));
        }
    };
    private ImageView mCenterMark;
    private ImageView mGrid;
    private TextView mRatio191;
    private TextView mRatio2351;
    private TextView mRatio241;
    private TextView mRatio43;
    private ImageView mFrameColorRed, mFrameColorGreen, mFrameColorBlue, mFrameColorOrange, mFrameColorWhite;

    /**
     * Exclusive toggle across parade, waveform and histogram, read the same way as the assist
     * buttons, so only one statistics overlay type is sent at a time.
     */
    private View.OnClickListener mStatistBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View views[] = {mWaveFormBtn, mHistgramBtn, mParadeBtn};

            boolean enable = !view.isActivated();
            for (int i = 0; i < views.length; i++) {
                views[i].setActivated(false);
            }

            // need to finish setting for this tool, then enable this tool
            view.setActivated(enable);
            if (enable == false) {
                mTexureViewListener.setHistStatus(false, 0);
            } else {
                int hist_type = 0;      // 0: hist, 1: parade, 2: wave
                if (view.getId() == mParadeBtn.getId()) {
                    hist_type = 1;
                } else if (view.getId() == mHistgramBtn.getId()) {
                    hist_type = 0;

                } else if (view.getId() == mWaveFormBtn.getId()) {
                    hist_type = 2;
                }
                mTexureViewListener.setHistStatus(true, hist_type);
            }
        }
    };


    /**
     * Peak colour swatches: exactly one stays active, and its tag index is saved, written to the
     * peak row and pushed to the listener if peak is on.
     */
    View.OnClickListener onPickColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View views[] = {mPeakColorRed, mPeakColorGreen, mPeakColorBlue, mPeakColorOrange, mPeakColorWhite};
            for (int i = 0; i < views.length; i++) {
                views[i].setActivated(false);
            }
            v.setActivated(true);
            Integer colorIdx = (Integer) v.getTag();
            EagleSharedReference.getSharedReference(mActivity).
                    setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_PEAK_COLOR, colorIdx.intValue());

            // Column 1 holds the colour index, which is the view
            // tag 0 to 4 set in initSettingBarDetailPeak.
            mAssitArgs[AssistToolStatus.PEAK][1] = colorIdx;
            updateAssistToolArgs(mPeakBtn);
        }
    };

    private SeekBar mSeekPeek;
    private SeekBar mLutPeek;
    private View mNameView;
    private ImageView mPeakColorRed, mPeakColorGreen, mPeakColorBlue, mPeakColorOrange, mPeakColorWhite;
    private SeekBar mZebraHighSeek, mZebraLowSeek;
    private Switch mRecordBothSwitch;
    private Switch mUacAudioSwitch;

    private View mMonoColorBlue, mMonoColorRed, mMonoColorGreen, mMonoColorGrey;

    private int mZebraValueLow, mZebraValueHigh;

    private View importLut;

    /**
     * Callback for the UAC audio switch; it receives the new checked state after that state has
     * been saved.
     */
    public static interface UacSwitchChangeFunc {
        void switchChange(Boolean isOn);
    }

    private UacSwitchChangeFunc mUacChangeFunc = null;
    private View mSspBtn;


    public void setUacChangeFunc(UacSwitchChangeFunc func) {
        mUacChangeFunc = func;
    }

    /**
     * Same pattern as the peak swatches, but the index goes to column 0 of the mono row; tags are
     * red 0, green 1, blue 2 and grey 3.
     */
    View.OnClickListener mMonoColorClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View[] views = {mMonoColorRed, mMonoColorGreen, mMonoColorBlue, mMonoColorGrey};
            for (int i = 0; i < views.length; i++) {
                views[i].setActivated(false);
            }
            view.setActivated(true);
            Integer colorIdx = (Integer) view.getTag();
            EagleSharedReference.getSharedReference(mActivity).
                    setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_MONO_COLOR, colorIdx.intValue());

            mAssitArgs[AssistToolStatus.MONO][0] = colorIdx;
            updateAssistToolArgs(mMonoBtn);
        }
    };

    /**
     * Frame ratio, grid, centre mark and line colour are neither read from nor saved to
     * preferences, so they live only in the views' activated states.
     */
    void initSettingBarDetailFrame() {
        mRatio241 = (TextView) mSettingBarDetail.findViewById(R.id.frame_ratio_241);
        mRatio2351 = (TextView) mSettingBarDetail.findViewById(R.id.frame_ratio_2351);
        mRatio191 = (TextView) mSettingBarDetail.findViewById(R.id.frame_ratio_191);
        mRatio43 = (TextView) mSettingBarDetail.findViewById(R.id.frame_ratio_43);

        mGrid = (ImageView) mSettingBarDetail.findViewById(R.id.frame_9_grid);
        mCenterMark = (ImageView) mSettingBarDetail.findViewById(R.id.frame_center);
        mGrid.setOnClickListener(mClickActivate);
        mCenterMark.setOnClickListener(mClickActivate);
        mRatio43.setOnClickListener(mClickTextColor);
        mRatio241.setOnClickListener(mClickTextColor);
        mRatio2351.setOnClickListener(mClickTextColor);
        mRatio191.setOnClickListener(mClickTextColor);

        mFrameColorRed = (ImageView) mSettingBarDetail.findViewById(R.id.frame_color_red);
        mFrameColorGreen = (ImageView) mSettingBarDetail.findViewById(R.id.frame_color_green);
        mFrameColorBlue = (ImageView) mSettingBarDetail.findViewById(R.id.frame_color_blue);
        mFrameColorOrange = (ImageView) mSettingBarDetail.findViewById(R.id.frame_color_orange);
        mFrameColorWhite = (ImageView) mSettingBarDetail.findViewById(R.id.frame_color_white);
        mFrameColorWhite.setActivated(true);            // default status is white color
        mFrameColorRed.setOnClickListener(mClickFrameColor);
        mFrameColorGreen.setOnClickListener(mClickFrameColor);
        mFrameColorBlue.setOnClickListener(mClickFrameColor);
        mFrameColorOrange.setOnClickListener(mClickFrameColor);
        mFrameColorWhite.setOnClickListener(mClickFrameColor);
    }

    /**
     * Mirror labels are tagged with their mode so mMirrorClk can pass it straight to the listener.
     */
    void initSettingBarDetailScale() {
        mScaleLeftArrow = mSubScale.findViewById(R.id.left_arrow);
        mScaleRightArrow = mSubScale.findViewById(R.id.right_arrow);
        mScaleTxt = mSubScale.findViewById(R.id.current_scale);
        mHorizonalMirror = mSubScale.findViewById(R.id.mirror_h);
        mVerticalMirror = mSubScale.findViewById(R.id.mirror_v);
        mBothMirror = mSubScale.findViewById(R.id.mirror_both);
        mHorizonalMirror.setTag(MIRROR_HORIZONAL);
        mVerticalMirror.setTag(MIRROR_VERTICAL);
        mBothMirror.setTag(MIRROR_BOTH);

        mHorizonalMirror.setOnClickListener(mMirrorClk);
        mVerticalMirror.setOnClickListener(mMirrorClk);
        mBothMirror.setOnClickListener(mMirrorClk);
        mScaleLeftArrow.setOnClickListener(mArrowClk);
        mScaleRightArrow.setOnClickListener(mArrowClk);
    }

    /**
     * Zebra levels come from preferences with a stored 0 read as the default 50, so a saved 0
     * comes back as 50. The argument row and slider positions are set before the listeners are
     * attached, so this setup writes nothing back.
     */
    void initSettingBarDetailZebra() {
        mZebraHighSeek = mSubZebra.findViewById(R.id.detail_zebra_high);
        mZebraLowSeek = mSubZebra.findViewById(R.id.detail_zebra_low);

        int value = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_MONITOR_ZEBRA_HIGH);
        int value2 = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_MONITOR_ZEBRA_LOW);

        // check default
        value = (value == 0 ? 50 : value);
        value2 = (value2 == 0 ? 50 : value2);
        // Zebra row layout: column 0 fixed at 0, column 1 low level, column 2 high level, column 3
        // fixed at 100.
        mAssitArgs[AssistToolStatus.ZEBRA][0] = 0;
        mAssitArgs[AssistToolStatus.ZEBRA][1] = value2;
        mAssitArgs[AssistToolStatus.ZEBRA][2] = value;
        mAssitArgs[AssistToolStatus.ZEBRA][3] = 100;

        mZebraHighSeek.setProgress(value);
        mZebraLowSeek.setProgress(value2);

        mZebraHighSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAssitArgs[AssistToolStatus.ZEBRA][2] = progress;

                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_ZEBRA_HIGH, progress);

                updateAssistToolArgs(mZebraBtn);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mZebraLowSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(MonitorSettingsUICtrl.TAG, " seek low " + progress);
                mAssitArgs[AssistToolStatus.ZEBRA][1] = progress;

                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_ZEBRA_LOW, progress);

                updateAssistToolArgs(mZebraBtn);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Peak threshold and colour come from preferences; the slider listener keeps column 2 of the
     * peak row and the stored threshold in step and pushes them if peak is on.
     */
    void initSettingBarDetailPeak() {
        mSeekPeek = mSubPeak.findViewById(R.id.detail_peak_slider);
        int value = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_MONITOR_PEAK_THRESHOLD);
        mSeekPeek.setProgress(value);
        mSeekPeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAssitArgs[AssistToolStatus.PEAK][2] = progress;
                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_PEAK_THRESHOLD, progress);

                updateAssistToolArgs(mPeakBtn);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mPeakColorRed = mSettingBarDetail.findViewById(R.id.peak_color_red);
        mPeakColorGreen = mSettingBarDetail.findViewById(R.id.peak_color_green);
        mPeakColorBlue = mSettingBarDetail.findViewById(R.id.peak_color_blue);
        mPeakColorOrange = mSettingBarDetail.findViewById(R.id.peak_color_orange);
        mPeakColorWhite = mSettingBarDetail.findViewById(R.id.peak_color_white);
        View colors[] = {mPeakColorRed, mPeakColorGreen, mPeakColorBlue, mPeakColorOrange, mPeakColorWhite};

        for (int i = 0; i < colors.length; i++) {
            // Swatch tags 0 to 4 follow array order red, green, blue, orange, white and match the
            // stored colour index.
            colors[i].setTag(i);
            colors[i].setOnClickListener(onPickColorClickListener);
        }

        int colorInit = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_MONITOR_PEAK_COLOR);

        int thresh = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_MONITOR_PEAK_THRESHOLD);
        mAssitArgs[AssistToolStatus.PEAK][1] = colorInit;
        mAssitArgs[AssistToolStatus.PEAK][2] = thresh;

        mSeekPeek.setProgress(thresh);

        // set current peek color value
        for (int i = 0; i < colors.length; i++) {
            // A stored index outside 0 to 4 leaves every swatch inactive while the peak row still
            // holds that index.
            Integer tag = (Integer) colors[i].getTag();
            if (tag.intValue() == colorInit) {
                colors[i].setActivated(true);
            }
        }
    }

    /**
     * Both switches mirror boolean preferences that default to false; the UAC switch also calls
     * mUacChangeFunc, which is used without a null check, so it must be set before the user flips
     * the switch.
     */
    void initSettingBarDetailCamera() {
        mRecordBothSwitch = (Switch) mSubCamera.findViewById(R.id.uvc_record_both);
        boolean record_both = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_MONITOR_RECORD_UVC_PTP);
        mRecordBothSwitch.setChecked(record_both);
        mRecordBothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_RECORD_UVC_PTP, isChecked);
            }
        });

        mUacAudioSwitch = (Switch) mSubCamera.findViewById(R.id.uac_audio_switch);
        boolean record_uac_audio = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_MONITOR_RECORD_UAC_PTP);
        mUacAudioSwitch.setChecked(record_uac_audio);
        mUacAudioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_RECORD_UAC_PTP, isChecked);

                mUacChangeFunc.switchChange(isChecked);
            }
        });
    }

    /**
     * Disabling forces the record-both switch off and greys it out; the preference is also written
     * directly, so it ends false even when the switch was already unchecked and its listener did
     * not fire. Enabling only re-enables the switch and restores no earlier check.
     */
    public void setRecordSwitch(boolean enable) {
        if (mRecordBothSwitch != null) {
            if (!enable) {
                mRecordBothSwitch.setChecked(false);

                // also clear ptp record
                EagleSharedReference.getSharedReference(mActivity).
                        setAppSharePreference(EagleSharedReference.REF_KEY_MONITOR_RECORD_UVC_PTP, false);
            }
            mRecordBothSwitch.setEnabled(enable);
        }
    }

    /**
     * The stored mono colour goes into column 0 of the mono row and activates the swatch whose tag
     * matches; idx == initVlaue unboxes idx, so the comparison is by value.
     */
    void initSettingBarDetailMono() {
        mMonoColorBlue = mSubMono.findViewById(R.id.mono_color_blue);
        mMonoColorRed = mSubMono.findViewById(R.id.mono_color_red);
        mMonoColorGreen = mSubMono.findViewById(R.id.mono_color_green);
        mMonoColorGrey = mSubMono.findViewById(R.id.mono_color_white);
        mMonoColorBlue.setOnClickListener(mMonoColorClk);
        mMonoColorRed.setOnClickListener(mMonoColorClk);
        mMonoColorGreen.setOnClickListener(mMonoColorClk);
        mMonoColorGrey.setOnClickListener(mMonoColorClk);

        mMonoColorRed.setTag(0);
        mMonoColorGreen.setTag(1);
        mMonoColorBlue.setTag(2);
        mMonoColorGrey.setTag(3);

        int initVlaue = EagleSharedReference.getSharedReference(mActivity).
                getAppSharePreferenceInt(EagleSharedReference.REF_KEY_MONITOR_MONO_COLOR);
        mAssitArgs[AssistToolStatus.MONO][0] = initVlaue;

        View monoColors[] = {mMonoColorRed, mMonoColorGreen, mMonoColorBlue, mMonoColorGrey};
        for (int i = 0; i < monoColors.length; i++) {
            View colorView = monoColors[i];
            Integer idx = (Integer) colorView.getTag();
            colorView.setActivated(idx == initVlaue);
        }
    }

    /**
     * Moves between three states on a slide gesture: bar only, nothing shown, and detail only.
     * enable false hides everything from the bar state or returns from detail to the bar, enable
     * true shows the bar from the hidden state, and other combinations are ignored.
     */
    public void handleSlide(boolean enable) {

        // check the current status
        if (mSettingBar.getVisibility() == View.VISIBLE
                && mSettingBarDetail.getVisibility() != View.VISIBLE) {
            // hide all bars
            if (!enable) {
                mSettingBar.setVisibility(View.GONE);
                mSettingBarDetail.setVisibility(View.GONE);
                mFalseColorBar.setVisibility(View.GONE);
            }
        } else if (mSettingBar.getVisibility() != View.VISIBLE
                && mSettingBarDetail.getVisibility() != View.VISIBLE) {
            // popup setting bar
            if (enable) {
                mSettingBar.setVisibility(View.VISIBLE);
                mSettingBarDetail.setVisibility(View.GONE);
            }
        } else if (mSettingBar.getVisibility() != View.VISIBLE
                && mSettingBarDetail.getVisibility() == View.VISIBLE && !enable) {
            // back from detail to setting bar
            mSettingBar.setVisibility(View.VISIBLE);
            mSettingBarDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Forces the bar state whatever the current one is, unlike dismissDetail, which acts only
     * while the detail panel is showing.
     */
    public void hideSettingDetailBar() {
        mSettingBar.setVisibility(View.VISIBLE);
        mSettingBarDetail.setVisibility(View.GONE);
    }

    /**
     * The activity's content must already contain these views, since every lookup goes through
     * activity.findViewById; preloadLutsToFolder runs before any LUT list is read.
     */
    public MonitorSettingsUICtrl(AppCompatActivity activity) {
        mActivity = activity;

        mCustomFocusView = activity.findViewById(R.id.customFocusView);

        mSettingBar = activity.findViewById(R.id.monitor_setting_bar);
        mSettingBarDetail = activity.findViewById(R.id.monitor_setting_detail);
        mSettingBtn = mSettingBar.findViewById(R.id.monitor_setting_ic);

        PackageUtil.preloadLutsToFolder(mActivity);

        mSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Slide slider = new Slide(Gravity.BOTTOM);
                mSettingBar.setVisibility(View.GONE);

                slider.setDuration(500);
                mSettingBarDetail.setVisibility(View.VISIBLE);

                // Opening the detail panel jumps to the tab of the first active tool among zebra,
                // mono and peak, in that order; with none active the last selected tab stays.
                View[] assists = new View[]{mZebraBtn, mMonoBtn, mPeakBtn};
                View titles[] = {mTitleZebra, mTitleMono, mTitlePeak};
                // specify the fixed tab for assist
                for (int i = 0; i < assists.length; i++) {
                    View view = assists[i];
                    if (view.isActivated()) {
                        titles[i].performClick();
                        break;
                    }
                }
            }
        });

        // Order matters: initSettingBarDetail must run before the init methods that search inside
        // mSubLut, mSubScale, mSubPeak, mSubZebra, mSubCamera and mSubMono.
        initSettingBarSSP();
        initSettingBarStastics();
        initSettingBarAssit();
        initSettingBarDetail();
        initSettingBarDetailFrame();
        initSettingBarDetailLut();
        initSettingBarDetailScale();
        initSettingBarDetailPeak();
        initSettingBarDetailZebra();
        initSettingBarDetailCamera();
        initSettingBarDetailMono();

        // Found after the init methods; it is only used from click handlers, so it is assigned
        // before any tap can reach them.
        mFalseColorBar = activity.findViewById(R.id.false_color_bar);
        mFalseColorBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mFalseColorBar.setVisibility(View.GONE);
                return true;
            }
        });

        // Clears the current LUT slot after initSettingBarDetailLut has already refreshed from the
        // old value, so no LUT is active at start; icons and listener catch up on the next
        // updateLutIconStatus, at the latest in setAssistToolListener.
        EagleSharedReference.getSharedReference(mActivity).
                setAppSharePreference(EagleSharedReference.REF_KEY_LUT_STORE_CURRENT_POS, 0);
    }

    /**
     * Replaces any existing popup with a new focusable one on a grey background, sized to a third
     * of the system display width and two fifths of its height; popLutChoiceWindow then resizes it
     * by orientation.
     */
    public PopupWindow getOptionPopupWindow() {
        if (null != mSettingPopupWindow) {
            mSettingPopupWindow.dismiss();
            mSettingPopupWindow = null;
        }

        mSettingPopupWindow = new PopupWindow(mActivity);

        mSettingPopupWindow.setFocusable(true);
        mSettingPopupWindow.setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.edit_content_background_gray)));

        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        mSettingPopupWindow.setWidth(width / 3);
        mSettingPopupWindow.setHeight(height * 2 / 5);

        return mSettingPopupWindow;
    }
}
