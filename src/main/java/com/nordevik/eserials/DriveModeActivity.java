/*
 * Lets the user pick the camera's drive mode (single, self-timer, continuous or time lapse)
 * through the CameraController. On each resume it opens a session and reads the current mode, then
 * marks the matching row. It reads one "drive_mode" config when the intent flag is set, or the
 * "burst" and "photo_tl" pair when it is not. A row tap sends setConfig requests chained in
 * callbacks, so each step starts only after the one before it succeeded; a successful chain moves
 * the mark and goBack returns the chosen mode to the caller. Self-timer and time-lapse values are
 * chosen from a list dialog built by ConfigChoicesAdapter, and any failed request goes to
 * AlertError.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraController.CameraRequestListener;
import com.nordevik.httplib.HttpError;
import com.iv.ant.AntAgent;

import java.util.ArrayList;

public class DriveModeActivity extends Activity {

    /**
     * Boolean intent extra read in onResume. True selects the single "drive_mode" config path;
     * when the extra is absent it defaults to false, which selects the burst/photo_tl pair.
     */
    public static final String KEY_INTENT_NEW_API = "drive.mode.use.new.api";

    /**
     * Result extra key under which goBack and onBackPressed put mSelectMode. It can be null if no
     * row was ever marked before leaving.
     */
    public static final String KEY_INTENT_SELECT_VALUE = "drive.mode.capture.type";


    private static final String TAG = "DriveModeActivity";

    /**
     * The photo_tl value that means time lapse is off. The old read path marks time lapse for any
     * other value, and a dialog choice equal to it marks single.
     */
    private static final String TIME_LAPSE_VALUE_ZERO = "0";
    private Context mContext;
    private ImageView mSingleIv;
    private View mSingleContainer;

    private ImageView mSelfTimerIv;
    private View mSelfTimerContainer;
    private ImageView mSelfTopLine;

    private ImageView mContinuousIv;
    private View mContinuousContainer;

    private ImageView mTimelapseIv;
    private View mTimeLapseContainer;

    private CameraController mCameraController;
    private AlertDialog mOptionDialog,mAlertDialog;
    private LayoutInflater mInflater;
    /**
     * Interval config loaded by getSelfTimerInterval. It stays null until that request succeeds,
     * and it is reset to null on the old path or when drive_mode offers no self_timer choice;
     * while it is null, tapping the self-timer row does nothing.
     */
    private CameraConfig mSelfTimerConfig;

    /**
     * Always one of the four known mode strings or null; set only by updateCheckedVisibale and
     * sent back as the result.
     */
    private String mSelectMode;
    /**
     * Set by updateCheckedVisibale to the raw value, even an unrecognised one. The old-path single
     * handler uses it to decide which setting to switch off.
     */
    private String mOldMode;
    private boolean mUseNewApiGetDriveMode;

    /**
     * True between onPause and the next onResume. AlertError returns early while it is set, so
     * callbacks that arrive after pause raise no dialog.
     */
    private boolean mActivityPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mContext = this;
        getActionBar().setDisplayShowHomeEnabled(false);
        mCameraController = CameraController.getSharedCameraController();
        mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupUi();
    }

    /**
     * Binds four rows, each with a clickable container and a check image toggled by
     * updateCheckedVisibale. The handlers read mUseNewApiGetDriveMode when clicked, not when
     * bound, so they follow the value onResume set.
     */
    private void setupUi() {
        setContentView(R.layout.activity_drive_mode);
        mSingleIv = ((ImageView) findViewById(R.id.singleIv));
        mSingleContainer = findViewById(R.id.singleContainer);
        mSingleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // New path: one request sets drive_mode to single. goBack runs after either
                // outcome, so a failure shows the alert and the activity also finishes.
                if(mUseNewApiGetDriveMode){
                    mCameraController.setConfig("drive_mode", "single", new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int status, Object val) {
                            if(error==0&&status==200&&val!=null){
                                updateCheckedVisibale("single");
                            }else{
                                AlertError(error,status);
                            }
                            goBack();
                        }
                    });
                }else{
                    // leave continuous or time-lapse mode and go back to single shot
                    String tempKey="";
                    String tempValue="";
                    // Picks the setting to switch off from the last marked mode. For example, if
                    // mOldMode holds "continuous", burst is set to Off; any other mode sets
                    // photo_tl to "0".
                    if(mOldMode=="continuous"){
                        tempKey="burst";
                        tempValue="Off";
                    }else{
                        tempKey="photo_tl";
                        tempValue="0";
                    }
                    mCameraController.setConfig(tempKey, tempValue, new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int status, Object val) {
                            if(error==0&&status==200&&val!=null){
                                updateCheckedVisibale("single");
                            }else{
                                AlertError(error,status);
                            }
                            goBack();
                        }
                    });
                }
            }
        });

        mSelfTopLine=(ImageView) findViewById(R.id.selfTimerLine);
        mSelfTimerIv = ((ImageView) findViewById(R.id.selfTimerIv));
        mSelfTimerContainer = findViewById(R.id.selfTimerContainer);
        mSelfTimerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen interval is written by ConfigChoicesAdapter, which then also sets
                // drive_mode to self_timer.
                if (mSelfTimerConfig != null) {
                    showChioceOptionDialog(mSelfTimerConfig);
                }
            }
        });

        mContinuousIv = ((ImageView) findViewById(R.id.continuousIv));
        mContinuousContainer = findViewById(R.id.continuousContainer);
        mContinuousContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New path: a single drive_mode request. goBack runs either way, and this branch
                // shows no alert when the request fails.
                if(mUseNewApiGetDriveMode) {
                    mCameraController.setConfig("drive_mode", "continuous", new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int status, Object val) {
                            if(error==0&&status==200&&val!=null){
                                updateCheckedVisibale("continuous");
                            }
                            goBack();
                        }
                    });
                }else{
                    // Old path takes two steps: photo_tl is set to "0" first, and only after that
                    // succeeds is burst turned On. A failure at either step alerts and goes back.
                    mCameraController.setConfig("photo_tl", "0", new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int status, Object val) {
                            if(error==0&&status==200&&val!=null){
                                mCameraController.setConfig("burst", "On", new CameraRequestListener() {

                                    @Override
                                    public void OnRequestFinish(int error, int status,
                                                                Object val) {
                                        if(error==0&&status==200&&val!=null){
                                            updateCheckedVisibale("continuous");
                                        }else{
                                            AlertError(error,status);
                                        }
                                        goBack();
                                    }

                                });
                            } else {
                                AlertError(error,status);
                                goBack();
                            }
                        }
                    });
                }

            }
        });

        mTimelapseIv = ((ImageView) findViewById(R.id.timelapseIv));
        mTimeLapseContainer = findViewById(R.id.timeLapseContainer);
        mTimeLapseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // New path: on success the mark moves to time lapse, and TimeLapseActivity is
                // started through AppActiveUtils just before this screen finishes.
                if(mUseNewApiGetDriveMode) {
                    mCameraController.setConfig("drive_mode", "time_lapse", new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int status, Object val) {
                            if(error==0&&status==200&&val!=null){
                                updateCheckedVisibale("time_lapse");
                                Intent intent=new Intent(DriveModeActivity.this,TimeLapseActivity.class);
                                AppActiveUtils.startActivity(DriveModeActivity.this.mContext, intent);
                            }
                            goBack();
                        }
                    });
                }else{
                    // Old path writes nothing yet. It fetches the current photo_tl config and
                    // lists its choices in the dialog; the write and goBack happen only when a
                    // choice is tapped.
                    mCameraController.getConfig("photo_tl", new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int status, Object val) {
                            CameraConfig config=(CameraConfig)val;
                            if(error==0&&status==200&&config!=null){
                                showChioceOptionDialog(config);
                            }else{
                                AlertError(error,status);
                            }
                        }

                    });
                }
            }
        });
    }

    /**
     * The self-timer row and its divider line are always shown or hidden together. GONE also
     * removes them from the layout, so no gap is left.
     */
    private void enableSelfTimer(boolean enable) {

        if (enable) {
            mSelfTimerContainer.setVisibility(View.VISIBLE);
            mSelfTopLine.setVisibility(View.VISIBLE);
        } else {
            mSelfTimerContainer.setVisibility(View.GONE);
            mSelfTopLine.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog on each call and keeps it in mOptionDialog so hideOptionDialog can
     * dismiss it later. The title comes from the config key and the rows come from config.mChoices
     * through the adapter.
     */
    private void showChioceOptionDialog(CameraConfig config) {

        AlertDialog.Builder builder = new AlertDialog.Builder(DriveModeActivity.this,R.style.AlertDialogCustom );
        View tempView = mInflater.inflate(R.layout.setting_dialog_config, null);
        builder.setView(tempView);

        ListView list = (ListView) tempView.findViewById(R.id.setingDialogList);
        TextView tvTitle=(TextView) tempView.findViewById(R.id.setingDialogTvTitle);
        tvTitle.setText(this.formatLocaleStringForConfigKey(config.mKey));
        list.setAdapter(new ConfigChoicesAdapter(this, config));
        mOptionDialog = builder.create();
        mOptionDialog.show();
    }

    /**
     * Only "photo_tl" and "photo_self_interval" get localized labels. Any other key is returned
     * unchanged, and null gives null.
     */
    private String formatLocaleStringForConfigKey(String key){
        if(key==null){
            return null;
        }
        String result=key;
        if("photo_tl".equals(key)){
            result=getString(R.string.eagle_config_k_timelapse);
        }else if("photo_self_interval".equals(key)){
            result=getString(R.string.eagle_config_k_self_timer);
        }
        return result;
    }

    /**
     * Clears the reference after dismissing, so a second call does nothing.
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
        mActivityPause = false;
        Log.d(TAG, "onResume");
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        // Set before ensureCameraConnected, so getCaptureConfigData and the click handlers see the
        // flag.
        mUseNewApiGetDriveMode = getIntent().getBooleanExtra(KEY_INTENT_NEW_API,false);
        ensureCameraConnected();
    }

    /**
     * Loads the config only when the session opens with error 0, status 200 and a non-null value.
     * Any other outcome is silent here and leaves every row unmarked.
     */
    private void ensureCameraConnected() {

        mCameraController.openSession(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int status, Object val) {
                if (error == 0 && status == 200 && val != null) {
                    getCaptureConfigData();
                }

            }
        });
    }

    /**
     * The old path never offers a self-timer, so its config is dropped and the row is hidden.
     */
    private void getCaptureConfigData() {

        if (mUseNewApiGetDriveMode) {
            useNewApiGetDriveMode();
        } else {
            useOldApiGetDriveMode();
            mSelfTimerConfig = null;
            enableSelfTimer(false);
        }
    }

    /**
     * Marks the mode the camera reports. It shows the self-timer row only if self_timer is among
     * the choices, then fetches the interval so a tap on that row has a config to show.
     */
    private void useNewApiGetDriveMode() {

        mCameraController.getConfig("drive_mode", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int status, Object val) {
                if(error==0&&status==200&&val!=null){
                    CameraConfig config = (CameraConfig)val;
                    updateCheckedVisibale(config.mCurrentValue);
                    if(config.mChoices.contains("self_timer")){
                        enableSelfTimer(true);
                        getSelfTimerInterval();
                    }else{
                        mSelfTimerConfig = null;
                        enableSelfTimer(false);
                    }

                }else{
                    AlertError(error, status);
                    mSelfTimerConfig = null;
                }
            }

        });

    }


    /**
     * On success it replaces mSelfTimerConfig. On failure it alerts and keeps the previous value.
     */
    private void getSelfTimerInterval() {

        mCameraController.getConfig("photo_self_interval", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int status, Object val) {
                if(error==0&&status==200&&val!=null){
                    CameraConfig config = (CameraConfig)val;
                    mSelfTimerConfig = config;
                }else{
                    AlertError(error, status);
                }
            }

        });

    }

    /**
     * Sends two separate requests. The burst callback marks continuous or single, and the photo_tl
     * callback marks time lapse only when photo_tl is not "0". When both mark something, the one
     * whose callback runs last decides the mark; for example, burst On with photo_tl "5".
     */
    private void useOldApiGetDriveMode() {
        mCameraController.getConfig("burst", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int status, Object val) {
                if (error == 0 && status == 200 && val != null) {

                    CameraConfig config = (CameraConfig) val;
                    // The comparison is exact, so only "On" marks continuous; "Off" or any other
                    // text marks single.
                    if(config.mCurrentValue.equals("On")){
                        updateCheckedVisibale("continuous");
                    }else{
                        updateCheckedVisibale("single");
                    }
                }else{
                    AlertError(error, status);
                }

            }
        });


        mCameraController.getConfig("photo_tl", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int status, Object val) {
                if (error == 0 && status == 200 && val != null) {

                    CameraConfig config = (CameraConfig) val;
                    if(!config.mCurrentValue.equals(TIME_LAPSE_VALUE_ZERO)){
                        updateCheckedVisibale("time_lapse");
                    }
                }else{
                    AlertError(error, status);
                }

            }
        });
    }

    /**
     * Reports mSelectMode with RESULT_OK and finishes. Every row action that completes calls it,
     * except the old time-lapse row, which waits for a dialog choice.
     */
    private void goBack() {
        Intent intent = new Intent(mContext, CameraSettingActivity.class);
        intent.putExtra(KEY_INTENT_SELECT_VALUE, mSelectMode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Cancels all pending controller requests and dismisses any earlier alert, then shows a
     * non-cancelable error dialog whose OK button finishes without setting a result. A nonzero
     * error takes its message from HttpError; otherwise the generic request-failed text is used,
     * so error 0 with status 500 shows that generic text.
     */
    private void AlertError(int error, int status) {
        if (mActivityPause) {
            return;
        }
        mCameraController.cancelAllRequest();
        if(mAlertDialog!=null){
            mAlertDialog.dismiss();
        }
        if(error!=0){
            Log.d(TAG, "alert error>>"+HttpError.getMsg(error));
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(DriveModeActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        if(error!=0){
            builder.setMessage(HttpError.getMsgResId(error));
        }else if(status!=200){
            builder.setMessage(R.string.home_alert_msg_request_failed);
        }else{
            builder.setMessage(R.string.home_alert_msg_request_failed);
        }
        mAlertDialog=builder
                .setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The only place that moves the check: exactly one of the four images becomes visible.
     * Matching ignores case, so "Single" also marks single, but mSelectMode always gets the
     * lowercase form. An unknown value changes neither the marks nor mSelectMode, yet still
     * overwrites mOldMode.
     */
    private void updateCheckedVisibale(String value) {

        mOldMode=value;
        if ("single".equalsIgnoreCase(value)) {
            mSingleIv.setVisibility(View.VISIBLE);
            mSelfTimerIv.setVisibility(View.INVISIBLE);
            mContinuousIv.setVisibility(View.INVISIBLE);
            mTimelapseIv.setVisibility(View.INVISIBLE);
            mSelectMode = "single";
        } else if ("self_timer".equalsIgnoreCase(value)) {
            mSingleIv.setVisibility(View.INVISIBLE);
            mSelfTimerIv.setVisibility(View.VISIBLE);
            mContinuousIv.setVisibility(View.INVISIBLE);
            mTimelapseIv.setVisibility(View.INVISIBLE);
            mSelectMode = "self_timer";
        } else if ("continuous".equalsIgnoreCase(value)) {
            mSingleIv.setVisibility(View.INVISIBLE);
            mSelfTimerIv.setVisibility(View.INVISIBLE);
            mContinuousIv.setVisibility(View.VISIBLE);
            mTimelapseIv.setVisibility(View.INVISIBLE);
            mSelectMode = "continuous";
        } else if ("time_lapse".equalsIgnoreCase(value)) {
            mSingleIv.setVisibility(View.INVISIBLE);
            mSelfTimerIv.setVisibility(View.INVISIBLE);
            mContinuousIv.setVisibility(View.INVISIBLE);
            mTimelapseIv.setVisibility(View.VISIBLE);
            mSelectMode = "time_lapse";
        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent(mContext, CameraSettingActivity.class);
        intent.putExtra(KEY_INTENT_SELECT_VALUE, mSelectMode);
        setResult(RESULT_OK, intent);
        AppActiveUtils.onBackKeyPress(TAG);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mActivityPause = true;
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

    }

    /**
     * Lists one row per choice of a config, marks the current value, and writes the tapped value.
     * As an inner class it uses the activity's controller, inflater, dialogs and goBack.
     */
    private class ConfigChoicesAdapter extends BaseAdapter {

        CameraConfig mConfig;
        ArrayList<String> mList;

        public ConfigChoicesAdapter(Context context, CameraConfig config) {
            super();
            mConfig = config;
            // Keeps the config's own choices list, so getCount and getItem read that list
            // directly.
            mList = config.mChoices;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int location) {
            return mList.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is passed in, and inflates a new one only when
            // convertView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.setting_dialog_item, parent, false);
            }

            final TextView tvItemName = (TextView) convertView.findViewById(R.id.setingTvItemName);
            final ImageView tvItemValue = (ImageView) convertView.findViewById(R.id.setingTvItemValue);
            final String data = mList.get(position);
            // The tag carries the choice value, so the click listener reads it from the tapped
            // view instead of a position.
            convertView.setTag(data);

            // "0" is shown as the disable label. Other values get an "s" suffix, so photo_tl "10"
            // shows as "10s", but photo_self_interval values are shown as they are.
            if (data.equals("0")) {
                tvItemName.setText(R.string.eagle_config_disable);
            } else {
                if(!mConfig.mKey.equals("photo_self_interval")){
                    tvItemName.setText(data+"s");
                }else{
                    tvItemName.setText(data);
                }
            }

            // Only the row whose value equals the config's current value shows the check image.
            if (mConfig.mCurrentValue.equals(data)) {
                tvItemValue.setVisibility(View.VISIBLE);
            } else {
                tvItemValue.setVisibility(View.INVISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String newValue = (String) v.getTag();
                    // Self-timer path: the interval is written first, then drive_mode is set to
                    // self_timer. The dialog is dismissed and the screen goes back only when both
                    // succeed; either failure alerts with the dialog still open.
                    if (mConfig.mKey.equals("photo_self_interval")) {
                        mCameraController.setConfig("photo_self_interval", newValue, new CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int status, Object val) {
                                if(error==0&&status==200&&val!=null){
                                    mCameraController.setConfig("drive_mode", "self_timer", new CameraRequestListener() {
                                        @Override
                                        public void OnRequestFinish(int error, int status, Object val) {
                                            if(error==0&&status==200&&val!=null){
                                                updateCheckedVisibale("self_timer");
                                                hideOptionDialog();
                                                goBack();
                                            } else {
                                                AlertError(error,status);
                                            }

                                        }
                                    });
                                } else {
                                    AlertError(error,status);
                                }
                            }
                        });
                    } else {
                        // Otherwise burst is switched Off first, and the chosen value is written
                        // to the config's key only after that succeeds; a failed first step alerts
                        // with the dialog left open.
                        mCameraController.setConfig("burst", "Off", new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int error, int status,
                                                        Object val) {
                                if(error==0&&status==200&&val!=null){
                                    mCameraController.setConfig(mConfig.mKey, newValue, new CameraRequestListener() {

                                        @Override
                                        public void OnRequestFinish(int error, int status,
                                                                    Object val) {
                                            // val is the command result as an Integer, and 0 means
                                            // the camera accepted it. Choosing "0" returns the
                                            // mark to single and any other value marks time lapse;
                                            // the activity then goes back with it.
                                            if(error==0&&status==200&&val!=null){
                                                // A nonzero command result goes to AlertError with
                                                // error 0 and status 200, which shows the generic
                                                // request-failed text. For example, choosing "0"
                                                // with result 0 marks single and goes back.
                                                int cmdId=(Integer) val;
                                                if(cmdId==0){
                                                    if(newValue.equals(TIME_LAPSE_VALUE_ZERO)){
                                                        updateCheckedVisibale("single");
                                                    }else{
                                                        updateCheckedVisibale("time_lapse");
                                                    }
                                                    goBack();
                                                }else{
                                                    AlertError(error, status);
                                                }
                                                // The dialog is dismissed whatever the command
                                                // result was.
                                                hideOptionDialog();
                                            } else {
                                                AlertError(error,status);
                                                hideOptionDialog();
                                            }

                                        }

                                    });

                                } else {
                                    AlertError(error,status);
                                }
                            }

                        });

                    }
                }
            });
            return convertView;
        }
    }
}
