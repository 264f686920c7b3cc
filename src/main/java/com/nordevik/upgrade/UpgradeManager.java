/*
 * Keeps one shared manager that stores camera firmware locally, downloads newer firmware from a
 * release list and pushes stored firmware to the connected camera. The release-list URL is saved
 * in preferences. The fetched list is compared with the stored firmware list and per-model status
 * flags, and newer files are downloaded one model at a time. An upload goes to the camera over
 * HTTP and is followed by an upgrade request. Most state sits in static fields: the stored
 * firmware list and its JSON text, the model status list and its JSON text, and the
 * downloading/uploading flags that block new rounds while a task runs. The flow is checkDownload →
 * startCheckNewReleaseTask → checkForDownloadFirmware → downloadFirmwareStart →
 * startDownloadFirmwareTask, whose success callback scans the cached release list again for the
 * next model. checkUpload reloads state and then runs uploadFirmware →
 * startUploadFirmwareAsyncTask.
 */
package com.nordevik.upgrade;

import android.content.Context;
import android.util.Log;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.eserials.controller.CameraRespond;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.NetworkUtils;
import com.nordevik.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods are meant to run on the thread that runs the async task callbacks, because both
 * sides read and write the same static fields without locking.
 */
public class UpgradeManager {

    private static final String TAG = "UpgradeManager";

    public static final String UPLOAD_PROTOCOL_IP_PROT_PATH = "http://10.98.32.1:80/uploadfirmware";

    /**
     * JSON keys of each object in the persisted model-status array, read by modelsStatusStrToList
     * and written by modelsStatusListToStr.
     */
    public static final String STORAGE_MODELS_NAME_KEY = "model";
    public static final String STORAGE_MODELS_CHECKED_KEY = "checked";
    public static final String STORAGE_MODELS_UPLOAD_KEY = "uploaded";

    public static final boolean DEFAULT_AUTO_DOWN = true;
    public static final boolean DEFAULT_USE_CELLULAR_DATA = false;
    public static final boolean DEFAULT_MODEL_CHECKED = true;
    public static final boolean DEFAULT_NOTIFICATION_OPENED = true;

    /**
     * Overwritten by both downloadFirmwareStart overloads with the remote path of the chosen
     * firmware, just before its download starts.
     */
    public static String REQUEST_NET_CAMERA_FIRMWARE_PATH = "";
    /**
     * A model with no stored firmware skips a remote entry whose version equals this value or is
     * empty, so no download starts for it.
     */
    private static final String NO_NEED_DOWNLOAD_VERSION = "0.0";

    /**
     * Result codes sent to UploadListener.onUploadFinish: NO_SAME_MODEL when no stored entry has
     * the camera's model, FIRMWARE_LOSE when the model is missing from the stored JSON or its file
     * is gone, NO_NEED_UPGRADE when the stored version is not newer, CANCEL on stop, SUCCESS or
     * UNKNOWN_ERROR from the upload task.
     */
    public static final int UPLOAD_NO_SAME_MODEL = 0;
    public static final int UPLOAD_CANCEL = 1;
    public static final int UPLOAD_UNKNOWN_ERROR = 2;
    public static final int UPLOAD_FIRMWARE_LOSE = 3;
    public static final int UPLOAD_SUCCESS = 4;
    public static final int UPLOAD_NO_NEED_UPGRADE = 5;

    public static final int KEY_AUTO_ON_4G_ON_NETWORK_WIFI = 0;
    public static final int KEY_AUTO_ON_4G_ON_NETWORK_4G = 1;
    public static final int KEY_AUTO_ON_4G_OFF_NETWORK_WIFI = 2;
    public static final int KEY_AUTO_ON_4G_OFF_NETWORK_4G = 3;
    public static final int KEY_AUTO_OFF_4G_ON_NETWORK_WIFI = 4;
    public static final int KEY_AUTO_OFF_4G_ON_NETWORK_4G = 5;
    public static final int KEY_AUTO_OFF_4G_OFF_NETWORK_WIFI = 6;
    public static final int KEY_AUTO_OFF_4G_OFF_NETWORK_4G = 7;

    /**
     * Created on first getInstance call with a non-null context, then reused.
     */
    private static UpgradeManager mUpgradeManager = null;
    /**
     * mModelStatusList is parsed from mModelStatusStr, and mStorageFirmwaresList from
     * mStorageJsonCameraFirmwareStr. initUpgrade and initStorgeFirmwares reload both pairs from
     * preferences, so list edits that were not persisted are replaced at the next reload.
     */
    private static List<ModelStatus> mModelStatusList;
    private static String mModelStatusStr;
    private static String mStorageJsonCameraFirmwareStr;
    private static List<CameraFirmware> mStorageFirmwaresList;


    private Context mContext;

    /**
     * Set when the model walk in checkForDownloadFirmware reaches the last status entry; it
     * triggers saving today's date as the last check time.
     */
    private boolean mCheckAll = false;
    /**
     * Set by the cancel methods and cleared again when they find a task to cancel; initUpgrade
     * also clears it. startUploadFirmwareAsyncTask reports UPLOAD_CANCEL while it is set.
     */
    private boolean mIsStop = false;
    /**
     * Makes onDownloadNeed fire at most once per round, because checkForDownloadFirmware runs
     * again after every finished download; initUpgrade resets it.
     */
    private boolean mHaveTips;

    /**
     * Remote entry being downloaded; callbacks read its model and version, and a failed download
     * replaces it with an empty CameraFirmware.
     */
    private CameraFirmware mUpdateCameraFirmware;

    private static boolean mAutoDownStatus;
    private static boolean mUseCellularStatus;
    private static boolean mUpgradeNotificationOpenStatus;
    private String mLastCheckForUpdateTimeStr;

    /**
     * checkDownload and checkUpload both return at once while either flag is true; task callbacks
     * set and clear them.
     */
    private static boolean mDownloading;
    private static boolean mUploading;

    /**
     * Holds either the release-list task or the firmware-file task, whichever started last, so one
     * cancel call stops either.
     */
    private static InetDownloadAsyncTask mCurrentRunningDownloadTask;
    private static UploadFirmwareAsyncTask mUploadFirmwareAsyncTask;
    private String mCurrentDownloadFirmwareName;
    /**
     * Last fetched release list, kept so a finished download can scan it again for the next model
     * without another request.
     */
    private JSONArray mCurrentUpdateJsonArray;
    private EagleSharedReference mSharePrefer;
    /**
     * Local file of the stored version being replaced; deleteOldFirmware removes it after a
     * successful download, and it is cleared after every outcome.
     */
    private String mOldFirmwareLocalPath;

    /**
     * Set when a task response carries status code 2, logged as an interrupted download;
     * setNetworkState restarts checkDownload while it is true.
     */
    private static boolean mDownloadErrorByNetworkChange;
    private static int mNetworkState;

    /**
     * Static single slot: a new listener replaces the old one, and every call site checks for null
     * first.
     */
    private static DownloadListener mDownloadListener;

    /**
     * onDownloadNeed fires once per round; onDownloadFinish gets a null version when the download
     * fails or is cancelled.
     */
    public interface DownloadListener {
        void onDownloadNeed(boolean needDownload);

        void onUpdateDownProgress(String model, String version, Long... progress);

        void onDownloadFinish(String model, String version);
    }

    /**
     * onUploadStart receives the camera's current software version, not the stored firmware
     * version.
     */
    public interface UploadListener {

        void onUploadStart(String localFirmwareVersion);

        void onUpdateUploadProgress(Long... progress);

        void onUploadFinish(int resultCode);
    }

    /**
     * Per-model flags: checked decides whether checkForDownloadFirmware downloads for the model,
     * and uploaded is set to false after a new file is downloaded. As an inner class, it can only
     * be created through a manager instance.
     */
    public class ModelStatus {
        public String name;
        public boolean checked;
        public boolean uploaded;
    }

    /**
     * Reads settings and model status from preferences; the stored firmware list stays unset until
     * initUpgrade or initStorgeFirmwares runs.
     */
    private UpgradeManager(Context context) {
        mContext = context;
        mSharePrefer = EagleSharedReference.getSharedReference(mContext);
        mModelStatusStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS);
        mModelStatusList = modelsStatusStrToList(mModelStatusStr);
        mLastCheckForUpdateTimeStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE);
        mAutoDownStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO);
        mUseCellularStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR);
        mUpgradeNotificationOpenStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED);
    }

    /**
     * Returns null only when no instance exists yet and the context is null; once created, later
     * context arguments are ignored.
     */
    public static UpgradeManager getInstance(Context context) {
        if (mUpgradeManager == null) {
            if (null == context)
                return null;
            mUpgradeManager = new UpgradeManager(context);
        }
        return mUpgradeManager;
    }

    public void checkAssetsFirmware() {
        if (mSharePrefer.IsAppFirstLaunch()) {
        }
    }

    /**
     * Merges the bundled firmware entry into the stored list. It returns early when any field of
     * the bundled entry is empty or when its asset folder lists nothing. The folder is mLocalPath
     * up to the first separator, so "fw/cam.bin" gives "fw". An IOException is printed and merging
     * continues.
     */
    private void initAssetsFirmware() {
        StringBuilder stringBuilder = new StringBuilder();
        CameraFirmware assetsCameraFirmware = CameraFirmware.ASSETS_CAMERA_FIRMWARE;
        boolean needSave = false;
        try {
            if (assetsCameraFirmware.mLocalPath.equals("") || assetsCameraFirmware.mModel.equals("") || assetsCameraFirmware.mVersion.equals("") || assetsCameraFirmware.mBinName.equals(""))
                return;
            String localPath = assetsCameraFirmware.mLocalPath.substring(0, assetsCameraFirmware.mLocalPath.indexOf(File.separator));
            String[] list = mContext.getAssets().list(localPath);
            if (null == list || 0 == list.length) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The walk records model names up to and including the first same-model entry. That entry
        // is replaced only when its version differs and its needUpgrade against the bundled
        // version is false; the replacement is removed, its file deleted and the bundled entry
        // appended.
        if (mStorageFirmwaresList.size() != 0) {
            for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
                CameraFirmware camera = mStorageFirmwaresList.get(i);
                stringBuilder.append(camera.mModel);
                if (camera.mModel.equals(assetsCameraFirmware.mModel)) {
                    if (!camera.mVersion.equals(assetsCameraFirmware.mVersion) && !camera.needUpgrade(assetsCameraFirmware.mVersion)) {
                        mStorageFirmwaresList.remove(i);
                        FileUtils.deleteFile(camera.mLocalPath);
                        mStorageFirmwaresList.add(assetsCameraFirmware);
                        needSave = true;
                    }
                    break;
                }
            }
            if (!needSave) {
                // Tests a substring of the concatenated names, not exact equality. For example,
                // with stored models "A1" and "B2" the text is "A1B2", so a bundled "B2" counts as
                // present and "C3" is appended.
                if (!stringBuilder.toString().contains(assetsCameraFirmware.mModel)) {
                    mStorageFirmwaresList.add(assetsCameraFirmware);
                    needSave = true;
                }
            }
        } else {
            mStorageFirmwaresList.add(assetsCameraFirmware);
            needSave = true;
        }

        // Only on a change: registers the model status and persists the list as JSON.
        if (needSave) {
            addNewModelStatus(assetsCameraFirmware.mModel);
            mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
            mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON,  mStorageJsonCameraFirmwareStr);
        }
    }

    private void checkForDownFirmware(String currentUpgradeUrl) {
        // Cancelling first keeps only one download task running; the network-change flag is
        // cleared because a new round starts.
        if (null != mCurrentRunningDownloadTask) {
            mCurrentRunningDownloadTask.cancel(true);
        }
        mDownloadErrorByNetworkChange = false;
        startCheckNewReleaseTask(currentUpgradeUrl);
    }

    private void startCheckNewReleaseTask(String path) {
        // This request fetches the release list; startDownloadFirmwareTask requests the
        // firmware file.
        CameraNetUtils.DownloadRequest request = new CameraNetUtils.DownloadRequest(CameraNetUtils.DownloadRequest.TYPE_JSON_INFO, path);
        // mDownloading is set in onPreExecute and cleared in onCancelled and onPostExecute, so the
        // flag spans the whole fetch.
        mCurrentRunningDownloadTask = new InetDownloadAsyncTask(mContext) {

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mDownloading = false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDownloading = true;
            }

            @Override
            protected void onPostExecute(CameraNetUtils.DownloadResponse response) {
                super.onPostExecute(response);
                mDownloading = false;
                // Only an HTTP 200 response is scanned; the array is cached first so later
                // download callbacks can scan it again.
                if (response != null && response.mHttpCode == HttpURLConnection.HTTP_OK) {
                    mCurrentUpdateJsonArray = response.mJsonZcamera;
                    checkForDownloadFirmware(response.mJsonZcamera);
                } else {
                    if (response != null && response.mStatusCode == 2) {
                        mDownloadErrorByNetworkChange = true;
                        Log.d(TAG, "Download Interrupt");
                    }
                }
            }
        };
        mCurrentRunningDownloadTask.execute(request);
    }

    /**
     * 检查是否有固件需要下载
     *
     * @param newCameraFirmwares
     * @return
     */
    private boolean needDownload(List<CameraFirmware> newCameraFirmwares) {
        // Returns true when a remote entry's needUpgrade is true against the stored entry of the
        // same model, or when the stored list is empty; that empty check ends the loop on the
        // first remote entry. Remote models with no stored entry do not count by themselves. With
        // stored [A 1.0] and remote [B 2.0], the result is false.
        for (int i = 0; i < newCameraFirmwares.size(); i++) {
            CameraFirmware newCameraFirmware = newCameraFirmwares.get(i);
            for (int j = 0; j < mStorageFirmwaresList.size(); j++) {
                CameraFirmware storageCameraFirmware = mStorageFirmwaresList.get(j);
                if (newCameraFirmware.mModel.equals(storageCameraFirmware.mModel)) {
                    if (newCameraFirmware.needUpgrade(storageCameraFirmware.mVersion)) {
                        return true;
                    }
                }
            }
            if (mStorageFirmwaresList.size() < 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns silently while a task runs or when an argument is null. initUpgrade resets the flags
     * and reloads state before mUploading is set. uploadFirmware then either starts the task,
     * which later clears the flag, or reports a result code and clears it itself.
     */
    public void checkUpload(CameraInfo cameraInfo, UploadListener uploadListener) {
        Log.d(TAG, "StorageJsonCameraFirmwareStr>>" + mStorageJsonCameraFirmwareStr);
        Log.d(TAG, "ModelStatusStr>>" + mModelStatusStr);
        Log.d(TAG, "Uploading>>" + mUploading);
        Log.d(TAG, "Downloading>>" + mDownloading);
        if (mDownloading || mUploading)
            return;
        if (null == uploadListener)
            return;
        if (null == cameraInfo)
            return;
        initUpgrade();
        mUploading = true;
        uploadFirmware(cameraInfo, uploadListener);
    }

    /**
     * Needs a non-empty upgrade URL saved through setUpgradeUrl; the URL is read again from
     * preferences on every call.
     */
    public void checkDownload() {
        Log.d(TAG, "StorageJsonCameraFirmwareStr>>" + mStorageJsonCameraFirmwareStr);
        Log.d(TAG, "ModelStatusStr>>" + mModelStatusStr);
        Log.d(TAG, "Uploading>>" + mUploading);
        Log.d(TAG, "Downloading>>" + mDownloading);
        String currentUpgradeUrl = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_UPGRADE_FIRMWARE_URL);
        if (mUploading || mDownloading || currentUpgradeUrl.length() == 0) {
            return;
        }
        initUpgrade();
        checkForDownFirmware(currentUpgradeUrl);
    }

    /**
     * Runs checkDownload only when auto download is on and the device is on Wi-Fi, or on mobile
     * data with cellular use allowed.
     */
    public void checkDownloadNoTip() {
        if (mAutoDownStatus == false) {
            return;
        }
        if (NetworkUtils.isConnectWiFi(mContext) ||
                (NetworkUtils.isConnectMobile(mContext) && mUseCellularStatus)) {
            checkDownload();
        }
    }

    /**
     * Static, so the listener outlives any single round; passing null turns the callbacks off.
     */
    public static void setDownloadListener(DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * Starts a round: clears the stop, tip and task flags and reloads every cached value from
     * preferences. Callers run it only after checking that no task is running, because it clears
     * mDownloading and mUploading.
     */
    private void initUpgrade() {
        mIsStop = false;
        mHaveTips = false;
        mDownloading = false;
        mUploading = false;
        mModelStatusStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS);
        mModelStatusList = modelsStatusStrToList(mModelStatusStr);
        mLastCheckForUpdateTimeStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE);
        mAutoDownStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO);
        mUseCellularStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR);
        mUpgradeNotificationOpenStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED);
        mStorageJsonCameraFirmwareStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON);
        mStorageFirmwaresList = CameraRespond.parseCameraFirmwareList(mStorageJsonCameraFirmwareStr, 1);
    }

    /**
     * Same reloads as initUpgrade but leaves the flags alone, so needUpload and getModelVersion
     * can read fresh preferences while a task runs.
     */
    private void initStorgeFirmwares() {
        mModelStatusStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS);
        mModelStatusList = modelsStatusStrToList(mModelStatusStr);
        mLastCheckForUpdateTimeStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE);
        mAutoDownStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO);
        mUseCellularStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR);
        mUpgradeNotificationOpenStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED);
        mStorageJsonCameraFirmwareStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON);
        mStorageFirmwaresList = CameraRespond.parseCameraFirmwareList(mStorageJsonCameraFirmwareStr, 1);
    }

    /**
     * The request carries the expected MD5 hex and the local file name for the task; on success
     * the task reports the saved path in mSaveFirmwarePath.
     */
    private void startDownloadFirmwareTask(String downFirmwareUrl, String md5VerifyHex, String fileName) {
        CameraNetUtils.DownloadRequest request = new CameraNetUtils.DownloadRequest(CameraNetUtils.DownloadRequest.TYPE_FIRMWARE_FILE, downFirmwareUrl);
        request.mMd5VerifyHex = md5VerifyHex;
        request.mFileName = fileName;
        mCurrentRunningDownloadTask = new InetDownloadAsyncTask(mContext) {

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mDownloading = false;
                // A cancelled download is reported as a finish with a null version, like a
                // failure.
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFinish(mUpdateCameraFirmware.mModel, null);
                }
                mOldFirmwareLocalPath = null;
                // Rebuilds the JSON text from the list in memory without writing it to
                // preferences.
                mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
            }

            @Override
            protected void onPreExecute() {
                mDownloading = true;
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(CameraNetUtils.DownloadResponse response) {
                super.onPostExecute(response);
                mDownloading = false;
                // Success needs HTTP 200 and status code 0. The order matters: the local path is
                // set before the list is updated, so the persisted entry points to the new file,
                // and the old file is deleted before mOldFirmwareLocalPath is cleared below.
                if (response != null && response.mHttpCode == HttpURLConnection.HTTP_OK && response.mStatusCode == 0) {
                    mUpdateCameraFirmware.mLocalPath = response.mSaveFirmwarePath;
                    updateStorageFirmwaresList();
                    deleteOldFirmware();
                    saveCameraFirmwareJsonSharedPerference(mStorageFirmwaresList);
                    // A newly downloaded file has not been sent to a camera yet, so the model's
                    // uploaded flag is set to false.
                    updateModelsStatusUploaded(mUpdateCameraFirmware.mModel, false);
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadFinish(mUpdateCameraFirmware.mModel, mUpdateCameraFirmware.mVersion);
                    }
                    // Scans the cached list again; the model just stored now compares against its
                    // new version, and mHaveTips stops a second onDownloadNeed.
                    checkForDownloadFirmware(mCurrentUpdateJsonArray);
                } else {
                    if (response != null && response.mStatusCode == 2) {
                        mDownloadErrorByNetworkChange = true;
                        Log.d(TAG, "Download Interrupt");
                    }
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadFinish(mUpdateCameraFirmware.mModel, null);
                    }
                    // Resets to an empty entry, so later progress or finish callbacks read its
                    // default fields.
                    mUpdateCameraFirmware = new CameraFirmware();
                }
                mOldFirmwareLocalPath = null;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // Set again on every progress tick, so the flag stays true during the transfer.
                mDownloading = true;
                if (mDownloadListener != null) {
                    mDownloadListener.onUpdateDownProgress(mUpdateCameraFirmware.mModel, mUpdateCameraFirmware.mVersion, values);
                }
            }
        };
        mCurrentRunningDownloadTask.execute(request);
    }

    /**
     * Replaces the same-model entry by removing it and appending the new one, so the entry moves
     * to the end; with no match, the new entry is appended. For example, [A 1.0, B 1.0] with a
     * download of A 2.0 becomes [B 1.0, A 2.0]. saveCameraFirmwareJsonSharedPerference relies on
     * the newest entry being last.
     */
    private void updateStorageFirmwaresList() {
        if (mStorageFirmwaresList.size() == 0) {
            mStorageFirmwaresList.add(mUpdateCameraFirmware);
            mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
        } else {
            for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
                if (mStorageFirmwaresList.get(i).mModel.equals(mUpdateCameraFirmware.mModel)) {
                    mStorageFirmwaresList.remove(i);
                    mStorageFirmwaresList.add(mUpdateCameraFirmware);
                    mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
                    break;
                }
            }
            // After a replacement the model is already in the list, so this append only runs when
            // no entry matched.
            if (!isInCameraFirmwareJsonStr(mUpdateCameraFirmware.mModel)) {
                mStorageFirmwaresList.add(mUpdateCameraFirmware);
                mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
            }
        }
    }

    /**
     * The model test against the JSON text is a substring match. The list walk then uses exact
     * model equality and stops at the first match, so only one stored entry per model is
     * considered. mUploading stays true when the task starts and is cleared by its callbacks.
     */
    private void uploadFirmware(CameraInfo cameraInfo, UploadListener uploadListener) {
        if (null == mStorageFirmwaresList) {
            uploadListener.onUploadFinish(UPLOAD_UNKNOWN_ERROR);
            mUploading = false;
            return;
        }
        if (!mStorageJsonCameraFirmwareStr.contains(cameraInfo.model)) {
            uploadListener.onUploadFinish(UPLOAD_FIRMWARE_LOSE);
            mUploading = false;
            return;
        }
        boolean isEagleScope = false;
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            CameraFirmware cameraFirmware = mStorageFirmwaresList.get(i);
            if (!cameraFirmware.mModel.equals(cameraInfo.model)) {
                continue;
            }
            isEagleScope = true;
            if (cameraFirmware.needUpgrade(cameraInfo.softwareVersion)) {
                uploadListener.onUploadStart(cameraInfo.softwareVersion);
                String firmwarePath = cameraFirmware.mLocalPath;

                // The bundled entry skips the file-existence check. For any other entry whose file
                // is gone, every entry of that model is removed from the list and from
                // preferences.
                if (!firmwarePath.equals(CameraFirmware.ASSETS_CAMERA_FIRMWARE.mLocalPath)) {
                    if (!FileUtils.isFileExist(firmwarePath)) {
                        removeCameraFirmwarePerferFromLocal(cameraFirmware.mModel);
                        uploadListener.onUploadFinish(UPLOAD_FIRMWARE_LOSE);
                        mUploading = false;
                        return;
                    }
                }
                Log.d(TAG, "need upgrade");
                startUploadFirmwareAsyncTask(cameraFirmware.mBinName, cameraFirmware.mLocalPath, cameraFirmware.mVersion, uploadListener);
            } else {
                Log.d(TAG, "Do not need to upgrade");
                mUploading = false;
                uploadListener.onUploadFinish(UPLOAD_NO_NEED_UPGRADE);
            }
            break;
        }
        if (!isEagleScope) {
            mUploading = false;
            uploadListener.onUploadFinish(UPLOAD_NO_SAME_MODEL);
        }
    }

    /**
     * Returns true when no last-check time is stored; otherwise returns TimeUtils.timeCompare of
     * that time and the current date string.
     */
    private boolean checkTodayNeedUpdate() {
        if (mLastCheckForUpdateTimeStr == null) {
            return true;
        }
        return TimeUtils.timeCompare(mLastCheckForUpdateTimeStr, TimeUtils.getDateStr());
    }

    private void checkForDownloadFirmware(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        // Parses the remote entries; an empty result ends the round before any listener call.
        List<CameraFirmware> cameraFirmwares = CameraRespond.parseCameraFirmwareList(jsonArray);
        if (cameraFirmwares.size() == 0) {
            return;
        }
        boolean needDownload = needDownload(cameraFirmwares);
        if (mDownloadListener != null && !mHaveTips) {
            mHaveTips = true;
            if (needDownload) {
                mDownloadListener.onDownloadNeed(true);
            } else {
                mDownloadListener.onDownloadNeed(false);
            }
        }
        // An empty status string means no model was ever registered through addNewModelStatus, so
        // there is nothing to download.
        if (mModelStatusStr.equals("")) {
            return;
        }
        // Walks the models in stored order and stops at the first download started, since only one
        // file task runs at a time. For example, with statuses [A, B, C] and a download started
        // for B at index 1, the date is not saved. After B finishes, the next scan reaches C at
        // index 2, sets mCheckAll and saves the date even if C's download starts.
        for (int i = 0; i < mModelStatusList.size(); i++) {
            ModelStatus modelStatus = mModelStatusList.get(i);
            String model = modelStatus.name;
            if (i == mModelStatusList.size() - 1) {
                mCheckAll = true;
            }
            if (modelStatus.checked) {
                // A checked model with no stored firmware takes the first valid remote version; a
                // stored model downloads only when the remote version is newer.
                if (!isInCameraFirmwareJsonStr(model)) {
                    if (downloadFirmwareStart(cameraFirmwares, model)) {
                        break;
                    }
                } else {
                    if (checkNeedToUpdate(cameraFirmwares, model)) {
                        break;
                    }
                }
            }
        }
        if (mCheckAll) {
            if (mSharePrefer != null) {
                setLastCheckForUpdateTimeStr(TimeUtils.getDateStr());
            }
            mCheckAll = false;
        }
    }

    /**
     * Uses the first remote entry with the same model and starts a download only if its
     * needUpgrade against the stored version is true. It returns true only when a download
     * started, and records the stored file for deletion after success.
     */
    private boolean downloadFirmwareStart(List<CameraFirmware> cameraFirmwares, CameraFirmware cameraFirmware) {
        CameraFirmware temp = null;
        for (int i = 0; i < cameraFirmwares.size(); i++) {
            CameraFirmware camera = cameraFirmwares.get(i);
            if (!camera.mModel.equals(cameraFirmware.mModel)) {
                continue;
            }
            if (camera.needUpgrade(cameraFirmware.mVersion)) {
                temp = camera;
            }
            break;
        }
        if (temp == null) {
            return false;
        }
        mUpdateCameraFirmware = temp;
        REQUEST_NET_CAMERA_FIRMWARE_PATH = temp.mPath;
        mOldFirmwareLocalPath = cameraFirmware.mLocalPath;
        // Rebuilds the JSON text from the current list before the download, matching what
        // onCancelled does.
        mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
        mCurrentDownloadFirmwareName = CameraFirmware.generateLocalFirmwareName(temp.mModel, temp.mVersion, temp.mMD5, temp.mBinName);
        startDownloadFirmwareTask(REQUEST_NET_CAMERA_FIRMWARE_PATH, temp.mMD5, mCurrentDownloadFirmwareName);
        return true;
    }

    /**
     * For a model with no stored firmware: takes the first same-model remote entry whose version
     * is neither NO_NEED_DOWNLOAD_VERSION nor empty. There is no version comparison and no old
     * file to delete.
     */
    private boolean downloadFirmwareStart(List<CameraFirmware> cameraFirmwares, String model) {
        CameraFirmware cameraFirmware = null;
        for (int i = 0; i < cameraFirmwares.size(); i++) {
            CameraFirmware temp = cameraFirmwares.get(i);
            if (!temp.mModel.equals(model)) {
                continue;
            }
            if (temp.mVersion.equals(NO_NEED_DOWNLOAD_VERSION) || temp.mVersion.equals("")) {
                continue;
            }
            cameraFirmware = temp;
            break;
        }
        if (cameraFirmware == null) {
            return false;
        }
        mUpdateCameraFirmware = cameraFirmware;
        REQUEST_NET_CAMERA_FIRMWARE_PATH = cameraFirmware.mPath;
        mCurrentDownloadFirmwareName = CameraFirmware.generateLocalFirmwareName(cameraFirmware.mModel, cameraFirmware.mVersion, cameraFirmware.mMD5, cameraFirmware.mBinName);
        startDownloadFirmwareTask(REQUEST_NET_CAMERA_FIRMWARE_PATH, cameraFirmware.mMD5, mCurrentDownloadFirmwareName);
        return true;
    }

    /**
     * Tries every stored entry of the model and returns true as soon as one download starts.
     */
    private boolean checkNeedToUpdate(List<CameraFirmware> cameraFirmwares, String model) {
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            CameraFirmware storageCameraFirmware = mStorageFirmwaresList.get(i);
            if (!storageCameraFirmware.mModel.equals(model)) {
                continue;
            }
            if (downloadFirmwareStart(cameraFirmwares, storageCameraFirmware)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares models by exact equality on the parsed list; a null or empty list gives false.
     */
    private boolean isInCameraFirmwareJsonStr(String model) {
        if (mStorageFirmwaresList == null || mStorageFirmwaresList.size() == 0) {
            return false;
        }
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            if (mStorageFirmwaresList.get(i).mModel.equals(model)) {
                return true;
            }
        }
        return false;
    }

    private void deleteOldFirmware() {
        // A null or empty path means nothing was replaced, such as a first download for a model.
        if (mOldFirmwareLocalPath == null || mOldFirmwareLocalPath.equals("")) {
            return;
        }
        // 资源文件不能删除
        if (mOldFirmwareLocalPath.equals(CameraFirmware.ASSETS_CAMERA_FIRMWARE.mLocalPath)) {
            return;
        }
        FileUtils.deleteFile(mOldFirmwareLocalPath);
    }

    /**
     * Treats the last element as the newest and removes earlier entries with the same model and
     * version. It then makes the argument the stored list and persists it. The list must be
     * non-empty; updateStorageFirmwaresList always leaves at least one entry before this runs.
     */
    private void saveCameraFirmwareJsonSharedPerference(List<CameraFirmware> cameraFirmwares) {
        CameraFirmware temp = cameraFirmwares.get(cameraFirmwares.size() - 1);
        for (int i = 0; i < cameraFirmwares.size() - 1; i++) {
            CameraFirmware camera = cameraFirmwares.get(i);
            if (camera.mModel.equals(temp.mModel)) {
                if (camera.mVersion.equals(temp.mVersion)) {
                    cameraFirmwares.remove(i);
                }
            }
        }
        mStorageFirmwaresList = cameraFirmwares;
        mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(cameraFirmwares, 1);
        if (mSharePrefer != null) {
            mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON, mStorageJsonCameraFirmwareStr);
        }
    }

    /**
     * start uploadTask
     *
     * @param uploadFileName
     * @param firmwarePath
     * @param firmwareVersion
     */
    private void startUploadFirmwareAsyncTask(String uploadFileName, String firmwarePath, String firmwareVersion, final UploadListener uploadListener) {
        // Checked before any task is created, so a stop request reports UPLOAD_CANCEL without
        // opening a connection.
        if (mIsStop) {
            uploadListener.onUploadFinish(UPLOAD_CANCEL);
            mUploading = false;
            return;
        }
        mUploadFirmwareAsyncTask = new UploadFirmwareAsyncTask() {
            @Override
            protected void onCancelled() {
                super.onCancelled();
                mUploading = false;
                uploadListener.onUploadFinish(UPLOAD_CANCEL);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mUploading = true;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                mUploading = false;
                // A task result of 0 counts as success; any other value is reported as
                // UPLOAD_UNKNOWN_ERROR.
                if (result == 0) {
                    uploadListener.onUploadFinish(UPLOAD_SUCCESS);
                    // 上传完成后，升级固件
                    showCameraUpgradeDialog(uploadListener);
                } else {
                    uploadListener.onUploadFinish(UPLOAD_UNKNOWN_ERROR);
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                uploadListener.onUpdateUploadProgress(values);
            }
        };

        UploadFirmwareAsyncTask.UploadRequest request = new UploadFirmwareAsyncTask.UploadRequest();

        request.context = mContext;
        request.fileName = uploadFileName;
        request.filePath = firmwarePath;
        request.firmwareVersion = firmwareVersion;
        request.url = "http://" + CameraController.EAGLE_SERVER_ADDR + ":"
                + (CameraController.EAGLE_SERVER_ADDR.startsWith("127") ? CameraController.EAGLE_PORT_USB : CameraController.EAGLE_PORT)
                + "/uploadfirmware";
        mUploadFirmwareAsyncTask.execute(request);
    }

    /**
     * 上传完成后，请求相机升级固件
     *
     * @param uploadListener
     */
    private void showCameraUpgradeDialog(UploadListener uploadListener) {
        // Runs after the listener has already received UPLOAD_SUCCESS; the empty callback passes
        // the camera's reply to no one.
        CameraController cameraController = CameraController.getSharedCameraController();
        cameraController.reqUpgrade(new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int requestCode, int resultCode, Object object) {
            }
        });
    }

    private void removeCameraFirmwarePerferFromLocal(String model) {
        EagleSharedReference eagleSharedReference = EagleSharedReference.getSharedReference(null);
        // The iterator's remove lets every matching entry be dropped during the walk without a
        // ConcurrentModificationException; preferences are rewritten after each removal.
        Iterator<CameraFirmware> iterator = mStorageFirmwaresList.iterator();
        while (iterator.hasNext()) {
            CameraFirmware camera = iterator.next();
            if (!camera.mModel.equals(model))
                continue;
            iterator.remove();
            mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
            eagleSharedReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON, mStorageJsonCameraFirmwareStr);
        }
    }

    /**
     * Cancel upload thread
     */
    public void cancelUploadAsyncTask() {
        // mIsStop stays true only when there was no upload task to cancel; disConnect runs after
        // cancel so the open connection is closed too.
        mIsStop = true;
        if (mUploadFirmwareAsyncTask != null) {
            mUploadFirmwareAsyncTask.cancel(true);
            mUploadFirmwareAsyncTask.disConnect();
            mUploadFirmwareAsyncTask = null;
            mIsStop = false;
        }
    }

    /**
     * Cancel download thread
     */
    public void cancelDownloadAsyncTask() {
        // The cancelled task's onCancelled clears mDownloading; the release-list task's
        // onCancelled sends no listener callback.
        mIsStop = true;
        if (mCurrentRunningDownloadTask != null) {
            mCurrentRunningDownloadTask.cancel(true);
            mCurrentRunningDownloadTask = null;
            mIsStop = false;
        }
    }

    public boolean needUpload(CameraInfo cameraInfo) {
        // Reloads the stored list from preferences, then returns true when any stored entry of the
        // camera's model has needUpgrade true against the camera's software version.
        initStorgeFirmwares();
        Log.i(TAG, "needUpload: checkUpload");
        boolean isScope = false;
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            CameraFirmware firmware = mStorageFirmwaresList.get(i);
            Log.i(TAG, "needUpload: firmware:" + firmware.mModel + ">>>version:" + firmware.mVersion);
            if (firmware.mModel.equals(cameraInfo.model)) {
                if (firmware.needUpgrade(cameraInfo.softwareVersion)) {
                    isScope = true;
                    break;
                }
            }
        }
        return isScope;
    }

    public boolean containModel(String model) {
        // Exact model match on the stored list, which must already be loaded; a null or empty
        // model gives false.
        if (model == null || model.length() <= 0) return false;
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            if (mStorageFirmwaresList.get(i).mModel.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each array element needs all three keys. On a JSONException the parse stops and returns the
     * entries read so far; for example, if the second of three objects lacks "checked", only the
     * first is returned.
     */
    private List<ModelStatus> modelsStatusStrToList(String modelStatusStr) {
        List<ModelStatus> modelStatusList = new ArrayList<>();
        if (modelStatusStr == null || modelStatusStr.equals("")) {
            return modelStatusList;
        }
        try {
            JSONObject jsonObject;
            JSONArray jsonArray = new JSONArray(modelStatusStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = (JSONObject) jsonArray.get(i);
                ModelStatus modelStatus = new ModelStatus();
                modelStatus.name = jsonObject.getString(STORAGE_MODELS_NAME_KEY);
                modelStatus.checked = jsonObject.getBoolean(STORAGE_MODELS_CHECKED_KEY);
                modelStatus.uploaded = jsonObject.getBoolean(STORAGE_MODELS_UPLOAD_KEY);
                modelStatusList.add(modelStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return modelStatusList;
    }

    /**
     * Inverse of modelsStatusStrToList; an object that fails to serialize is left out of the
     * array.
     */
    private String modelsStatusListToStr(List<ModelStatus> modelStatusList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < modelStatusList.size(); i++) {
            ModelStatus modelStatus = modelStatusList.get(i);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(STORAGE_MODELS_NAME_KEY, modelStatus.name);
                jsonObject.put(STORAGE_MODELS_CHECKED_KEY, modelStatus.checked);
                jsonObject.put(STORAGE_MODELS_UPLOAD_KEY, modelStatus.uploaded);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * Static helper that turns each map into one JSON object, keeping the order; null or empty
     * input gives null rather than "[]".
     */
    public static String getModelDownStatusStr(List<Map<String, Object>> contentList) {
        if (contentList == null || contentList.size() == 0) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < contentList.size(); i++) {
            JSONObject jsonObject = new JSONObject(contentList.get(i));
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    public boolean getAutoDownloadStatus() {
        return mAutoDownStatus;
    }

    /**
     * The setting setters each update the cached value and persist it at once.
     */
    public void setAutoDownloadStatus(boolean status) {
        mAutoDownStatus = status;
        mSharePrefer.setAppSharePreference(EagleSharedReference.REF_KEY_DOWN_AUTO, mAutoDownStatus);
    }

    public boolean getUseCellularDataStatus() {
        return mUseCellularStatus;
    }

    public void setUseCellularDataStatus(boolean status) {
        mUseCellularStatus = status;
        mSharePrefer.setAppSharePreference(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR, mUseCellularStatus);
    }

    /**
     * Returns the live list, so changes made by the caller affect this manager but are persisted
     * only through the update methods.
     */
    public List<ModelStatus> getModelStatusList() {
        return mModelStatusList;
    }

    public String getModelStatusStr() {
        return mModelStatusStr;
    }

    public void setUpgradeUrl(String upgradeUrl) {
        mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_UPGRADE_FIRMWARE_URL, upgradeUrl);
    }

    /**
     * An existing name is ignored; a new model starts checked and uploaded, and the whole status
     * list is persisted.
     */
    public void addNewModelStatus(String modelName) {
        if (modelName == null) {
            return;
        }
        boolean isNewModel = true;
        if (mModelStatusList.size() != 0) {
            for (int i = 0; i < mModelStatusList.size(); i++) {
                ModelStatus modelStatus = mModelStatusList.get(i);
                String name = modelStatus.name;
                if (name.equals(modelName)) {
                    isNewModel = false;
                    break;
                }
            }
        }
        if (isNewModel) {
            ModelStatus modelStatus = new ModelStatus();
            modelStatus.name = modelName;
            modelStatus.checked = true;
            modelStatus.uploaded = true;
            mModelStatusList.add(modelStatus);
            mModelStatusStr = modelsStatusListToStr(mModelStatusList);
            mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS, mModelStatusStr);
        }
    }

    /**
     * Returns true for a null or empty name and for a model with no status entry.
     */
    public boolean getUploadedStatus(String modelName) {
        if (modelName == null || modelName.equals("")) {
            return true;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            ModelStatus modelStatus = mModelStatusList.get(i);
            if (modelStatus.name.equals(modelName)) {
                return modelStatus.uploaded;
            }
        }
        return true;
    }

    /**
     * Updates the first matching entry only, but rewrites preferences even when no entry matched.
     */
    public void updateModelsStatusChecked(String modelName, boolean status) {
        Log.d(TAG, "checked befor>>" + mModelStatusStr);
        if (modelName == null || modelName.equals("")) {
            return;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            ModelStatus modelStatus = mModelStatusList.get(i);
            if (modelStatus.name.equals(modelName)) {
                modelStatus.checked = status;
                break;
            }
        }
        mModelStatusStr = modelsStatusListToStr(mModelStatusList);
        mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS, mModelStatusStr);
        Log.d(TAG, "checked after>>" + mModelStatusStr);
    }

    /**
     * Called with false after each successful download; like the checked update, it persists even
     * when no entry matched.
     */
    public void updateModelsStatusUploaded(String modelName, boolean status) {
        Log.d(TAG, "upload befor>>" + mModelStatusStr);
        if (modelName == null || modelName.equals("")) {
            return;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            ModelStatus modelStatus = mModelStatusList.get(i);
            if (modelStatus.name.equals(modelName)) {
                modelStatus.uploaded = status;
                break;
            }
        }
        mModelStatusStr = modelsStatusListToStr(mModelStatusList);
        mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS, mModelStatusStr);
        Log.d(TAG, "upload after>>" + mModelStatusStr);
    }

    public boolean getUpgradeNotificationOpenStatus() {
        return mUpgradeNotificationOpenStatus;
    }

    public void setUpgradeNotificationOpenStatus(boolean open) {
        mUpgradeNotificationOpenStatus = open;
        mSharePrefer.setAppSharePreference(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED, mUpgradeNotificationOpenStatus);
    }

    public boolean getDownloadingStatus() {
        return mDownloading;
    }

    public String getLastCheckForUpdateTimeStr() {
        return mLastCheckForUpdateTimeStr;
    }

    /**
     * checkForDownloadFirmware calls this with today's date once the model walk reaches the last
     * status.
     */
    public void setLastCheckForUpdateTimeStr(String lastCheckForUpdateTimeStr) {
        mLastCheckForUpdateTimeStr = lastCheckForUpdateTimeStr;
        mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE, mLastCheckForUpdateTimeStr);
    }

    public String getModelVersion(String model) {
        // Reloads from preferences first, then returns the version of the first stored entry with
        // the model, or null.
        initStorgeFirmwares();
        if (model == null || model.equals("")) {
            return null;
        }
        if (mStorageFirmwaresList.size() == 0) {
            return null;
        }
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            CameraFirmware camera = mStorageFirmwaresList.get(i);
            if (camera.mModel.equals(model)) {
                return camera.mVersion;
            }
        }
        return null;
    }

    /**
     * Always records the state, but restarts checkDownload only after an interrupted task and for
     * any state other than NETWORK_TYPE_NO_CONNECTIVITY. The flag is cleared only when a new round
     * starts, so an early return from checkDownload leaves it set for the next change.
     */
    public void setNetworkState(int networkState) {
        mNetworkState = networkState;
        if (mDownloadErrorByNetworkChange == false) {
            return;
        }
        if (networkState != ConnectivityChangeReceiver.NETWORK_TYPE_NO_CONNECTIVITY) {
            checkDownload();
        }
    }

}
