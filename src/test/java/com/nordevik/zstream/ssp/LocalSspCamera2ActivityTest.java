/*
 * Runs LocalSspCamera2Activity, the phone's own camera as an SSP source, in Robolectric. It is
 * reached the way the launcher reaches it: HomeActivity's SSP button is clicked, and the intent
 * that starts is used to build the screen. host, idleUntil and forgetPrefs come from
 * SspStreamMonitorActivityTest for the phone's storage, permissions and Wi-Fi. One test walks the
 * camera, the NSD announcement, resolution choice, monitor settings, grid and RTMP dialog. The
 * other opens the screen without the camera permission and grants it through
 * onRequestPermissionsResult.
 */
package com.nordevik.zstream.ssp;

import static com.nordevik.zstream.monitor.SspStreamMonitorActivityTest.forgetPrefs;
import static com.nordevik.zstream.monitor.SspStreamMonitorActivityTest.host;
import static com.nordevik.zstream.monitor.SspStreamMonitorActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.HomeActivity;
import com.nordevik.eserials.R;
import com.nordevik.utils.NsdServicesManager;
import com.otaliastudios.cameraview.CameraView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's camera as an SSP source, as HomeActivity's SSP button opens it, over the CameraView
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSspCamera2ActivityTest {
    @After
    public void tearDown() {
        // Clears the preference singletons so the next test's Application gets its own.
        forgetPrefs();
    }

    /** The SSP button of HomeActivity, the launcher. */
    private ActivityController<LocalSspCamera2Activity> open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.homeBtnSsp).performClick();
        // The intent the SSP button started must target LocalSspCamera2Activity. Building from it
        // passes along whatever extras the button set.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LocalSspCamera2Activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocalSspCamera2Activity.class, intent).setup();
    }

    @Test
    public void streamsThePhoneCamera() {
        // host() runs before open(), so both HomeActivity and the screen start with permissions
        // granted and Wi-Fi connected.
        host();
        ActivityController<LocalSspCamera2Activity> screen = open();
        Activity a = screen.get();
        CameraView camera = a.findViewById(R.id.camera);
        TextView resolution = a.findViewById(R.id.top_ssp_resolution);
        // Waits until the camera is open and the resolution label is filled. The first resolution
        // shown is 1920x1080.
        idleUntil(() -> camera.isOpened() && resolution.getText().length() > 0);
        assertEquals("1920x1080", resolution.getText().toString());
        Rect beauty = new Rect(), settings = new Rect();   // the face beauty button clear of the monitor bar
        a.findViewById(R.id.toggleFaceBeauty).getGlobalVisibleRect(beauty);
        a.findViewById(R.id.monitor_setting_ic).getGlobalVisibleRect(settings);
        // The two buttons' on-screen rectangles must not overlap.
        assertFalse(Rect.intersects(beauty, settings));

        // the SSP service is announced on the network and the camera streams
        a.findViewById(R.id.toggle_ssp).performClick();
        // Registrations are found by name and type, so this bare info finds the announcement made
        // under the phone's model.
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(Build.MODEL);
        key.setServiceType(NsdServicesManager.TYPE_SERVICES);
        NsdManager nsd = (NsdManager) a.getSystemService(Context.NSD_SERVICE);
        NsdManager.RegistrationListener reg = shadowOf(nsd).getRegistrationListener(key);
        assertNotNull(reg);
        // The service is announced on port 9999 and video recording runs. The second click stops
        // the video.
        assertEquals(9999, shadowOf(nsd).getRegisteredServiceInfo(reg).getPort());
        assertTrue(camera.isTakingVideo());
        a.findViewById(R.id.toggle_ssp).performClick();
        assertFalse(camera.isTakingVideo());

        // the camera's resolution, then a monitor setting, which is kept, and the grid over the picture
        resolution.performClick();
        ListView list = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
        // Item 1 of the resolution list is 1280x720. No row view is passed with the click.
        list.performItemClick(null, 1, 1);
        idleUntil(() -> "1280x720".equals(resolution.getText().toString()));
        assertEquals("1280x720", resolution.getText().toString());
        a.findViewById(R.id.monitor_setting_ic).performClick();
        ((SeekBar) a.findViewById(R.id.detail_zebra_high)).setProgress(70);
        // Read back at once after the seek bar moves, showing the value is kept for later.
        assertEquals(70, EagleSharedReference.getSharedReference(a).getAppSharePreferenceInt(
                EagleSharedReference.REF_KEY_MONITOR_ZEBRA_HIGH));
        a.findViewById(R.id.detail_frame_setting).performClick();
        a.findViewById(R.id.frame_9_grid).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.customFocusView).getVisibility());

        // the RTMP dialog
        a.findViewById(R.id.top_ssp_rtmp_live).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Runs the teardown callbacks inside the test.
        screen.pause().stop().destroy();
    }

    /** Without the camera permission the camera stays shut until the person grants it. */
    @Test
    public void opensTheCameraOnceGranted() {
        host();
        // the camera permission taken back in the phone's settings after the screen was opened
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LocalSspCamera2Activity a = Robolectric.buildActivity(LocalSspCamera2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocalSspCamera2Activity.class)).setup().get();
        CameraView camera = a.findViewById(R.id.camera);
        // A second of looper time shows the camera does not open by itself without the permission.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(camera.isOpened());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant reaches the screen by calling its callback directly, with the screen's own
        // request code.
        a.onRequestPermissionsResult(LocalSspCamera2Activity.PERMISSION_LOCAL_SSP_STREAM,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The camera opens only in response to this granted result.
        idleUntil(camera::isOpened);
        assertTrue(camera.isOpened());
    }
}
