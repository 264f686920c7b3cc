/*
 * Shows a non-cancelable upgrade dialog for a push event, choosing its message and an optional
 * second button from a network state code. One shared instance holds the current Context, the
 * upgrade manager and the dialog on screen. Callers refresh the Context through getInstance. They
 * mark pause with setActivityPauseValue so nothing is shown while paused, and set the
 * SettingActivity flag so the set button does not open that activity a second time. Both buttons
 * mark the upgrade notification as opened in the upgrade manager.
 */
package com.nordevik.jpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.R;
import com.nordevik.eserials.SettingActivity;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.NetworkUtils;

public class JPushReceiveAction {

    /**
     * Values passed as the type argument of showPushDialog; they decide what the positive button
     * does.
     */
    public static final int TYPE_HAVE_SET_BUTTON = 0;
    public static final int TYPE_HAVE_DOWNLOAD_BUTTON = 1;

    /**
     * Set from outside through setIsSettingActivityValue; when true, the set button only records
     * the open status and starts nothing.
     */
    private boolean mIsSettingActivity;
    private Context mContext;
    /**
     * Taken from the first Context only; later Context changes in getInstance keep this manager.
     */
    private UpgradeManager mUpgradeManager;
    private static JPushReceiveAction mReceiveAction;    // singleton

    /**
     * Last dialog shown, dismissed before the next one is built so only one is on screen; cleared
     * when the Context changes.
     */
    private AlertDialog mAlertDialog;
    private boolean mActivityPause;

    private JPushReceiveAction(Context context){
        mContext = context;
        mUpgradeManager = UpgradeManager.getInstance(context);
    }

    /**
     * Returns null only when no instance exists yet and context is null. A different non-null
     * context replaces the stored one and drops the dialog reference, so the next dialog is shown
     * on the new context and does not dismiss the old one.
     */
    public static JPushReceiveAction getInstance(Context context){
        if(mReceiveAction == null){
            if(context == null){
                return null;
            }
            mReceiveAction = new JPushReceiveAction(context);
        } else if(context != null && context != mReceiveAction.mContext){
            mReceiveAction.mContext = context;
            mReceiveAction.mAlertDialog = null;
        }

        return mReceiveAction;
    }

    public void setActivityPauseValue(boolean pause){
        mActivityPause = pause;
    }

    /**
     * Runs a silent download check first, then maps the code to a dialog. Codes 0 and 1 show a
     * message with only the OK button, 3 and 7 add a set button, 4 and 5 add a download button,
     * and any other code shows nothing.
     */
    public void showJPushDialog(int stateCode){
        if(mUpgradeManager != null){
            mUpgradeManager.checkDownloadNoTip();
        }

        switch (stateCode){
            case 0:
                showPushDialog(R.string.upgrade_check_title,R.string.upgrade_push_dialog_message_download_new_firmware,
                        -1,-1);
                break;

            case 1:
                showPushDialog(R.string.upgrade_check_title,R.string.upgrade_push_dialog_message_carrier_charges,
                        -1,-1);
                break;

            case 3:
                showPushDialog(R.string.upgrade_check_title, R.string.upgrade_push_dialog_message_not_use_cellular_data,
                        R.string.upgrade_push_dialog_button_set,TYPE_HAVE_SET_BUTTON);
                break;

            case 4:
                showPushDialog(R.string.upgrade_check_title, R.string.upgrade_push_dialog_message_new_firmware,
                        R.string.upgrade_push_dialog_button_download,TYPE_HAVE_DOWNLOAD_BUTTON);

                break;

            case 5:
                showPushDialog(R.string.upgrade_check_title, R.string.upgrade_push_dialog_message_new_firmware,
                        R.string.upgrade_push_dialog_button_download,TYPE_HAVE_DOWNLOAD_BUTTON);
                break;

            case 7:
                showPushDialog(R.string.upgrade_check_title,R.string.upgrade_push_dialog_message_not_use_cellular_data,
                        R.string.upgrade_push_dialog_button_set,TYPE_HAVE_SET_BUTTON);
                break;

        }

    }

    /**
     * A buttonStringId of -1, as the 0 and 1 cases pass, leaves out the positive button, so type
     * is then unused.
     */
    private void showPushDialog(int titleStringResId, int messageStringResId, int buttonStringId, final int type){
        // While the activity is paused no dialog is built and the previous one stays as it is.
        if(mActivityPause){
            return;
        }
        if(mAlertDialog != null){
            mAlertDialog.dismiss();
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle(titleStringResId);
        builder.setMessage(messageStringResId);
        builder.setNeutralButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                dialog.dismiss();
            }
        });
        if(buttonStringId > 0){
            builder.setPositiveButton(buttonStringId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                    // The set button starts SettingActivity with the download extra set to true.
                    // The download button runs a download check and, on a mobile connection, also
                    // shows a toast.
                    switch(type){
                        case TYPE_HAVE_SET_BUTTON:
                            //if SettingActivity exist, nothing to do
                            if(mIsSettingActivity){
                                return;
                            }
                            Intent intent = new Intent(mContext,SettingActivity.class);
                            intent.putExtra("download", true);
                            AppActiveUtils.startActivity(mContext, intent);
                            break;

                        case TYPE_HAVE_DOWNLOAD_BUTTON:
                            mUpgradeManager.checkDownload();
                            if(NetworkUtils.isConnectMobile(mContext)){
                                Toast.makeText(mContext,R.string.upgrade_tip_message,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });
        }
        // Not cancelable, so the dialog closes only through its buttons, each of which first
        // records the notification as opened.
        mAlertDialog = builder.setCancelable(false).show();
    }

    /**
     *  set mIsSettingActivity to prevent starting a SettingActivity when SettingActivity is exist
     */
    public void setIsSettingActivityValue(boolean isSettingActivity){
        mIsSettingActivity = isSettingActivity;
    }

    public boolean getIsSettingActivityValue(){
        return mIsSettingActivity;
    }

}
