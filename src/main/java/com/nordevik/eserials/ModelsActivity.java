/*
 * Shows one row per camera model tracked by UpgradeManager, lets the user tick models for firmware
 * download, and drives the upload of downloaded firmware to a connected camera. Each resume
 * rebuilds the rows and registers mDownloadListener, so download progress lands on the matching
 * row. It also starts CheckConnectTask to probe camera and internet reachability, and asks the
 * camera for its info to decide whether to offer an upload. Tapping a row goes through
 * mClickListener, which checks the SD card before handing the upload to UpgradeManager with
 * mUploadListener. The dialog and toast helpers do nothing while mActivityPause is set, and most
 * close any open mAlertDialog and mProgressDialog before opening their own.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.NetworkUtils;
import com.nordevik.utils.Utils;
import com.iv.ant.AntAgent;
import com.iv.ant.AntNetUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

public class ModelsActivity extends Activity {
    private static final String TAG = "ModelsActivity";
    private static final boolean USE_SERIAL_EXECUTOR = false;
    /**
     * The alert currently shown, if any; every alert helper dismisses it before replacing it with
     * a new one.
     */
    private AlertDialog mAlertDialog;
    /**
     * Created and run in onResume, then cancelled and cleared in onPause, so it exists only while
     * the activity is resumed.
     */
    private CheckConnectTask mCheckConnectTask;
    /**
     * The check-for-download action item. It is null until onCreateOptionsMenu runs, which is why
     * setUpMenu guards every use.
     */
    private MenuItem mCheckDownMenuItem;
    /**
     * Set by checkDownload from the camera's info reply: true only on code 0, HTTP 200 and a
     * non-null result. Row taps refuse to upload while it is false.
     */
    private boolean mConnectEagle;
    private Context mContext;
    private CustomProgressDialog mProgressDialog;
    /**
     * Written by CheckConnectTask.onPostExecute. It decides whether the check action is visible
     * and whether a Wi-Fi check may start a download.
     */
    private boolean mIsConnectInternet;
    private LinearLayout mModelsContainer;
    /**
     * This and the views below it belong to the row whose download is in progress.
     * initDownloadView looks them up, so they stay null until the first progress callback arrives.
     */
    private TextView mModelSubtitleTv;
    private View mItemLastShortLine;
    private View mItemLastLongLine;
    private ProgressBar mProgressBar;
    /**
     * Model of the bottom row, set by updateModelItemView. The bottom row uses the long divider
     * and the long progress bar, and every other row uses the short ones.
     */
    private String mLastItemModel;
    private List<UpgradeManager.ModelStatus> mModelStatusList;
    private String mModelSubtitle;
    /**
     * True once the views for the current download's row have been looked up and switched to
     * progress mode. It is reset on finish and on resume so the next download looks them up again.
     */
    private boolean mDownloadingInitView;
    private UpgradeManager mUpgradeManager;
    /**
     * Info from the latest successful camera reply; the row tap and the upload listeners read its
     * model and versions.
     */
    private CameraInfo mCurrentCameraInfo;
    /**
     * Set in onPause and cleared in onResume. The dialog and toast helpers return early while it
     * is true.
     */
    private boolean mActivityPause;
    private CameraController mCameraController;
    /**
     * Format string that takes the integer percent; it is filled in onUpdateUploadProgress.
     */
    private String mUploadProgressStrPrefix;
    private String mDownloadingPrefix;

    /**
     * Receives download events from UpgradeManager while registered, from onResume to onPause, and
     * mirrors them onto the row of the model being downloaded.
     */
    private UpgradeManager.DownloadListener mDownloadListener = new UpgradeManager.DownloadListener() {

        @Override
        public void onDownloadNeed(boolean needDownload) {
            // A check that finds nothing new tells the user so. A needed download shows nothing
            // here, because the progress callbacks take over.
            if (!needDownload) {
                showDownloadTip(R.string.upgrade_download_no_new_version_tip);
            }
        }

        @Override
        public void onUpdateDownProgress(String model, String version, Long... progress) {
            // Only the first value is read, truncated to int for the bar.
            int progressValue = progress[0].intValue();
            // On the first progress event of a download, find this model's row, hide both
            // dividers, and show the bar plus a downloading subtitle with the version. Later
            // events only move the bar.
            if (!mDownloadingInitView) {
                initDownloadView(model);
                mItemLastLongLine.setVisibility(View.GONE);
                mItemLastShortLine.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mModelSubtitleTv.setVisibility(View.VISIBLE);
                mModelSubtitleTv.setText(mDownloadingPrefix + version);
                mDownloadingInitView = true;
            }
            mProgressBar.setProgress(progressValue);
        }

        @Override
        public void onDownloadFinish(String model, String version) {
            // Cleared first, so the next download re-initialises its row even when this call
            // returns early.
            mDownloadingInitView = false;
            // These views are only set by a progress event, so a finish with no earlier progress
            // stops here.
            if (mProgressBar == null || mModelSubtitleTv == null || mItemLastLongLine == null
                    || mItemLastShortLine == null) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            // Restore the divider the row had before: long for the bottom row, short for the
            // others.
            if (mLastItemModel.equals(model)) {
                mItemLastShortLine.setVisibility(View.GONE);
                mItemLastLongLine.setVisibility(View.VISIBLE);
            } else {
                mItemLastShortLine.setVisibility(View.VISIBLE);
                mItemLastLongLine.setVisibility(View.GONE);
            }
            // With a version, show it as the model's version. Without one, fall back to the
            // version the manager records, and hide the subtitle when there is none.
            if (version != null) {
                mModelSubtitleTv.setText(mModelSubtitle + version);
            } else {
                String modelVersion = mUpgradeManager.getModelVersion(model);
                if (modelVersion == null){
                    mModelSubtitleTv.setVisibility(View.GONE);
                }else{
                    mModelSubtitleTv.setText(mModelSubtitle + modelVersion);
                }

            }
        }
    };
    /**
     * Row tap. The tapped row's model is not read; the decision uses the connected camera's info.
     * If the camera needs an upload, the SD card is checked first. Otherwise a tip says either
     * that the camera is already current or that no firmware for its model was downloaded.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mConnectEagle){
                showTipsDialog(R.string.upgrade_upload_connect_camera_tip);
                return;
            }
            Log.i(TAG, "onClick: ");
            if (mUpgradeManager.needUpload(mCurrentCameraInfo)) {
                mCameraController.isCardPresent(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int code, int httpCode, Object result) {
                        // Failed or empty replies are dropped with no feedback. The upload starts
                        // only on card status 0, and any other status gives the SD card toast.
                        if (code == 0 && httpCode == 200 && result != null) {
                            int sdcardStatus = ((Integer) result).intValue();
                            if (sdcardStatus == 0) {
                                mUpgradeManager.checkUpload(mCurrentCameraInfo, mUploadListener);
                            } else {
                                ShowErrorToast(code, httpCode, R.string.sdcard_unmounted);
                            }
                        }
                    }
                });

            } else if (mUpgradeManager.containModel(mCurrentCameraInfo.model)){
                showTipsDialog(String.format(getString(R.string.upgrade_upload_no_need_tip),mCurrentCameraInfo.softwareVersion));
            }else {
                showTipsDialog(String.format(getString(R.string.upgrade_upload_firmware_never_download_this_model),mCurrentCameraInfo.model));
            }
        }
    };
    private UpgradeManager.UploadListener mUploadListener = new UpgradeManager.UploadListener() {
        @Override
        public void onUploadStart(String srcVersion) {
            // This reuses or creates the progress dialog, but the dialog can still be null when
            // the activity is paused, hence the check below.
            showUploadingProgressDialog(R.string.upgrade_upload_title, R.string.upgrade_upload_msg, srcVersion);
            if (mProgressDialog == null) {
                return;
            }
            // DialogInterface.BUTTON_POSITIVE is the slot that holds the Cancel
            // button. Sources older than "0.5" upload with Cancel disabled.
            if (CameraFirmware.getVersion(srcVersion) < CameraFirmware.getVersion("0.5")){
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE,false);
            }else{
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE,true);
            }
        }

        @Override
        public void onUploadFinish(int resultCode) {
            if (mProgressDialog != null) {
                // Cancel is re-enabled before closing because the dialog object is reused for the
                // next upload, and it may have been disabled at 100% or for an older source
                // version.
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE,true);
                mProgressDialog.dismiss();
            }
            // Only these two results get a follow-up. Any other result code just closes the progress dialog.
            // Success also marks the model as uploaded.
            if (resultCode == UpgradeManager.UPLOAD_SUCCESS) {
                showCameraUpgradeDialog();
                mUpgradeManager.updateModelsStatusUploaded(mCurrentCameraInfo.model, true);
            } else if (resultCode == UpgradeManager.UPLOAD_FIRMWARE_LOSE) {
                showTipsDialog(R.string.upgrade_upload_fw_not_exist_tip);
            }
        }

        @Override
        public void onUpdateUploadProgress(Long... progress) {
            // Progress carries three values: percent, bytes done and total bytes.
            Long totalPercent = progress[0];
            Long completeFileSize = progress[1];
            Long totalFileSize = progress[2];
            int totalPercentv = totalPercent.intValue();
            if (mProgressDialog != null){
                // For example, a percent of 42 fills the prefix format with 42, then "%" and the
                // formatted byte counts are appended.
                mProgressDialog.setMessage(String.format(Locale.getDefault(),mUploadProgressStrPrefix, totalPercentv) + "%  " + Utils.formatDownloadProgress(completeFileSize, totalFileSize));
                // At 100% the message switches to a verifying notice and Cancel stays disabled
                // until onUploadFinish enables it again.
                if (totalPercentv >= 100){
                    mProgressDialog.setMessage(getString(R.string.upload_finish_verifing));
                    mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE,false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Caches the shared manager, the controller and the localized prefixes. The rows are built
        // in onResume rather than here, because onPause empties the container.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mContext = this;
        getActionBar().setDisplayShowHomeEnabled(false);
        mUpgradeManager = UpgradeManager.getInstance(this);
        mModelSubtitle = getString(R.string.setting_update_model_subtitle);
        mCameraController = CameraController.getSharedCameraController();
        mUploadProgressStrPrefix = getString(R.string.uploading_dialog_msg);
        mDownloadingPrefix = getString(R.string.setting_update_model_subtitle_downloading);
        setupUI();
    }

    private void setupUI() {
        // Only inflates the layout and keeps the row container; the rows are added later.
        setContentView(R.layout.activity_models);
        mModelsContainer = (LinearLayout) findViewById(R.id.modelsContainer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Undoes onResume: marks the activity paused, stops the connectivity probe, removes all
        // rows and unregisters the download listener, so later callbacks cannot reach the removed
        // views.
        mActivityPause = true;
        mCheckConnectTask.cancel(true);
        mCheckConnectTask = null;
        mModelsContainer.removeAllViews();
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
        UpgradeManager.setDownloadListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.models_menu, menu);
        // Kept so setUpMenu can run again when CheckConnectTask reports, which may happen before
        // or after the menu exists.
        mCheckDownMenuItem = menu.findItem(R.id.action_check);
        setUpMenu();
        return true;
    }

    /**
     * The check action is visible only when the internet is reachable and auto download is off.
     * With auto download on, ticking a model starts a download by itself.
     */
    private void setUpMenu() {
        if (mIsConnectInternet) {
            if (mUpgradeManager.getAutoDownloadStatus()) {
                if (mCheckDownMenuItem != null){
                    mCheckDownMenuItem.setVisible(false);
                }

            } else {
                if (mCheckDownMenuItem != null) {
                    mCheckDownMenuItem.setVisible(true);
                }
            }
        } else {
            if (mCheckDownMenuItem != null) {
                mCheckDownMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Manual check; the call to super still runs afterwards.
        if (item.getItemId() == R.id.action_check) {
            prepareDownload();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Per-visit state is reset first. mLastItemModel is cleared so updateModelItemView sets it
        // from the new bottom row, and the listener is registered before the rows exist so that
        // progress can find them.
        mLastItemModel = null;
        mActivityPause = false;
        mDownloadingInitView = false;
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        mModelStatusList = mUpgradeManager.getModelStatusList();
        UpgradeManager.setDownloadListener(mDownloadListener);
        updateModelItemView();
        mCheckConnectTask = new CheckConnectTask();
        // Runs on the thread-pool executor rather than the default one.
        mCheckConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        checkDownload();
    }

    /**
     * Asks the camera for its info. On success it stores the info, sets mConnectEagle, and then
     * offers an upload after an SD card check, shows a no-need tip, or toasts that no firmware for
     * this model was downloaded.
     */
    private void checkDownload(){
        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int code, int httpCode, Object result) {
                if(code == 0 && httpCode == 200 && result != null) {
                    mConnectEagle = true;
                    mCurrentCameraInfo = (CameraInfo) result;
                    if (mUpgradeManager.needUpload(mCurrentCameraInfo)) {
                        mCameraController.isCardPresent(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int code, int httpCode, Object result) {
                                if (code == 0 && httpCode == 200 && result != null) {
                                    int sdcardStatus = ((Integer) result).intValue();
                                    if (sdcardStatus == 0) {
                                        showUploadDialog();
                                    } else {
                                        ShowErrorToast(code, httpCode, R.string.sdcard_unmounted);
                                    }
                                }
                            }
                        });

                    } else if (mUpgradeManager.containModel(mCurrentCameraInfo.model)){
                        showTipsDialog(String.format(getString(R.string.upgrade_upload_no_need_tip),mCurrentCameraInfo.softwareVersion));
                    }else {
                        ShowErrorToast(String.format(getString(R.string.upgrade_upload_firmware_never_download_this_model),mCurrentCameraInfo.model));
                    }

                }else {
                    mConnectEagle = false;
                }
                // Runs whether or not the camera answered, after the upload decision has been
                // started.
                mUpgradeManager.checkDownloadNoTip();
            }
        });
    }

    /**
     * Asks before uploading. Confirm hands the upload to the manager. Cancel records the model as
     * uploaded, the same call a successful upload makes.
     */
    private void showUploadDialog(){
        if(mActivityPause) {
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(R.string.upgrade_upload_title);
        dialogBuilder.setMessage(R.string.upgrade_upload_sure_msg);
        mAlertDialog = dialogBuilder
                .setPositiveButton(R.string.dialog_confirm_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpgradeManager.checkUpload(mCurrentCameraInfo, mUploadListener);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpgradeManager.updateModelsStatusUploaded(mCurrentCameraInfo.model, true);
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Decides by network type. On mobile data, a download check starts only when cellular use is
     * allowed, and a dialog appears in either case with a message that depends on that setting. On
     * Wi-Fi, the check starts only if the internet probe succeeded; otherwise a tip is shown. The
     * two network tests are separate ifs, so both branches run when both report true.
     */
    private void prepareDownload(){
        if (NetworkUtils.isConnectMobile(this) && mUpgradeManager.getUseCellularDataStatus()){
            mUpgradeManager.checkDownload();
            showUpgradeDialog(R.string.upgrade_check_title,R.string.upgrade_push_dialog_message_carrier_charges_manual);
        }else if(NetworkUtils.isConnectMobile(this) && !mUpgradeManager.getUseCellularDataStatus()){
            showUpgradeDialog(R.string.upgrade_check_title,R.string.upgrade_push_dialog_message_not_use_cellular_data);
        }
        if (NetworkUtils.isConnectWiFi(this)){
            if (!mIsConnectInternet){
                showTipsDialog(R.string.upgrade_download_connect_internet_tip);
            }else{
                mUpgradeManager.checkDownload();
            }
        }

    }



    /**
     * Its OK button also sets the upgrade notification status to on in the manager.
     */
    private void showUpgradeDialog(int titleId, int msgId) {
        if(mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(titleId);
        dialogBuilder.setMessage(msgId);
        mAlertDialog = dialogBuilder.setNeutralButton(R.string.dialog_confirm_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Same as the String overload, but the message comes from a resource.
     */
    private void showTipsDialog(int msgId) {
        if(mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(R.string.common_tip);
        dialogBuilder.setMessage(msgId);
        mAlertDialog = dialogBuilder.setNeutralButton(R.string.dialog_confirm_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    private void showTipsDialog(String msg){
        if(mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(R.string.common_tip);
        dialogBuilder.setMessage(msg);
        mAlertDialog = dialogBuilder.setNeutralButton(R.string.dialog_confirm_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }



    /**
     * Unlike the tip dialogs above, OK here only closes the dialog and leaves the notification
     * status unchanged.
     */
    private void showDownloadTip(int msgId){
        if(mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(R.string.common_tip);
        dialogBuilder.setMessage(msgId);
        mAlertDialog = dialogBuilder.setNeutralButton(R.string.dialog_confirm_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports the back key to AppActiveUtils under this activity's tag, like the resume and
        // pause reports.
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public void finish() {
        // Reported before super.finish() runs.
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    /**
     * Finds the row whose tag equals the model and caches its bar, subtitle and both dividers; the
     * bottom row gets the long bar and any other row the short one. It relies on every row
     * carrying its model name as a tag. If no row matches, the cached views keep their old values.
     */
    private void initDownloadView(String sourceModel){
        View childModelView;
        for (int i = 0; i < mModelsContainer.getChildCount(); i++){
            View childAt = mModelsContainer.getChildAt(i);
            String childModelName = (String) childAt.getTag();
            if (!childModelName.equals(sourceModel)){
               continue;
            }else {
                childModelView = childAt;
                if (mLastItemModel.equals(sourceModel)){
                    mProgressBar = (ProgressBar) childModelView.findViewById(R.id.updateModelItemLongProgress);
                }else {
                    mProgressBar = (ProgressBar) childModelView.findViewById(R.id.updateModelItemShortProgress);
                }
                mModelSubtitleTv = (TextView) childModelView.findViewById(R.id.updateModelItemSubTv);
                mItemLastShortLine = childModelView.findViewById(R.id.updateModelItemShortLine);
                mItemLastLongLine = childModelView.findViewById(R.id.updateModelItemLongLine);
                return;
            }
        }


    }

    /**
     * Builds one row per model status, in list order, appending each to the container. An empty
     * list adds nothing and leaves mLastItemModel null.
     */
    private void updateModelItemView() {
        if (mModelStatusList.size() == 0) {
            return;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            UpgradeManager.ModelStatus modelStatus = mModelStatusList.get(i);
            String model = modelStatus.name;
            String modelName = "Camera Model " + model;
            View modelsItemView = getLayoutInflater().inflate(R.layout.upgrade_model_item, null);
            View itemShortLine = modelsItemView.findViewById(R.id.updateModelItemShortLine);
            View itemLongLine = modelsItemView.findViewById(R.id.updateModelItemLongLine);
            CheckBox modelsItemCheckBox = (CheckBox) modelsItemView.findViewById(R.id.updateModelItemCheckBox);
            TextView modelsItemTitleTV = (TextView) modelsItemView.findViewById(R.id.updateModelItemTv);
            TextView modelsItemSubTitleTV = (TextView) modelsItemView.findViewById(R.id.updateModelItemSubTv);
            String modelVersion = mUpgradeManager.getModelVersion(modelStatus.name);
            modelsItemTitleTV.setText(modelName);
            if (modelVersion == null){
                modelsItemSubTitleTV.setVisibility(View.GONE);
            }else{
                modelsItemSubTitleTV.setText(mModelSubtitle + modelVersion);
            }

            // The checked state comes from the stored status, and the model name goes on the box
            // as its tag so the listener knows which model changed.
            modelsItemCheckBox.setChecked(modelStatus.checked);
            modelsItemCheckBox.setTag(model);
            // Stores the new checked state first. With auto download on, ticking a model while
            // idle starts a download, and unticking any model during a download cancels it. With
            // auto download off, only the stored state changes.
            modelsItemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mUpgradeManager.updateModelsStatusChecked((String) buttonView.getTag(), isChecked);
                    if (mUpgradeManager.getDownloadingStatus() == false) {
                        if (isChecked == true) {
                            if (mUpgradeManager.getAutoDownloadStatus() == true) {
                                prepareDownload();
                                // Reset so the next progress event looks up the row again.
                                mDownloadingInitView = false;
                            }
                        }
                    } else {
                        if (isChecked == false) {
                            if (mUpgradeManager.getAutoDownloadStatus() == true) {
                                mUpgradeManager.cancelDownloadAsyncTask();
                            }
                        }
                    }
                }
            });

            // Example: with three models, index 2 is last, so its row gets the long divider and
            // mLastItemModel becomes its model.
            if (i == mModelStatusList.size() - 1) {
                itemLongLine.setVisibility(View.VISIBLE);
                itemShortLine.setVisibility(View.GONE);
                mLastItemModel = model;
            } else {
                itemLongLine.setVisibility(View.GONE);
                itemShortLine.setVisibility(View.VISIBLE);
            }
            // The tag lets initDownloadView find the row by model; all rows share the same tap
            // listener.
            modelsItemView.setTag(model);
            modelsItemView.setOnClickListener(mClickListener);
            mModelsContainer.addView(modelsItemView);

        }
    }

    /**
     * Probes the camera's /info URL and the internet on a background thread. It then copies the
     * internet result to the activity on the UI thread and refreshes the menu.
     */
    private class CheckConnectTask extends AsyncTask<Void, Void, Void> {
        String eagleIp;
        boolean isEagleConnected;
        boolean isInternetConnected;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both flags start false and are set only by the pings below.
            isEagleConnected = false;
            isInternetConnected = false;
            eagleIp = CameraController.EAGLE_SERVER_ADDR;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Loopback addresses are served on port 8080
            int port = eagleIp.startsWith("127") ? CameraController.EAGLE_PORT_USB : CameraController.EAGLE_PORT;
            // The URL is built from the address, the chosen port and the /info path.
            String url = AntNetUtils.buildHttpCgi(eagleIp, port, "/info");
            isEagleConnected = AntNetUtils.Ping(new String[]{url});
            isInternetConnected = AntNetUtils.pingInternet(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mIsConnectInternet = isInternetConnected;
            setUpMenu();
        }
    }

    /**
     * Picks the toast text. A positive resource id wins. Otherwise a nonzero request code is
     * mapped through HttpError. Otherwise HTTP 409 gives the camera-occupied message, and any
     * other status, 200 included, gives the request-failed message. Example: (0, 409, 0) shows the
     * occupied message; (0, 200, sdcard id) shows the SD card message.
     */
    private void ShowErrorToast(int what, int status, int contentId) {
        if (mActivityPause) {
            return;
        }
        int contentResId;
        if (contentId > 0) {
            contentResId = contentId;
        } else if (what != 0) {
            // This branch shows its own toast and returns early.
            contentResId = HttpError.getMsgResId(what);
            Toast.makeText(this, contentResId, Toast.LENGTH_SHORT).show();
            return;
        } else if (status == HttpURLConnection.HTTP_OK) {
            contentResId = R.string.home_alert_msg_request_failed;
        } else if (status == HttpURLConnection.HTTP_CONFLICT) {
            contentResId = R.string.dialog_msg_camera_is_occupied;
        } else {
            contentResId = R.string.home_alert_msg_request_failed;
        }
        Toast.makeText(this, contentResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a ready-made message string.
     */
    private void ShowErrorToast(String msg){
        if (mActivityPause) {
            return;
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void ShowErrorToast(int msgId){
        if (mActivityPause) {
            return;
        }
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }


    /**
     * Creates the progress dialog once and reuses it afterwards. Its Cancel button sits in the
     * positive slot and asks the manager to cancel the upload. The title and message are reset on
     * every call.
     */
    private void showUploadingProgressDialog(int titleId, int msgId, String srcVersion) {
        if(mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this, R.style.AlertDialogCustom);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpgradeManager.cancelUploadAsyncTask();
                            dialog.dismiss();
                        }
                    });
        }
        mProgressDialog.setTitle(titleId);
        mProgressDialog.setMessage(msgId);
        mProgressDialog.show();
    }

    /**
     * Shown after a successful upload; OK only closes it.
     */
    private void showCameraUpgradeDialog() {
        if(mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(R.string.upgrade_camera_dialog_title);
        dialogBuilder.setMessage(R.string.upgrade_camera_dialog_msg);
        mAlertDialog = dialogBuilder.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

}
