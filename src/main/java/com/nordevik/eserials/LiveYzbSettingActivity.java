/*
 * Shows five live-stream video settings of the camera: frame format, bitrate, rate control, GOP M
 * and GOP N. The settings are read from the shared CameraController and can be changed by the
 * user. Each time the activity resumes it opens a session, then fetches camera info, then requests
 * the five configs. It fills mConfigList, which the row click handler, the choice adapter and the
 * UI refresh all read. Tapping a row whose config is a choice list opens a dialog. Picking an
 * entry sends setConfig, and only on a zero result code is the local value stored and the screen
 * redrawn. The frame format takes two chained requests: a video system first, then the format.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.httplib.HttpError;
import com.nordevik.utils.Utils;
import com.iv.ant.AntAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class LiveYzbSettingActivity extends Activity {
    /**
     * Used both as the log tag and as the screen identifier passed to AppActiveUtils in each
     * lifecycle hook.
     */
    private static final String TAG = LiveYzbSettingActivity.class.getName();
    private LayoutInflater mInflater;
    /**
     * Configs fetched by the latest load. The list is cleared when a load starts and filled by the
     * getConfig callbacks in the order their replies arrive. Lookups by mKey take the first match.
     */
    private ArrayList<CameraConfig> mConfigList;
    private CameraController mCameraController;
    /**
     * Maps a config key to the TextView that shows its current value. An entry is null when
     * setupUiSubitem was given -1 for the value view.
     */
    private HashMap<String, TextView> mConfigKeyTextviewMap;
    /**
     * Maps a config key to its row container id, so rows can be enabled or disabled by key after a
     * load.
     */
    private HashMap<String, Integer> mConfigKeyContainerMap;
    /**
     * Dialog created by AlertErrorDialog. It is dismissed before a new one is built, so at most
     * one is tracked at a time.
     */
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Choice dialog that is currently open. It is set back to null by hideOptionDialog.
     */
    private AlertDialog mOptionDialog;
    /**
     * Shared by alertErrorDialog and alertDisconnectedDialog, so a new alert from either one
     * replaces one that is still showing.
     */
    private Dialog mDialog;
    /**
     * True from onPause until the next onResume. Toasts, config updates and error dialogs return
     * early while it is set, so callbacks that land during that time show nothing.
     */
    private boolean mActivityPause;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The maps and the list must exist before setUpUI, because setupUiSubitem writes into both
        // maps. No camera request is made here; loading starts in onResume.
        super.onCreate(savedInstanceState);
        mContext = this;
        mInflater = getLayoutInflater();
        getActionBar().setDisplayShowHomeEnabled(false);
        mCameraController = CameraController.getSharedCameraController();
        // One progress dialog is reused for both loading and setting a value. Touches outside it
        // do not close it.
        mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mConfigKeyTextviewMap = new HashMap<>();
        mConfigKeyContainerMap = new HashMap<>();
        mConfigList = new ArrayList<>();
        setUpUI();
    }

    private void setUpUI() {
        // The five key strings must match the mKey values the camera returns. Click lookup, title
        // text, value formatting and refresh all compare against them.
        setContentView(R.layout.activity_live_yizhibo_setting);
        setupUiSubitem("movfmt", R.id.setFpsContainer, R.id.setFpsTv);
        setupUiSubitem("sec_bitrate", R.id.setBitrateContainer, R.id.setBitrateTv);
        setupUiSubitem("sec_rate_control", R.id.setRateControlContainer, R.id.setRateControlTv);
        setupUiSubitem("sec_gop_m", R.id.setGopMContainer, R.id.setGopMTv);
        setupUiSubitem("sec_gop_n", R.id.setGopNContainer, R.id.setGopNTv);
    }

    /**
     * Tags the container with its key so the one shared click listener can tell rows apart.
     * Passing -1 as valueResId stores a null TextView, and updateUiByConfig then skips that row.
     * Returns the value view, or null.
     */
    private TextView setupUiSubitem(String configKey, int containerResId, int valueResId) {
        View container = findViewById(containerResId);
        container.setTag(configKey);
        container.setOnClickListener(mConfigOnClickListener);
        TextView v = null;
        if (valueResId != -1) {
            v = (TextView) findViewById(valueResId);
        }
        mConfigKeyTextviewMap.put(configKey, v);
        mConfigKeyContainerMap.put(configKey, containerResId);
        return v;
    }

    private View.OnClickListener mConfigOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The key comes from the tag set in setupUiSubitem. Views without a tag are ignored.
            String key = (String) view.getTag();
            if (key == null) {
                return;
            }
            CameraConfig config = null;
            // Linear search through the loaded configs. Before a load finishes the list can be
            // empty or partial, and a tap on a row not yet loaded only logs.
            for (int i = 0; i < mConfigList.size(); i++) {
                if (key.equals(mConfigList.get(i).mKey)) {
                    config = mConfigList.get(i);
                    break;
                }
            }
            if (config == null) {
                Log.d(TAG, "config not found for key:" + key);
                return;
            }
            // Only choice configs (type 1) open a dialog, and other types do nothing on tap.
            // Bitrate and GOP configs of range type 2 are turned into type 1 during loading, while
            // rate control is kept as the camera reports it.
            if (config.mType == 1) {
                showChoiceOptionDialog(config);
                Log.d(TAG, "key: " + key);
            }
        }
    };

    private void showChoiceOptionDialog(final CameraConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        View v = mInflater.inflate(R.layout.setting_dialog_config, null);
        builder.setView(v);
        ListView listView = (ListView) v.findViewById(R.id.setingDialogList);
        TextView titleView = (TextView) v.findViewById(R.id.setingDialogTvTitle);
        // The dialog title comes from the same key-to-string table used for the settings.
        String configName = formatLocaleStringForConfigKey(config.mKey);
        titleView.setText(configName);
        listView.setAdapter(new ConfigChoicesAdapter(this, config));
        // The reference is kept so that updateConfig, or a failed request, can close this dialog
        // later through hideOptionDialog.
        mOptionDialog = builder.create();
        mOptionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mOptionDialog.show();
    }

    /**
     * Maps the five known keys to localized titles. Any other key gets the common unknown string,
     * and a null key returns null.
     */
    private String formatLocaleStringForConfigKey(String configKey) {
        if (configKey == null) {
            return null;
        }
        String ret;
        if (configKey.equals("movfmt")) {
            ret = getString(R.string.live_weibo_setting_fps);
        } else if (configKey.equals("sec_bitrate")) {
            ret = getString(R.string.live_weibo_setting_bitrate);
        } else if (configKey.equals("sec_rate_control")) {
            ret = getString(R.string.live_weibo_setting_rate_control);
        } else if (configKey.equals("sec_gop_m")) {
            ret = getString(R.string.live_weibo_setting_m);
        } else if (configKey.equals("sec_gop_n")) {
            ret = getString(R.string.live_weibo_setting_n);
        } else {
            ret = getString(R.string.common_unknwon);
        }
        return ret;
    }

    /**
     * Builds one row per choice of the config. mList is the same list object as config.mChoices at
     * construction time, so assigning a new list to mChoices later does not change an adapter that
     * already exists.
     */
    private class ConfigChoicesAdapter extends BaseAdapter {

        ArrayList<String> mList;
        CameraConfig mConfig;

        public ConfigChoicesAdapter(Context context, CameraConfig config) {
            mConfig = config;
            mList = config.mChoices;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list supplies one, and inflates a new row only when
            // there is none.
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.setting_dialog_item, parent, false);
            }
            TextView titleView = (TextView) v.findViewById(R.id.setingTvItemName);
            ImageView valueView = (ImageView) v.findViewById(R.id.setingTvItemValue);
            String choice = mList.get(position);
            // For frame format, the bare rates 24, 25 and 30 set by formatMovFmtConfig are mapped
            // back to full format names. For example, "30" becomes "1080P30". The mapped string is
            // what is compared with mCurrentValue, stored in the tag and sent on tap.
            if (mConfig.mKey.equalsIgnoreCase("movfmt")) {
                if (choice.equals("24")) {
                    choice = "1080P24";
                } else if (choice.equals("25")) {
                    choice = "1080P25";
                } else if (choice.equals("30")) {
                    choice = "1080P30";
                }
            }
            if (mConfig.mKey.equals("movfmt")) {
                // A full format name is shown as its rate only, so "1080P30" displays as "30".
                titleView.setText(formatLocalFps(choice));
            } else if (mConfig.mKey.equals("sec_bitrate")) {
                // Bits per second are shown in megabits, so "4500000" displays as "4.5M".
                titleView.setText(formatLocalBitrate(choice));
            } else if (mConfig.mKey.equals("sec_gop_m")) {
                titleView.setText(choice);
            } else if (mConfig.mKey.equals("sec_gop_n")) {
                titleView.setText(choice);
            } else {
                titleView.setText(choice);
            }
            // The check mark is visible only on the row equal to the current value. mCurrentValue
            // is dereferenced here, so it must be non-null for every config shown in this dialog.
            if (mConfig.mCurrentValue.equals(choice)) {
                valueView.setVisibility(View.VISIBLE);
            } else {
                valueView.setVisibility(View.INVISIBLE);
            }
            // The tag carries the exact value to send. It is read back in the click handler below,
            // so the displayed text and the sent value can differ.
            v.setTag(choice);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String value = (String) v.getTag();
                    // GOP M must stay strictly less than GOP N. The new value is checked against
                    // the other key's current value when that one is loaded, and on failure
                    // nothing is sent and the option dialog stays open.
                    if (mConfig.mKey.equals("sec_gop_n")) {
                        // Integer.valueOf throws on non-numeric text, so GOP choices must be
                        // numeric. For example, picking N = 30 while M is 30 is rejected, because
                        // 30 >= 30.
                        int n = Integer.valueOf(value);
                        String mValue = getConfigCurrentValue("sec_gop_m");
                        if (mValue != null && Integer.valueOf(mValue) >= n) {
                            showToast(R.string.live_weibo_setting_invalid_m_or_n);
                            return;
                        }
                    } else if (mConfig.mKey.equals("sec_gop_m")) {
                        int m = Integer.valueOf(value);
                        String nValue = getConfigCurrentValue("sec_gop_n");
                        if (nValue != null && m >= Integer.valueOf(nValue)) {
                            showToast(R.string.live_weibo_setting_invalid_m_or_n);
                            return;
                        }
                    }
                    // Frame format is handled by setMainMovFmt, which first switches the video
                    // system. The option dialog is left open here and is closed only by
                    // updateConfig after both requests succeed.
                    if (mConfig.mKey.equals("movfmt")) {
                        setMainMovFmt(value);
                        return;
                    }
                    // For every other key this is a single request. The result is an Integer code
                    // where 0 means accepted. On success updateConfig stores the value, redraws
                    // and closes the dialog. On any failure an error alert is shown and the dialog
                    // is closed without changing the local value.
                    mCameraController.setConfig(mConfig.mKey, value, new CameraController.CameraRequestListener() {

                        @Override
                        public void OnRequestFinish(int error, int statusCode, Object result) {
                            if (error == 0 && statusCode == 200 && result != null) {
                                int resultCode = (Integer) result;
                                if (resultCode != 0) {
                                    alertErrorDialog(error, statusCode, -1);
                                    hideOptionDialog();
                                } else {
                                    updateConfig(mConfig.mKey, value);
                                }
                            } else {
                                alertErrorDialog(error, statusCode, -1);
                                hideOptionDialog();
                            }
                        }
                    });
                }
            });
            return v;
        }
    }

    /**
     * Sends video_system first and sends movfmt only if that first request returned code 0. A
     * local value is stored only when both succeed. Any failure shows the frame-format failure
     * toast, and the option dialog stays open. Every end path hides the progress dialog.
     */
    private void setMainMovFmt(final String fmt) {
        showProgressDialog(R.string.setting);
        // Both 30 and 24 frames per second use NTSC, while 25 uses PAL. Only these three format
        // strings lead to a request.
        if (fmt.equals("1080P30") || fmt.equals("1080P24")) {
            mCameraController.setConfig("video_system", "NTSC", new CameraController.CameraRequestListener() {

                @Override
                public void OnRequestFinish(int error, int httpCode, Object result) {
                    if (error == 0 && httpCode == 200 && result != null) {
                        int resultCode = (Integer) result;
                        if (resultCode == 0) {
                            // This nested request runs only after the video system was accepted,
                            // so the two settings are always changed in the same order.
                            mCameraController.setConfig("movfmt", fmt, new CameraController.CameraRequestListener() {

                                @Override
                                public void OnRequestFinish(int error, int httpCode, Object result) {
                                    if (error == 0 && httpCode == 200 && result != null) {
                                        int resultCode = (Integer) result;
                                        if (resultCode == 0) {
                                            updateConfig("movfmt", fmt);
                                        } else {
                                            showToast(R.string.live_weibo_setting_fps_fail);
                                        }
                                    } else {
                                        showToast(R.string.live_weibo_setting_fps_fail);
                                    }
                                    // Runs after both the success and the failure branch of the
                                    // second request.
                                    hideProgressDialog();
                                }
                            });
                        } else {
                            showToast(R.string.live_weibo_setting_fps_fail);
                            hideProgressDialog();
                        }
                    } else {
                        showToast(R.string.live_weibo_setting_fps_fail);
                        hideProgressDialog();
                    }
                }
            });
        } else if (fmt.equals("1080P25")) {
            // The PAL branch mirrors the NTSC branch above, differing only in the video system
            // value.
            mCameraController.setConfig("video_system", "PAL", new CameraController.CameraRequestListener() {

                @Override
                public void OnRequestFinish(int error, int httpCode, Object result) {
                    if (error == 0 && httpCode == 200 && result != null) {
                        int resultCode = (Integer) result;
                        if (resultCode == 0) {
                            mCameraController.setConfig("movfmt", fmt, new CameraController.CameraRequestListener() {

                                @Override
                                public void OnRequestFinish(int error, int httpCode, Object result) {
                                    if (error == 0 && httpCode == 200 && result != null) {
                                        int resultCode = (Integer) result;
                                        if (resultCode == 0) {
                                            updateConfig("movfmt", fmt);
                                        } else {
                                            showToast(R.string.live_weibo_setting_fps_fail);
                                        }
                                    } else {
                                        showToast(R.string.live_weibo_setting_fps_fail);
                                    }
                                    hideProgressDialog();
                                }
                            });
                        } else {
                            showToast(R.string.live_weibo_setting_fps_fail);
                            hideProgressDialog();
                        }
                    } else {
                        showToast(R.string.live_weibo_setting_fps_fail);
                        hideProgressDialog();
                    }
                }
            });
        }
    }

    private void showToast(String toast) {
        // Toasts are dropped while the activity is paused.
        if (!mActivityPause) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(int resId) {
        if (!mActivityPause) {
            Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts a numeric bits-per-second string to megabits with one decimal and an "M" suffix.
     * For example, "20000000" gives 20000000 / 1000000 = 20.0, shown as "20.0M". Non-numeric text
     * is returned unchanged, and null or empty text gives the unknown string.
     */
    private String formatLocalBitrate(String bitrate) {
        if (bitrate == null || bitrate.equals("")) {
            return getString(R.string.common_unknwon);
        }
        if (Utils.isNumber(bitrate)) {
            int i = Integer.valueOf(bitrate);
            bitrate = String.format("%.1f", 1.0f*i/1000000);
            bitrate = bitrate + "M";
        }
        return bitrate;
    }

    /**
     * Removes only the first config with this key; the break stops after one removal even if the
     * key appears twice. A null or empty key is ignored.
     */
    private void removeConfig(String key) {
        if (key == null || key.length() < 1) {
            return;
        }
        for (int i = 0; i < mConfigList.size(); i++) {
            if (mConfigList.get(i).mKey.equals(key)) {
                mConfigList.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the current value of the first config with the key. It returns null when that key
     * was not loaded, for example after a failed request. The GOP check then accepts the new value
     * without comparing.
     */
    private String getConfigCurrentValue(String key) {
        if (key == null || key.length() < 1) {
            return null;
        }
        for (int i = 0; i < mConfigList.size(); i++) {
            CameraConfig config = mConfigList.get(i);
            if (config.mKey.equals(key)) {
                return config.mCurrentValue;
            }
        }
        return null;
    }

    private void updateConfig(String key, String value) {
        // While paused the method returns before anything happens, so the stored value is not
        // updated and the option dialog is not closed.
        if (mActivityPause) {
            return;
        }
        if (mConfigList != null) {
            for (int i = 0; i < mConfigList.size(); i++) {
                CameraConfig config = mConfigList.get(i);
                // Unlike the lookups, this updates every config with the matching key, not only
                // the first one. Then every row is redrawn.
                if (config.mKey.equals(key)) {
                    config.mCurrentValue = value;
                }
            }
            refreshUi();
        }
        hideOptionDialog();
    }

    /**
     * Message precedence is: the explicit resource id, then the HttpError text when error is
     * nonzero, then the generic request-failed text. Passing -1 as msgResId means no explicit
     * message. Confirming only closes the alert, and the activity stays open.
     */
    private void alertErrorDialog(int error, int statusCode, int msgResId) {
        if (mActivityPause) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (error != 0) {
            Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
        }
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View v = mInflater.inflate(R.layout.dialog_alert_one_button, null, false);
        mDialog.setCanceledOnTouchOutside(false);

        TextView titleView = (TextView) v.findViewById(R.id.titleTv);
        titleView.setText(R.string.home_alert_title_error);
        TextView msgView = (TextView) v.findViewById(R.id.msgTv);
        if (msgResId != -1) {
            msgView.setText(msgResId);
        } else if (error != 0) {
            msgView.setText(HttpError.getMsgResId(error));
        } else {
            if (statusCode != 200) {
                msgView.setText(R.string.home_alert_msg_request_failed);
            } else {
                msgView.setText(R.string.home_alert_msg_request_failed);
            }
        }
        Button confirmBtn = (Button) v.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(v);
        mDialog.show();
    }

    /**
     * Same one-button layout as alertErrorDialog, but with caller-supplied title and message.
     * Confirming also finishes the activity.
     */
    private void alertDisconnectedDialog(int titleResID, int msgResID) {
        if (mActivityPause) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View v = mInflater.inflate(R.layout.dialog_alert_one_button, null, false);
        mDialog.setCanceledOnTouchOutside(false);

        TextView titleView = (TextView) v.findViewById(R.id.titleTv);
        titleView.setText(titleResID);
        TextView msgView = (TextView) v.findViewById(R.id.msgTv);
        msgView.setText(msgResID);

        Button confirmBtn = (Button) v.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                LiveYzbSettingActivity.this.finish();
            }
        });
        mDialog.setContentView(v);
        mDialog.show();
    }

    /**
     * Clearing the reference makes repeated calls harmless, because later calls find null and do
     * nothing.
     */
    private void hideOptionDialog() {
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before ensureCameraConnected, so that load callbacks can show
        // dialogs. The connection and load run on every resume, so returning to the screen reloads
        // all settings.
        mActivityPause = false;
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        ensureCameraConnected();
    }

    private void showProgressDialog(int resId) {
        // Replaces the message of the shared progress dialog before showing it, so loading and
        // setting use the same dialog one at a time.
        mProgressDialog.setMessage(getText(resId));
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        mProgressDialog.dismiss();
    }

    /**
     * Chains three steps: openSession, then getInfo, then loadCameraConfig. The progress dialog
     * shown here is hidden when the load finishes or when getInfo fails.
     */
    private void ensureCameraConnected() {
        showProgressDialog(R.string.loading);
        mCameraController.openSession(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object result) {
                if (error == 0 && httpCode == 200 && result != null) { // open session successful
                    mCameraController.getInfo(new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int httpCode, Object result) {
                            if (error == 0 && httpCode == 200 && result != null) {
                                loadCameraConfig();
                            } else {
                                hideProgressDialog();
                                // A failed getInfo shows the disconnected alert, whose confirm
                                // button closes the screen.
                                alertDisconnectedDialog(R.string.ble_disconnected,
                                        R.string.live_weibo_setting_start_wifi_sta_tip);
                            }
                        }
                    });
                } else { // open session fail
                    // A failed session goes to AlertErrorDialog, whose OK button finishes the
                    // activity.
                    AlertErrorDialog(error, httpCode);
                }
            }
        });
    }

    /**
     * This is a different method from alertErrorDialog. It uses the builder dialog in
     * mAlertDialog, maps HTTP status 409 to the camera-occupied message, and cannot be cancelled.
     * Its OK button finishes the activity.
     */
    private void AlertErrorDialog(int error, int statusCode) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (error != 0) {
            Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        if (error != 0) {
            builder.setMessage(HttpError.getMsgResId(error));
        } else {
            if (statusCode != 200) {
                if (statusCode == 409) {
                    builder.setMessage(R.string.dialog_msg_camera_is_occupied);
                } else {
                    builder.setMessage(R.string.home_alert_msg_request_failed);
                }
            } else {
                builder.setMessage(R.string.home_alert_msg_request_failed);
            }
        }
        mAlertDialog = builder
                .setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LiveYzbSettingActivity.this.finish();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Issues all five getConfig requests back to back without waiting for replies. Each success
     * adds its config to mConfigList, and each failure disables that row. Only the sec_gop_n
     * callback calls finishLoadCameraConfigData, so the progress dialog closes and the UI
     * refreshes when that reply arrives, whether it succeeded or failed.
     */
    private void loadCameraConfig() {
        mConfigList.clear();
        mCameraController.getConfig("movfmt", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object result) {
                if (error == 0 && httpCode == 200 && result != null) {
                    // The frame-format choices reported by the camera are replaced by the fixed
                    // rates 24, 25 and 30.
                    CameraConfig config = formatMovFmtConfig((CameraConfig) result);
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("movfmt");
                }
            }
        });
        mCameraController.getConfig("sec_bitrate", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object result) {
                if (error == 0 && httpCode == 200 && result != null) {
                    // The range is converted first because formatBitrate acts only on type 1
                    // configs.
                    CameraConfig config = formatCameraConfig2Choice((CameraConfig) result);
                    config = formatBitrate(config);
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("sec_bitrate");
                }
            }
        });
        mCameraController.getConfig("sec_rate_control", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object result) {
                if (error == 0 && httpCode == 200 && result != null) {
                    // Rate control is stored exactly as returned. A row opens a dialog only if its
                    // type is 1.
                    CameraConfig config = (CameraConfig) result;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("sec_rate_control");
                }
            }
        });
        mCameraController.getConfig("sec_gop_m", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object result) {
                if (error == 0 && httpCode == 200 && result != null) {
                    CameraConfig config = formatCameraConfig2Choice((CameraConfig) result);
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("sec_gop_m");
                }
            }
        });
        mCameraController.getConfig("sec_gop_n", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object result) {
                if (error == 0 && httpCode == 200 && result != null) {
                    CameraConfig config = formatCameraConfig2Choice((CameraConfig) result);
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("sec_gop_n");
                }
                // Called from both branches, so the loading dialog closes even when this last
                // request fails.
                finishLoadCameraConfigData();
            }
        });
    }

    /**
     * Keeps only values that are a multiple of 500000 and at most 20000000. The scan covers
     * indices below mChoices.size() / 2, so for 7 entries it covers indices 0 to 2. For example,
     * 4500000 is kept, while 4750000 and 25000000 are dropped. Entries must be numeric or
     * Integer.valueOf throws.
     */
    private CameraConfig formatBitrate(CameraConfig config) {
        if (config != null && config.mKey.equals("sec_bitrate") && config.mType == 1) {
            ArrayList<String> choiceList = new ArrayList<>();

            for (int i = 0; i < config.mChoices.size() / 2; i++) {
                int bitrate = Integer.valueOf(config.mChoices.get(i));
                if (bitrate % 500000 == 0 && bitrate <= 20000000) {
                    choiceList.add(String.valueOf(bitrate));
                }
            }
            config.mChoices = choiceList;
        }
        return config;
    }

    private CameraConfig formatMovFmtConfig(CameraConfig config) {
        // Any non-empty reported list is replaced by 24, 25 and 30, whatever the camera listed. A
        // null or empty list is left as it is, and mCurrentValue is never changed here.
        if (config.mKey.equals("movfmt") && config.mChoices != null && config.mChoices.size() != 0) {
            ArrayList<String> choiceList = new ArrayList<>();
            choiceList.add("24");
            choiceList.add("25");
            choiceList.add("30");
            config.mChoices = choiceList;
        }
        return config;
    }

    // Turns a range config (type 2) into a choice config (type 1) listing every step.
    private CameraConfig formatCameraConfig2Choice(CameraConfig config) {
        // Configs of any other type are returned unchanged, as the same object.
        if (config.mType != 2) {
            return config;
        }
        // Builds a new object, so the camera's range config is not modified. Key, read-only flag
        // and current value are copied over.
        CameraConfig c = new CameraConfig();
        c.mKey = config.mKey;
        c.mType = 1;
        c.mIsReadOnly = config.mIsReadOnly;
        c.mCurrentValue = config.mCurrentValue;
        int beginNum = config.mMin;
        // Adds min, then each further step below max. For min 1, max 10 and step 3 this adds 1, 4
        // and 7, and leaves beginNum at 10.
        while (beginNum < config.mMax) {
            if (c.mChoices == null) {
                c.mChoices = new ArrayList<>();
            }
            c.mChoices.add(String.valueOf(beginNum));
            beginNum += config.mStep;
        }
        // Max is added only when a step lands exactly on it: step 3 gives 1, 4, 7, 10, but step 4
        // gives 1, 5, 9 and stops at 13. When min equals max the result is just max. When min is
        // greater than max, mChoices stays null.
        if (beginNum == config.mMax) {
            if (c.mChoices == null) {
                c.mChoices = new ArrayList<>();
            }
            c.mChoices.add(String.valueOf(config.mMax));
        }
        return c;
    }

    private void finishLoadCameraConfigData() {
        // Ends the loading started in ensureCameraConnected, then draws whatever configs arrived.
        hideProgressDialog();
        refreshUi();
    }

    private void refreshUi() {
        // Only loaded configs are touched. Rows whose request failed keep the disabled state set
        // by disableLayoutReqFail.
        for (int i = 0; i < mConfigList.size(); i++) {
            CameraConfig config = mConfigList.get(i);
            updateUiByConfig(config);
            updateEnableByConfig(config);
        }
    }

    private void updateEnableByConfig(CameraConfig config) {
        if (config == null) {
            return;
        }
        // Keys without a registered container are skipped.
        Integer container = mConfigKeyContainerMap.get(config.mKey);
        if (container == null) {
            return;
        }
        // Only the containers listed here are toggled: each is disabled when its config is
        // read-only and enabled otherwise. The rate-control container is not listed, so its
        // enabled state is not changed here.
        switch (container) {
            case R.id.setFpsContainer:
            case R.id.setResolutionContainer:
            case R.id.setBitrateContainer:
            case R.id.setGopMContainer:
            case R.id.setGopNContainer:
            case R.id.setRotationContainer:
                // The container must be a RelativeLayout in the layout, or this cast throws.
                RelativeLayout r = (RelativeLayout)findViewById(container);
                if (config.mIsReadOnly) {
                    enableRelativeLayoutAndChilddren(r, false);
                } else {
                    enableRelativeLayoutAndChilddren(r, true);
                }
                break;
            default:
                break;
        }
    }

    private void updateUiByConfig(CameraConfig config) {
        if (config == null) {
            return;
        }
        // Rows registered without a value view have a null entry and keep their text.
        TextView v = mConfigKeyTextviewMap.get(config.mKey);
        if (v != null) {
            if (config.mKey.equals("movfmt")) {
                v.setText(formatLocalFps(config.mCurrentValue));
            } else if (config.mKey.equals("sec_bitrate")) {
                v.setText(formatLocalBitrate(config.mCurrentValue));
            } else if (config.mKey.equals("sec_gop_m")) {
                v.setText(config.mCurrentValue);
            } else if (config.mKey.equals("sec_gop_n")) {
                v.setText(config.mCurrentValue);
            } else {
                v.setText(config.mCurrentValue);
            }
        }
    }

    /**
     * Returns the text after the first "P", so "1080P25" gives "25". A value without "P" gives an
     * empty string, and null or empty input gives the unknown string.
     */
    private String formatLocalFps(String fps) {
        if (fps == null || fps.equals("")) {
            return getString(R.string.common_unknwon);
        }
        if (fps.contains("P")) {
            fps = fps.substring(fps.indexOf("P")+1);
        }else {
            fps = "";
        }
        return fps;
    }



    /**
     * Appends a degree sign, so "90" becomes "90°". Null or empty input gives the unknown string.
     */
    private String formatLocalRotation(String rotation) {
        if (rotation == null || rotation.equals("")) {
            return getString(R.string.common_unknwon);
        }
        rotation = rotation + "°";
        return rotation;
    }

    /**
     * Called when a config request fails. A key without a registered container is ignored, and the
     * container must be a RelativeLayout.
     */
    private void disableLayoutReqFail(String configKey) {
        Integer container = mConfigKeyContainerMap.get(configKey);
        if (container == null) {
            return;
        }
        RelativeLayout r = (RelativeLayout) findViewById(container);
        enableRelativeLayoutAndChilddren(r, false);
    }

    /**
     * Changes only the container and its direct children. Views nested deeper keep their own
     * enabled state.
     */
    private void enableRelativeLayoutAndChilddren(RelativeLayout r, boolean enable) {
        r.setEnabled(enable);
        for (int i = 0; i < r.getChildCount(); i++) {
            View v = r.getChildAt(i);
            v.setEnabled(enable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
        // The flag is set after the analytics calls. From here on, late callbacks skip toasts,
        // updates and alerts until onResume clears it.
        mActivityPause = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports the back press after the default handling has already started finishing the
        // activity.
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public void finish() {
        // Runs before super.finish, so every close path reports the screen, including the dialog
        // buttons that call finish.
        AppActiveUtils.finish(TAG);
        super.finish();
    }
}
