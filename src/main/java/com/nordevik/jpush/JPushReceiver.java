/*
 * Receives JPush broadcasts, logs them, and turns message and notification extras into firmware
 * upgrade events. For custom messages and received notifications, the JSON extra is parsed for a
 * firmware URL, which is stored in the upgrade manager. It is also parsed for a model, which is
 * checked against the manager's model status string. On a match, the registered listener gets the
 * current network state code and the notification is marked as not yet opened. Opening a
 * notification brings HomeActivity forward, and other actions are only logged.
 */
package com.nordevik.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.nordevik.eserials.HomeActivity;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = "JPushReceiver";
    public static final String JPUSH_DEBUG_TAG = "debug";
    public static final String JPUSH_LANG_TAG_EN = "en";
    public static final String JPUSH_LANG_TAG_ZH_CN = "zh_cn";
    public static final String JPUSH_LANG_TAG_ZH_HK = "zh_hk";
    public static final String JPUSH_LANG_TAG_FR = "fr";
    private static final String UPGRADE_FIRMWARE_URL = "fw_url";
    private static final String UPGRADE_FIRMWARE_MODEL = "model";
    private UpgradeManager mUpgradeManager;
    /**
     * Read from the upgrade manager at the start of each onReceive, before doActionPush uses it
     * for the model match.
     */
    private String mModelStatusStr;
    /**
     * Static so the one listener set through setReceivePushListener is seen by every receiver
     * instance; while it is null, a match only updates the stored open status.
     */
    private static ReceivePushListener mPushListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both fields are refreshed on every broadcast so doActionPush sees the manager's current
        // model status.
        mUpgradeManager = UpgradeManager.getInstance(context);
        mModelStatusStr = mUpgradeManager.getModelStatusStr();

        Bundle bundle = intent.getExtras();
        Log.d(TAG, "[JPushReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "[JPushReceiver] Recieve Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

            // Custom messages are logged in full and then handled the same way as received
            // notifications.
            String pushExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            printeCustomMessageInfo(context, bundle);
            doActionPush(context, pushExtra);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d(TAG, "[JPushReceiver] Recieve Push Notification");
            Log.d(TAG, "[JPushReceiver] Recieve Push Notification ID: " + notifactionId);
            String pushExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            doActionPush(context, pushExtra);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            //打开自定义的Activity
            Intent i = new Intent(context, HomeActivity.class);
            // NEW_TASK is needed to start an activity from a receiver Context; CLEAR_TOP removes
            // activities above an existing HomeActivity instead of stacking a new one on top.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d(TAG, "[JPushReceiver] Recieve RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())){
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE,false);
            Log.w(TAG,"[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);
            //connection state change
        } else{
            Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * URL and model are parsed independently, so an extra with only fw_url still updates the
     * stored URL without raising an upgrade event.
     */
    private void doActionPush(Context context, String pushExtra){
        String model = parsePushExtraModel(pushExtra);
        String url = parsePushExtraUrl(pushExtra);
        if(url != null && url.length()>0){
            //save upgrade url
            mUpgradeManager.setUpgradeUrl(url);
        }
        // An empty model is treated like a missing one; without this, contains("") would be true
        // for any status string and every push would count as a match.
        if(model != null && model.equals("")){
            model = null;
        }
        // Substring match: for a status string such as "A1,B2", a model of "B2" matches, and so
        // would "A" or ",".
        if(model != null && mModelStatusStr.contains(model)){
            //if has new firmware >>>> set msg
            if(mPushListener != null){
                mPushListener.onReceiveUpgradeMsg(NetworkUtils.getNetWorkStateCode(context));
            }
            //save upgrade notification
            mUpgradeManager.setUpgradeNotificationOpenStatus(false);
        }
    }

    //Show the intent's extra info
    private static String printBundle(Bundle bundle) {

        // Notification ID and connection flag are read with their own typed getters; every other
        // key is read as a String.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if(key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)){
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            }else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    //log custom message info
    private void printeCustomMessageInfo(Context context, Bundle bundle){
        String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);

        Log.d(TAG, "[JPushReceiver] msg:" + msg);
        Log.d(TAG, "[JPushReceiver] extras:" + extra);
    }


    /**
     * The contains test is a quick text check on the raw JSON. It also passes when "model" appears
     * only inside a value, in which case getString throws, the exception is caught and null is
     * returned. Malformed JSON also yields null.
     */
    private String parsePushExtraModel(String pushExtra){
        if(pushExtra.contains(UPGRADE_FIRMWARE_MODEL) == false){
            return null;
        }
        try {
            JSONObject object = new JSONObject(pushExtra);
            return object.getString(UPGRADE_FIRMWARE_MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same scheme as parsePushExtraModel, keyed on fw_url.
     */
    private String parsePushExtraUrl(String pushExtra){
        if(pushExtra.contains(UPGRADE_FIRMWARE_URL) == false){
            return null;
        }
        try {
            JSONObject object = new JSONObject(pushExtra);
            return object.getString(UPGRADE_FIRMWARE_URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface ReceivePushListener{
        void onReceiveUpgradeMsg(int netWorkType);
    }

    /**
     * Replaces any earlier listener; passing null stops upgrade callbacks.
     */
    public static void setReceivePushListener(ReceivePushListener listener){
        mPushListener = listener;
    }
}
