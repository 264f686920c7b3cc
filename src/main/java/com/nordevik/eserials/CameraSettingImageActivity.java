/*
 * Shows a screen of camera image settings (white balance, tint, ISO, sharpness, lens corrections,
 * metering, rotation and others) and lets the user change them through a CameraController shared
 * with the rest of the app. In onCreate, setupUi ties each setting key to a row container and a
 * value TextView through two maps. Each onResume opens a session and, on success, requests every
 * key; successful replies fill mConfigList and failed ones disable their row. Tapping a row looks
 * its key up in mConfigList and either opens a choice dialog, whose picks are sent back with
 * setConfig, or hands off to the stream monitor screen. The mActivityPause flag keeps callbacks
 * that arrive after onPause from touching the UI.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.httplib.HttpError;
import com.nordevik.zstream.monitor.SspStreamMonitorActivity;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraSettingImageActivity extends Activity {
    /**
     * Log tag, also passed to AppActiveUtils to identify this screen in its lifecycle and back-key
     * calls.
     */
    private static final String TAG = CameraSettingImageActivity.class.getName();

    /**
     * Holds only the last row container found by setupUiSubitem, since each call overwrites it.
     */
    private View mViewContainer;

    private CameraController mCameraController;
    private ProgressDialog mProgressDialog;

    /**
     * Shared click handler for every settings row; setupUiSubitem stores the row's config key as
     * the view tag.
     */
    private View.OnClickListener mConfigOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view with no tag is not a settings row, so the click is ignored.
            String key = (String)v.getTag();
            if (key == null) {
                return;
            }
            // Rows are matched against mConfigList, which holds only configs whose load succeeded.
            // A tap before loading finishes, or on a key whose request failed, finds nothing and
            // only logs.
            CameraConfig configToShow = null;
            for (int index = 0 ; index < mConfigList.size() ; index++) {
                if (key.equals(mConfigList.get(index).mKey)) {
                    configToShow = mConfigList.get(index);
                    break;
                }
            }
            if (configToShow == null) {
                Log.d(TAG, "config not found for key:" + key);
                return;
            }
            // mType 1 opens a list of choices. mType 2 stores the config in MainStatus for the
            // stream monitor screen, which opens with FLAG_ACTIVITY_CLEAR_TOP while this activity
            // finishes. Any other type is ignored.
            if (configToShow.mType == 1) {
                showChoiceOptionDialog(configToShow);
            } else if (configToShow.mType == 2) {
                MainStatus.getSharedMainStatus().setmConfigToBeShow(configToShow);
                Intent intent = new Intent(mContext, SspStreamMonitorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppActiveUtils.startActivity(mContext, intent);
                finish();
            } else {
                return;
            }
            Log.d(TAG,"key: " + key);
        }
    };

    /**
     * Maps each config key to its value TextView. Filled once by setupUi and read by
     * updateUiByConfig and updateEnableByConfig.
     */
    private HashMap<String,TextView> mConfigKeyTextViewMap;
    /**
     * Maps each config key to the layout ID of its row container, used to find the row again and
     * to pick the switch branch in updateEnableByConfig.
     */
    private HashMap<String,Integer> mConfigKeyContainerMap;

    /**
     * Configs loaded from the camera, in the order their callbacks arrive. Cleared at the start of
     * every load.
     */
    private ArrayList<CameraConfig> mConfigList;
    private Context mContext;


    /**
     * The open choice dialog, kept so hideOptionDialog can dismiss it after a set request
     * completes.
     */
    private AlertDialog mOptionDialog;

    /**
     * Created in onCreate after setupUi; used only by the choice dialog and its adapter, which run
     * after a user tap.
     */
    LayoutInflater mInflater;
    private AlertDialog mAlertDialog;

    /**
     * Cancels any pending controller requests before leaving, so their callbacks do not act on a
     * closing screen.
     */
    @Override
    public void onBackPressed() {
        mCameraController.cancelAllRequest();
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are applied before setContentView runs inside setupUi, so the first layout
        // already uses the right fullscreen state.
        updateSystemWindowStatus();
        getActionBar().setDisplayShowHomeEnabled(false);

        // The maps must exist before setupUi, which fills them.
        mConfigKeyTextViewMap = new HashMap<>();
        mConfigKeyContainerMap = new HashMap<>();
        mContext = this;
        setupUi();

        // The controller and mConfigList are created after setupUi, but nothing reads them until
        // onResume starts a load.
        mCameraController = CameraController.getSharedCameraController();
        mProgressDialog = new ProgressDialog(this,R.style.AlertDialogCustom);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mConfigList = new ArrayList<>();

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the fullscreen rule for the new orientation.
        updateSystemWindowStatus();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Landscape turns fullscreen on. In portrait the mask is FLAG_FULLSCREEN, so only that bit
     * changes. FLAG_FORCE_NOT_FULLSCREEN shares no bit with it, so the call clears
     * FLAG_FULLSCREEN: new = (old & ~FULLSCREEN) | (FORCE_NOT_FULLSCREEN & FULLSCREEN) = old
     * without fullscreen.
     */
    private void updateSystemWindowStatus() {
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setupUi() {
        // The font must be replaced before setContentView so inflated views pick up the new
        // default typeface.
        setDefaultFont();
        setContentView(R.layout.activity_camera_setting_image);

        // Each key here must match the key the controller reports in CameraConfig.mKey. Otherwise
        // clicks, label updates and enable updates cannot find the row.
        setupUiSubitem("wb",R.id.setWbContainer,R.id.setWbTv);
        setupUiSubitem("tint",R.id.setTintContainer,R.id.setTintTv);
        setupUiSubitem("iso",R.id.setIsoContainer,R.id.setIsoTv);
        setupUiSubitem("brightness",R.id.setBrightnessContainer,R.id.setBrightnessTv);
        setupUiSubitem("sharpness",R.id.setSharpnessContainer,R.id.setSharpnessTv);
        setupUiSubitem("saturation",R.id.setSaturationContainer,R.id.setSaturationTv);
        setupUiSubitem("contrast",R.id.setContrastContainer,R.id.setContrastTv);
        setupUiSubitem("lut",R.id.setLUTContainer,R.id.setLUTTv);
        setupUiSubitem("dewarp",R.id.setDistortionContainer,R.id.setDistortionTv);
        setupUiSubitem("vignette",R.id.setVignetteContainer,R.id.setVignetteTv);
        setupUiSubitem("meter_mode",R.id.setMeteringContainer,R.id.setMeteringTv);
        setupUiSubitem("rotation",R.id.setRotationContainer,R.id.setRotationTv);
    }

    /**
     * Tags the container with the key and attaches the shared click listener. Passing -1 for
     * textViewId stores a null TextView, which updateUiByConfig skips.
     */
    private TextView setupUiSubitem(String key,int containerId,int textViewId) {
        mViewContainer = findViewById(containerId);
        mViewContainer.setTag(key);
        mViewContainer.setOnClickListener(mConfigOnClickListener);
        TextView tv = null;
        if (textViewId != -1) {
            tv = (TextView) findViewById(textViewId);
        }
        mConfigKeyTextViewMap.put(key,tv);
        mConfigKeyContainerMap.put(key,Integer.valueOf(containerId));
        return tv;
    }

    /**
     * Uses reflection to overwrite the static Typeface.DEFAULT and MONOSPACE fields with the
     * bundled font. Because the fields are static, this affects every view in the process that
     * later uses those typefaces. Any failure is printed and the system fonts stay in place.
     */
    private void setDefaultFont() {
        try {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
            Field field = Typeface.class.getDeclaredField("DEFAULT");
            field.setAccessible(true);
            field.set(null, typeface);

            field = Typeface.class.getDeclaredField("MONOSPACE");
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch(Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Set in onPause and cleared in onResume. updateConfig and AlertUpdateDialog check it so
     * request callbacks arriving in the background do not change the UI or show dialogs.
     */
    private boolean mActivityPause;
    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        mActivityPause = true;
        AppActiveUtils.onActivityPause(TAG);
    }
    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        mActivityPause = false;
        Log.d(TAG,"onResume");
        // Every resume opens a session and reloads all settings, so values changed elsewhere
        // appear when the user returns.
        ensureCameraConnected();
        AppActiveUtils.onActivityResume(TAG);
    }

    /**
     * Loads config data only when the session reply has no error, HTTP 200 and a non-null payload.
     * On any other result the rows keep their previous text and nothing is loaded.
     */
    private void ensureCameraConnected() {
            mCameraController.openSession(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int httpCode, Object extra) {
                    if (error == 0 && httpCode == 200 && extra != null) {
                        startLoadCameraConfigData();
                    }
                }
            });
    }


    /**
     * Reuses the one ProgressDialog built in onCreate, which cannot be dismissed by touching
     * outside it.
     */
    private void showProgressDialog(int msgId){
        mProgressDialog.setMessage(getText(msgId));
        mProgressDialog.show();
    }
    private void hideProgressDialog(){
        mProgressDialog.dismiss();
    }

    /**
     * Shows the loading dialog, empties mConfigList and sends one getConfig request per row key.
     * Each callback either adds the returned CameraConfig or disables that key's row. Only the
     * rotation callback calls finishLoadCameraConfigData, which hides the dialog and redraws the
     * rows from whatever mConfigList holds at that moment.
     */
    private void startLoadCameraConfigData() {
        showProgressDialog(R.string.loading);
        mConfigList.clear();
        mCameraController.getConfig("wb", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("wb");
                }
            }
        });

        // tint, dewarp and vignette use the getConfig overload with an extra 750 argument; the
        // other keys use the two-argument form.
        mCameraController.getConfig("tint",750, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("tint");
                }
            }
        });

        mCameraController.getConfig("iso", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("iso");
                }
            }
        });

        mCameraController.getConfig("brightness", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("brightness");
                }
            }
        });
        mCameraController.getConfig("sharpness", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("sharpness");
                }
            }
        });
        mCameraController.getConfig("saturation", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("saturation");
                }
            }
        });
        mCameraController.getConfig("contrast", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("contrast");
                }
            }
        });

        mCameraController.getConfig("lut", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("lut");
                }
            }
        });

        mCameraController.getConfig("dewarp",750, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("dewarp");
                }
            }
        });
        mCameraController.getConfig("vignette",750, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("vignette");
                }
            }
        });
        mCameraController.getConfig("meter_mode", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("meter_mode");
                }
            }
        });
        mCameraController.getConfig("rotation", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpCode, Object extra) {
                if (error == 0 && httpCode == 200 && extra != null) {
                    CameraConfig config = (CameraConfig)extra;
                    mConfigList.add(config);
                } else {
                    disableLayoutReqFail("rotation");
                }
                // Runs on both success and failure of the rotation request, so the progress dialog
                // is always hidden once this reply comes back.
                finishLoadCameraConfigData();
            }
        });
    }

    /**
     * Greys out the row of a key whose load failed. The container must be a RelativeLayout because
     * of the cast. Keys without a row are ignored.
     */
    private void disableLayoutReqFail(String key) {
        Integer containerId = mConfigKeyContainerMap.get(key);
        if (containerId == null) {
            return;
        }
        RelativeLayout container = (RelativeLayout)findViewById(containerId.intValue());
        enableRelativeLayoutAndChilddren(container,false);
    }

    /**
     * Hides the progress dialog before redrawing, so the user sees the refreshed values at once.
     */
    private void finishLoadCameraConfigData() {
        hideProgressDialog();
        refreshUi();
    }

    /**
     * Redraws each loaded config's text and enabled state. Rows with no matching config keep their
     * earlier text and state.
     */
    private void refreshUi() {
        boolean hasDriveMode = false;
        for (int index = 0 ; index < mConfigList.size() ; index++) {
            CameraConfig config = mConfigList.get(index);
            if (config.mKey.equals("drive_mode")) {
                hasDriveMode = true;
            }
            updateUiByConfig(config);
            updateEnableByConfig(config);
        }
        // Without a reported drive mode, show it as single
        if (!hasDriveMode) {
            CameraConfig config = new CameraConfig();
            config.mKey = "drive_mode";
            config.mCurrentValue = "single";
            updateUiByConfig(config);
        }
    }

    /**
     * Changes only the container and its direct children; views nested deeper keep their enabled
     * state.
     */
    private void enableRelativeLayoutAndChilddren(RelativeLayout container,boolean enable) {
        container.setEnabled(enable);
        for (int childIndex=0 ; childIndex < container.getChildCount() ; childIndex++) {
            View child = container.getChildAt(childIndex);
            child.setEnabled(enable);
        }
    }

    /**
     * Chooses behaviour by the row's container ID. White balance controls the tint row, and the
     * other listed rows follow their own read-only flag. Keys without a container entry are
     * skipped.
     */
    private void updateEnableByConfig(CameraConfig config) {
        if (config == null) {
            return;
        }
        Integer containerId = mConfigKeyContainerMap.get(config.mKey);
        if (containerId == null) {
            return;
        }
        switch (containerId.intValue()) {
            case R.id.setWbContainer:
                // The tint entry always exists because setupUi registers it. For example, wb =
                // "auto" disables the tint row and hides its value, wb = "MANUAL" enables it and
                // shows the value, and any other value enables it without changing visibility.
                Integer tintContainerIdInt = mConfigKeyContainerMap.get("tint");
                RelativeLayout tintContainer = (RelativeLayout)findViewById(tintContainerIdInt.intValue());
                TextView tintValue = mConfigKeyTextViewMap.get("tint");
                if (config.mCurrentValue.equalsIgnoreCase("Manual")) {
                    enableRelativeLayoutAndChilddren(tintContainer,true);
                    tintValue.setVisibility(View.VISIBLE);
                } else if (config.mCurrentValue.equalsIgnoreCase("Auto")) {
                    enableRelativeLayoutAndChilddren(tintContainer,false);
                    tintValue.setVisibility(View.INVISIBLE);
                } else {
                    enableRelativeLayoutAndChilddren(tintContainer,true);
                }
                break;

            case R.id.setIsoContainer:
            case R.id.setBrightnessContainer:
            case R.id.setSharpnessContainer:
            case R.id.setSaturationContainer:
            case R.id.setContrastContainer:
            case R.id.setLUTContainer:
            case R.id.setDistortionContainer:
            case R.id.setVignetteContainer:
            case R.id.setMeteringContainer:
            case R.id.setRotationContainer:
                // Read-only configs grey out their row. Otherwise the row is re-enabled, which
                // also undoes an earlier disable from a failed load.
                RelativeLayout container = (RelativeLayout)findViewById(containerId.intValue());
                if (config.mIsReadOnly) {
                    enableRelativeLayoutAndChilddren(container,false);
                } else {
                    enableRelativeLayoutAndChilddren(container,true);
                }

                break;
        }
    }

    /**
     * Picks a formatter by key group. wb, iso and meter_mode use the shared option names; tint,
     * brightness, saturation and contrast take their text from CameraConfig.valueOf with the
     * config's int value; sharpness, dewarp/vignette and rotation have their own mappings; lut and
     * any other key show the raw value. Keys with no TextView are skipped.
     */
    private void updateUiByConfig(CameraConfig config) {
        if (config == null) {
            return;
        }
        TextView tv = mConfigKeyTextViewMap.get(config.mKey);
        if (tv != null) {
            if (config.mKey.equals("wb") || config.mKey.equals("iso")
                    || config.mKey.equals("meter_mode")) {
                tv.setText(formatLocaleStringForOptions(config.mCurrentValue));
            } else if (config.mKey.equals("tint")
                    || config.mKey.equals("brightness")
                    || config.mKey.equals("saturation")
                    || config.mKey.equals("contrast")) {

                tv.setText(CameraConfig.valueOf(config,config.mIntValue));
            } else if (config.mKey.equals("sharpness")) {
                tv.setText(formatLocalSharpness(config.mCurrentValue));
            } else if (config.mKey.equals("dewarp")
                    || config.mKey.equals("vignette")) {

                tv.setText(getEnableDisableString(config.mCurrentValue));
            } else if (config.mKey.equals("rotation")) {
                tv.setText(formatLocaleRotation(config.mCurrentValue));
            } else {
                tv.setText(config.mCurrentValue);
            }
        }
    }

    /**
     * Builds a fullscreen dialog titled with the localised key name and lists the config's
     * choices. The dialog is kept in mOptionDialog so request callbacks can close it later.
     */
    private void showChoiceOptionDialog(CameraConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
        View v = mInflater.inflate(R.layout.setting_dialog_config,null);
        builder.setView(v);
        ListView listView = (ListView)v.findViewById(R.id.setingDialogList);
        TextView tv = (TextView)v.findViewById(R.id.setingDialogTvTitle);
        tv.setText(formatLocaleStringForConfigKey(config.mKey));
        listView.setAdapter(new ConfigChoicesAdapter(this,config));
        mOptionDialog = builder.create();
        mOptionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mOptionDialog.show();
    }

    /**
     * Adapter over the config's choices list. mList is the same list object as config.mChoices,
     * not a copy, so the rows reflect that list as it is when the adapter draws them.
     */
    private class ConfigChoicesAdapter extends BaseAdapter {
        ArrayList<String> mList;
        CameraConfig mConfig;
        public ConfigChoicesAdapter(Context context,CameraConfig config) {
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
            // Reuses a recycled row view when the list provides one and inflates a new one
            // otherwise.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.setting_dialog_item,parent,false);
            }
            TextView tvItem = (TextView)convertView.findViewById(R.id.setingTvItemName);
            ImageView ivValueTick = (ImageView)convertView.findViewById(R.id.setingTvItemValue);
            String itemKey = mList.get(position);
            // Labels use the same formatters as updateUiByConfig, except that tint, brightness,
            // saturation and contrast show the raw choice string here.
            if (mConfig.mKey.equals("wb") || mConfig.mKey.equals("iso")
                    || mConfig.mKey.equals("meter_mode")) {
                tvItem.setText(formatLocaleStringForOptions(itemKey));
            } else if (mConfig.mKey.equals("sharpness")) {
                tvItem.setText(formatLocalSharpness(itemKey));
            } else if (mConfig.mKey.equals("dewarp")
                    || mConfig.mKey.equals("vignette")) {
                tvItem.setText(getEnableDisableString(itemKey));
            } else if (mConfig.mKey.equals("rotation")) {
                tvItem.setText(formatLocaleRotation(itemKey));
            } else {
                tvItem.setText(itemKey);
            }
            // The tick marks the choice equal to the config's current value. The comparison is
            // case-sensitive.
            if (mConfig.mCurrentValue.equals(itemKey)) {
                ivValueTick.setVisibility(View.VISIBLE);
            } else {
                ivValueTick.setVisibility(View.INVISIBLE);
            }
            // The tag keeps the raw, unformatted choice, so setConfig gets the camera's own value
            // rather than the localised label.
            convertView.setTag(itemKey);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String newValue = (String)v.getTag();
                    // Success needs error 0, HTTP 200 and a non-null extra that is an Integer
                    // status of 0. A non-zero status reaches AlertUpdateDialog with error 0, so it
                    // shows the generic request-failed message.
                    mCameraController.setConfig(mConfig.mKey, newValue, new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int httpCode, Object extra) {
                            if (error == 0 && httpCode == 200
                                    && extra != null) {
                                Integer statusCode = (Integer)extra;
                                if (statusCode != 0) {
                                    AlertUpdateDialog(error,httpCode,-1);
                                    hideOptionDialog();
                                    return;
                                }
                                updateConfig(mConfig.mKey,newValue);
                            } else  {
                                AlertUpdateDialog(error,httpCode,-1);
                                hideOptionDialog();
                            }
                        }
                    });
                }
            });
            return convertView;
        }
    }

    /**
     * Writes the new value into every loaded config with this key, redraws all rows and closes the
     * choice dialog. If the activity is paused it returns early, leaving the local value unchanged
     * and the dialog open until the next resume reloads everything.
     */
    private void updateConfig(String key,String newValue) {
        if (mActivityPause) {
            return;
        }
        if (mConfigList != null) {
            for (int index = 0 ; index < mConfigList.size() ; index++) {
                CameraConfig config = mConfigList.get(index);
                if (config.mKey.equals(key)) {
                    config.mCurrentValue = newValue;
                }
            }
            refreshUi();
        }

        hideOptionDialog();
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless.
     */
    private void hideOptionDialog() {
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }
    }

    /**
     * Shows one error dialog at a time by dismissing any earlier one. A resId other than -1
     * supplies the message directly. With -1, a non-zero error uses HttpError's message resource,
     * and error 0 falls back to the generic request-failed text with an error title. Calls made
     * while paused are dropped.
     */
    private void AlertUpdateDialog(int error,int httpCode,int resId) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null ) {
            mAlertDialog.dismiss();
        }
        if (error != 0) {
            String errorString = HttpError.getMsg(error);
            Log.d(TAG,"alert error>>" + errorString);
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this,R.style.AlertDialogCustom);
        if (resId != -1) {
            builder.setMessage(resId);
        }else {
            builder.setTitle(R.string.home_alert_title_error);
            if (error != 0) {
                builder.setMessage(HttpError.getMsgResId(error));
            } else {
                if (httpCode != 200) {
                    builder.setMessage(R.string.home_alert_msg_request_failed);
                } else {
                    builder.setMessage(R.string.home_alert_msg_request_failed);
                }
            }
        }

        // The OK button only dismisses the dialog, and the dialog can also be cancelled with back.
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
    }

    /**
     * Maps a config key, ignoring case, to its localised title for the choice dialog. Unknown keys
     * are returned as they are and null gives null.
     */
    private String formatLocaleStringForConfigKey(String key) {
        if (key == null) {
            return null;
        }
        if (key.equalsIgnoreCase("wb")) {
            return getString(R.string.eagle_config_k_white_balance);
        } else if (key.equalsIgnoreCase("iso")) {
            return getString(R.string.eagle_config_k_iso);
        } else if (key.equalsIgnoreCase("brightness")) {
            return getString(R.string.eagle_config_k_brightness);
        } else if (key.equalsIgnoreCase("sharpness")) {
            return getString(R.string.eagle_config_k_sharpness);
        } else if (key.equalsIgnoreCase("saturation")) {
            return getString(R.string.eagle_config_k_saturation);
        } else if (key.equalsIgnoreCase("contrast")) {
            return getString(R.string.eagle_config_k_contrast);
        } else if (key.equalsIgnoreCase("lut")) {
            return getString(R.string.eagle_config_k_lut);
        } else if (key.equalsIgnoreCase("dewarp")) {
            return getString(R.string.eagle_config_k_distortion_correction);
        } else if (key.equalsIgnoreCase("vignette")) {
            return getString(R.string.eagle_config_k_vignette_correction);
        } else if (key.equalsIgnoreCase("meter_mode")) {
            return getString(R.string.eagle_config_k_metering);
        } else if (key.equalsIgnoreCase("rotation")) {
            return getString(R.string.eagle_config_k_rotation);
        }
        return key;
    }

    /**
     * Shared label map for white balance and metering values, ignoring case. For example "SPOT"
     * becomes the spot-metering string. Values with no match, such as ISO numbers, are returned
     * unchanged and null stays null.
     */
    private String formatLocaleStringForOptions(String configValue) {
        if (configValue == null) {
            return null;
        }
        if (configValue.equalsIgnoreCase("Auto")) {
            return getString(R.string.eagle_v_wb_auto);
        } else if (configValue.equalsIgnoreCase("Sunny")) {
            return getString(R.string.eagle_v_wb_sunny);
        } else if (configValue.equalsIgnoreCase("Cloudy")) {
            return getString(R.string.eagle_v_wb_cloudy);
        } else if (configValue.equalsIgnoreCase("Fluorescent")) {
            return getString(R.string.eagle_v_wb_fluorescent);
        } else if (configValue.equalsIgnoreCase("Incandescent")) {
            return getString(R.string.eagle_v_wb_incandescent);
        } else if (configValue.equalsIgnoreCase("Center")) {
            return getString(R.string.eagle_v_meter_center);
        } else if (configValue.equalsIgnoreCase("Average")) {
            return getString(R.string.eagle_v_meter_average);
        } else if (configValue.equalsIgnoreCase("Spot")) {
            return getString(R.string.eagle_v_meter_Spot);
        } else if (configValue.equalsIgnoreCase("Manual")) {
            return getString(R.string.eagle_v_wb_manual);
        }
        return configValue;
    }

    /**
     * Case-sensitive, so only "On" and "Off" are translated and "on" is shown as it is.
     * configValue must not be null.
     */
    private String getEnableDisableString(String configValue) {
        if (configValue.equals("On")) {
            return getString(R.string.eagle_config_enable);
        } else if (configValue.equals("Off")) {
            return getString(R.string.eagle_config_disable);
        }
        return configValue;
    }

    /**
     * Matches sharpness names ignoring case and returns other names unchanged. The argument must
     * not be null.
     */
    private String formatLocalSharpness(String sharpnessKey) {
        if (sharpnessKey.equalsIgnoreCase("Weak")) {
            return getString(R.string.eagle_sharpness_weak);
        } else if (sharpnessKey.equalsIgnoreCase("NormalNoise")) {
            return getString(R.string.eagle_sharpness_normal_noise);
        } else if (sharpnessKey.equalsIgnoreCase("Strong")) {
            return getString(R.string.eagle_sharpness_strong);
        }
        return sharpnessKey;
    }

    /**
     * Exact matches only. Calling equals on the literal means a null rotation returns null without
     * throwing.
     */
    private String formatLocaleRotation(String rotationKey) {
        if ("Normal".equals(rotationKey)) {
            return getString(R.string.eagle_config_normal);
        } else if ("Upside Down".equals(rotationKey)) {
            return getString(R.string.eagle_config_rotation);
        }
        return rotationKey;
    }

    /**
     * Tells AppActiveUtils that this screen is finishing before the framework finishes it; both
     * the back press and the stream-monitor hand-off pass through here.
     */
    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }
    @Override
    protected void onDestroy() {
        // Clears the key maps so they drop their view references when the activity is destroyed.
        mConfigKeyTextViewMap.clear();
        mConfigKeyContainerMap.clear();
        super.onDestroy();
    }
}
