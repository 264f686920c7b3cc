package com.nordevik.eserials;

import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import standin.CameraStandIn;

/** HomeActivity's jobs, with the launcher started as the start does and the camera stand-in at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private CameraStandIn mCamera;
    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() throws Exception {
        // each test has its own Application, so its own preferences and managers
        for (Class<?> c : new Class<?>[]{EagleSharedReference.class, UpgradeManager.class}) {
            Field f = c.getDeclaredField(c == UpgradeManager.class ? "mUpgradeManager" : "mShareReference");
            f.setAccessible(true);
            f.set(null, null);
        }
        HomeActivity.isPrivacyHandling = false;
        HomeActivity.mAlreadyShowWifi = false;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(mApp).grantPermissions(HomeActivity.getCurrentPerms());
        shadowOf((AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), mApp.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(mApp.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(new ArrayList<>());
    }

    @After
    public void tearDown() {
        if (mHome != null) mHome.pause().stop().destroy();
        if (mCamera != null) mCamera.stop();
    }

    private void agreed() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("zcam_privacy", true).commit();
    }

    private HomeActivity launch() {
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
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 5000);
        return shadowOf(home).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void privacyAgreeKeepsGoingAndIsNotAskedAgain() {
        HomeActivity home = launch();
        DialogFragment privacy = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(privacy);
        privacy.getDialog().findViewById(R.id.btn_agree).performClick();
        idleUntil(() -> CameraController.EAGLE_SERVER_ADDR.equals("127.0.0.1") && !privacy.isAdded(), 3000);
        assertFalse(privacy.isAdded());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("zcam_privacy", false));
        mHome.pause().stop().destroy();
        HomeActivity again = launch();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void connectionCheckReadsTheCameraAtTheStoredAddress() throws Exception {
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
        Field f = HomeActivity.class.getDeclaredField("mIsConnectEagle");
        f.setAccessible(true);
        f.setBoolean(home, false);
        Field ble = HomeActivity.class.getDeclaredField("mIsBlueToothOK");
        ble.setAccessible(true);
        mApp.sendBroadcast(new Intent("BLE.ACTION_GATT_CONNECTED"));
        idleUntil(() -> false, 100);
        assertTrue(ble.getBoolean(home));
        assertEquals(BleControlActivity.class.getName(), target(click(home, R.id.homeBtnControl)));
    }

    @Test
    public void galleryCarriesTheCameraModeAndSspOpensTheLocalCamera() throws Exception {
        HomeActivity home = connected();
        Intent gallery = click(home, R.id.homeBtngGallery);
        assertEquals(GalleryActivity.class.getName(), target(gallery));
        assertEquals(200, gallery.getIntExtra("intent.key.camera.mode", 0));   // the camera records
        assertEquals(LocalSspCamera2Activity.class.getName(), target(click(home, R.id.homeBtnSsp)));
    }

    @Test
    public void actionBarOpensLocalGallerySettingsAndDiscovery() throws Exception {
        HomeActivity home = connected();
        Object[][] providers = {
                {new HomeActivity.NativeGalleryActionProvider(home), R.id.native_gallery_menu_button,
                        com.nordevik.eserials.localgallery.NativeGalleryActivity.class},
                {new HomeActivity.SettingsActionProvider(home), R.id.menu_button, SettingActivity.class},
                {new HomeActivity.CamSelectionActionProvider(home), R.id.menu_button, DiscoveryServicesActivity.class}};
        for (Object[] p : providers) {
            View view = ((android.view.ActionProvider) p[0]).onCreateActionView();
            view.findViewById((Integer) p[1]).performClick();
            assertEquals(((Class<?>) p[2]).getName(), target(shadowOf(home).getNextStartedActivity()));
        }
    }
}
