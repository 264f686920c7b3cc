/*
 * Drives BleControlActivity under Robolectric against a BleCameraPeer that holds passcode "1234",
 * linked through BleLink under the name "BLE camera". Each test calls open first. open puts the
 * device and a passcode on the shared BleController, builds the screen, then runs the main looper
 * for one second so connecting, enabling notifications, verifying and the first reads all finish.
 * Presses go through click, which needs the view enabled and then runs the looper 100 ms for the
 * reply. Results are read from view text, drawable resource ids and levels, the app's broadcasts
 * and the peer's own state. tearDown nulls the controller's static shared instance, so no test
 * inherits another's device or connection.
 */
package com.nordevik.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.eserials.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BleCameraPeer;
import standin.BleLink;

/** The BLE remote screen against the camera's BLE end, given its device and passcode as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class BleControlActivityTest {
    /**
     * Receives every broadcast the code sends, which broadcasts() reads back; also the context
     * handed to BleLink.connect.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh peer; only "1234"
     * verifies, as open("4321") in wrongPasscodeIsRefused shows.
     */
    private final BleCameraPeer mPeer = new BleCameraPeer("1234");
    /**
     * Null until open runs, so text, click and image work only after open.
     */
    private BleControlActivity mScreen;

    @After
    public void tearDown() throws Exception {
        // The field is found by name; renaming it in BleController makes getDeclaredField throw
        // and every test fail in teardown.
        Field f = BleController.class.getDeclaredField("sSharedBleController");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The device and passcode go onto the shared controller before the activity is built, as a
     * caller that launches this screen would.
     */
    private void open(String passcode) {
        BluetoothDevice device = BleLink.connect(mApp, mPeer, "BLE camera");
        BleController.getSharedInstance().setDeviceAndPasscode(device, passcode);
        mScreen = Robolectric.buildActivity(BleControlActivity.class).setup().get();
        idle(1000);
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs everything due by then; the
        // peer's delayed replies, the screen's timers and the request timeout only happen through
        // these calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) mScreen.findViewById(id)).getText());
    }

    private void click(int id) {
        // Fails on a disabled control, so no test can press a button a user could not.
        assertTrue(mScreen.findViewById(id).isEnabled());
        mScreen.findViewById(id).performClick();
        idle(100);
    }

    private int image(int id) {
        // getCreatedFromResId gives the R.drawable id the drawable was loaded from, so icons are
        // compared as resource ids.
        return shadowOf(((ImageView) mScreen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Actions in send order, so index 1 in the first test is whatever came after
        // ACTION_GATT_CONNECTED.
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void connectsEnablesNotificationsVerifiesAndHearsTheLinkDrop() {
        open("1234");
        // Only one broadcast so far: open's idle must already have connected, enabled both respond
        // characteristics and checked the passcode.
        assertEquals(List.of(BLeService.ACTION_GATT_CONNECTED), broadcasts());
        assertTrue(mPeer.isNotifying(BleController.EagleUuidRespondMcu) && mPeer.isNotifying(BleController.EagleUuidRespondA9));
        assertTrue(BleController.getSharedInstance().isConnectedAndVerified());
        assertEquals("BLE camera", text(R.id.bleCameraName));

        // The link is cut from the camera side; the second broadcast must then be the disconnect,
        // and the controller unverified.
        mPeer.dropLink();
        idle(100);
        assertEquals(BLeService.ACTION_GATT_DISCONNECTED, broadcasts().get(1));
        assertFalse(BleController.getSharedInstance().isConnectedAndVerified());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.ble_alert_disconnected),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Confirming the disconnect dialog is what finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void wrongPasscodeIsRefused() {
        open("4321");
        assertFalse(BleController.getSharedInstance().isConnectedAndVerified());
        // A passcode the peer does not hold leaves the controller unverified, and the screen
        // closes itself.
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void showsBatteryIsoFormatAndRemainingAndFollowsTheCamera() {
        open("1234");
        assertEquals("1080P30", text(R.id.bleInfoFormat));
        assertEquals("ISO400", text(R.id.bleInfoIso));
        assertEquals("02h05m", text(R.id.bleInfoTimeTiming));
        ImageView battery = mScreen.findViewById(R.id.bleBattery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // The battery icon's level is 4 with the peer's starting battery; after setBattery(100) it
        // is 5.
        assertEquals(4, battery.getDrawable().getLevel());

        mPeer.setBattery(100);
        // Settings changed on the camera side reach the screen with no press: ISO goes from ISO400
        // to ISO800 and format from 1080P30 to 4KP30.
        mPeer.changeSetting(3, 10);
        mPeer.changeSetting(0, 0);
        idle(100);
        assertEquals(5, battery.getDrawable().getLevel());
        assertEquals("ISO800", text(R.id.bleInfoIso));
        assertEquals("4KP30", text(R.id.bleInfoFormat));
    }

    @Test
    public void powersTheCameraOffAndOn() {
        open("1234");
        click(R.id.blePowerOnOff);
        // Power off asks first; the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(mPeer.isPowerOn());
        assertEquals(mApp.getString(R.string.ctrl_info_shutdown), text(R.id.bleInfoMain));
        // The shutdown text stays until a further second has run, then the power-off text shows
        // and the format is hidden.
        idle(1000);
        assertEquals(mApp.getString(R.string.ctrl_info_power_off), text(R.id.bleInfoMain));
        assertEquals(View.INVISIBLE, mScreen.findViewById(R.id.bleInfoFormat).getVisibility());

        // Power on needs no confirmation; the booting text holds until the 2000 ms idle brings
        // back the record clock and format.
        click(R.id.blePowerOnOff);
        assertTrue(mPeer.isPowerOn());
        assertEquals(mApp.getString(R.string.ctrl_info_booting), text(R.id.bleInfoMain));
        idle(2000);
        assertEquals("00:00:00", text(R.id.bleInfoMain));
        assertEquals("1080P30", text(R.id.bleInfoFormat));
    }

    @Test
    public void captureCountsDownTheRemainingPhotos() {
        // The mode is set before open, so the screen's first status read already sees capture
        // mode.
        mPeer.setMode(BleCameraPeer.MODE_CAPTURE);
        open("1234");
        assertEquals("12M", text(R.id.bleInfoFormat));
        assertEquals("240", text(R.id.bleInfoMain));
        assertEquals(R.drawable.ble_action_capture_state_list, image(R.id.bleActionMain));

        // One shot lowers the peer's remaining count from 240 to 239, the shown count follows, and
        // the button is usable again.
        click(R.id.bleActionMain);
        assertEquals(239, mPeer.getStillRemaining());
        assertEquals("239", text(R.id.bleInfoMain));
        assertTrue(mScreen.findViewById(R.id.bleActionMain).isEnabled());
    }

    @Test
    public void recordStartsTicksAndStops() {
        open("1234");
        click(R.id.bleActionMain);
        assertTrue(mPeer.isRecording());
        assertEquals(R.drawable.ble_action_record_stop_state_list, image(R.id.bleActionMain));
        // Switching mode is blocked while recording; the main line counts elapsed time, 3000 ms of
        // looper time giving 00:00:03.
        assertFalse(mScreen.findViewById(R.id.bleSwitchMode).isEnabled());
        idle(3000);
        assertEquals("00:00:03", text(R.id.bleInfoMain));

        // Stopping restores the start icon and resets the clock to 00:00:00.
        click(R.id.bleActionMain);
        assertFalse(mPeer.isRecording());
        assertEquals(R.drawable.ble_action_record_start_state_list, image(R.id.bleActionMain));
        assertEquals("00:00:00", text(R.id.bleInfoMain));
    }

    @Test
    public void switchModeGoesRecordPlaybackCaptureRecord() {
        open("1234");
        // Each press steps record, playback, capture and back to record; the right action button
        // is visible only in playback.
        click(R.id.bleSwitchMode);
        assertEquals(BleCameraPeer.MODE_PLAYBACK, mPeer.getMode());
        assertEquals(R.drawable.ic_ble_mode_playback, image(R.id.bleInfoCameraMode));
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.bleActionRight).getVisibility());

        click(R.id.bleSwitchMode);
        assertEquals(BleCameraPeer.MODE_CAPTURE, mPeer.getMode());
        assertEquals("12M", text(R.id.bleInfoFormat));
        assertEquals(View.INVISIBLE, mScreen.findViewById(R.id.bleActionRight).getVisibility());

        click(R.id.bleSwitchMode);
        assertEquals(BleCameraPeer.MODE_RECORD, mPeer.getMode());
        assertEquals("1080P30", text(R.id.bleInfoFormat));
        assertEquals(R.drawable.ble_mode_playback_state_list, image(R.id.bleSwitchMode));
    }

    @Test
    public void playbackPicksFilesAndPlays() {
        mPeer.setMode(BleCameraPeer.MODE_PLAYBACK);
        open("1234");
        click(R.id.bleActionRight);
        assertEquals(1, mPeer.getFile());
        click(R.id.bleActionLeft);
        click(R.id.bleActionLeft);
        assertEquals(2, mPeer.getFile());

        // Playing hides no button but disables file picking, and counts play time the way
        // recording does.
        click(R.id.bleActionMain);
        assertTrue(mPeer.isPlaying());
        assertEquals(R.drawable.ble_action_playback_stop_state_list, image(R.id.bleActionMain));
        assertFalse(mScreen.findViewById(R.id.bleActionRight).isEnabled());
        idle(2000);
        assertEquals("00:00:02", text(R.id.bleInfoMain));
        click(R.id.bleActionMain);
        assertFalse(mPeer.isPlaying());
        assertEquals(R.drawable.ble_action_playback_start_state_list, image(R.id.bleActionMain));
    }

    @Test
    public void wifiTurnsOnAndOff() {
        open("1234");
        // The icon follows the peer: off at first, and each press flips both.
        assertEquals(R.drawable.ble_wifi_off_state_list, image(R.id.bleWifi));
        click(R.id.bleWifi);
        assertTrue(mPeer.isWifiOn());
        assertEquals(R.drawable.ble_wifi_on_state_list, image(R.id.bleWifi));
        click(R.id.bleWifi);
        assertFalse(mPeer.isWifiOn());
        assertEquals(R.drawable.ble_wifi_off_state_list, image(R.id.bleWifi));
    }

    @Test
    public void framesCutIntoSmallNotificationsAreJoined() {
        // With an MTU of 3, every reply reaches the controller cut into several notifications;
        // verifying and the remaining time both need them joined back.
        mPeer.setMtu(3);
        open("1234");
        assertTrue(BleController.getSharedInstance().isConnectedAndVerified());
        assertEquals("02h05m", text(R.id.bleInfoTimeTiming));
    }

    @Test
    @Config(instrumentedPackages = "com.nordevik.ble")
    public void aLostReplyTimesOutAndTheRequestsQueuedBehindItStillGoOut() {
        open("1234");
        // Drops the reply to the wifi request that follows.
        mPeer.loseNextNotification();
        click(R.id.bleWifi);
        mPeer.changeSetting(3, 10);
        // After 10 s the lost request has timed out: the wifi button is enabled again with its
        // icon unchanged, and the setting change queued behind it still shows as ISO800.
        idle(10000);
        assertTrue(mScreen.findViewById(R.id.bleWifi).isEnabled());
        assertEquals(R.drawable.ble_wifi_off_state_list, image(R.id.bleWifi));
        assertEquals("ISO800", text(R.id.bleInfoIso));
    }
}
