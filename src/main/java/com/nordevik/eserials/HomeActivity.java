/*
 * Runs the app's home screen: it finds a camera reachable over Wi-Fi, a USB accessory link
 * (AoaProxy) or BLE, and sends the user on to the control, gallery, streaming, settings and
 * discovery screens. Once the privacy agreement is stored, each resume goes through updateUI. That
 * method registers the Wi-Fi and BLE receivers, pings the last saved camera IP in
 * CheckConnectTask, and then asks the shared CameraController for info. The results land in the
 * flags mIsConnectEagle, mIsBlueToothOK and mIsNetworkingRequesting, which refreshUI turns into
 * button backgrounds and enabled states. Scan results and attached USB devices each open a picker.
 * Buttons check permissions first, and onPermissionsGranted resumes the action by request code. A
 * successful info call can lead into a firmware upload offer whose progress arrives through
 * mUploadListener.
 */
package com.nordevik.eserials;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.nordevik.ble.BleControlActivity;
import com.nordevik.ble.BleController;
import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.custom.UserPrivacyProtocolDialog;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.eserials.controller.TestEagleCtrollerActivity;
import com.nordevik.eserials.gallery.GalleryActivity;
import com.nordevik.eserials.localgallery.NativeGalleryActivity;
import com.nordevik.httplib.HttpError;
import com.nordevik.httplib.TestActivity;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.NetworkUtils;
import com.nordevik.utils.Utils;
import com.nordevik.widget.HelpPageMapping;
import com.nordevik.zstream.monitor.SspStreamMonitorActivity;
import com.nordevik.zstream.ssp.LocalSspCamera2Activity;
import com.otaliastudios.cameraview.preview.beautyface.ResourceHelper;
import com.solsara.aoa.AoaProxy;
import com.solsara.pip.usb.UvcPtpCamera2Activity;
import com.iv.ant.AntAgent;
import com.iv.ant.AntNetUtils;
import com.serenegiant.usb.DeviceFilter;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The EasyPermissions callbacks receive the grant and deny results of requestPermission. The
 * AoaProxy callback is registered in onCreate through setupCallback and delivers USB accessory
 * connects and disconnects to onAoaConnected and onAaoDisconnected.
 */
public class HomeActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks, AoaProxy.ConnectionCallback {

    private static final String TAG = "HomeActivity";
    public static final int TYPE_HAVE_SET_BUTTON = 0;
    public static final int TYPE_HAVE_DOWNLOAD_BUTTON = 1;
    /**
     * Set true in onPause and false in updateUI. Receivers, dialog builders and activity starters
     * return early while it is true, so nothing pops up or launches over a paused home screen.
     */
    private boolean mActivityPause;
    private Context mContext;
    private EagleSharedReference mReference;
    private CameraController mCameraController;
    private Typeface mTypefaceLight, mTypeface, mTypefaceThin;
    private TextView mBtnControl, mBtnGallery, mBtnControlPanel;

    private CustomProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    /**
     * Holds the CameraInfo from the last successful getInfo in checkWiFiConnect, and stays null
     * until the first success. mIsConnectEagle turns true in the same callback, so code guarded by
     * that flag can dereference it. It also stays set after a later failure, which means refreshUI
     * keeps applying its product-camera rule to the last camera seen.
     */
    private CameraInfo mCurrentConnectCameraInfo;
    private UpgradeManager mUpgradeManager;
    private String mUploadProgressStrPrefix;
    private boolean mIsFirstLaunch;
    /**
     * mIsConnectEagle means the last info request succeeded. mIsBlueToothOK follows the BLE GATT
     * broadcasts and the controller's verified state. mIsNetworkingRequesting marks a check or a
     * button-driven request in flight, and refreshUI disables both main buttons while it is true.
     */
    private boolean mIsConnectEagle, mIsBlueToothOK, mIsNetworkingRequesting;
    /**
     * The control button's bottom padding as laid out by the XML. refreshUI puts it back after
     * every setBackgroundResource, because a new background drawable applies its own padding to
     * the view.
     */
    private int mSaveTextviewBottomPadding;
    private BleController mBleController;
    private Button mTestHttpRequest;
    private Button mTestEagleCameraController;
    private Button mTestImageEditBtn;
    private TextView sspCamera;

    /**
     * Delay in milliseconds between CheckConnectTask finishing and the posted info check running.
     */
    public static final int DELAY_GET_CAMERA_INFO_TIME_LONG = 200;

    // check connect
    private CheckConnectTask mCheckConnectTask;
    // system message handler
    private Handler mHandler = new Handler();
    /**
     * Kept as a single shared instance so that CheckConnectTask can removeCallbacks before posting
     * again, which leaves at most one delayed check from that path queued at a time.
     */
    private Runnable mDelayGetInfoRunnable = new Runnable() {
        @Override
        public void run() {
            checkWiFiConnect();
        }
    };
    // wifi receiver
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                    || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                if (mActivityPause) {
                    Log.d(TAG, "receiver wifi status change in activity pause");
                    return;
                }
                // NETWORK_STATE_CHANGED_ACTION carries no EXTRA_WIFI_STATE. Defaulting to ENABLED
                // lets such broadcasts through, so for them only the supplicant state decides.
                int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_ENABLED);
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

                // COMPLETED means the phone has finished associating with an access point.
                // Requests still pending against the old network are cancelled first, so their
                // replies cannot flip the connection flags after the new check starts.
                if (wifi_state == WifiManager.WIFI_STATE_ENABLED
                        && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    boolean isCurrentSsidZcam = wifiInfo.getSSID().contains("ZCAM-");

                    mCameraController.cancelAllRequest();
                    Log.d(TAG, "post connection update ");
                    // The check runs one second after the broadcast. Each qualifying broadcast
                    // posts another run of the same runnable, and nothing here removes earlier
                    // posts.
                    mHandler.postDelayed(mDelayGetInfoRunnable, 1000);
                }
            }
            // When USB accessory mode is already connected, scans are ignored, so the picker never
            // competes with the cable link.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // if already connected to Eagle via AOA, just ignore it. //
                if (AoaProxy.getInstance(getApplicationContext()).isConnceted()) {
                    return;
                }
                final int intValue = mWifiManager.getWifiState();
                List<ScanResult> scanResults = new ArrayList<ScanResult>();
                // The stored REF_KEY_E2_WIFI switch has to be on, and Wi-Fi enabled, before the
                // picker is considered.
                final boolean wifiSwitch = mReference.getAppSharePreferenceBool(
                        EagleSharedReference.REF_KEY_E2_WIFI);
                if (intValue == WifiManager.WIFI_STATE_ENABLED && wifiSwitch) {
                    scanResults = getZcamWifis();
                    // mAlreadyShowWifi is static, so once the picker has been offered it is not
                    // offered again across recreated instances. Only RefreshActionProvider's click
                    // and the timer in getScanResults clear it.
                    if (!mAlreadyShowWifi) {
                        showWifiSelectDlg(scanResults);
                        mAlreadyShowWifi = true;
                    }
                }
            }
        }
    };

    // app broadcast
    private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mActivityPause) {
                return;
            }
            final String action = intent.getAction();
            if ("BLE.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_CONNECTED");
                mIsBlueToothOK = true;
            } else if ("BLE.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_DISCONNECTED");
                mIsBlueToothOK = false;
            }
            refreshUI();
        }
    };

    /**
     * Counts immediate retries of checkWiFiConnect while AOA is connected, and a success resets it
     * to 0. The test uses <= 3, so the values 0, 1, 2 and 3 each allow one more attempt: four
     * retries after the first failure before it stops.
     */
    int aoaReconnect = 0;

    /**
     * Reads the active network through ConnectivityManager. It returns false when there is no
     * active network or when its type is anything other than Wi-Fi.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManag = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManag != null
                && connManag.getActiveNetworkInfo() != null
                && connManag.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when any active network exists, whatever its type, so mobile data also counts as
     * connected here.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connManag = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManag != null
                && connManag.getActiveNetworkInfo() != null;
    }

    /**
     * Used in onCreate so that a wired Ethernet link suppresses the prompt to turn Wi-Fi on.
     */
    public boolean isNetworkConnectedEthernet() {
        ConnectivityManager connManag = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManag != null
                && connManag.getActiveNetworkInfo() != null
                && connManag.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * Filters the last scan down to camera networks. Entries with a null or empty SSID and ad-hoc
     * ([IBSS]) networks are skipped, and the rest are kept when the SSID starts with either camera
     * prefix. The result is a new list, possibly empty, in scan order.
     */
    private List<ScanResult> getZcamWifis() {
        List<ScanResult> scanResults = new ArrayList<>();
        List<ScanResult> mScanResults = mWifiManager.getScanResults();
        for (Iterator<ScanResult> iter = mScanResults.iterator(); iter.hasNext(); ) {
            ScanResult scanResult = iter.next();
            if (scanResult.SSID == null || scanResult.SSID.length() == 0
                    || scanResult.capabilities.contains("[IBSS]"))
                continue;
            boolean bZCAMWifi = (scanResult.SSID.startsWith("ZCAM-"))
                    || (scanResult.SSID.startsWith("IPMANS-"));
            if (bZCAMWifi) {
                scanResults.add(scanResult);
            }
        }
        return scanResults;
    }


    /**
     * Registers one WPA2 network suggestion for the given camera SSID, on API 29 and above only.
     * Earlier versions do nothing here. The passphrase is fixed for the first prefix and is
     * derived from the serial after the seven-character second prefix.
     */
    private void enableWifiSuggetsions(final ScanResult sr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final List<WifiNetworkSuggestion> suggestionsList =
                    new ArrayList<>();
            String password = "";
            if (sr.SSID.startsWith("ZCAM-")) {
                password = "12345678";
            }
            if (sr.SSID.startsWith("IPMANS-")) {
                // Seven is the length of the second SSID prefix, so everything after it is treated
                // as the serial.
                String sn = sr.SSID.substring(7);
                Log.i(TAG, "sub string " + sn);
                password = NetworkUtils
                        .imvt_cam_controller_sn_to_wifi_passwd(sn);
            }
            WifiNetworkSuggestion suggetsion = new WifiNetworkSuggestion
                    .Builder()
                    .setSsid(sr.SSID)
                    .setWpa2Passphrase(password)
                    .setIsAppInteractionRequired(true)
                    .build();
            suggestionsList.add(suggetsion);
            if (!suggestionsList.isEmpty()) {
                int status =
                        mWifiManager.addNetworkSuggestions(suggestionsList);
                // A duplicate status means a suggestion for this network is already stored.
                // Removing it and adding it again replaces it with the current passphrase.
                if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
                    mWifiManager.removeNetworkSuggestions(suggestionsList);
                    status = mWifiManager.addNetworkSuggestions(suggestionsList);
                }
                if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    Log.i(TAG, "suggestion failed "
                            + status + " " + sr.SSID);
                }
            }
        }
    }

    WifiManager mWifiManager;

    /**
     * Connects to the camera network the user picked, through WifiUtils. For the second prefix it
     * expects the decorated SSID built by showWifiSelectDlg, with " (" ahead of the password hint.
     * For a serial ABC, lastIndexOf("(") is 11, and subtracting 1 drops the space, so substring(7,
     * 10) yields ABC. The ScanResult's SSID is then written back without the hint.
     */
    private void connectToWifi(ScanResult scanResult) {
        final boolean isZcamWifi = (scanResult.SSID.contains("ZCAM-"));
        String password = "12345678";
        if (scanResult.SSID.contains("IPMANS-")) {
            String sn = scanResult.SSID.substring(
                    7, scanResult.SSID.lastIndexOf("(") - 1);
            scanResult.SSID = "IPMANS-" + sn;
            password =
                    NetworkUtils
                            .imvt_cam_controller_sn_to_wifi_passwd(
                                    sn);
            Log.d(TAG,
                    "IPMAN " + scanResult.SSID);
        }

        // WifiInfo.getSSID usually wraps the name in double quotes, hence contains rather than
        // equals. If the phone is already on that network, the method returns without a toast.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null
                && wifiInfo.getSSID().contains(
                scanResult.SSID)) {
            return;
        }

        Log.d(TAG, "connect to zcam wifi "
                + scanResult.SSID);
        final String wifiPsk = password;
        // Gives up after 40 seconds. Whether it succeeds or fails, the passphrase is copied to the
        // clipboard so the user can paste it into system settings if needed.
        WifiUtils.withContext(getApplicationContext())
                .connectWith(scanResult.SSID, password)
                .setTimeout(40000).onConnectionResult(
                new ConnectionSuccessListener() {
                    @Override
                    public void success() {
                        Toast.makeText(HomeActivity.this,
                                R.string.wifi_status_connected,
                                Toast.LENGTH_SHORT).show();
                        ClipboardManager clipboard =
                                (ClipboardManager) mContext.getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                        ClipData clip =
                                ClipData.newPlainText(
                                        "Wifi Password",
                                        wifiPsk);
                        clipboard.setPrimaryClip(clip);
                    }

                    @Override
                    public void failed(ConnectionErrorCode errorCode) {
                        Toast.makeText(HomeActivity.this,
                                R.string.wifi_reconnect_error_msg,
                                Toast.LENGTH_SHORT).show();
                        ClipboardManager clipboard =
                                (ClipboardManager) mContext.getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                        ClipData clip =
                                ClipData.newPlainText(
                                        "Wifi Password",
                                        wifiPsk);
                        clipboard.setPrimaryClip(clip);
                    }
                }).start();
    }

    /**
     * A network id of -1 means Wi-Fi is on but not associated with any access point.
     */
    private boolean checkWifiOnAndConnected() {
        if (mWifiManager.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo =
                    mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                if (wifiInfo.getNetworkId() == -1) {
                    return false; // Not connected to an access point
                }
                return true; // Connected to an access point
            } else {
                return false; // Not connected to an access point
            }
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }

    /**
     * Shows the camera networks as a list and connects to the one tapped. Any dialog already held
     * in mAlertDialog is dismissed first, because that single field tracks every home dialog. Item
     * order matches scanResults, so "which" indexes straight back into the list.
     */
    private void showWifiSelectDlg(final List<ScanResult> scanResults) {
        if (scanResults.isEmpty()) {
            return;
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle(R.string.wifi);

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        CharSequence[] items = new CharSequence[scanResults.size()];
        int i = 0;
        for (ScanResult sr : scanResults) {
            // The password hint is appended to the ScanResult's own SSID field, not to a copy.
            // connectToWifi relies on this decorated form and strips it again. The serial here is
            // taken from the undecorated name, from index 7 to the end.
            if (sr.SSID.contains("IPMANS-")) {
                String password = NetworkUtils
                        .imvt_cam_controller_sn_to_wifi_passwd(
                                sr.SSID.substring(7));
                sr.SSID += " (" + getString(R.string.password_hint) + ": "
                        + password + ")";
            }
            items[i++] = sr.SSID;
        }

        mAlertDialog =
                builder.setItems(items,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Guards the list lookup against an index beyond the list handed
                                // to the dialog.
                                if (which < scanResults.size()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        connectToWifi(scanResults.get(which));
                                    } else {
                                        connectToWifi(scanResults.get(which));
                                    }
                                    mAlertDialog.dismiss();
                                }
                            }
                        }).show();
    }

    /**
     * Only the mVendorId and mProductId fields of these two filters are compared in getDeviceList.
     * The two constructors differ only in their second argument.
     */
    private static DeviceFilter DEVICE_FILTER =
            new DeviceFilter(13205, 16, 239, 2, 1, "",
                    "", "");

    private static DeviceFilter DEVICE_FILTER_CAMERA =
            new DeviceFilter(13205, 1, 239, 2, 1, "",
                    "", "");

    /**
     * Lists matching USB devices by device name. Tapping one opens UvcPtpCamera2Activity for it,
     * and an empty list shows nothing.
     */
    private void showUsbSelectDlg(final List<UsbDevice> devices) {
        if (devices.isEmpty()) {
            return;
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle("USB");

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        CharSequence[] items = new CharSequence[devices.size()];
        int idx = 0;
        for (UsbDevice sr : devices) {
            items[idx++] = sr.getDeviceName();
        }

        mAlertDialog =
                builder.setItems(items,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which < devices.size()) {
                                    mAlertDialog.dismiss();
                                    Intent intent =
                                            new Intent(HomeActivity.this,
                                                    UvcPtpCamera2Activity.class);
                                    // The extra is the picked device itself.
                                    intent.putExtra("Device", devices.get(which));
                                    AppActiveUtils.startActivity(HomeActivity.this, intent);
                                }
                            }
                        }).show();
    }


    /**
     * AntAgent is told first, then the pause flag and listener detach stop further UI work. The
     * receivers are unregistered only inside the task branch. updateUI always creates the task and
     * registers both receivers together, and onAoaConnected cancels the task without clearing the
     * field, so the registration and unregistration stay paired.
     */
    @Override
    protected void onPause() {
        AntAgent.onPause(this);
        super.onPause();
        mActivityPause = true;
        JPushReceiver.setReceivePushListener(null);
        mIsFirstLaunch = false;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mCheckConnectTask != null) {
            mCheckConnectTask.cancel(true);
            mCheckConnectTask = null;
            AppActiveUtils.onActivityPause(TAG);
            unregisterReceiver(mBleBroadcastReceiver);
            unregisterReceiver(mWifiReceiver);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // If caller start this for android.hardware.usb.action.USB_ACCESSORY_ATTACHED, start a new
        // Aao connection
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED
                .equalsIgnoreCase(intent.getAction())) {
            AoaProxy.getInstance(this).start();
        }
    }

    /**
     * False on a fresh install. It turns true only after agree() stores it under "zcam_privacy" in
     * the default shared preferences.
     */
    boolean getPrivacyShowed() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sp.getBoolean(
                "zcam_privacy", false);
    }

    /**
     * commit writes synchronously. That matters in reject(), which kills the process right after
     * storing the choice.
     */
    private void setPrivacy(boolean show) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.edit().putBoolean("zcam_privacy", show).commit();
    }

    /**
     * Runs each time the screen resumes after the agreement. It resets the connection flags,
     * starts a new CheckConnectTask, registers both receivers and re-applies orientation. Attached
     * USB devices take priority: when any match, the USB picker is shown and no Wi-Fi scan is
     * started.
     */
    private void updateUI() {
        AntAgent.onResume(this);
        mActivityPause = false;
        JPushReceiver.setReceivePushListener(mReceivePushListener);
        // All three flags start false, so a state left over from before the pause is not shown
        // until the new check reports.
        mIsConnectEagle = false;
        mIsBlueToothOK = false;
        mIsNetworkingRequesting = false;
        // check bluetooth connect status
        if (mBleController.isConnectedAndVerified()) {
            mIsBlueToothOK = true;
        }

        // check eagle connect
        mCheckConnectTask = new CheckConnectTask();
        // Runs on the thread pool executor, so the blocking ping does not wait behind other tasks
        // on a serial executor.
        mCheckConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AppActiveUtils.onActivityResume(TAG);

        // check ble and wifi status
        registerReceiver(mBleBroadcastReceiver, getBleBroadcastIntentFilter());
        registerReceiver(mWifiReceiver, getWifiIntentFilter());

        // Read again on every resume, so an orientation changed while away applies on return.
        int requestOrientation = EagleSharedReference.getSharedReference(
                this).getAppSharePreferenceInt(
                EagleSharedReference.REF_KEY_ORIENTATION);

        Log.d(TAG, "request orientation " + requestOrientation);
        this.setRequestedOrientation(requestOrientation);

        refreshUI();

        // if usb - phone to start.
        List<UsbDevice> devices = getDeviceList();
        // Matching USB devices come from getDeviceList, and the Wi-Fi scan is started only when
        // there are none.
        if (devices.size() > 0) {
            showUsbSelectDlg(devices);
        } else {
            mWifiManager.startScan();
        }
    }

    /**
     * Static, so it survives recreation of the activity within the same process. isResumed is per
     * instance, which lets onResume tell a recreated instance apart from a repeat resume of the
     * same one.
     */
    public static boolean isPrivacyHandling = false;
    boolean isResumed = false;

    /**
     * Three paths. On the very first run the static flag is false, so it is set and the privacy
     * dialog is shown, and agree() calls updateUI. Later resumes of that instance take the first
     * branch and run updateUI only once the agreement exists. On a normal launch with the
     * agreement stored, the else branch calls updateUI and clears the flag, so every later resume
     * takes that branch again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A recreated instance (isResumed still false) that has no agreement yet goes on below,
        // so the privacy dialog restored with it gets its listener back.
        if (isPrivacyHandling && (isResumed || getPrivacyShowed())) {
            Log.e(TAG, "into isPrivacyHandling true");
            isResumed = true;
            if (getPrivacyShowed()) {
                updateUI();
            }
            return;
        } else {
            Log.e(TAG, "into isPrivacyHandling false");
        }

        isPrivacyHandling = true;
        isResumed = true;

        // The fragment is looked up by the tag "dialog" so that a dialog restored after recreation
        // is reused and gets its listener back. A new one is shown only when none was restored,
        // which prevents stacking two dialogs.
        if (!getPrivacyShowed()) {
            androidx.fragment.app.Fragment restored =
                    getSupportFragmentManager().findFragmentByTag("dialog");
            UserPrivacyProtocolDialog dialog = restored instanceof UserPrivacyProtocolDialog
                    ? (UserPrivacyProtocolDialog) restored : new UserPrivacyProtocolDialog();
            dialog.setTitleAndText(R.string.pro_privacy_protocol,
                    R.raw.privacy_protocol);
            dialog.setListener(new UserPrivacyProtocolDialog.IListener() {
                @Override
                public void agree() {
                    setPrivacy(true);
                    dialog.dismiss();
                    updateUI();
                }

                @Override
                public void reject() {
                    // Stores the refusal, then closes every activity in the task and ends the
                    // process.
                    setPrivacy(false);
                    finishAffinity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                    isPrivacyHandling = false;
                }
            });
            if (dialog != restored) {
                dialog.show(getSupportFragmentManager(), "dialog");
            }
        } else {
            updateUI();
            isPrivacyHandling = false;
        }
    }

    /**
     * Static and volatile: the flag is shared by all instances and by RefreshActionProvider, which
     * clears it so the next scan shows the picker again.
     */
    static volatile boolean mAlreadyShowWifi = false;

    /**
     * A throttled way to offer the picker. It acts only when the flag is clear, no network is
     * active and AOA is not connected. The flag is set before the Wi-Fi-state checks, so if those
     * checks fail the flag stays set and no reset timer is posted. When the dialog does show, the
     * timer clears the flag after 100 × 1000 = 100000 ms.
     */
    private void getScanResults(List<ScanResult> scanResults) {
        if (!mAlreadyShowWifi && !isNetworkConnected()
                && !AoaProxy.getInstance(this).isConnceted()) {
            mAlreadyShowWifi = true;
            final int intValue = mWifiManager.getWifiState();
            final boolean wifiSwitch = mReference.getAppSharePreferenceBool(
                    EagleSharedReference.REF_KEY_E2_WIFI);
            if (intValue == WifiManager.WIFI_STATE_ENABLED && wifiSwitch) {
                if (isWifiConnected()
                        || AoaProxy.getInstance(this).isConnceted())
                    return;
                mAlreadyShowWifi = true;
                showWifiSelectDlg(scanResults);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAlreadyShowWifi = false;
                    }
                }, 100 * 1000);
            }
        }
    }

    /**
     * Covers adapter on/off changes, association changes and completed scans, the three actions
     * mWifiReceiver handles.
     */
    private static IntentFilter getWifiIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        return intentFilter;
    }

    /**
     * The two custom action strings that mBleBroadcastReceiver compares against.
     */
    private static IntentFilter getBleBroadcastIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE.ACTION_GATT_CONNECTED");
        intentFilter.addAction("BLE.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Inflates the layout, applies the asset typefaces and wires the buttons. Each main button
     * checks permissions and either acts right away or requests them with its own request code, so
     * that onPermissionsGranted can resume the same action. monitorStyleCheck is bound here, and
     * isMonitorStyle relies on that.
     */
    private void setupUI() {
        setContentView(R.layout.activity_home);
        mTypefaceLight = Typeface.createFromAsset(getAssets(), "fonts/helveticaneueltstd-lt.otf");
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
        mTypefaceThin = Typeface.createFromAsset(getAssets(), "fonts/helvetica-35-thin.ttf");
        TextView textView = (TextView) findViewById(R.id.homeTVMainTitle);
        if (textView != null) textView.setTypeface(mTypefaceLight);

        mBtnControl = (TextView) findViewById(R.id.homeBtnControl);
        mBtnControl.setTypeface(mTypeface);
        mBtnControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions((Activity) mContext)) {
                    doControlBtnOnClick();
                } else {
                    requestPermission((Activity) mContext, PERMISSION_HOME_BTN_CONTROL);
                }
            }
        });
        monitorStyleCheck = (CheckBox) findViewById(R.id.monitorStyleCheck);
        // Captured before refreshUI first swaps the background, so the value is the layout's own
        // padding.
        mSaveTextviewBottomPadding = mBtnControl.getPaddingBottom();
        mBtnGallery = (TextView) findViewById(R.id.homeBtngGallery);
        mBtnGallery.setTypeface(mTypeface);
        mBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkPermissions((Activity) mContext)) {
                    doGalleryBtnOnClick();
                } else {
                    requestPermission((Activity) mContext, PERMISSION_GALLERY_CLICK);
                }
            }
        });
        // Developer shortcuts into test activities. Their starter methods return early while the
        // screen is paused.
        mTestHttpRequest = (Button) findViewById(R.id.testHttpRequestQueue);
        mTestHttpRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestHttpRequestQueueActiviti();
            }
        });

        // Opens the local SSP camera screen. A missing permission leads to a request with
        // PERMISSION_LOCSL_SSP, which onPermissionsGranted handles by starting the same activity.
        sspCamera = (TextView) findViewById(R.id.homeBtnSsp);
        sspCamera.setTypeface(mTypeface);
        sspCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions((Activity) mContext)) {
                    Log.d(TAG, " start LocalSspCamera2Activity OK");
                    Intent intent = new Intent(HomeActivity.this, LocalSspCamera2Activity.class);
                    startActivity(intent);
                } else {
                    Log.d(TAG, " start LocalSspCamera2Activity requestPermission");
                    requestPermission((Activity) mContext, PERMISSION_LOCSL_SSP);
                }
            }
        });
        mTestEagleCameraController = (Button) findViewById(R.id.testEagleCameraController);
        mTestEagleCameraController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTestEagleCameraControllerActivity();
            }
        });
        mTestImageEditBtn = (Button) findViewById(R.id.testBtn);
        mTestImageEditBtn.setVisibility(View.GONE);
        mTestImageEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * The order matters. mContext is set before setupUI wires listeners that cast it.
     * setDefaultFont runs before setContentView in setupUI, so inflated views pick up the replaced
     * default typeface. mReference is loaded before setupUI, initStorage and the stored IP lookup
     * read it.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        mContext = this;
        getActionBar().setDisplayShowHomeEnabled(false);

        setDefaultFont();
        mReference = EagleSharedReference.getSharedReference(this);

        setupUI();

        int requestOrientation = EagleSharedReference.getSharedReference(
                this).getAppSharePreferenceInt(
                EagleSharedReference.REF_KEY_ORIENTATION);

        Log.d(TAG, "request orientation " + requestOrientation);
        this.setRequestedOrientation(requestOrientation);

        mIsFirstLaunch = true;
        mUpgradeManager = UpgradeManager.getInstance(this);
        mUpgradeManager.checkAssetsFirmware();

        // The callback is registered before the isConnceted check, so a connection that comes up
        // later still reaches onAoaConnected.
        AoaProxy.getInstance(this).setupCallback(this);

        // With AOA already up, onAoaConnected later sets the loopback address. Otherwise the last
        // saved IP is handed to the shared controller.
        if (AoaProxy.getInstance(this).isConnceted()) {
            Log.d(TAG, "use usb connection...");
            // eagle server  set 127.0.0.1 after onCreate;
            onAoaConnected();
        } else {
            Log.d(TAG, " no usb connection..");
            String ip = mReference
                    .getAppSharePreferenceString(
                            EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
            CameraController.getSharedCameraController().setIp(ip);
        }

        // This is the same shared instance whose IP was just set, so it is fetched only after the
        // setIp call above.
        mCameraController = CameraController.getSharedCameraController();

        mUploadProgressStrPrefix = getResources().getString(R.string.uploading_dialog_msg);

        mBleController = BleController.getSharedInstance();

        initStorage();
        initVersion();
        // initVersion has to run first. Otherwise mVersionCode is still 0 and the readiness check
        // compares against the wrong version.
        if (!ResourceHelper.isResourceReady(this, mVersionCode)) {
            unzipTask = new UnzipTask(this);
            unzipTask.execute("resource.zip");
        }

        WifiUtils.enableLog(true);
        mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // Check Wifi status
        if (!mWifiManager.isWifiEnabled() && !AoaProxy.getInstance(this).isConnceted()
                && !isNetworkConnectedEthernet()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                startActivityForResult(panelIntent, 0);
            } else {
                mWifiManager.setWifiEnabled(true);
            }
        }
    }

    /**
     * Request codes that tell onPermissionsGranted which action to resume once the permissions
     * arrive.
     */
    public static final int PERMISSION_LOCATION = 106;
    public static final int PERMISSION_SCAN_CAMERA = 107;
    public static final int PERMISSION_SETTING = 108;
    public static final int PERMISSION_GALLERY = 109;
    public static final int PERMISSION_HOME_BTN_CONTROL = 110;
    public static final int PERMISSION_GALLERY_CLICK = 111;
    public static final int PERMISSION_LOCSL_SSP = 112;

    /**
     * Full runtime set for API levels below 30, including the legacy storage permissions.
     */
    static String[] permswithstorage = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * From API 30, storage access comes from the all-files-access setting checked in
     * checkPermissions, so the storage permissions are dropped from the request.
     */
    static String[] permswithoutstorage = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
    };

    /**
     * Picks the permission array by API level, with 30 as the split. requestPermission and
     * onPermissionsGranted both use the returned array, so request and check always match.
     */
    public static String[] getCurrentPerms() {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            return permswithoutstorage;
        } else {
            return permswithstorage;
        }
    }

    /**
     * On API 30 and above, without all-files access, this opens the system screen where the user
     * grants it. No result is awaited, and checkPermissions re-reads the state on the next tap.
     */
    public static void QueryExternalStorageAccess(Activity context) {
        if (context == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                Log.d(TAG,
                        "mBtnControl click isExternalStorageManager false ");
                Intent intent = new Intent();
                intent.setAction(
                        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                context.startActivity(intent);
            } else {
                Log.d(TAG, "mBtnControl click isExternalStorageManager true ");
            }
        }

    }

    /**
     * True only when every required permission is held. On API 30 and above, all-files access is
     * required as well. For example, on API 29 with CAMERA denied it returns false, so the caller
     * requests instead of acting.
     */
    public static boolean checkPermissions(Activity context) {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                return false;
            }
            if (!EasyPermissions.hasPermissions(context, permswithoutstorage)) {
                return false;
            }
        } else {
            if (!EasyPermissions.hasPermissions(context, permswithstorage)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Explains the need in a dialog that cannot be cancelled. OK then starts the EasyPermissions
     * request under request_code. On API 30 and above it first opens the all-files-access screen.
     * The hasPermissions check right after the request runs before the user answers, because the
     * request is asynchronous, so it logs the state from before the answer.
     */
    public static void requestPermission(final Activity context,
            final int request_code) {
        if (context == null) {
            return;
        }

        final String[] perms = getCurrentPerms();
        QueryExternalStorageAccess(context);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        String message =
                context.getString(R.string.need_permission_to_write_file);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        EasyPermissions.requestPermissions(context,
                                context.getString(R.string.need_permission_to_write_file),
                                request_code,
                                perms);
                        if (EasyPermissions.hasPermissions(context, perms) == false) {
                            Log.e(TAG,
                                    " no persmission when setup HomeActivity requestCode "
                                            + request_code);
                        }
                    }
                })
                .setMessage(message);
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e(TAG, " permission denied " + requestCode);
        Toast.makeText(this, R.string.permssion_denied, Toast.LENGTH_LONG).show();
    }

    @Override

    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i(TAG, " permission user accept " + requestCode + " size " + perms.size());
        String[] perms_list = getCurrentPerms();
        if (!checkPermissions((Activity) mContext)) {
            Log.i(TAG, " Not all permissions is accepted");
            requestPermission((Activity) mContext, requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSION_GALLERY:
                if (perms.size() == perms_list.length) {
                    Intent intent =
                            new Intent(mContext, NativeGalleryActivity.class);
                    AppActiveUtils.startActivity(mContext, intent);
                }
                break;
            // Location grants need no follow-up action here.
            case PERMISSION_LOCATION:
                break;
            case PERMISSION_SCAN_CAMERA:
                if (perms.size() == perms_list.length) {
                    Log.i(TAG,
                            " permission user accept PERMISSION_SCAN_CAMERA");
                    Intent intent =
                            new Intent(mContext, DiscoveryServicesActivity.class);
                    AppActiveUtils.startActivity(mContext, intent);
                }
                break;
            case PERMISSION_SETTING:
                Log.d(TAG, "onPermissionsGranted to startSettingActivity");
                if (perms.size() == perms_list.length) {
                    Log.d(TAG, "onPermissionsGranted to startSettingActivity,length ok");
                    Intent intent = new Intent(mContext, SettingActivity.class);
                    AppActiveUtils.startActivity(mContext, intent);
                }
                break;
            case PERMISSION_HOME_BTN_CONTROL:
                if (perms.size() == perms_list.length) {
                    doControlBtnOnClick();
                }
                break;
            case PERMISSION_GALLERY_CLICK:
                if (perms.size() == perms_list.length) {
                    doGalleryBtnOnClick();
                }
                break;
            case PERMISSION_LOCSL_SSP:
                if (perms.size() == perms_list.length) {
                    startActivity(new Intent(this, LocalSspCamera2Activity.class));
                } else {
                    Log.i(TAG, " permission user accept " + perms);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The activity's own handler runs first, then the results are handed to EasyPermissions,
        // which calls onPermissionsGranted or onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Chooses the media folder from the stored settings: a fixed default folder, flagged true, or
     * the user's stored custom path, flagged false.
     */
    private void initStorage() {
        // Check is default storage enabled
        boolean isDefaultStorageEnabled =
                mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE);
        if (isDefaultStorageEnabled) {
            FileUtils.setStorageFolder("Zcamera", true);
        } else {
            String storage_path =
                    mReference.getAppSharePreferenceString(
                            EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER);
            FileUtils.setStorageFolder(storage_path, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.settings_action_provider, menu);
        return true;
    }

    // For test
    private void startTestHttpRequestQueueActiviti() {
        if (mActivityPause)
            return;
        Intent intent = new Intent(this, TestActivity.class);
        startActivity(intent);
    }

    // For test Eagle Camera Controller
    private void startTestEagleCameraControllerActivity() {
        if (mActivityPause)
            return;
        Intent intent = new Intent(this, TestEagleCtrollerActivity.class);
        startActivity(intent);
    }

    /**
     * The monitor-style checkbox chooses between the stream monitor screen and ControlActivity.
     * Returns early while paused.
     */
    private void startMainControlActivity() {
        if (mActivityPause)
            return;
        Intent intent;
        if (isMonitorStyle()) {
            intent = new Intent(this, SspStreamMonitorActivity.class);
        } else {
            intent = new Intent(this, ControlActivity.class);
        }
        AppActiveUtils.startActivity(this, intent);
    }

    private void startMainControlPanelActivity() {
        if (mActivityPause)
            return;
        Intent intent = new Intent(this, ControlPanelActivity.class);
        AppActiveUtils.startActivity(this, intent);
    }

    /**
     * Opens CameraSettingActivity with no pause guard, unlike the other starters.
     */
    private void startSettingActivity() {
        Intent intent = new Intent(this, CameraSettingActivity.class);
        AppActiveUtils.startActivity(this, intent);
    }

    private void startBlueToothActivity() {
        Intent intent = new Intent(this, BleControlActivity.class);
        AppActiveUtils.startActivity(this, intent);
    }

    /**
     * Tells the gallery which media to show. mStatusCameraMode, set in doGalleryBtnOnClick, is
     * tested with CameraHelper.isCaptureMode: capture modes give the still value, all others the
     * video value.
     */
    private void startGalleryActivity() {
        if (mActivityPause) {
            return;
        }
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(GalleryActivity.INTENT_KEY_CAMERA_MODE, CameraHelper.isCaptureMode(
                mStatusCameraMode) ? GalleryActivity.INTENT_VALUE_CAMERA_MODE_STILL
                : GalleryActivity.INTENT_VALUE_CAMERA_MODE_VIDEO);
        AppActiveUtils.startActivity(this, intent);
    }

    /**
     * Unpacks an asset zip into the app's external "assets" files folder off the main thread.
     * onPostExecute then records the outcome with mVersionCode, so the next launch unzips again
     * only when this version's resources are not marked ready.
     */
    class UnzipTask extends android.os.AsyncTask<String, Void, Boolean> {

        private Context mContext;

        public UnzipTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String filename = params[0];
            File outputDir = mContext.getExternalFilesDir("assets");
            return com.otaliastudios.cameraview.preview.beautyface.FileUtils
                            .unzipAssetFile(mContext, filename, outputDir);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ResourceHelper
                    .setResourceReady(mContext, result.booleanValue(), mVersionCode);
        }
    }


    /**
     * Asks the camera at the controller's current address for its info. Requests still pending are
     * cancelled first, so only this reply drives the flags. On success it records the CameraInfo
     * and the SSID and then considers a firmware upload. On failure over USB accessory it retries
     * immediately, up to the aoaReconnect limit. Both paths end by clearing the request flag and
     * redrawing the buttons.
     */
    private void checkWiFiConnect() {
        CameraController.getSharedCameraController();
        Log.d(TAG, "checkWifiConnect "
                + CameraController.EAGLE_SERVER_ADDR);
        CameraController.getSharedCameraController().cancelAllRequest();
        CameraController.getSharedCameraController().getInfo(
                new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode,
                            Object responseObj) {
                        // Success requires no error, HTTP 200 and a parsed body.
                        if (error == 0 && statusCode == 200 && (responseObj != null)) {
                            Log.d(TAG, "check wifi connection success ");
                            aoaReconnect = 0;
                            mIsConnectEagle = true;
                            mCurrentConnectCameraInfo = (CameraInfo) responseObj;

                            // checkShowJPushAndDownload returns false, so this branch always runs
                            // checkUpload after a successful check.
                            if (!checkShowJPushAndDownload()) {
                                checkUpload();
                            }

                            WifiInfo info = mWifiManager.getConnectionInfo();
                            // The SSID is saved only when Wi-Fi has finished associating. A link
                            // that is only over USB accessory leaves the stored SSID as it was.
                            if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                                String ssid = info.getSSID();
                                mReference.setAppSharePreferenceString(
                                        EagleSharedReference.REF_KEY_LAST_WIFI_SSID,
                                        ssid);
                                Log.d(TAG, "Current connected valid ssid is ..." + ssid);
                            }
                        } else {
                            mIsConnectEagle = false;

                            checkShowJPushAndDownload();
                            // The retry calls checkWiFiConnect directly from the callback. Each
                            // attempt first cancels requests, and the counter bounds the chain.
                            if (AoaProxy.getInstance(HomeActivity.this).isConnceted() &&
                                    aoaReconnect <= 3) {
                                aoaReconnect++;
                                checkWiFiConnect();
                            }
                            Log.d(TAG, "check wifi connection error ");
                        }
                        mIsNetworkingRequesting = false;
                        refreshUI();
                    }
                });
    }

    /**
     * Camera mode from doGalleryBtnOnClick. It gets the fixed fallback 16 when the mode request
     * fails.
     */
    private int mStatusCameraMode;

    /**
     * Maps the flags to button state in priority order. While a request is in flight both buttons
     * are disabled and only the background shows Wi-Fi or disconnected. Otherwise a camera
     * connection beats BLE, and BLE beats disconnected. Disconnected buttons are disabled only
     * while BLE is reconnecting. Finally a known non-product camera disables the gallery whatever
     * came before: connected, idle and isProductCamera false gives an enabled control button and a
     * disabled gallery.
     */
    private void refreshUI() {
        if (mIsNetworkingRequesting) {
            mBtnControl.setEnabled(false);
            mBtnGallery.setEnabled(false);
            if (mIsConnectEagle) {
                mBtnControl.setBackgroundResource(R.drawable.home_wifi_state_list);
            } else {
                mBtnControl.setBackgroundResource(R.drawable.home_disconnect_state_list);
            }
        } else {
            if (mIsConnectEagle) {
                mBtnControl.setBackgroundResource(R.drawable.home_wifi_state_list);
                mBtnControl.setEnabled(true);
                mBtnGallery.setEnabled(true);
            } else if (mIsBlueToothOK || mBleController.isConnectedAndVerified()) {
                mBtnControl.setBackgroundResource(R.drawable.home_ble_state_list);
                mBtnControl.setEnabled(true);
                mBtnGallery.setEnabled(true);
            } else {
                mBtnControl.setBackgroundResource(R.drawable.home_disconnect_state_list);
                if (mBleController.isReconnecting()) {
                    mBtnControl.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                } else {
                    mBtnControl.setEnabled(true);
                    mBtnGallery.setEnabled(true);
                }
            }
        }
        // Restores the saved bottom padding that the new background drawable may have replaced.
        mBtnControl.setPadding(0, 0, 0, mSaveTextviewBottomPadding);
        if (mCurrentConnectCameraInfo != null
                && !mCurrentConnectCameraInfo.isProductCamera()) {
            mBtnGallery.setEnabled(false);
        }
    }

    /**
     * Offers a firmware upload at most once per model. The model is registered with the upgrade
     * manager first. The card is then queried only when an upload is needed and the model is not
     * yet marked uploaded. The dialog appears only for a 200 reply whose Integer body equals 0.
     */
    private void checkUpload() {
        mUpgradeManager.addNewModelStatus(mCurrentConnectCameraInfo.model);
        if (mUpgradeManager.needUpload(mCurrentConnectCameraInfo) &&
                !mUpgradeManager.getUploadedStatus(mCurrentConnectCameraInfo.model)) {
            mCameraController.isCardPresent(
                    new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int statusCode,
                                Object responseObj) {
                            if (error == 0 && statusCode == 200 && (responseObj != null)) {
                                int hasMedia = (Integer) responseObj;
                                if (hasMedia == 0)
                                    showUploadDialog();
                            }
                        }
                    });
        }
    }

    /**
     * Builds a set of push tags. The test tag is added only in developer mode. The rest are the
     * language tag, the language tag with "_v" and the version name with dots turned into
     * underscores (versionName 2.1.3 gives <lang>_v2_1_3), and the language tag joined with the
     * stored tag preference.
     */
    private void setJPushDefault() {
        final Set<String> currentTags = new HashSet<String>();
        String languageTag = getString(R.string.jpush_language_tag);
        PackageInfo packageInfo = null;
        PackageManager packageManager = getPackageManager();

        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (mReference.getAppSharePreferenceBool(
                EagleSharedReference.REF_KEY_WEIBO_LIVE_DEVELOPER_MODE)) {
            currentTags.add("imvt_test_push");

        }
        currentTags.add(languageTag);
        currentTags.add(languageTag + "_v"
                + packageInfo.versionName.replace(".", "_"));
        currentTags.add(languageTag + mReference.getAppSharePreferenceString(
                EagleSharedReference.REF_KEY_JPUSH_TAG));
    }

    /**
     * Asks whether to upload firmware and cannot be dismissed without a choice. Confirm starts the
     * upload with mUploadListener reporting progress. Cancel marks the model as uploaded, so
     * checkUpload does not ask again for it.
     */
    private void showUploadDialog() {
        if (mActivityPause) {
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.upgrade_upload_title);
        builder.setMessage(R.string.upgrade_upload_sure_msg);
        mAlertDialog =
                builder.setPositiveButton(R.string.dialog_confirm_upgrade,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mUpgradeManager.checkUpload(mCurrentConnectCameraInfo,
                                        mUploadListener);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.dialog_confirm_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mUpgradeManager
                                                .updateModelsStatusUploaded(
                                                        mCurrentConnectCameraInfo.model, true);
                                        dialog.dismiss();
                                    }
                                })
                        .setCancelable(false)
                        .show();
    }

    /**
     * Installed in updateUI and removed in onPause, so upgrade pushes show their dialog only while
     * this screen is in front.
     */
    private JPushReceiver.ReceivePushListener mReceivePushListener = new JPushReceiver.ReceivePushListener() {
        @Override
        public void onReceiveUpgradeMsg(int netWorkType) {
            JPushReceiveAction.getInstance(HomeActivity.this).showJPushDialog(netWorkType);
        }
    };

    /**
     * Shows a plain title and message. Any progress or alert dialog is dismissed first, because
     * the two fields each track one dialog.
     */
    private void showPushNewsDialog(String title, String message) {
        if (mActivityPause) {
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(message);
        mAlertDialog =
                builder.setPositiveButton(R.string.dialog_confirm_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
    }

    /**
     * Shown by onUploadFinish after a successful upload. It closes any other tracked dialog and
     * needs an explicit OK.
     */
    private void showCameraUpgradeDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.upgrade_camera_dialog_title);
        builder.setMessage(R.string.upgrade_camera_dialog_msg);
        mAlertDialog =
                builder.setPositiveButton(R.string.dialog_confirm_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
    }

    /**
     * A non-zero error picks its message from HttpError. With no error, status 409 gets the
     * camera-occupied message and every other status, 200 included, the generic failure. Pending
     * requests are cancelled first, and OK finishes the activity.
     */
    private void AlertErrorDialog(int error, int statusCode) {
        if (mActivityPause) {
            return;
        }
        mCameraController.cancelAllRequest();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (error != 0) {
            Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        if (error != 0) {
            if (error == 2) {
                builder.setMessage(HttpError.getMsgResId(error));
            } else {
                builder.setMessage(HttpError.getMsgResId(error));
            }
        } else {
            switch (statusCode) {
                case 200:
                    builder.setMessage(R.string.home_alert_msg_request_failed);
                    break;
                case 409:
                    builder.setMessage(R.string.dialog_msg_camera_is_occupied);
                    break;
                default:
                    builder.setMessage(R.string.home_alert_msg_request_failed);
            }
        }
        mAlertDialog =
                builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
    }

    /**
     * Shown when the gallery's info request fails. It uses the layout's own text, while the
     * control variant below sets its message explicitly. Help opens the Wi-Fi help pages.
     */
    private void AlertGallerySetupDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        LayoutInflater inflater = getLayoutInflater();
        TextView textView =
                (TextView) inflater.inflate(R.layout.textview_app_setup, null);
        textView.setTypeface(mTypefaceThin);
        CustomDialogBuilder builder =
                new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_eagle_app_setup);
        builder.setView(textView);

        mAlertDialog =
                builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAlertDialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.act_label_help_activity),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mAlertDialog.dismiss();
                                        startHelpViewPagerActivity(
                                                HelpPageMapping.PAGES_WIFI_HELP);
                                    }
                                })
                        .setCancelable(true)
                        .show();
    }

    /**
     * Shown when the control button's one-shot info request fails. It can be cancelled, and Help
     * opens the same Wi-Fi help pages.
     */
    private void AlertControlSetupDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        LayoutInflater inflater = getLayoutInflater();
        TextView textView =
                (TextView) inflater.inflate(R.layout.textview_app_setup, null);
        textView.setTypeface(mTypefaceThin);
        textView.setText(R.string.home_alert_control_setup_msg);

        CustomDialogBuilder builder =
                new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_eagle_app_setup);
        builder.setView(textView);

        mAlertDialog =
                builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAlertDialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.act_label_help_activity),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mAlertDialog.dismiss();
                                        startHelpViewPagerActivity(
                                                HelpPageMapping.PAGES_WIFI_HELP);
                                    }
                                })
                        .setCancelable(true)
                        .show();
    }

    CheckBox monitorStyleCheck;

    /**
     * Bound in setupUI, so calling this before setupUI would fail on a null view.
     */
    boolean isMonitorStyle() {
        return monitorStyleCheck.isChecked();
    }

    /**
     * Routes the control tap by connection state. A connected product camera goes to the control
     * screen or the control panel depending on the preview preference. Other connected cameras go
     * to the control screen, and BLE goes to the BLE screen. With neither, it disables the buttons
     * and makes one info request: success opens the control screen, failure shows the setup
     * dialog.
     */
    public void doControlBtnOnClick() {
        if (mIsConnectEagle) {
            if (mCurrentConnectCameraInfo.isProductCamera()) {
                boolean controllerPreviewOn =
                        mReference
                                .getAppSharePreferenceBool(
                                        EagleSharedReference.REF_KEY_CONTROLLER_PREVIEW_ON);
                if (controllerPreviewOn) {
                    Log.d(TAG, "start startMainControlActivity");
                    startMainControlActivity();
                } else {
                    Log.d(TAG, "start startMainControlPanelActivity");
                    startMainControlPanelActivity();
                }
            } else
                startMainControlActivity();
        } else if (mIsBlueToothOK) {
            startBlueToothActivity();
        } else {
            // Set before refreshUI so that both buttons are disabled while the request is pending,
            // which blocks repeated taps.
            mIsNetworkingRequesting = true;
            refreshUI();
            mCameraController
                    .getInfo(new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int statusCode,
                                Object responseObj) {
                            mIsNetworkingRequesting = false;
                            if (error == 0 && statusCode == 200) {
                                startMainControlActivity();
                            } else {
                                AlertControlSetupDialog();
                                refreshUI();
                            }
                        }
                    });
        }
    }

    /**
     * Chains two requests before opening the gallery. getInfo must succeed. getMode, called with
     * 1000, then sets mStatusCameraMode, or 16 when it fails. The gallery opens in both getMode
     * outcomes. A failed getInfo shows the gallery setup dialog instead.
     */
    public void doGalleryBtnOnClick() {
        mIsNetworkingRequesting = true;
        refreshUI();
        mCameraController
                .getInfo(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode,
                            Object responseObj) {
                        if (error == 0 && statusCode == 200) {
                            mCameraController
                                    .getMode(
                                            1000,
                                            new CameraController.CameraRequestListener() {
                                                @Override
                                                public void OnRequestFinish(int error,
                                                        int statusCode,
                                                        Object responseObj) {
                                                    if (error == 0
                                                            && statusCode ==
                                                            200) {
                                                        String strCameraMode =
                                                                (String) responseObj;
                                                        mStatusCameraMode = CameraHelper
                                                                .toStdCameraMode(strCameraMode);
                                                    } else {
                                                        mStatusCameraMode =
                                                                16;
                                                    }
                                                    startGalleryActivity();
                                                }
                                            });
                        } else {
                            mIsNetworkingRequesting = false;
                            AlertGallerySetupDialog();
                            refreshUI();
                        }
                    }
                });
    }

    /**
     * Replaces the static DEFAULT and MONOSPACE fields of Typeface by reflection, so views without
     * their own typeface use the asset font. Any failure is caught and logged, and the system
     * fonts then stay as they were.
     */
    private void setDefaultFont() {
        try {
            final Typeface sDefaultTypeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
            final Field STYLE = Typeface.class.getDeclaredField("DEFAULT");
            STYLE.setAccessible(true);
            STYLE.set(null, sDefaultTypeface);

            final Field MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");
            MONOSPACE.setAccessible(true);
            MONOSPACE.set(null, sDefaultTypeface);
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the help page list under the "pages" extra.
     */
    private void startHelpViewPagerActivity(String[] pages) {
        Intent intent = new Intent(this, HelpViewPagerActivity.class);
        intent.putExtra("pages", pages);
        AppActiveUtils.startActivity(this, intent);
    }

    /**
     * Reuses one progress dialog for the whole upload. Its cancel button is wired only when the
     * dialog is first created. That button stops the upload task and marks the model as uploaded,
     * so the upload is not offered again. Title and message are reset on each call.
     */
    private void showUploadingProgressDialog(int title, int msg, final String file) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this,
                    R.style.AlertDialogCustom);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpgradeManager.cancelUploadAsyncTask();
                            mUpgradeManager.updateModelsStatusUploaded(
                                    mCurrentConnectCameraInfo.model, true);
                            dialog.dismiss();
                        }
                    });

        }
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    /**
     * Receives the upload lifecycle from UpgradeManager: start shows the progress dialog, progress
     * updates its text, and finish closes it and on success shows the upgrade notice.
     */
    private UpgradeManager.UploadListener mUploadListener = new UpgradeManager.UploadListener() {

        @Override
        public void onUploadStart(String filename) {
            showUploadingProgressDialog(R.string.upgrade_upload_title,
                    R.string.upgrade_upload_msg, filename);
            if (mProgressDialog == null) {
                return;
            }

            // Versions are compared through CameraFirmware.getVersion. Files whose parsed version
            // is below that of "0.5" get a disabled cancel button for the whole upload.
            if (CameraFirmware.getVersion(filename) < CameraFirmware
                    .getVersion("0.5"))
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);
            else
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, true);
        }

        @Override
        public void onUpdateUploadProgress(Long... values) {
            // The values arrive as percent, bytes read and total bytes. The percent is written
            // into the prefix's format string and followed by the byte progress text.
            Long progress = values[0];
            Long totalReadBytes = values[1];
            Long totalSize = values[2];
            int percent = progress.intValue();
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(String.format(
                        Locale.getDefault(), mUploadProgressStrPrefix, percent)
                        + "%  "
                        + Utils.formatDownloadProgress(totalReadBytes.longValue(),
                        totalSize.longValue()));

                // upload done, the camera is verifying the file
                if (percent >= 100) {
                    mProgressDialog
                            .setMessage(getString(R.string.upload_finish_verifing));
                    mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);
                }
            }
        }

        @Override
        public void onUploadFinish(int val) {
            // The button is re-enabled before dismissing, because the same dialog instance comes
            // back for the next upload.
            if (mProgressDialog != null) {
                mProgressDialog.setButtonEnable(
                        DialogInterface.BUTTON_POSITIVE, true);
                mProgressDialog.dismiss();
            }
            // Only UPLOAD_SUCCESS shows the camera upgrade notice and marks the model as uploaded.
            if (val == UpgradeManager.UPLOAD_SUCCESS) {
                showCameraUpgradeDialog();
                mUpgradeManager
                        .updateModelsStatusUploaded(
                                mCurrentConnectCameraInfo.model, true);
            }
        }
    };


    /**
     * Switches the controller to the USB accessory link. Pending requests and the ping task are
     * cancelled so they cannot restore the old address. After 300 ms the loopback address is set
     * and saved, and a check is run. A later CheckConnectTask sees the saved "127" address and
     * pings the USB port.
     */
    @Override
    public void onAoaConnected() {
        Log.d(TAG, "onAoaConnected");
        CameraController.getSharedCameraController().cancelAllRequest();

        if (mCheckConnectTask != null) {
            mCheckConnectTask.cancel(true);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraController.getSharedCameraController().setIp(
                        "127.0.0.1");
                EagleSharedReference.getSharedReference(HomeActivity.this)
                        .setAppSharePreferenceString(
                                EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP,
                                "127.0.0.1");

                checkWiFiConnect();
            }
        }, 300);
    }

    /**
     * Falls back to the E2 default address, saves it so the next resume's ping uses it, and checks
     * right away without a delay.
     */
    @Override
    public void onAaoDisconnected() {
        Log.d(TAG, "onAaoDisconnected");
        CameraController.getSharedCameraController().cancelAllRequest();
        CameraController.getSharedCameraController().setIp(
                CameraController.E2_SERVER_DEFAULT_ADDR);
        EagleSharedReference.getSharedReference(HomeActivity.this)
                .setAppSharePreferenceString(
                        EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP,
                        CameraController.E2_SERVER_DEFAULT_ADDR);
        checkWiFiConnect();
    }

    private UnzipTask unzipTask;
    private int mVersionCode;

    /**
     * Stores the package version code for the resource readiness checks. It stays 0 if the package
     * lookup fails.
     */
    private void initVersion() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            String versionName = info.versionName;
            mVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private class CheckConnectTask extends AsyncTask<Void, Void, Void> {
        boolean isLastConnected;
        String lastIp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLastConnected = false;
            mIsNetworkingRequesting = true;
            lastIp = mReference
                    .getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
            refreshUI();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int port = CameraController.EAGLE_PORT;
            // Loopback addresses come from onAoaConnected and are reached through the USB port.
            if (lastIp.startsWith("127")) {
                port = CameraController.EAGLE_PORT_USB;
            }
            String url = AntNetUtils.buildHttpCgi(lastIp, port, "/info");
            isLastConnected = AntNetUtils.Ping(new String[]{url});
            Log.d(TAG, "in check conn background , isLastConnected .." + isLastConnected);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isLastConnected) {
                mCameraController.setIp(lastIp);
                mHandler.removeCallbacks(mDelayGetInfoRunnable);
                mHandler.postDelayed(mDelayGetInfoRunnable, DELAY_GET_CAMERA_INFO_TIME_LONG);
            } else {
                mCameraController
                        .setIp(CameraController.EAGLE_SERVER_DEFAULT_ADDR);
                String checkedIpAddr = lastIp;
                String defaultIp =
                        CameraController.EAGLE_SERVER_DEFAULT_ADDR;
                // When the failed IP already was the default address there is nothing left to try,
                // so the buttons return to the disconnected state without another request.
                if (checkedIpAddr.equals(defaultIp)) {
                    mIsConnectEagle = false;
                    mIsNetworkingRequesting = false;
                    refreshUI();
                } else {
                    // The default is saved so that the next resume pings it directly instead of
                    // the failed address.
                    mReference.setAppSharePreferenceString(
                            EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP,
                            CameraController.EAGLE_SERVER_DEFAULT_ADDR);
                    mHandler.removeCallbacks(mDelayGetInfoRunnable);
                    mHandler.postDelayed(mDelayGetInfoRunnable,
                            DELAY_GET_CAMERA_INFO_TIME_LONG);
                }
            }
        }
    }

    /**
     * Always returns false, so checkWiFiConnect's success branch always goes on to checkUpload.
     */
    private boolean checkShowJPushAndDownload() {
        return false;
    }

    /**
     * Keeps each attached device whose vendor and product IDs match either filter. No other filter
     * field is compared. The logging loop only lists what was found, and the list is empty when
     * nothing matches.
     */
    public List<UsbDevice> getDeviceList() throws IllegalStateException {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        List<UsbDevice> result = new ArrayList<>();
        if (devices != null) {
            for (final UsbDevice device : devices.values()) {
                if ((device.getVendorId() == DEVICE_FILTER.mVendorId)
                        && (device.getProductId() == DEVICE_FILTER.mProductId)) {
                    result.add(device);
                } else if ((device.getVendorId() == DEVICE_FILTER_CAMERA.mVendorId)
                        && (device.getProductId() == DEVICE_FILTER_CAMERA.mProductId)) {
                    result.add(device);
                }
            }
        }
        Log.i(TAG, "device list result " + result.size());
        for (Iterator iterator = result.iterator(); iterator.hasNext(); ) {
            UsbDevice usbdevice = (UsbDevice) iterator.next();
            Log.i(TAG, " device : = " + usbdevice);
        }
        return result;
    }


    /**
     * Menu action view that opens the phone's local gallery. The context it was built with is cast
     * to Activity, so it must be the hosting activity. A missing permission is requested with
     * PERMISSION_GALLERY, and the host's onPermissionsGranted then opens the gallery.
     */
    public static class NativeGalleryActionProvider extends ActionProvider {

        private final Context mContext;

        public NativeGalleryActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View view =
                    layoutInflater.inflate(R.layout.native_gallery_action_provider, null);
            ImageButton button =
                    (ImageButton) view.findViewById(R.id.native_gallery_menu_button);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkPermissions((Activity) mContext)) {
                        Intent intent =
                                new Intent(mContext, NativeGalleryActivity.class);
                        AppActiveUtils.startActivity(mContext, intent);
                    } else {
                        requestPermission((Activity) mContext, PERMISSION_GALLERY);
                    }
                }
            });
            return view;
        }

        @Override
        public boolean onPerformDefaultAction() {
            return true;
        }
    }

    /**
     * Opens SettingActivity, which is a different screen from the CameraSettingActivity that
     * HomeActivity.startSettingActivity opens. A missing permission is requested under
     * PERMISSION_SETTING.
     */
    public static class SettingsActionProvider extends ActionProvider {

        private final Context mContext;

        public SettingsActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View view =
                    layoutInflater.inflate(R.layout.settings_action_provider, null);
            ImageButton button = (ImageButton) view.findViewById(R.id.menu_button);
            button.setImageResource(R.drawable.home_setting_normal);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkPermissions((Activity) mContext)) {
                        startSettingActivity();
                    } else {
                        requestPermission((Activity) mContext, PERMISSION_SETTING);
                    }
                }
            });
            return view;
        }

        private void startSettingActivity() {
            Intent intent = new Intent(mContext, SettingActivity.class);
            AppActiveUtils.startActivity(mContext, intent);
        }

        @Override
        public boolean onPerformDefaultAction() {
            return true;
        }
    }

    /**
     * Re-runs discovery. It clears mAlreadyShowWifi so the next scan result opens the picker
     * again. It turns Wi-Fi on when it is off and no accessory link exists, using the panel on API
     * 29 and above. Then it starts a scan whose results reach mWifiReceiver while that receiver is
     * registered.
     */
    public static class RefreshActionProvider extends ActionProvider {

        private final Context mContext;

        public RefreshActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View view =
                    layoutInflater.inflate(R.layout.settings_action_provider, null);
            ImageButton button = (ImageButton) view.findViewById(R.id.menu_button);
            button.setImageResource(R.drawable.home_title_refresh);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlreadyShowWifi = false;
                    WifiManager wm = (WifiManager) mContext
                            .getSystemService(Context.WIFI_SERVICE);
                    if (!wm.isWifiEnabled() && !AoaProxy.getInstance(mContext).isConnceted()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                            AppActiveUtils.startActivity(mContext, panelIntent);
                        } else {
                            wm.setWifiEnabled(true);
                        }
                    }
                    wm.startScan();
                }
            });
            return view;
        }

        @Override
        public boolean onPerformDefaultAction() {
            return true;
        }
    }

    /**
     * Opens the camera discovery screen. A missing permission is requested with
     * PERMISSION_SCAN_CAMERA, and onPermissionsGranted then opens the same screen.
     */
    public static class CamSelectionActionProvider extends ActionProvider {

        private final Context mContext;

        public CamSelectionActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View view =
                    layoutInflater.inflate(R.layout.settings_action_provider, null);
            ImageButton button = (ImageButton) view.findViewById(R.id.menu_button);
            button.setImageResource(R.drawable.home_title_linked_camera);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkPermissions((Activity) mContext)) {
                        Intent intent =
                                new Intent(mContext, DiscoveryServicesActivity.class);
                        AppActiveUtils.startActivity(mContext, intent);
                    } else {
                        requestPermission((Activity) mContext, PERMISSION_SCAN_CAMERA);
                    }
                }
            });
            return view;
        }

        @Override
        public boolean onPerformDefaultAction() {
            return true;
        }
    }
}
