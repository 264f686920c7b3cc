/*
 * Shows and changes two camera settings, the time-lapse interval and the shot count, through the
 * shared CameraController. KEYS, mValueViews, the row listeners and mConfigs all use index 0 for
 * interval and 1 for number. Each onResume asks the camera for both configs, and each answer
 * stores its CameraConfig and shows its current value, which enables that row. Tapping a row lists
 * the config's choices in a dialog. Picking one sends setConfig, which on success updates the
 * stored value and label and otherwise shows an error toast; either way the dialog then closes.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iv.ant.AntAgent;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraController.CameraRequestListener;
import com.nordevik.utils.Utils;

import java.util.ArrayList;

/**
 * Photo time-lapse settings: the interval between shots (photo_tl_interval) and the number of
 * shots (photo_tl_num). DriveModeActivity opens it once the camera's drive mode is time_lapse.
 */
public class TimeLapseActivity extends Activity {
    private static final String TAG = "TimeLapseActivity";
    /**
     * Index 0 is the interval and 1 the number. mValueViews, the rows and mConfigs follow the same
     * order, and the dialog title relies on it.
     */
    private static final String[] KEYS = {CameraConfig.kConfigKeyTimelapseInterval, CameraConfig.kConfigKeyTimelapseNum};

    private CameraController mCameraController;
    private LayoutInflater mInflater;
    private TextView[] mValueViews;
    /**
     * Filled per key by loadConfig. A null slot means the camera has not answered for that key,
     * and its row stays inert.
     */
    private CameraConfig[] mConfigs = new CameraConfig[KEYS.length];
    private AlertDialog mOptionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_time_lapse);
        mCameraController = CameraController.getSharedCameraController();
        mInflater = LayoutInflater.from(this);
        mValueViews = new TextView[]{(TextView) findViewById(R.id.tvTimeLapseInterval),
                (TextView) findViewById(R.id.tvTimeLapseNum)};
        View[] rows = {findViewById(R.id.timeLapseIntervalContainer), findViewById(R.id.timeLapseNumContainer)};
        for (int i = 0; i < rows.length; i++) {
            // Copied into a final local so each listener keeps its own row index.
            final int index = i;
            rows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row whose setting the camera did not report opens nothing.
                    if (mConfigs[index] != null) {
                        showChioceOptionDialog(index);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        // Reloaded on every resume, so values changed elsewhere show when the screen returns.
        for (int i = 0; i < KEYS.length; i++) {
            loadConfig(i);
        }
    }

    private void loadConfig(final int index) {
        mCameraController.getConfig(KEYS[index], new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int status, Object val) {
                // A failure, a status other than 200 or a value that is not a CameraConfig leaves
                // the previous config and label as they were.
                if (error == 0 && status == 200 && val instanceof CameraConfig) {
                    mConfigs[index] = (CameraConfig) val;
                    mValueViews[index].setText(Utils.getLocaleStringForNetwork(TimeLapseActivity.this,
                            mConfigs[index].mCurrentValue));
                }
            }
        });
    }

    private void showChioceOptionDialog(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        View tempView = mInflater.inflate(R.layout.setting_dialog_config, null);
        builder.setView(tempView);
        ListView list = (ListView) tempView.findViewById(R.id.setingDialogList);
        TextView tvTitle = (TextView) tempView.findViewById(R.id.setingDialogTvTitle);
        // Title chosen by index: 0 gives the interval label, any other index the photo number
        // label.
        tvTitle.setText(index == 0 ? R.string.timelapse_interval : R.string.timelapse_photo_number);
        list.setAdapter(new ConfigChoicesAdapter(this, index));
        // Kept in a field so a pick or a pause can dismiss it.
        mOptionDialog = builder.create();
        mOptionDialog.show();
    }

    private void hideOptionDialog() {
        // Nulled after dismissing, so a second call does nothing, for example onPause after a pick
        // has already closed the dialog.
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        AppActiveUtils.onBackKeyPress(TAG);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Dismissed on pause so no dialog outlives the visible screen. A setConfig answer arriving
        // later finds the field already null.
        hideOptionDialog();
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
    }

    /**
     * List adapter for one config's choices: it marks the current value and sends the picked value
     * to the camera.
     */
    private class ConfigChoicesAdapter extends BaseAdapter {

        int mIndex;
        ArrayList<String> mList;

        public ConfigChoicesAdapter(Context context, int index) {
            super();
            mIndex = index;
            // Holds a reference to the config's own choices list, so that config must stay set
            // while the dialog shows.
            mList = mConfigs[index].mChoices;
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
            // A row handed back by the list is reused; only a missing row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.setting_dialog_item, parent, false);
            }
            TextView tvItemName = (TextView) convertView.findViewById(R.id.setingTvItemName);
            ImageView tvItemValue = (ImageView) convertView.findViewById(R.id.setingTvItemValue);
            final String data = mList.get(position);
            tvItemName.setText(Utils.getLocaleStringForNetwork(TimeLapseActivity.this, data));
            // The check mark shows only on the row equal to the config's current value, compared
            // as raw strings before localisation.
            tvItemValue.setVisibility(data.equals(mConfigs[mIndex].mCurrentValue) ? View.VISIBLE : View.INVISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraController.setConfig(KEYS[mIndex], data, new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int status, Object val) {
                            // The value is taken only when the camera answers code 0.
                            if (error == 0 && status == 200 && Integer.valueOf(0).equals(val)) {
                                // On success the local config takes the value without a reload, so
                                // the next dialog marks it.
                                mConfigs[mIndex].mCurrentValue = data;
                                mValueViews[mIndex].setText(Utils.getLocaleStringForNetwork(TimeLapseActivity.this, data));
                            } else {
                                Utils.ShowErrorToast(TimeLapseActivity.this, error, status, R.string.setting_fail);
                            }
                            // The dialog closes whether the set worked or failed.
                            hideOptionDialog();
                        }
                    });
                }
            });
            return convertView;
        }
    }
}
