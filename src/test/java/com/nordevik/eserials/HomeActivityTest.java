package com.nordevik.eserials;

import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.usb.UsbAccessory;
import com.solsara.aoa.AoaProxy;
import com.solsara.aoa.AoaProxyTest;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import java.io.FileDescriptor;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import standin.AccessoryPeer;
import android.content.ClipboardManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import com.nordevik.eserials.controller.CameraRespond;
import com.nordevik.eserials.controller.TestEagleCtrollerActivity;
import com.nordevik.httplib.TestActivity;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.utils.NetworkUtils;
import com.solsara.pip.usb.UvcPtpCamera2Activity;
import com.solsara.uvc.UVCCameraHelper;
import cn.jpush.android.api.JPushInterface;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import java.util.Arrays;
import java.util.Collections;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nordevik.ble.BleControlActivity;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.gallery.GalleryActivity;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.zstream.monitor.SspStreamMonitorActivity;
import com.nordevik.zstream.ssp.LocalSspCamera2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import standin.CameraStandIn;

/** HomeActivity's jobs, with the launcher started as the start does and the camera stand-in at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The Application shared by every system service and preference the tests touch.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private CameraStandIn mCamera;
    /**
     * The activity under test. tearDown destroys it only if a test built it.
     */
    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() throws Exception {
        // HomeActivity keeps isPrivacyHandling and mAlreadyShowWifi in static fields, so they are
        // reset here. Otherwise a value left by an earlier test would change what the next launch
        // shows.
        ModelsActivityTest.freshPreferencesAndManager();
        HomeActivity.isPrivacyHandling = false;
        HomeActivity.mAlreadyShowWifi = false;
        // Retries the start once a second while its ports are in use, for at most 61 tries. The
        // last BindException is rethrown.
        for (int i = 0; mCamera == null; i++) {
            try {
                mCamera = CameraStandIn.start();
            } catch (java.net.BindException e) {   // another developer's run holds the ports
                if (i == 60) throw e;
                Thread.sleep(1000);
            }
        }
        EagleSharedReference.getSharedReference(mApp).setAppSharePreferenceString(
                EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, "127.0.0.1");
        // A mounted external storage with an "sdcard" directory, so code that needs storage at
        // launch finds it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // Grants every runtime permission the activity asks for and allows the
        // manage-external-storage app op, so the launch does not stop at permission prompts.
        shadowOf(mApp).grantPermissions(HomeActivity.getCurrentPerms());
        shadowOf((AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), mApp.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Starts with an empty scan list, so no test sees a Wi-Fi picker unless it adds networks
        // itself.
        shadowOf(mApp.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(new ArrayList<>());
    }

    @After
    public void tearDown() {
        if (mHome != null) mHome.pause().stop().destroy();
        if (mCamera != null) mCamera.stop();
    }

    /**
     * commit() writes at once, so the agreement is stored before the activity reads it at launch.
     */
    private void agreed() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("zcam_privacy", true).commit();
    }

    private HomeActivity launch() {
        // Launching with the package's launcher intent matches how the app is started from the
        // home screen.
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mHome = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return mHome.get();
    }

    /** Launches after the privacy agreement and waits until the camera check has found the camera. */
    private HomeActivity connected() throws Exception {
        agreed();
        HomeActivity home = launch();
        Field f = HomeActivity.class.getDeclaredField("mIsConnectEagle");
        f.setAccessible(true);
        idleUntil(() -> {
            try {
                return f.getBoolean(home);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000);
        assertTrue(f.getBoolean(home));
        return home;
    }

    private Intent click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        // The wait peeks without taking the intent. getNextStartedActivity then takes it, so the
        // next click sees only its own start.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 5000);
        return shadowOf(home).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // Gives null when no activity was started, so an assert reports that instead of a
        // NullPointerException.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void privacyAgreeKeepsGoingAndIsNotAskedAgain() {
        HomeActivity home = launch();
        // On a first launch, without a stored agreement, the privacy dialog is a DialogFragment
        // tagged "dialog".
        DialogFragment privacy = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(privacy);
        privacy.getDialog().findViewById(R.id.btn_agree).performClick();
        // Agreeing makes the activity go on to the stored camera address, which appears in
        // EAGLE_SERVER_ADDR, and removes the dialog.
        idleUntil(() -> CameraController.EAGLE_SERVER_ADDR.equals("127.0.0.1") && !privacy.isAdded(), 3000);
        assertFalse(privacy.isAdded());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("zcam_privacy", false));
        // The second launch, on the same preferences, must not ask again.
        mHome.pause().stop().destroy();
        HomeActivity again = launch();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** The privacy dialog outlives a recreation (rotation) with its text, and agreeing on it goes on as before. */
    @Test
    public void privacyDialogKeepsItsTextAndAgreeAcrossRecreation() {
        launch();
        // recreate rebuilds the activity as a rotation would. The fragment manager restores the
        // dialog on the new instance.
        mHome.recreate();
        HomeActivity home = mHome.get();
        DialogFragment privacy = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(privacy);
        TextView text = privacy.getDialog().findViewById(R.id.tv);
        assertFalse(text.getText().toString().trim().isEmpty());
        privacy.getDialog().findViewById(R.id.btn_agree).performClick();
        idleUntil(() -> CameraController.EAGLE_SERVER_ADDR.equals("127.0.0.1") && !privacy.isAdded(), 3000);
        assertFalse(privacy.isAdded());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("zcam_privacy", false));
    }

    @Test
    public void connectionCheckReadsTheCameraAtTheStoredAddress() throws Exception {
        // The controller starts out pointed at another address, so a pass shows the check used the
        // stored address rather than the controller's.
        CameraController.getSharedCameraController().setIp("127.0.0.2");   // where the app talked before
        HomeActivity home = connected();
        assertEquals("127.0.0.1", CameraController.EAGLE_SERVER_ADDR);
        assertTrue(home.findViewById(R.id.homeBtngGallery).isEnabled());
    }

    @Test
    public void unreachableCameraResetsTheAddress() {
        agreed();
        // the stored address has no camera behind it
        EagleSharedReference.getSharedReference(mApp).setAppSharePreferenceString(
                EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, "127.0.0.2");
        launch();
        // only the main looper's due work runs: the reset address is not asked in this test
        String[] ip = {null};
        long end = System.currentTimeMillis() + 5000;
        // Only the main looper is run, for at most 5 s, until the stored address becomes the
        // default. The test passes once the failed check has written that default back.
        while (System.currentTimeMillis() < end && !CameraController.EAGLE_SERVER_DEFAULT_ADDR.equals(ip[0])) {
            shadowOf(Looper.getMainLooper()).idle();
            ip[0] = EagleSharedReference.getSharedReference(mApp).getAppSharePreferenceString(
                    EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
        }
        assertEquals(CameraController.EAGLE_SERVER_DEFAULT_ADDR, ip[0]);
    }

    @Test
    public void controlOpensTheScreenTheCodeChooses() throws Exception {
        HomeActivity home = connected();
        // With preview left at its default, Control opens ControlActivity. With preview off it
        // opens ControlPanelActivity, and with preview on and the monitor style checked it opens
        // SspStreamMonitorActivity.
        assertEquals(ControlActivity.class.getName(), target(click(home, R.id.homeBtnControl)));
        EagleSharedReference.getSharedReference(mApp).setAppSharePreference(
                EagleSharedReference.REF_KEY_CONTROLLER_PREVIEW_ON, false);
        assertEquals(ControlPanelActivity.class.getName(), target(click(home, R.id.homeBtnControl)));
        EagleSharedReference.getSharedReference(mApp).setAppSharePreference(
                EagleSharedReference.REF_KEY_CONTROLLER_PREVIEW_ON, true);
        home.monitorStyleCheck.setChecked(true);
        assertEquals(SspStreamMonitorActivity.class.getName(), target(click(home, R.id.homeBtnControl)));
    }

    @Test
    public void controlOverBleOpensTheBleRemote() throws Exception {
        HomeActivity home = connected();
        // Wi-Fi is marked as not connected, so only the Bluetooth state can decide where Control
        // goes.
        ReflectionHelpers.setField(home, "mIsConnectEagle", false);
        Field ble = HomeActivity.class.getDeclaredField("mIsBlueToothOK");
        ble.setAccessible(true);
        // The GATT-connected broadcast is what sets the private mIsBlueToothOK, which is read by
        // reflection.
        mApp.sendBroadcast(new Intent("BLE.ACTION_GATT_CONNECTED"));
        idleUntil(() -> false, 100);
        assertTrue(ble.getBoolean(home));
        assertEquals(BleControlActivity.class.getName(), target(click(home, R.id.homeBtnControl)));
    }

    @Test
    public void controlWithNoCameraShowsTheSetupHelp() throws Exception {
        HomeActivity home = connected();
        ReflectionHelpers.setField(home, "mIsConnectEagle", false);
        // With both the flag cleared and the camera stopped, Control's own check fails and it
        // shows the setup help instead of opening a screen.
        mCamera.stop();   // the camera went away: the check Control makes fails
        home.findViewById(R.id.homeBtnControl).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // The help text is the first child of the dialog's custom panel, not its message view.
        assertEquals(home.getString(R.string.home_alert_control_setup_msg),
                ((TextView) ((android.view.ViewGroup) help.findViewById(com.iv.ant.R.id.customPanel)).getChildAt(0))
                        .getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The dialog's negative button leads to the help pages.
        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HelpViewPagerActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void galleryCarriesTheCameraModeAndSspOpensTheLocalCamera() throws Exception {
        HomeActivity home = connected();
        Intent gallery = click(home, R.id.homeBtngGallery);
        assertEquals(GalleryActivity.class.getName(), target(gallery));
        // The gallery intent carries the camera's mode under "intent.key.camera.mode". The 0
        // default only comes back if the extra is missing.
        assertEquals(200, gallery.getIntExtra("intent.key.camera.mode", 0));   // the camera records
        assertEquals(LocalSspCamera2Activity.class.getName(), target(click(home, R.id.homeBtnSsp)));
    }

    @Test
    public void actionBarOpensLocalGallerySettingsAndDiscovery() throws Exception {
        HomeActivity home = connected();
        ArrayList<View> icons = new ArrayList<>();   // the refresh, cameras and settings icons show whole
        // The action bar icons are found by content description, all three of which carry the
        // "setting" string.
        home.getWindow().getDecorView().findViewsWithText(icons, home.getString(R.string.setting), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(3, icons.size());
        for (View icon : icons) {
            Rect shown = new Rect();
            // Each icon must be fully on screen and at least as wide as its drawable plus its left
            // and right padding, so no icon is clipped.
            assertTrue(icon.getGlobalVisibleRect(shown) && shown.width() == icon.getWidth() && icon.getWidth()
                    >= ((ImageView) icon).getDrawable().getIntrinsicWidth() + icon.getPaddingLeft() + icon.getPaddingRight());
        }
        // Each row holds an action provider, the id of the button in its view, and the activity
        // that button must start.
        Object[][] providers = {
                {new HomeActivity.NativeGalleryActionProvider(home), R.id.native_gallery_menu_button,
                        com.nordevik.eserials.localgallery.NativeGalleryActivity.class},
                {new HomeActivity.SettingsActionProvider(home), R.id.menu_button, SettingActivity.class},
                {new HomeActivity.CamSelectionActionProvider(home), R.id.menu_button, DiscoveryServicesActivity.class}};
        for (Object[] p : providers) {
            // Builds each provider's view directly and clicks its button, without going through
            // the menu.
            View view = ((android.view.ActionProvider) p[0]).onCreateActionView();
            view.findViewById((Integer) p[1]).performClick();
            assertEquals(((Class<?>) p[2]).getName(), target(shadowOf(home).getNextStartedActivity()));
        }
    }
    @Test
    public void privacyRejectClosesTheApp() {
        HomeActivity home = launch();
        DialogFragment privacy = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        SecurityManager before = System.getSecurityManager();
        // This SecurityManager turns System.exit into a SecurityException carrying the status.
        // checkPermission is left empty so that installing it, and restoring the old one later, is
        // allowed.
        System.setSecurityManager(new SecurityManager() {   // the process ends here instead of the test's JVM
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            privacy.getDialog().findViewById(R.id.btn_reject).performClick();
            throw new AssertionError("the app kept running");
        } catch (SecurityException e) {
            // The reject button exits with status 1.
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(home.isFinishing());
        // The default of true means that only a stored false passes, so rejecting must write the
        // refusal.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("zcam_privacy", true));
    }

    @Test
    public void wifiPickerJoinsACameraNetworkWithItsPassword() {
        agreed();
        // With this preference on, a Wi-Fi scan result makes the activity offer camera networks.
        EagleSharedReference.getSharedReference(mApp).setAppSharePreference(EagleSharedReference.REF_KEY_E2_WIFI, true);
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        // Of the three networks, the picker lists two, so "Home" is left out. The 5180 MHz network
        // takes the second row.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("ZCAM-E2", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("IPMANS-AB12", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -40, 5180)));
        HomeActivity home = launch();
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.listPanel);
        assertEquals(2, list.getCount());
        // The password shown is derived from the SSID's suffix after the dash, through
        // NetworkUtils.
        String password = NetworkUtils.imvt_cam_controller_sn_to_wifi_passwd("AB12");
        assertEquals("IPMANS-AB12 (" + home.getString(R.string.password_hint) + ": " + password + ")",
                list.getItemAtPosition(1).toString());
        list.performItemClick(null, 1, 1);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // Shadow connectivity never joins a network itself, so each registered callback is told
        // that the active network is available.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());   // the system joins the network
        }
        idleUntil(() -> ShadowToast.getLatestToast() != null, 2000);
        assertEquals(home.getString(R.string.wifi_status_connected), ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = mApp.getSystemService(ClipboardManager.class);
        // Joining the network copies its password to the clipboard.
        assertEquals(password, clip.getPrimaryClip().getItemAt(0).getText().toString());
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));   // asked once only
        idleUntil(() -> false, 200);
        // A second scan broadcast opens no new dialog, because the picker is offered only once.
        assertEquals(picker, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void usbPickerOpensTheUsbMonitor() {
        agreed();
        UsbManager usb = mApp.getSystemService(UsbManager.class);
        // Both devices share one configuration with a single video-class interface, so both look
        // like UVC cameras.
        UsbInterface video = new UsbInterface(0, 0, "UVC", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        video.setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration uvc = new UsbConfiguration(1, "", 0x80, 250);   // both are UVC cameras
        uvc.setInterfaces(new UsbInterface[]{video});
        shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 16, 0, 0, 0,
                "Other", "device", "1.00", new UsbConfiguration[]{uvc}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default()), true);
        // Only this device, with vendor id 13205, passes the picker's filter, as the single-row
        // assert checks.
        shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/003", 13205, 16, 0, 0, 0,
                "Z", "camera", "1.00", new UsbConfiguration[]{uvc}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default()), true);
        HomeActivity home = launch();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.listPanel);
        assertEquals(1, list.getCount());
        assertEquals("/dev/bus/usb/001/003", list.getItemAtPosition(0).toString());
        list.performItemClick(null, 0, 0);
        // Choosing the row starts UvcPtpCamera2Activity. Building it from that intent shows which
        // device the UVC helper opened, read from its private mDevice.
        Intent monitor = shadowOf(home).getNextStartedActivity();
        assertEquals(UvcPtpCamera2Activity.class.getName(), target(monitor));
        ActivityController<UvcPtpCamera2Activity> screen = Robolectric.buildActivity(UvcPtpCamera2Activity.class, monitor).setup();
        UsbDevice opened = ReflectionHelpers.getField(UVCCameraHelper.getInstance(), "mDevice");
        assertEquals("/dev/bus/usb/001/003", opened.getDeviceName());
        screen.pause().stop().destroy();
    }

    @Test
    public void refreshRescansAndOffersTheCameraNetworksAgain() {
        agreed();
        EagleSharedReference.getSharedReference(mApp).setAppSharePreference(EagleSharedReference.REF_KEY_E2_WIFI, true);
        shadowOf(mApp.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("ZCAM-E2", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
        // The launch scan shows the picker once. After it is dismissed, only the refresh action
        // can bring it back.
        HomeActivity home = launch();   // its scan offers the network once
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.dismiss();
        new HomeActivity.RefreshActionProvider(home).onCreateActionView().findViewById(R.id.menu_button).performClick();
        // The wait is for a dialog other than the first one, so a pass shows that refresh built a
        // new picker.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first, 3000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("ZCAM-E2", ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listPanel)).getItemAtPosition(0).toString());
    }

    @Test
    public void testButtonsReachTheCamera() throws Exception {
        HomeActivity home = connected();
        Intent http = click(home, R.id.testHttpRequestQueue);
        assertEquals(TestActivity.class.getName(), target(http));
        ActivityController<TestActivity> test = Robolectric.buildActivity(TestActivity.class, http).setup();
        test.get().findViewById(R.id.awesome_ctrl_1).performClick();
        // The first control button of TestActivity asks the camera for movfmt, and the camera's
        // request log shows it.
        idleUntil(() -> mCamera.requests().stream().anyMatch(r -> r.startsWith("/ctrl/get?k=movfmt")), 5000);
        assertTrue(mCamera.requests().stream().anyMatch(r -> r.startsWith("/ctrl/get?k=movfmt")));
        test.pause().stop().destroy();
        Intent ctrl = click(home, R.id.testEagleCameraController);
        assertEquals(TestEagleCtrollerActivity.class.getName(), target(ctrl));
        ActivityController<TestEagleCtrollerActivity> ctrlTest =
                Robolectric.buildActivity(TestEagleCtrollerActivity.class, ctrl).setup();
        ctrlTest.get().findViewById(R.id.camera_recording).performClick();
        idleUntil(() -> mCamera.isRecording(), 5000);
        assertTrue(mCamera.isRecording());
        ctrlTest.get().findViewById(R.id.camera_ctrl_walk_dir).performClick();   // the walk lists each camera file
        // The walk writes one "mediaItem:" log line for each file it finds, so the count must
        // reach the camera's file count.
        java.util.function.LongSupplier listed = () -> ShadowLog.getLogsForTag("TestEagleCtrollerActivity").stream()
                .filter(l -> l.msg.startsWith("mediaItem:")).count();
        idleUntil(() -> listed.getAsLong() == mCamera.listFiles().size(), 5000);
        assertEquals(mCamera.listFiles().size(), listed.getAsLong());
        ctrlTest.pause().stop().destroy();
    }

    @Test
    public void newerStoredFirmwareIsOfferedForUpload() throws Exception {
        // A stored firmware entry for model E2, stored as the JSON list the activity reads.
        CameraFirmware fw = new CameraFirmware();
        fw.mName = "E2";
        fw.mModel = "E2";
        fw.mVersion = "1.0";   // the camera runs 0.99
        fw.mBinName = "E2fw.zbin";
        fw.mMD5 = "00";
        fw.mReleaseDate = "2026-01-01";
        fw.mPath = "http://127.0.0.1:9/E2fw.zbin";
        fw.mLocalPath = mApp.getFilesDir() + "/E2fw.zbin";
        EagleSharedReference.getSharedReference(mApp).setAppSharePreferenceString(
                EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON,
                CameraRespond.listToJsonStr(Collections.singletonList(fw), 1));
        // Marking E2's firmware as not yet uploaded is what makes the activity offer it after
        // connecting.
        UpgradeManager.getInstance(mApp).addNewModelStatus("E2");   // as the finished download of E2's firmware leaves it
        UpgradeManager.getInstance(mApp).updateModelsStatusUploaded("E2", false);
        HomeActivity home = connected();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(home.getString(R.string.upgrade_upload_sure_msg), ((TextView) offer.findViewById(com.iv.ant.R.id.message)).getText().toString());
        // Declining marks the firmware as uploaded, so it is not offered again.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // not now: not offered again
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UpgradeManager.getInstance(mApp).getUploadedStatus("E2"));
    }

    @Test
    public void pushSetsTheUpgradeUrlShowsItsDialogAndItsNotificationOpensHome() throws Exception {
        // Clears the static receive action, so the push is handled by this test's home screen
        // rather than one kept from an earlier test.
        ReflectionHelpers.setStaticField(JPushReceiveAction.class, "mReceiveAction", null);   // no other test's screen
        HomeActivity home = connected();   // the camera's model, E2, is known
        // Mobile data keeps the pushed list URL from being downloaded, so only the stored URL and
        // the dialog can be checked.
        ModelsActivityTest.network(ConnectivityManager.TYPE_MOBILE);   // no downloads over mobile data
        // The push carries its JSON in EXTRA_EXTRA: the list URL under fw_url and the model under
        // model.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setClass(mApp, JPushReceiver.class)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"fw_url\":\"http://127.0.0.1:9/list\",\"model\":\"E2\"}");
        mApp.sendBroadcast(push);
        idleUntil(() -> false, 100);
        assertEquals("http://127.0.0.1:9/list", EagleSharedReference.getSharedReference(mApp)
                .getAppSharePreferenceString(EagleSharedReference.REF_KEY_UPGRADE_FIRMWARE_URL));
        assertEquals(home.getString(R.string.upgrade_check_title), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(com.iv.ant.R.id.alertTitle)).getText().toString());
        // Accepting the upgrade dialog starts SettingActivity, which shows up among the
        // application's started activities.
        ControlPanelActivityTest.press(AlertDialog.BUTTON_POSITIVE);   // Set opens the settings hub
        assertEquals(SettingActivity.class.getName(), target(shadowOf(mApp).getNextStartedActivity()));
        // Opening the push notification starts HomeActivity.
        mApp.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setClass(mApp, JPushReceiver.class)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1));
        idleUntil(() -> false, 100);
        assertEquals(HomeActivity.class.getName(), target(shadowOf(mApp).getNextStartedActivity()));
    }
    @Test
    @Config(shadows = AoaProxyTest.ShadowCableFd.class)
    public void accessoryCarriesTheCameraOverUsbUntilDetached() throws Exception {
        HomeActivity home = connected();
        // The camera is restarted on 18280 and 18281, reachable only through the cable's peer.
        mCamera.stop();   // the camera is now behind the USB cable, at 18280/18281 on its side
        mCamera = new CameraStandIn(18280, 18281).listen();
        // A connected socket pair stands for the cable. The app's end gives its file descriptor,
        // read from the channel's private fd field, to ShadowCableFd, which serves it as the
        // accessory's descriptor.
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        Socket cameraEnd = new Socket("127.0.0.1", server.socket().getLocalPort());
        SocketChannel appEnd = server.accept();
        Field fd = appEnd.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        AoaProxyTest.ShadowCableFd.sCable = (FileDescriptor) fd.get(appEnd);
        // The peer maps the app's ports 80 and 81 to the camera's 18280 and 18281.
        Map<Integer, Integer> ports = new HashMap<>();
        ports.put(80, 18280);
        ports.put(81, 18281);
        // the cable hands the camera's messages over in 512-byte packets, so reads split them
        cameraEnd.setTcpNoDelay(true);
        OutputStream packets = new FilterOutputStream(cameraEnd.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Each write is cut into chunks of at most 512 bytes. For example, a 1300-byte
                // message goes out as 512, 512 and 276, so the app must join split reads.
                for (int i = 0; i < len; i += 512) {
                    out.write(b, off + i, Math.min(512, len - i));
                }
            }
        };
        new AccessoryPeer(cameraEnd.getInputStream(), packets, "127.0.0.1", ports);
        UsbAccessory accessory = new UsbAccessory("camera", "model", "", "1", "", "1");
        UsbManager usb = mApp.getSystemService(UsbManager.class);
        // The shadow reports the accessory as attached and permitted, so opening it needs no
        // prompt.
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        // The static default address is kept so finally can restore it for later tests.
        String defaultAddr = CameraController.E2_SERVER_DEFAULT_ADDR;
        try {
            // The accessory-attached intent reaches the running activity through onNewIntent. The
            // camera's "/info" request shows that the link carried traffic.
            mHome.newIntent(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
            idleUntil(() -> mCamera.requests().contains("/info"), 8000);
            assertTrue(AoaProxy.getInstance(mApp).isConnceted());
            assertEquals("127.0.0.1", EagleSharedReference.getSharedReference(mApp).getAppSharePreferenceString(
                    EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP));
            assertTrue(mCamera.requests().contains("/info"));
            // a clip comes through whole
            URLConnection linked = new URL("http://127.0.0.1:8080/DCIM/100MEDIA/EYED0003.MOV").openConnection();
            linked.setReadTimeout(5000);
            try (InputStream direct = new URL("http://127.0.0.1:18280/DCIM/100MEDIA/EYED0003.MOV").openStream();
                 InputStream in = linked.getInputStream()) {
                assertArrayEquals(direct.readAllBytes(), in.readAllBytes());
            }
            // Detaching makes the app fall back to E2_SERVER_DEFAULT_ADDR, set here to a local
            // address so the result can be checked.
            CameraController.E2_SERVER_DEFAULT_ADDR = "127.0.0.2";   // the camera's default address, on this machine
            mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
            idleUntil(() -> "127.0.0.2".equals(CameraController.EAGLE_SERVER_ADDR), 3000);
            assertFalse(AoaProxy.getInstance(mApp).isConnceted());
            assertEquals("127.0.0.2", CameraController.EAGLE_SERVER_ADDR);
            assertEquals("127.0.0.2", EagleSharedReference.getSharedReference(mApp).getAppSharePreferenceString(
                    EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP));
        } finally {
            // Restores the default address, stops the proxy, clears its singleton by reflection
            // and closes the cable, so later tests start without a link.
            CameraController.E2_SERVER_DEFAULT_ADDR = defaultAddr;
            AoaProxy.getInstance(mApp).stop();
            AoaProxy.getInstance(mApp).deInit();
            Field instance = AoaProxy.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            cameraEnd.close();
            AoaProxyTest.ShadowCableFd.sCable = null;
        }
    }
}
