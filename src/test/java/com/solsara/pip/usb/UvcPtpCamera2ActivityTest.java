/*
 * Robolectric tests of UvcPtpCamera2Activity with two USB devices: a video-class capture device
 * registered in the shadow UsbManager, and a simulated PTP still camera plugged in through
 * UsbPtpLink, whose Pipes shadow routes bulk transfers to the peer. open() builds both devices and
 * starts the activity on the video device. Each test then drives the preview surface, the labels,
 * the popups and the buttons, and checks the activity's fields, the texture view and the values
 * the peer holds. tearDown clears the state that outlives a test: the PtpService singleton, the
 * UsbPtpLink peer table and the preferences.
 */
package com.solsara.pip.usb;

import static com.nordevik.zstream.monitor.SspStreamMonitorActivityTest.forgetPrefs;
import static com.nordevik.zstream.monitor.SspStreamMonitorActivityTest.host;
import static com.nordevik.zstream.monitor.SspStreamMonitorActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.solsara.pip.usb.ptp.PtpService;
import com.solsara.uvc.UVCCameraHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.PtpCameraPeer;
import standin.UsbPtpLink;

/**
 * The USB monitor as HomeActivity's USB list opens it, with a UVC capture device and a still
 * camera (Sony) on the bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPtpLink.Pipes.class)
public class UvcPtpCamera2ActivityTest {
    @After
    public void tearDown() {
        // PtpService comes from a process-wide singleton, so without this shutdown the next test
        // would get the same instance with this test's camera session.
        PtpService.Singleton.getInstance(RuntimeEnvironment.getApplication()).shutdown();
        UsbPtpLink.unplugAll();
        forgetPrefs();
    }

    /**
     * Kept so a test can read back what the monitor set on the camera, such as the value of 0xD21E
     * after the ISO pick.
     */
    private PtpCameraPeer sony;

    /** A UVC capture device and the still camera are on the bus; the screen opens on the first. */
    private ActivityController<UvcPtpCamera2Activity> open() {
        host();
        Context app = RuntimeEnvironment.getApplication();
        UsbInterface video = new UsbInterface(0, 0, "UVC", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 250);
        config.setInterfaces(new UsbInterface[]{video});
        UsbDevice uvc = new UsbDevice.Builder("/dev/bus/usb/001/001", 0x534d, 0x2109, 0xef, 2, 1,
                "MacroSilicon", "USB Video", "1.00", new UsbConfiguration[]{config}, "0002",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true argument grants permission, so the activity can open the capture device without
        // a permission request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(uvc, true);
        sony = PtpCameraPeer.sony();
        UsbPtpLink.plugIn(sony);
        // The capture device goes in as the "Device" extra, which is the device the screen opens
        // on; setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(UvcPtpCamera2Activity.class,
                new Intent(app, UvcPtpCamera2Activity.class).putExtra("Device", uvc)).setup();
    }

    @Test
    public void monitorsTheUsbCameras() {
        ActivityController<UvcPtpCamera2Activity> screen = open();
        UvcPtpCamera2Activity a = screen.get();
        // the capture device is opened; its preview starts once the view has its surface
        UVCCameraTextureView view = a.findViewById(R.id.camera_view);
        // The test gives the view a surface by calling its listener directly; isPreview is
        // expected to be true only after this call.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        assertTrue(a.isPreview);
        TextView size = a.findViewById(R.id.uvc_device_name);
        // The size label fills in asynchronously, so the test waits for any text first; it shows
        // 1920x1080 although the surface is 1280x720, so the label reports the capture size, not
        // the view size.
        idleUntil(() -> size.getText().length() > 0);
        assertEquals("1920x1080", size.getText().toString().trim());

        // the still camera's exposure, and its ISO changed from the monitor
        TextView iso = a.findViewById(R.id.uvc_ei);
        // ISO 400 is the starting ISO of the sony() peer, the same value PtpServiceTest reads.
        idleUntil(() -> iso.getText().length() > 0);
        assertEquals("ISO 400", iso.getText().toString());
        assertEquals("F2.8", ((TextView) a.findViewById(R.id.uvc_fnumber)).getText().toString());
        // Tapping the label opens a popup window that lists the property's choices.
        iso.performClick();
        ListView list = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_config_list);
        // The list position comes from the camera's own description of property 14, read through
        // the iPtpcamera field by reflection, so the test does not depend on how many choices the
        // peer offers.
        int pos = Arrays.asList(((com.solsara.pip.usb.ptp.IPtpCamera) ReflectionHelpers.getField(a, "iPtpcamera")).getPropertyDesc(14).txtValues).indexOf("ISO 1600");
        list.performItemClick(null, pos, pos);
        // The label changes asynchronously after the pick, so the test waits for the new text
        // before checking the peer.
        idleUntil(() -> "ISO 1600".equals(iso.getText().toString()));
        // The pick reaches the peer as the raw value 1600 on 0xD21E, the code that the ISO label
        // (property 14) maps to for this camera.
        assertEquals(1600, sony.getProperty(0xD21E));

        // a monitor setting reaches the preview
        a.findViewById(R.id.monitor_setting_ic).performClick();
        ((SeekBar) a.findViewById(R.id.detail_zebra_high)).setProgress(75);
        a.findViewById(R.id.toggle_zebra).performClick();
        // The seek bar is set before the toggle is clicked, and its 75 has to show up in the
        // view's zebraParam[2].
        assertEquals(75, view.zebraParam[2]);

        // a local recording (the phone has 2 GB free), then the push dialog
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // The shadow StatFs counts blocks of 4096 bytes, so 1<<19 available blocks give 2^19 ×
        // 2^12 = 2^31 bytes, the 2 GB that let the record button start.
        a.findViewById(R.id.monitor_bar_record).performClick();
        assertTrue(view.isRecording());
        // The second press stops the recording before the live push is tried.
        a.findViewById(R.id.monitor_bar_record).performClick();
        a.findViewById(R.id.uvc_ctrlLive).performClick();
        // The dialog is posted to the main looper, so the looper is drained before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The activity is taken through to destroy so that its own cleanup runs before tearDown.
        screen.pause().stop().destroy();
    }

    /** Back on the screen after the phone's home button, the capture device shows again. */
    @Test
    public void previewComesBackAfterLeaving() {
        ActivityController<UvcPtpCamera2Activity> screen = open();
        UvcPtpCamera2Activity a = screen.get();
        UVCCameraTextureView view = a.findViewById(R.id.camera_view);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, 1280, 720);
        // The calls follow the platform's order: pause, then the surface is destroyed, then stop;
        // restart and resume bring the activity back without a surface.
        screen.pause();
        view.onSurfaceTextureDestroyed(texture);
        screen.stop();
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A new surface arrives as it would on return; both checks pass only if the resume path
        // has reopened the camera and restarted the preview.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        assertTrue(UVCCameraHelper.getInstance().isCameraOpened());
        assertTrue(a.isPreview);
        screen.pause().stop().destroy();
    }
}
