/*
 * Shows a dialog that asks for a router SSID and password and sends them to the transmitter
 * through CameraController. Before sending, the SSID is looked up in the device's latest Wi-Fi
 * scan results, and it is sent only if the network was found outside the 2.4 GHz band. The open
 * dialog is kept in a static field so a new call closes the previous one, and both buttons close
 * it.
 */
package com.nordevik.custom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;

import java.util.List;

public class CustomRouterInfoDialog{
    private static final String TAG = "CustomRouterInfoDialog";
    static AlertDialog dlg;

    /**
     * Uses the first scan result whose SSID matches, ignoring case. ScanResult.frequency is in
     * MHz, so a 2412 network gives false and a 5180 network gives true. An SSID missing from the
     * scan results also gives false.
     */
    static boolean ifWifiCorrect(String ssid, Context mcontext){
        Log.d(TAG, "ssid is "+ssid);
        WifiManager mWifiManager = (WifiManager) mcontext.getSystemService(Context.WIFI_SERVICE);
        @SuppressLint("MissingPermission") List<ScanResult> findedRouters = mWifiManager.getScanResults();
        for(final ScanResult findedRouter : findedRouters){
            if(findedRouter.SSID.equalsIgnoreCase(ssid)){
                Log.d(TAG, "R SSID is "+findedRouter.SSID+" frequency "+findedRouter.frequency);
                if(findedRouter.frequency < 2500) {
                    return false;
                }
                else{
                    return true;
                }
            }
        }
        return false;
    }
    public static AlertDialog getDialog(final Context context){
        if(dlg !=null)
            dlg.dismiss();

        View dialogView = View.inflate(context, R.layout.dlg_set_router_info,null);
        CustomDialogBuilder adb = new CustomDialogBuilder(context,R.style.AlertDialogCustom);
        adb.setMessage(R.string.msg_set_router_info);
        adb.setView(dialogView);
        final EditText psw = (EditText)dialogView.findViewById(R.id.router_passwd);
        final EditText ssid = (EditText)dialogView.findViewById(R.id.router_ssid);
        adb.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty SSID only shows a toast; the password may be empty.
                if(ssid.getText().toString().isEmpty())
                    Toast.makeText(context, R.string.setting_is_empty, Toast.LENGTH_SHORT).show();
                else {
                    if(ifWifiCorrect(ssid.getText().toString(), context)) {
                        CameraController.getSharedCameraController().setTranmitterWifiRouter(
                                psw.getText().toString(),
                                ssid.getText().toString(),
                                new CameraController.CameraRequestListener() {
                                    @Override
                                    public void OnRequestFinish(int error, int subStatus, Object object) {
                                        Log.i("", "set transmitter router error " + error + " " + subStatus);
                                        if (error == 0)
                                            Toast.makeText(context, R.string.setting_succes, Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(context, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                    }else{
                        Toast.makeText(context, R.string.only_5g_wifi_supported, Toast.LENGTH_LONG).show();
                    }
                }
                // The dialog closes after every outcome, including a rejected SSID or an empty
                // field.
                dlg.dismiss();
            }
        });
        adb.setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dlg.dismiss();
            }
        });
        dlg = adb.create();
        dlg.show();
        return dlg;
    }
}
