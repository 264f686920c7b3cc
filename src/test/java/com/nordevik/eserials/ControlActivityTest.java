package com.nordevik.eserials;

import static com.nordevik.eserials.ControlPanelActivityTest.connectCamera;
import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
import static com.nordevik.eserials.ControlPanelActivityTest.popup;
import static com.nordevik.eserials.ControlPanelActivityTest.press;
import static com.nordevik.eserials.ControlPanelActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.nordevik.httplib.HttpError;
import com.nordevik.zstream.streamer.GLVideoViewMulti;
import com.nordevik.zstream.streamer.Streamer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.nordevik.eserials.gallery.GalleryActivity;
import com.nordevik.zstream.monitor.SspStreamMonitorActivityTest;

import standin.CameraStandIn;

/** ControlActivity's jobs against the camera stand-in, started as HomeActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private CameraStandIn mCamera;
    private ActivityController<ControlActivity> mScreen;
    private View mRoot;

    @Before
    public void setUp() throws Exception {
        mCamera = connectCamera();
        // Sets up the stream host the video view connects to before the screen is built.
        SspStreamMonitorActivityTest.host();
        mScreen = Robolectric.buildActivity(ControlActivity.class).setup();
        mRoot = mScreen.get().getWindow().getDecorView();
        // the last of the start's requests has its answer
        idleUntil(() -> mCamera.requests().contains("/ctrl/get?k=shutter_time") && text(R.id.ctrlInfoIso).length() > 0, 8000);
        idleUntil(() -> false, 200);
    }

    @After
    public void tearDown() {
        // `mScreen` can be null if `setUp` failed before it was built. `sessionError` replaces the
        // field, so the controller in it is always the current one.
        if (mScreen != null) mScreen.pause().stop().destroy();
        idleUntil(() -> false, 200);
        if (mCamera != null) mCamera.stop();
    }

    private String text(int id) {
        return ((TextView) mRoot.findViewById(id)).getText().toString();
    }

    @Test
    public void readoutsShowTheCameraAndFollowItsEvents() {
        // Shows how raw camera values are displayed: units and prefixes are added, the supply
        // voltage gets a lowercase v, and the frame rate keeps two decimals.
        assertEquals("F2.8", text(R.id.ctrlInfoFNumber));
        assertEquals("ISO400", text(R.id.ctrlInfoIso));
        assertEquals("40°C", text(R.id.ctrlInfoTemp));
        assertEquals("12.3v", text(R.id.ctrlInfoPowerTxt));
        assertEquals("4K", text(R.id.ctrlInfoResolution));
        assertEquals("29.97", text(R.id.ctrlInfoFps));
        idleUntil(() -> text(R.id.ctrlInfoTimeRemain).length() > 0, 5000);   // record mode: the card's time left
        assertEquals("02h00m", text(R.id.ctrlInfoTimeRemain));
        // An iris of "4" must show as F4, with no decimal. The test waits only on the colour
        // readout and then checks both.
        mCamera.changeSetting("iris", "4");
        mCamera.changeSetting("mwb", "3200");
        idleUntil(() -> text(R.id.ctrlInfoColorTemp).equals("3200K"), 5000);
        assertEquals("3200K", text(R.id.ctrlInfoColorTemp));
        assertEquals("F4", text(R.id.ctrlInfoFNumber));
    }

    @Test
    public void recordStartsAndStops() {
        View record = mRoot.findViewById(R.id.ctrlBtnStartStop);
        record.performClick();
        idleUntil(mCamera::isRecording, 5000);
        assertTrue(mCamera.isRecording());
        // the camera reports the clip's length and the card's time left while it records
        idleUntil(() -> text(R.id.ctrlInfoTimeRemain).equals("01h59m") && text(R.id.ctrlInfoTimeTimeing).matches("00:00:0[1-9]"), 5000);
        assertTrue(text(R.id.ctrlInfoTimeTimeing).matches("00:00:0[1-9]"));
        assertEquals("01h59m", text(R.id.ctrlInfoTimeRemain));
        record.performClick();
        idleUntil(() -> !mCamera.isRecording(), 5000);
        assertFalse(mCamera.isRecording());

        // a still while in record mode
        int files = mCamera.listFiles().size();
        // Which snapshot button exists depends on the layout in use, so the one present is taken.
        View snap = mRoot.findViewById(R.id.land_snapshot) != null ? mRoot.findViewById(R.id.land_snapshot)
                : mRoot.findViewById(R.id.ctrlBtnSnapShot);
        snap.performClick();
        idleUntil(() -> mCamera.listFiles().size() > files, 5000);
        assertEquals(files + 1, mCamera.listFiles().size());
    }

    @Test
    public void aReadoutsPopupSetsTheCameraValue() {
        // Clicking the F-number readout opens a popup, and choosing row "4" sends that iris to the
        // camera, whose reply updates the readout.
        tapRow(popup(mRoot.findViewById(R.id.ctrlInfoFNumber)::performClick), "4");
        idleUntil(() -> "4".equals(mCamera.getSetting("iris")), 5000);
        assertEquals("4", mCamera.getSetting("iris"));
        idleUntil(() -> text(R.id.ctrlInfoFNumber).equals("F4"), 5000);
        assertEquals("F4", text(R.id.ctrlInfoFNumber));
    }

    @Test
    public void galleryOpensWithTheModeAndSettingsOpenTheCameraSettings() {
        mRoot.findViewById(R.id.ctrlBtnGallery).performClick();
        Intent next = shadowOf(mScreen.get()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        // The gallery is given the camera's mode as an int extra, and 0 is the default when the
        // extra is missing.
        assertEquals(200, next.getIntExtra("intent.key.camera.mode", 0));
        mRoot.findViewById(R.id.ctrlBtnSetting).performClick();
        next = shadowOf(mScreen.get()).getNextStartedActivity();
        // The null guard makes a missing start fail the assertion, not throw.
        assertEquals(CameraSettingActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void shutdownFinishesTheScreen() {
        mRoot.findViewById(R.id.ctrlPowerOnOff).performClick();
        // the confirm button, as the title, reads as the action
        assertEquals("Shut down", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> mScreen.get().isFinishing(), 5000);
        assertTrue(mScreen.get().isFinishing());
    }

    private String sessionError() {
        mScreen.pause().stop().destroy();
        Dialog before = ShadowDialog.getLatestDialog();
        mScreen = Robolectric.buildActivity(ControlActivity.class).setup();
        // The dialog captured before the rebuild rules out an older dialog, so only one raised by
        // the new session attempt counts.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.iv.ant.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void aCameraThatRefusesTheSessionShowsWhy() {
        mCamera.holdSession("another controller");
        assertEquals(mScreen.get().getString(R.string.dialog_msg_camera_is_occupied), sessionError());
        mCamera.stop();   // nothing answers at the camera's address: the link reports no route
        assertEquals(mScreen.get().getString(HttpError.getMsgResId(HttpError.NO_ROUTE_TO_HOST)), sessionError());
    }

    @Test
    public void manualFocusDrivesAndATapFocusesThere() {
        // Manual focus has to be on before the far button drives the lens. Far2 sends a drive of
        // 3.
        mRoot.findViewById(R.id.MfIv).performClick();
        mRoot.findViewById(R.id.ctrlFocusFar2).performClick();
        idleUntil(() -> "3".equals(mCamera.getSetting("mf_drive")), 5000);
        assertEquals("3", mCamera.getSetting("mf_drive"));

        View focus = mRoot.findViewById(R.id.customFocusView);
        int[] at = new int[2];
        focus.getLocationInWindow(at);
        float x = at[0] + focus.getWidth() / 4f, y = at[1] + focus.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mScreen.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mScreen.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        String before = mCamera.getAfRoi();
        idleUntil(() -> !before.equals(mCamera.getAfRoi()), 5000);
        assertFalse(before.equals(mCamera.getAfRoi()));
    }

    @Test
    public void standbyQuitsTheSessionAndFinishes() {
        mRoot.findViewById(R.id.ctrlPowerOnOff).performClick();
        // The neutral button of the power dialog puts the camera in standby and ends the session.
        press(AlertDialog.BUTTON_NEUTRAL);
        idleUntil(() -> mScreen.get().isFinishing(), 5000);
        assertTrue(mScreen.get().isFinishing());
        assertEquals("standby", mCamera.getMode());
    }

    @Test
    public void liveViewStartsAfterTheStreamSettingsAndRestartsOnAStreamSetting() {
        // Setup has already sent at least one stream setting. Choosing 1080P must update the
        // resolution and send the stream settings again.
        assertTrue(mCamera.getStreamSets() > 0);
        int sets = mCamera.getStreamSets();
        tapRow(popup(mRoot.findViewById(R.id.ctrlInfoResolution)::performClick), "1080P");
        idleUntil(() -> mCamera.getStreamSets() > sets, 5000);
        assertEquals("1080P", mCamera.getSetting("resolution"));
        assertTrue(mCamera.getStreamSets() > sets);
    }

    @Test
    public void theSettingsPanelSlidesIn() {
        View panel = mRoot.findViewById(R.id.control_setting_view);
        // The panel starts hidden; the settings icon slides it in.
        assertTrue(panel.getVisibility() != View.VISIBLE);
        mRoot.findViewById(R.id.settingsIv).performClick();
        idleUntil(() -> panel.getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void theAudioGainSliderMovesTheMeter() {
        mRoot.findViewById(R.id.settingsIv).performClick();   // the panel slides in and out: the audio info shows
        mRoot.findViewById(R.id.settingsIv).performClick();
        GLVideoViewMulti video = mRoot.findViewById(R.id.ctrlSsPVideoView);
        // Reads the listener and the static audio buffer by reflection, so a frame can be fed in
        // without a native stream.
        Streamer.OnAudioFrameAvailableListener stream = ReflectionHelpers.getField(video, "mMainAudioFrameListenerList");
        ByteBuffer frame = ReflectionHelpers.getStaticField(GLVideoViewMulti.class, "mAudioByteBuffer");
        frame.order(ByteOrder.LITTLE_ENDIAN);
        // 1024 little-endian floats of ±0.5 fill 1024 × 4 = 4096 bytes, the same length passed to
        // the listener below. With the default gain that level shows as vu30.
        for (int i = 0; i < 1024; i++) frame.putFloat(i * 4, i % 2 == 0 ? 0.5f : -0.5f);   // as the native stream fills it
        ImageView meter = mRoot.findViewById(R.id.ctrlAudioImage);
        stream.onAudioFrameAvailable(4096, 0);
        idleUntil(() -> meter.getDrawable() != null, 3000);
        assertEquals(R.drawable.vu30, shadowOf(meter.getDrawable()).getCreatedFromResId());
        ((SeekBar) mRoot.findViewById(R.id.ctrlAudioSeek)).setProgress(0);   // gain all the way down
        stream.onAudioFrameAvailable(4096, 0);
        idleUntil(() -> shadowOf(meter.getDrawable()).getCreatedFromResId() == R.drawable.vu00, 3000);
        assertEquals(R.drawable.vu00, shadowOf(meter.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "land")
    public void lensZoomRunsWhileHeldAndTheFocusButtonsTakeAFinger() {
        View zoomOut = mRoot.findViewById(R.id.ctrlZoomOut);
        idleUntil(() -> mRoot.findViewById(R.id.ctrlLensZoomContainer).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.ctrlLensZoomContainer).getVisibility());
        int[] at = new int[2];   // a finger on "Zoom −", at the foot of the tools column
        zoomOut.getLocationInWindow(at);
        float x = at[0] + zoomOut.getWidth() / 2f, y = at[1] + zoomOut.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Only the down event is sent: zoom must run while the finger stays, then stop when the up
        // arrives 500 ms later.
        mScreen.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idleUntil(() -> "out".equals(mCamera.getSetting("lens_zoom")), 5000);
        assertEquals("out", mCamera.getSetting("lens_zoom"));
        mScreen.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y, 0));
        idleUntil(() -> "stop".equals(mCamera.getSetting("lens_zoom")), 5000);
        assertEquals("stop", mCamera.getSetting("lens_zoom"));
        // MF's near/far buttons and the A/B points lie clear of the tools column down the left edge
        View tools = mRoot.findViewById(R.id.ctrlCenterContainer), ab = mRoot.findViewById(R.id.ctrlFocus2Container);
        // The A/B container's start margin must clear the tools column's right edge, so the two
        // never overlap.
        assertTrue(((ViewGroup.MarginLayoutParams) ab.getLayoutParams()).getMarginStart() >= tools.getRight());
        mRoot.findViewById(R.id.MfIv).performClick();
        View near = mRoot.findViewById(R.id.ctrlFocusNear1);
        idleUntil(() -> near.getWidth() > 0, 3000);
        near.getLocationInWindow(at);
        x = at[0] + near.getWidth() / 2f;
        y = at[1] + near.getHeight() / 2f;
        // These events reuse the same down time `t` with later event times. Near1 must send a
        // drive of −2.
        mScreen.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_DOWN, x, y, 0));
        mScreen.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 650, MotionEvent.ACTION_UP, x, y, 0));
        idleUntil(() -> "-2".equals(mCamera.getSetting("mf_drive")), 5000);
        assertEquals("-2", mCamera.getSetting("mf_drive"));
    }

    @Test
    public void theLiveDialogStartsAndStopsAPush() {
        mRoot.findViewById(R.id.ctrlLive).performClick();
        idleUntil(() -> false, 100);
        Dialog live = ShadowDialog.getLatestDialog();
        assertTrue(live.isShowing());
        GLVideoViewMulti video = mRoot.findViewById(R.id.ctrlSsPVideoView);
        ((TextView) live.findViewById(R.id.live_rtmp_url)).setText("rtmp://127.0.0.1/live");
        ((TextView) live.findViewById(R.id.live_rtmp_key)).setText("key");
        // Starting a push with a URL and key makes the video view's push status non-zero and shows
        // the fps readout.
        live.findViewById(R.id.live_rtmp_start).performClick();
        idleUntil(() -> false, 100);
        assertTrue(video.getRtmpStatus() != 0);
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.control_fps).getVisibility());
        // Stopping the push sets the status back to 0 and hides the readout without removing its
        // space.
        live.findViewById(R.id.live_rtmp_stop).performClick();
        idleUntil(() -> false, 100);
        assertEquals(0, video.getRtmpStatus());
        assertEquals(View.INVISIBLE, mRoot.findViewById(R.id.control_fps).getVisibility());
    }
}
