/*
 * Starts the local camera server, points the shared CameraController at loopback and waits for its
 * first info reply, then inflates the setting bar. CameraSettingsUICtrl fills the bar from the
 * camera, and a pick in the ISO popup is sent back to the camera. setUp's wait must finish before
 * the controller is built, and tearDown stops the server.
 */
package com.solsara;

import static com.nordevik.eserials.controller.CameraControllerTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

/**
 * The Wi-Fi camera's setting bar over a monitor (CameraSettingsUICtrl on camera_setting_bar),
 * against the camera stand-in: it shows the camera's exposure settings, and a pick from a
 * setting's list changes it on the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsUICtrlTest {
    private CameraStandIn camera;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        camera = CameraStandIn.start();
        CameraController controller = CameraController.getSharedCameraController();
        controller.setIp("127.0.0.1");
        boolean[] info = {false};
        // The callback sets the flag whatever the reply, and idleUntil waits up to 8 s for it.
        controller.getInfo((reason, code, status) -> info[0] = true);
        idleUntil(() -> info[0], 8000);
        activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setContentView(R.layout.camera_setting_bar);
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndChangesTheCameraSettings() {
        new CameraSettingsUICtrl(activity);
        // The fields fill in asynchronously. The wait covers four of them; the shutter is read
        // after it.
        idleUntil(() -> text(R.id.camera_setting_color_temp).length() > 0 && text(R.id.camera_setting_iso).length() > 0
                && text(R.id.camera_setting_aperture).length() > 0 && text(R.id.camera_setting_exposure).length() > 0, 8000);
        assertEquals("F2.8", text(R.id.camera_setting_aperture));
        assertEquals("Auto", text(R.id.camera_setting_shutter));
        assertEquals("ISOAuto", text(R.id.camera_setting_iso));
        assertEquals("5600K", text(R.id.camera_setting_color_temp));

        activity.findViewById(R.id.camera_setting_iso).performClick();
        ListView list = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_config_list);
        // Row 4 of the ISO list is expected to show as ISO800 and to set 800 on the camera.
        list.performItemClick(null, 4, 4);
        idleUntil(() -> "ISO800".equals(text(R.id.camera_setting_iso)), 8000);
        assertEquals("ISO800", text(R.id.camera_setting_iso));
        assertEquals("800", camera.getSetting("iso"));
    }
}
