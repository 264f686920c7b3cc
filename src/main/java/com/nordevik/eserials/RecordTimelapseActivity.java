/*
 * Lets the user pick the time-lapse recording interval on a number picker and sends it to the
 * camera. On each resume it asks CameraController for the "record_tl_interval" config and adopts
 * the range and current value it returns. The save menu action writes the picked value back and
 * returns it to the caller as the activity result. The save request is asynchronous and its reply
 * is only logged, so the activity finishes without waiting for it. A back press returns -1 in the
 * result instead.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.nordevik.custom.CustomNumberPicker;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.iv.ant.AntAgent;

public class RecordTimelapseActivity extends Activity implements CustomNumberPicker.OnValueChangeListener{
    private static final String TAG= "RecordTimelapseActivity";
    public static final String INTENT_KEY_RECORD_TL_INTERVAL_CURRENT_VALUE= "intent.key.record.tl.value";

    private CustomNumberPicker mTimePicker;
    private CameraController mCameraController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        mCameraController= CameraController.getSharedCameraController();
        setupUi();
    }

    private void setupUi(){
        setContentView(R.layout.activity_record_time_lapse);

        mTimePicker= (CustomNumberPicker) findViewById(R.id.npRecordTlInterval);
        mTimePicker.setOnValueChangedListener(this);
        // A range of 1 to 20 applies until the camera's config arrives with its own min and max.
        mTimePicker.setMinValue(1);
        mTimePicker.setMaxValue(20);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        loadCameraConfigData();
    }

    private void loadCameraConfigData(){
        // The reply's fields are applied only when error is 0 and statusCode is 200. On any other
        // outcome, the picker keeps the range and value it already had.
        mCameraController.getConfig("record_tl_interval", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object object) {
            if(error==0 && statusCode==200) {
                    if(object!=null) {
                        CameraConfig config= (CameraConfig) object;
                        int min= config.mMin;
                        int max= config.mMax;
                        mTimePicker.setMinValue(min);
                        mTimePicker.setMaxValue(max);
                        // Stays 0 when mCurrentValue does not parse, and that 0 is passed to the
                        // picker as it is.
                        int value=0;
                        try{
                            value= Integer.valueOf(config.mCurrentValue);
                        }catch (NumberFormatException e){
                            Log.i(TAG, "String to Int error");
                            e.printStackTrace();
                        }
                        mTimePicker.setValue(value);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_time_lapse_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id= item.getItemId();
        if(id==R.id.record_tl_action_save){
            saveConfig();
        }
        // The super call runs after a save as well, so both the save item and unhandled ids reach
        // the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValueChange(CustomNumberPicker picker, int oldVal, int newVal, EditText inputText) {

    }

    private void saveConfig(){
        int value= mTimePicker.getValue();
        mCameraController.setConfig("record_tl_interval", String.valueOf(value), new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object object) {
                Log.d(TAG, "result>>[setConfig of kConfigKeyTimelapseInterval result]:error:" + error + "||statusCode:" + statusCode);
            }
        });
        back(mTimePicker.getValue());
    }

    /**
     * Puts the value in the result intent with RESULT_OK. It finishes only for a real value; for
     * -1, the back-press path, super.onBackPressed does the finishing. So the caller receives
     * RESULT_OK carrying -1 when the user backs out.
     */
    private void back(int value){
        Intent intent =new Intent(RecordTimelapseActivity.this, CameraSettingActivity.class);
        intent.putExtra(INTENT_KEY_RECORD_TL_INTERVAL_CURRENT_VALUE, value);
        setResult(RESULT_OK, intent);
        if(value!=-1){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // back(-1) runs before super.onBackPressed so the result is already set when the activity
        // finishes.
        back(-1);
        Log.d(TAG,"onBackPressed");
        AppActiveUtils.onBackKeyPress(TAG);
        super.onBackPressed();

    }

    @Override
    public void finish() {
        Log.d(TAG,"finish");
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }
}
