/*
 * Wraps one app-private SharedPreferences file behind a single lazily created instance, with typed
 * get and set helpers that each commit at once. Construction runs two setup passes in order. The
 * first rewrites a group of settings whenever the installed versionCode differs from the stored
 * one. The second writes first-run defaults once per preferences file, guarded by an inited flag.
 * Wi-Fi and Bluetooth passwords live in an in-memory map under prefixed keys; preparePassword
 * loads them from one stored string and savePasswordToDisk writes the whole map back, so loading
 * must come before saving.
 */
package com.nordevik.eserials;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.FileUtils;

import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class EagleSharedReference {
    private static final String TAG = "ShareReferenceHelper";
    private static final boolean DEBUG = true;
    private static final boolean DUMMY_FAKE_TRUE = true;

    /**
     * Each key names one entry in the same preferences file. The value type an entry holds is set
     * by whichever setter writes it, and reading it with a different typed getter makes
     * SharedPreferences throw ClassCastException.
     */
    public static String REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON = "refer.key.camera.firmware.json";
    public static String REF_KEY_UPGRADE_FIRMWARE_URL = "refer.key.upgrade.firmware.url";
    public static String REF_KEY_LATEST_FW = "refer.key.latest.fw";
    public static String REF_KEY_MODEL_DOWN_STATUS = "refer.key.model.down.status";
    public static String REF_KEY_EAGLE_SERVICE_IP = "refer.key.eagle.service.ip";
    public static String REF_KEY_EAGLE_SERVICE_NAME = "refer.key.eagle.service.name";
    public static String REF_KEY_EAGLE_SIDE_SERVICE_NAME = "refer.key.eagle.side.service.name";
    public static String REF_KEY_LAST_CHECK_FOR_UPDATE = "refer.key.last.check.for.update";
    public static String REF_KEY_DOWN_USE_CELLULAR = "refer.key.down.use.cellular";
    public static String REF_KEY_DOWN_AUTO = "refer.key.down.auto";
    public static String REF_KEY_DEFAULT_STORAGE = "refer.key.storage.kind";
    public static String REF_KEY_OTHER_STORAGE_FOLDER = "refer.key.other.storage";
    public static String REF_KEY_ORIENTATION = "refer.key.orientation";
    public static String REF_KEY_CONNECTED_WIFI_HISTORY = "refer.key.connected.wifi.history";
    public static String REF_KEY_CAMERA_CURRENT_IP = "refer.key.camera.ip";
    /**
     * Despite the name, this entry holds the serialized map of every saved password, Wi-Fi entries
     * included, as written by savePasswordToDisk.
     */
    public static String REF_KEY_STRING_BLE_PASSWORD = "refer.key.string.ble.password";
    public static String REF_KEY_E2_WIFI = "refer.key.e2wifi";

    public static String REF_KEY_AUTO_SAVE_IMAGE = "refer.key.auto.save.image";
    /**
     * This key differs from REF_KEY_VOLUMNE_KEY_RECORD_OR_CAPTURE by its string, so the two are
     * separate entries: this one is written as a boolean and the other as an int.
     */
    public static String REF_KEY_VOLUME_CAPTURE = "refer.key.enable.volume.capture";
    public static String REF_KEY_NOTIFICATION_OPENED = "refer.key.notification.opened";
    public static String REF_KEY_DESQUEEZE_RATIO = "refer.key.desqueeze.ratio";
    public static String REF_KEY_GALLERY_GUIDE_OPERATION_GUIDE_OPENED = "refer.key.gallery_guide.operation.guide.open";
    public static String REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED = "refer.key.focus.2.area.operation.guide.open";
    public static String REF_KEY_OPEN_IMAGE_EDIT_MODE = "refer.key.open.image.edit.mode";
    public static String REF_KEY_JPUSH_TAG = "refer.key.jpush.tag";
    public static String REF_KEY_CONTROLLER_PREVIEW_ON = "refer.key.controller.previewOn";
    public static String REF_KEY_PREVIEW_QUALITY = "refer.key.preview.quality";
    public static String REF_KEY_RECORD_PROXY_IN_PHONE = "refer.key.record_proxy_in_phone";
    public static String REF_KEY_WITH_AUDIO = "refer.key.with_audio";
    public static String REF_KEY_CONTROLLER_MONIOTR_NO_CONTROL = "refer.key.controller.monitorNoControl";
    public static String REF_KEY_LOW_LATENCY_MODE = "refer.key.low_latency_mode";
    public static String REF_KEY_PLAY_PROXY = "refer.key.play_proxy";

    public static String REF_KEY_CENTER_MASK_COLOR = "refer.key.centerMask.color";
    public static String REF_KEY_CENTER_MASK_ON = "refer.key.centerMask.on";
    public static String REF_KEY_ZEBRA_SCOPE1_START = "refer.key.zebra.scope1.start";
    public static String REF_KEY_ZEBRA_SCOPE1_END = "refer.key.zebra.scope1.end";
    public static String REF_KEY_ZEBRA_SCOPE2_START = "refer.key.zebra.scope2.start";
    public static String REF_KEY_ZEBRA_SCOPE2_END = "refer.key.zebra.scope2.end";
    public static String REF_KEY_SHUTTER_SOUND = "refer.key.shutter.enable";
    public static String REF_KEY_PEAK_MODE = "refer.key.peak.mode";
    public static String REF_KEY_PEAK_SENSITIVITY = "refer.key.peak.sensitivity";
    public static String REF_KEY_PEAK_COLOR = "refer.key.peak.color";
    public static String REF_KEY_SINGLECOLOR_MODE = "refer.key.singleColor.mode";
    public static String REF_KEY_GRIDS_ON = "refer.key.grids.on";

    public static String REF_KEY_FRAME_LINE_TYPE = "refer.key.frameLine.type";
    public static String REF_KEY_FRAME_LINE_COLOR = "refer.key.frameLine.color";
    public static String REF_KEY_VOLUMNE_KEY_RECORD_OR_CAPTURE = "refer.key.volume.capture";
    public static String REF_KEY_BEAUTY_TYPE = "refer.key.beauty.type";
    public static String REF_KEY_BEAUTY_EYE = "refer.key.beauty.eye";
    public static String REF_KEY_BEAUTY_CHEEK = "refer.key.beauty.cheek";
    public static String REF_KEY_BEAUTY_WHITE = "refer.key.beauty.white";
    public static String REF_KEY_BEAUTY_SMOOTH = "refer.key.beauty.smooth";
    public static String REF_KEY_LAST_WIFI_SSID = "refer.key.lastWifiSsid";
    public static String REF_KEY_LAST_LOOKS_TYPE = "refer.key.looks.last_type";
    public static String REF_KEY_LOOKS_TYPE = "refer.key.looks.type";
    public static String REF_KEY_LUT_STORE_POS_PATH = "refer.key.lut_store";
    public static String REF_KEY_LUT_STORE_LAST_POS = "refer.key.lut_lastpos";
    public static String REF_KEY_LUT_STORE_CURRENT_POS = "refer.key.lut_pos";
    public static String REF_KEY_SCOPE_TOOL_TYPE = "refer.key.scope_tool_type";
    public static String REF_KEY_SCOPE_TOOL_WORK_ON = "refer.key.scope_tool_work_on";
    public static String REF_KEY_MONITOR_ZEBRA_LOW = "refer.key.monitor_zebra_low";
    public static String REF_KEY_MONITOR_ZEBRA_HIGH = "refer.key.monitor_zebra_high";
    public static String REF_KEY_MONITOR_MONO_COLOR = "refer.key.monitor_mono_color";
    public static String REF_KEY_MONITOR_PEAK_THRESHOLD = "refer.key.monitor_peak_thresh";
    public static String REF_KEY_MONITOR_PEAK_COLOR = "refer.key.monitor_peak_color";
    public static String REF_KEY_ASSIST_TOOL_TYPE = "refer.key.assist_tool_type";
    public static String REF_KEY_MONITOR_RECORD_UVC_PTP = "refer.key.monitor_record_uvc_ptp";
    public static String REF_KEY_MONITOR_RECORD_UAC_PTP = "refer.key.monitor_record_uac_ptp";
    public static String REF_KEY_RTMP_BITRATE = "refer.key.rtmp.bitrate";
    public static String REF_KEY_LUT_PRELOAD_COPY_DONE = "refer.key.lut_preload_copy_done";
    public static String REF_KEY_LUT_PERCENT = "refer.key.lut_percent";

    //rtmp
    public static String REF_KEY_RTMP_URL = "refer.key.rtmp.url";
    public static String REF_KEY_RTMP_KEY = "refer.key.rtmp.key";
    public static String REF_KEY_RTMP_ROTATION = "refer.key.rtmp.rotation";
    public static String REF_KEY_RTMP_DESC = "refer.key.rtmp.DESC";

    //weibo live
    public static String REF_KEY_WEIBO_LIVE_USER_SHOW_SCREEN_NAME = "refer.key.weibo.live.user.show.screen.name";
    public static String REF_KEY_WEIBO_LIVE_USER_SHOW_IMG_URL = "refer.key.weibo.live.user.show.img.url";
    public static String REF_KEY_WEIBO_LIVE_ID = "refer.key.weibo.live.id";
    public static String REF_KEY_WEIBO_LIVE_ID_DEVELOPER = "refer.key.weibo.live.id.developer";
    public static String REF_KEY_WEIBO_LIVE_DEVELOPER_MODE = "refer.key.weibo.live.developer.mode";
    public static String REF_KEY_WEIBO_LIVE_REPLAY = "refer.key.weibo.live.replay";
    public static String REF_KEY_WEIBO_LIVE_PUBLISHED = "refer.key.weibo.live.published";

    private Context mContext;
    /**
     * Single shared instance, created on the first getSharedReference call that passes a non-null
     * context.
     */
    private static EagleSharedReference mShareReference;
    private SharedPreferences mPrefs;
    /**
     * Passwords held in memory, keyed by "wifi" plus an SSID or "ble" plus an address; nothing
     * here reaches disk until savePasswordToDisk runs.
     */
    private HashMap<String, String> mSaveKeyPassMap;
    /**
     * Written only by checkAppNewVersionFirstLaunch, so it reflects the most recent call to that
     * method.
     */
    private boolean mIsAppFirstLaunch;
    /**
     * Becomes true after preparePassword has run. After that, later prepare calls do nothing and
     * savePasswordToDisk writes even when the map is empty.
     */
    private boolean mIsPasswordReady;

    /**
     * File name passed to getSharedPreferences; the flag key below marks that the first-run
     * defaults have been written into this file.
     */
    private static String EAGLE_SHARE_PREFER = "refer.key.eagle.share";
    private static String EAGLE_SHARE_PREFER_INITED = "refer.key.eagle.share.inited";


    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * A null context returns null only before the instance exists; once it is created, the context
     * argument is ignored and the first context stays in use.
     */
    public static EagleSharedReference getSharedReference(Context context) {
        if (mShareReference == null) {
            if (context == null) return null;
            mShareReference = new EagleSharedReference(context);
        }
        return mShareReference;
    }

    private EagleSharedReference(Context context) {
        mContext = context;
        mIsAppFirstLaunch = false;
        mIsPasswordReady = false;
        mPrefs = context.getSharedPreferences(EAGLE_SHARE_PREFER, Context.MODE_PRIVATE);
        // The version pass runs before the defaults pass. On a fresh install both run, each with
        // its own commit, and the keys they share receive the same values.
        checkAppNewVersionFirstLaunch();
        checkAppSharePreferenceDefault();
        // The map is created after both setup passes, which never touch it.
        mSaveKeyPassMap = new HashMap<String, String>();
    }

    //do some default settings.
    private void checkAppSharePreferenceDefault() {
        // A missing flag reads false, so a new or cleared file runs this block. The flag is
        // committed together with the defaults, so the block runs once per file.
        boolean inited = mPrefs.getBoolean(EAGLE_SHARE_PREFER_INITED, false);
        if (!inited) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean(EAGLE_SHARE_PREFER_INITED, true);
            ed.putBoolean(REF_KEY_VOLUME_CAPTURE, false);
            ed.putBoolean(REF_KEY_AUTO_SAVE_IMAGE, false);
            ed.putBoolean(REF_KEY_NOTIFICATION_OPENED, true);
            ed.putBoolean(REF_KEY_DOWN_USE_CELLULAR, false);
            ed.putBoolean(REF_KEY_DOWN_AUTO, true);
            ed.putString(REF_KEY_DESQUEEZE_RATIO, "1x");

            // The looks type stores resolved text, while the int keys that follow store R.string
            // resource ids rather than text.
            ed.putString(REF_KEY_LOOKS_TYPE, mContext.getString(R.string.setting_switch_off));
            ed.putInt(REF_KEY_SCOPE_TOOL_TYPE, R.string.setting_switch_off);
            ed.putInt(REF_KEY_SCOPE_TOOL_WORK_ON, R.string.before_lut);
            ed.putInt(REF_KEY_ASSIST_TOOL_TYPE, R.string.setting_switch_off);

            // The zebra defaults form two ranges, 0 to 50 and 55 to 100, with a gap between them.
            ed.putInt(REF_KEY_ZEBRA_SCOPE1_START, 0);
            ed.putInt(REF_KEY_ZEBRA_SCOPE1_END, 50);
            ed.putInt(REF_KEY_ZEBRA_SCOPE2_START, 55);
            ed.putInt(REF_KEY_ZEBRA_SCOPE2_END, 100);
            ed.putInt(REF_KEY_PEAK_MODE, R.string.peak_normal);
            ed.putInt(REF_KEY_PEAK_COLOR, R.string.color_red);
            ed.putInt(REF_KEY_PEAK_SENSITIVITY, R.string.eagle_config_caf_sensitivity_high);
            ed.putInt(REF_KEY_SINGLECOLOR_MODE, R.string.color_grey);

            ed.putInt(REF_KEY_BEAUTY_TYPE, R.string.setting_switch_off);
            // Beauty levels are stored as the decimal string "50", not as ints, so they must be
            // read with the string getter.
            ed.putString(REF_KEY_BEAUTY_EYE, (Integer.toString(50)));
            ed.putString(REF_KEY_BEAUTY_CHEEK, (Integer.toString(50)));
            ed.putString(REF_KEY_BEAUTY_WHITE, (Integer.toString(50)));
            ed.putString(REF_KEY_BEAUTY_SMOOTH, (Integer.toString(50)));
            ed.putInt(REF_KEY_CENTER_MASK_ON, R.string.setting_switch_off);
            ed.putInt(REF_KEY_CENTER_MASK_COLOR, R.string.color_green);
            ed.putInt(REF_KEY_FRAME_LINE_TYPE, R.string.setting_switch_off);
            ed.putInt(REF_KEY_FRAME_LINE_COLOR, R.string.color_white);
            ed.putInt(REF_KEY_GRIDS_ON, R.string.setting_switch_off);
            ed.putBoolean(REF_KEY_CONTROLLER_PREVIEW_ON, true);
            ed.putBoolean(REF_KEY_LOW_LATENCY_MODE, false);
            ed.putBoolean(REF_KEY_CONTROLLER_MONIOTR_NO_CONTROL, false);
            ed.putBoolean(REF_KEY_E2_WIFI, true);

            ed.putInt(REF_KEY_ORIENTATION, 0);
            ed.putBoolean(REF_KEY_PLAY_PROXY, true);

            ed.putInt(REF_KEY_MONITOR_PEAK_COLOR, 3);
            ed.putInt(REF_KEY_MONITOR_ZEBRA_LOW, 50);
            ed.putInt(REF_KEY_MONITOR_ZEBRA_HIGH, 55);
            ed.putBoolean(REF_KEY_MONITOR_RECORD_UAC_PTP, true);

            ed.putInt(REF_KEY_RTMP_BITRATE, 4);
            ed.putBoolean(REF_KEY_LUT_PRELOAD_COPY_DONE, false);
            ed.putInt(REF_KEY_LUT_PERCENT, 100);
            // commit writes the file synchronously on the calling thread before the constructor
            // continues.
            ed.commit();
        }
    }

    /**
     * Each setter opens its own editor and commits, so a run of setter calls writes the file once
     * per call.
     */
    public void setAppSharePreference(String key, boolean v) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean(key, v);
        ed.commit();
    }

    /**
     * A missing key reads as true here; use getAppSharePreferenceBoolDefaultF when absence should
     * mean false.
     */
    public boolean getAppSharePreferenceBool(String key) {
        return mPrefs.getBoolean(key, true);
    }

    public boolean getAppSharePreferenceBoolDefaultF(String key) {
        return mPrefs.getBoolean(key, false);
    }

    /**
     * A missing key reads as 0. For keys that hold R.string ids, 0 is not a valid resource id, so
     * it signals an unset value.
     */
    public int getAppSharePreferenceInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void setAppSharePreference(String key, int v) {

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt(key, v);
        ed.commit();

    }

    public long getAppSharePreferenceLong(String key) {
        return mPrefs.getLong(key, 0);
    }

    public void setAppSharePreferenceLong(String key, long v) {

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putLong(key, v);
        ed.commit();

    }

    public String getAppSharePreferenceString(String key) {
        // A missing key reads as an empty string, never null.
        return mPrefs.getString(key, "");
    }

    public void setAppSharePreferenceString(String key, String v) {

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(key, v);
        ed.commit();

    }

    /**
     * The method is public. A later call finds the stored version equal to the installed one and
     * resets the first-launch flag to false.
     */
    public void checkAppNewVersionFirstLaunch() {
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            int versionCode = pinfo.versionCode;
            // The version is stored as a long and compared with the int through widening. A
            // missing entry reads 0: with stored 0 and installed 12 the block runs and stores 12,
            // and on the next launch 12 equals 12, so it is skipped.
            long lastVersionCode = mPrefs.getLong("lastRunVersionCode", 0);
            if (lastVersionCode != versionCode) {
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putLong("lastRunVersionCode", versionCode);
                // A new odd or even tag is drawn on every version change, so a device's tag can
                // switch between versions.
                String jTag = generateOddEvenTag();
                ed.putString(REF_KEY_JPUSH_TAG, jTag);
                ed.putBoolean(REF_KEY_DEFAULT_STORAGE, true);

                // On each version change the camera address is reset to the CameraController
                // default, dropping any address saved earlier.
                ed.putString(REF_KEY_CAMERA_CURRENT_IP, CameraController.EAGLE_SERVER_DEFAULT_ADDR);

                //edit mode.
                ed.putBoolean(REF_KEY_OPEN_IMAGE_EDIT_MODE, false);
                //weibo live developer mode.
                ed.putBoolean(REF_KEY_WEIBO_LIVE_DEVELOPER_MODE, false);
                ed.putString(REF_KEY_WEIBO_LIVE_REPLAY, "1");
                ed.putString(REF_KEY_WEIBO_LIVE_PUBLISHED, "0");

                //FOCUS GUIDE OPENED. Should be false
                ed.putBoolean(REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, false);
                //Gallery Guide opened.
                ed.putBoolean(REF_KEY_GALLERY_GUIDE_OPERATION_GUIDE_OPENED, false);
                ed.putString(REF_KEY_OTHER_STORAGE_FOLDER, FileUtils.getDefaultPath());

                //Reset these preferences to their defaults on every new version.
                if (DUMMY_FAKE_TRUE) {
                    ed.putString(REF_KEY_LOOKS_TYPE, mContext.getString(R.string.setting_switch_off));
                    ed.putInt(REF_KEY_SCOPE_TOOL_TYPE, R.string.setting_switch_off);
                    ed.putInt(REF_KEY_SCOPE_TOOL_WORK_ON, R.string.before_lut);
                    ed.putInt(REF_KEY_ASSIST_TOOL_TYPE, R.string.setting_switch_off);

                    ed.putInt(REF_KEY_ZEBRA_SCOPE1_START, 0);
                    ed.putInt(REF_KEY_ZEBRA_SCOPE1_END, 50);
                    ed.putInt(REF_KEY_ZEBRA_SCOPE2_START, 55);
                    ed.putInt(REF_KEY_ZEBRA_SCOPE2_END, 100);
                    ed.putInt(REF_KEY_PEAK_MODE, R.string.peak_normal);
                    ed.putInt(REF_KEY_PEAK_COLOR, R.string.color_red);
                    ed.putInt(REF_KEY_PEAK_SENSITIVITY, R.string.eagle_config_caf_sensitivity_high);
                    ed.putInt(REF_KEY_SINGLECOLOR_MODE, R.string.color_grey);

                    ed.putInt(REF_KEY_BEAUTY_TYPE, R.string.setting_switch_off);
                    ed.putString(REF_KEY_BEAUTY_EYE, (Integer.toString(50)));
                    ed.putString(REF_KEY_BEAUTY_CHEEK, (Integer.toString(50)));
                    ed.putString(REF_KEY_BEAUTY_WHITE, (Integer.toString(50)));
                    ed.putString(REF_KEY_BEAUTY_SMOOTH, (Integer.toString(50)));
                    ed.putInt(REF_KEY_CENTER_MASK_ON, R.string.setting_switch_off);
                    ed.putInt(REF_KEY_CENTER_MASK_COLOR, R.string.color_green);
                    ed.putInt(REF_KEY_FRAME_LINE_TYPE, R.string.setting_switch_off);
                    ed.putInt(REF_KEY_FRAME_LINE_COLOR, R.string.color_white);
                    ed.putInt(REF_KEY_GRIDS_ON, R.string.setting_switch_off);
                    ed.putBoolean(REF_KEY_CONTROLLER_PREVIEW_ON, true);
                    ed.putBoolean(REF_KEY_CONTROLLER_MONIOTR_NO_CONTROL, false);

                    ed.putInt(REF_KEY_PREVIEW_QUALITY, R.string.eagle_config_caf_sensitivity_middle);
                    ed.putBoolean(REF_KEY_RECORD_PROXY_IN_PHONE, false);
                    ed.putBoolean(REF_KEY_WITH_AUDIO, false);
                    ed.putBoolean(REF_KEY_LOW_LATENCY_MODE, false);
                    ed.putInt(REF_KEY_SHUTTER_SOUND, R.string.setting_switch_off);
                    ed.putInt(REF_KEY_VOLUMNE_KEY_RECORD_OR_CAPTURE, R.string.setting_switch_off);
                    ed.putBoolean(REF_KEY_MONITOR_RECORD_UAC_PTP, true);
                    ed.putInt(REF_KEY_RTMP_BITRATE, 4);
                }
                // These resets and the new version number are committed together, so an
                // interrupted write does not leave the version updated without them.
                ed.commit();

                mIsAppFirstLaunch = true;
                // Returning here skips the assignment at the end of the method, which would clear
                // the flag just set.
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, nothing is written and the app is treated as not a
            // first launch.
            if (DEBUG) Log.e(TAG, "Error reading versionCode");
            e.printStackTrace();
        }
        mIsAppFirstLaunch = false;
    }

    //Tag 集 ｛“奇”， “偶”｝
    private String generateOddEvenTag() {
        String[] jTags = new String[]{"_odd", "_even"};
        Random random = new Random();
        // nextInt(2) returns 0 or 1, so each suffix is equally likely on every call.
        int index = random.nextInt(2);
        return jTags[index];
    }


    //Save WiFi Password..
    public String getWifiPassword(String ssid) {
        // The prefix keeps Wi-Fi and Bluetooth entries apart in the one shared map. A null SSID
        // becomes "wifinull" through string concatenation, so these wrappers never pass null down.
        return getPassword("wifi" + ssid);
    }

    /**
     * Stores the password in memory only; it is lost at process exit unless savePasswordToDisk
     * runs afterwards.
     */
    public void logWifiPassword(String ssid, String password) {
        logPassword("wifi" + ssid, password);
    }

    public void removeWifiPassword(String ssid) {
        removePassword("wifi" + ssid);
    }

    /**
     * Uses the "ble" prefix, so a Bluetooth address and a Wi-Fi SSID with the same text map to
     * different entries.
     */
    public String getBluetoothPassword(String address) {
        return getPassword("ble" + address);
    }

    public void logBluetoothPassword(String address, String password) {
        logPassword("ble" + address, password);
    }

    public void removeBluetoothPassword(String address) {
        removePassword("ble" + address);
    }

    /**
     * The parameter holds the full prefixed key, not a bare address. Because null passwords are
     * never stored, a null result always means no entry.
     */
    private String getPassword(String address) {
        if (address == null) return null;
        String password = mSaveKeyPassMap.get(address);
        if (password != null) {
            Log.d(TAG, "Save Password Match " + address);
            return password;
        } else {
            Log.d(TAG, "No Password Match " + address);
            return null;
        }
    }

    private void logPassword(String address, String password) {
        // A null key or password is ignored, which keeps null out of the map as a stored value.
        if (address == null || password == null) return;
        // put returns the previous value; null means the key is new, which picks the log message.
        String old = mSaveKeyPassMap.put(address, password);
        if (old == null) {
            Log.d(TAG, "add New Password " + address);
        } else {
            Log.d(TAG, "update Password " + address);
        }
    }

    private void removePassword(String address) {
        if (address == null) return;
        // Removal affects memory only. A later save made after preparePassword rewrites the stored
        // string without this entry.
        mSaveKeyPassMap.remove(address);
    }

    /**
     * Format is "key=value" followed by a tab for each entry. For example, {"wifiCam"→"abc"}
     * becomes "wifiCam=abc\t". An empty map returns before writing only while the stored string
     * has not been loaded, so the stored string keeps its previous content in that case.
     */
    public void savePasswordToDisk() {
        // If the map is non-empty but preparePassword has not run, the write below replaces the
        // stored string with only the in-memory entries, dropping any stored ones.
        if (mSaveKeyPassMap.size() == 0 && !mIsPasswordReady) return;
        Set<String> keys = mSaveKeyPassMap.keySet();
        StringBuilder keyBuilder = new StringBuilder();
        // HashMap iteration order is unspecified, so the order of entries in the string can vary;
        // preparePassword does not depend on that order.
        for (String key : keys) {
            keyBuilder.append(key);
            keyBuilder.append("=");
            keyBuilder.append(mSaveKeyPassMap.get(key));
            keyBuilder.append("\t");
        }
        String passwords = keyBuilder.toString();
        setAppSharePreferenceString(REF_KEY_STRING_BLE_PASSWORD, passwords);
        Log.d(TAG, "save password>> count=" + mSaveKeyPassMap.size());
    }

    /**
     * Runs its parsing only once; repeat calls return at once because of the ready flag.
     */
    public void preparePassword() {
        if (!mIsPasswordReady) {
            String passwords = getAppSharePreferenceString(REF_KEY_STRING_BLE_PASSWORD);
            Log.d(TAG, "read save password>>");
            if (passwords != null) {
                // split drops trailing empty strings. For example, "wifiCam=abc\tbleAA=xyz\t"
                // gives two pieces, while an empty stored string gives one empty piece, which is
                // skipped below.
                String[] pairs = passwords.split("\t");
                for (String pair : pairs) {
                    String[] ps = pair.split("=");
                    // Pieces without exactly two parts are skipped; for example, an empty piece
                    // splits to a single element and adds nothing.
                    if (ps.length == 2) {
                        // A loaded value replaces any entry already logged in memory under the
                        // same key before this call.
                        mSaveKeyPassMap.put(ps[0], ps[1]);
                        Log.d(TAG, "prepare password key=" + ps[0]);
                    }
                }
            }
            // The flag is set even when nothing was parsed, which lets savePasswordToDisk write an
            // empty map from then on.
            mIsPasswordReady = true;
        }
    }

    /**
     * Valid right after construction; a later public call to checkAppNewVersionFirstLaunch changes
     * this result.
     */
    public boolean IsAppFirstLaunch() {
        return mIsAppFirstLaunch;
    }
}
