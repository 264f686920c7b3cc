/*
 * Drives SspStreamMonitorActivity end to end in Robolectric against a CameraStandIn on 127.0.0.1.
 * host() prepares storage, permissions and a connected Wi-Fi network, and the stored camera IP
 * points the screen at the CameraStandIn. The test then waits for the stream URL and camera
 * settings before clicking through monitor settings, grid, recording and the RTMP dialog. host,
 * forgetPrefs and idleUntil are public static so LocalSspCamera2ActivityTest reuses them.
 * Preferences are cleared and the IP stored before the activity is built.
 */
package com.nordevik.zstream.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.HomeActivity;
import com.nordevik.eserials.R;
import com.nordevik.zstream.streamer.GLVideoViewMulti;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/**
 * The SSP monitor as HomeActivity opens it (monitor style), on a phone on the camera's Wi-Fi
 * network, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SspStreamMonitorActivityTest {
    /**
     * Started per test and stopped in tearDown. It is null when a test never got as far as
     * starting it.
     */
    private CameraStandIn camera;

    /** The phone as the person left it: storage, permissions, on a Wi-Fi network with the camera. */
    public static void host() {
        // Cleared first so that the preferences written here and in the test land on this test's
        // Application, not one kept from an earlier test.
        forgetPrefs();
        Context app = RuntimeEnvironment.getApplication();
        // Mounted external storage with an sdcard directory, for screens that check storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // Grants every permission HomeActivity asks for, plus the all-files app-op, so no
        // permission request interrupts the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.getCurrentPerms());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Reports an active, connected Wi-Fi network. The empty scan list means Wi-Fi scans find
        // no other networks.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
    }

    /** EagleSharedReference and SspWifiNetworkUtils keep the first Application they are given: each test's own is new. */
    public static void forgetPrefs() {
        // Nulling these static fields makes the next use build them again with the current
        // Application.
        ReflectionHelpers.setStaticField(EagleSharedReference.class, "mShareReference", null);
        ReflectionHelpers.setStaticField(SspWifiNetworkUtils.class, "sInstance", null);
    }

    public static void idleUntil(BooleanSupplier done) {
        // Polls at most 500 rounds, about 5 s in all. Each round runs 10 ms of main-looper time
        // and also sleeps 10 ms of real time, so threads talking to the camera can progress. On
        // timeout it returns quietly, so callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever became due on the looper after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (camera != null) camera.stop();
        // Cleared again so this test's singletons do not reach the next test.
        forgetPrefs();
    }

    @Test
    public void monitorsTheCamera() throws Exception {
        // The camera is started before the screen exists, so it is already listening when the
        // screen connects.
        camera = CameraStandIn.start();
        host();
        Context app = RuntimeEnvironment.getApplication();
        // The screen is pointed at the local CameraStandIn through the address stored under this
        // key.
        EagleSharedReference.getSharedReference(app).setAppSharePreferenceString(
                EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, "127.0.0.1");
        ActivityController<SspStreamMonitorActivity> screen = Robolectric.buildActivity(
                SspStreamMonitorActivity.class, new Intent(app, SspStreamMonitorActivity.class)).setup();
        SspStreamMonitorActivity a = screen.get();
        GLVideoViewMulti video = a.findViewById(R.id.ctrlSsPVideoView);
        // the camera answers: its controls show and the player is handed the camera's stream
        idleUntil(() -> "ssp://127.0.0.1".equals(ReflectionHelpers.getField(video, "mMainUrl")));
        assertEquals("ssp://127.0.0.1", ReflectionHelpers.getField(video, "mMainUrl"));
        TextView iso = a.findViewById(R.id.camera_setting_iso);
        // Polled on its own because the ISO label fills only after the camera's settings arrive,
        // which can come later than the stream URL.
        idleUntil(() -> iso.getText().length() > 0);
        assertEquals("ISOAuto", iso.getText().toString());
        // picking a value from this control's popup is SspPartsTest's (the same CameraControl path)

        // a monitor setting is kept for the next start
        a.findViewById(R.id.monitor_setting_ic).performClick();
        ((SeekBar) a.findViewById(R.id.detail_zebra_high)).setProgress(80);
        // Read back straight after setProgress, with no idling, so the value is stored as the seek
        // bar moves.
        assertEquals(80, EagleSharedReference.getSharedReference(a).getAppSharePreferenceInt(
                EagleSharedReference.REF_KEY_MONITOR_ZEBRA_HIGH));
        // the grid over the picture
        a.findViewById(R.id.detail_frame_setting).performClick();
        // Choosing the nine-grid frame in the frame settings shows the overlay view.
        a.findViewById(R.id.frame_9_grid).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.customFocusView).getVisibility());

        // a local recording starts, with its timer
        a.findViewById(R.id.monitor_bar_record).performClick();
        assertTrue(a.findViewById(R.id.monitor_bar_record).isActivated());
        // The timer takes over the device-name label and starts from zero.
        assertEquals("00:00:00", ((TextView) a.findViewById(R.id.uvc_device_name)).getText().toString());
        // Clicked again to end the recording before the RTMP step.
        a.findViewById(R.id.monitor_bar_record).performClick();

        // the RTMP dialog
        a.findViewById(R.id.top_ssp_rtmp_live).performClick();
        // Idled so the dialog, shown through the looper, is up before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Runs the activity's teardown callbacks while the camera is still up. tearDown then stops
        // the camera.
        screen.pause().stop().destroy();
    }
}
