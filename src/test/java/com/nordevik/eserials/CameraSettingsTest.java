/*
 * Opens the camera settings screens one at a time against a camera connected in setUp. Each test
 * taps rows, picks choices in the list dialog a row shows, and checks both the screen's text and
 * what CameraStandIn holds afterwards. open builds each screen from an Intent and keeps its
 * controller, so tearDown can end every screen before running the looper once more and stopping
 * the camera. Replies arrive later on the main looper, so checks go through await, which fails if
 * the condition is still false after 5 s. Screens that start others are checked by the Intent
 * started, and results are delivered back by hand with receiveResult.
 */
package com.nordevik.eserials;

import static com.nordevik.eserials.ControlPanelActivityTest.connectCamera;
import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import com.nordevik.eserials.controller.CameraController;

import standin.CameraStandIn;

/** The camera settings screens' jobs against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private CameraStandIn mCamera;
    /**
     * Every screen open built; tearDown ends them in the order opened, including ones that already
     * finished themselves.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mCamera = connectCamera();
    }

    @After
    public void tearDown() {
        // Screens are paused, stopped and destroyed, then 200 ms of looper time lets pending work
        // settle before mCamera.stop().
        for (ActivityController<?> c : mScreens) c.pause().stop().destroy();
        idleUntil(() -> false, 200);
        if (mCamera != null) mCamera.stop();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume before the test touches it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(c);
        return c.get();
    }

    /** Runs the main looper until this holds (5 s at most), and fails if it never does. */
    static void await(java.util.function.BooleanSupplier done) {
        idleUntil(done, 5000);
        // idleUntil returns quietly when time runs out; this assert is what turns a timeout into a
        // failure.
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a choice of the dialog on top, by its text. */
    static void choose(String choice) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView list = d.findViewById(R.id.setingDialogList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row comes fresh from getView with no recycled view and is clicked as built. A
            // row matches on its tag or its name text, so a choice can be named either way; the 50
            // ms idle lets the click's request go out.
            View v = list.getAdapter().getView(i, null, list);
            if (choice.equals(v.getTag()) || choice.equals(((TextView) v.findViewById(R.id.setingTvItemName)).getText().toString())) {
                v.performClick();
                idleUntil(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    static boolean shows(View v, String text) {
        // Depth-first; Button and EditText are TextView subclasses, so their text counts too.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static Intent next(Activity a) {
        // getNextStartedActivity removes the Intent it returns, so successive calls see successive
        // starts; it is null when nothing started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsLoadDisableSetAndOpenSubScreens() {
        mCamera.setChoices("caf", "0,1");   // a firmware that reports continuous AF as 0/1
        mCamera.changeSetting("caf", "0");
        mCamera.changeSetting("focus", "MF");
        mCamera.changeSetting("shutter_spd", "1/50");
        CameraSettingActivity a = open(CameraSettingActivity.class, new Intent());
        await(() -> text(a, R.id.setQutlityTv).length() > 0 && text(a, R.id.setBurstSpeedTv).length() > 0);
        // Extra looper time after the first texts appear, for the replies that set rows' enabled
        // state.
        idleUntil(() -> false, 300);
        // With caf 0, focus MF and shutter 1/50, the CAF range, CAF sensitivity, AF mode and max
        // exposure rows end up disabled; quality stays enabled.
        assertFalse(a.findViewById(R.id.setCafRangeContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setCafSensitivityContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setAfModeContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setMaxExposureContainer).isEnabled());
        assertTrue(a.findViewById(R.id.setQualityContainer).isEnabled());

        a.findViewById(R.id.setPhotoSizeConatiner).performClick();
        idleUntil(() -> false, 50);
        choose("12M");
        await(() -> "12M".equals(text(a, R.id.setPhotoSizeTv)));
        // The chosen size is checked both on its row and on the camera.
        assertEquals("12M", mCamera.getSetting("photosize"));

        a.findViewById(R.id.setImageContainer).performClick();
        assertEquals(CameraSettingImageActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.setGeneralContainer).performClick();
        assertEquals(CameraSettingGeneralActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.setDriveModeContainer).performClick();
        Intent drive = next(a);
        assertEquals(DriveModeActivity.class.getName(), drive.getComponent().getClassName());
        // The settings screen asks the drive mode screen for the new API through this extra;
        // driveModeOldFirmwareUsesBurst passes false to reach the other path.
        assertTrue(drive.getBooleanExtra("drive.mode.use.new.api", false));
        a.findViewById(R.id.setRecordTlIntervalContainer).performClick();
        assertEquals(RecordTimelapseActivity.class.getName(), next(a).getComponent().getClassName());
    }

    private DriveModeActivity drive(boolean newApi) {
        DriveModeActivity d = open(DriveModeActivity.class,
                new Intent().putExtra("drive.mode.use.new.api", newApi));
        // Gives the screen 500 ms to load from the camera before a row is tapped.
        idleUntil(() -> false, 500);
        return d;
    }

    private static String captureType(Activity a) {
        assertTrue(a.isFinishing());
        // The screen must finish with RESULT_OK and return the chosen mode under
        // drive.mode.capture.type.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("drive.mode.capture.type");
    }

    /** Taps a mode's row on the drive mode screen (the self-timer with its 5 s choice). */
    private DriveModeActivity pick(int rowId, String mode) {
        DriveModeActivity d = drive(true);
        d.findViewById(rowId).performClick();
        if (mode.equals("self_timer")) choose("5s");
        // Each call opens a new drive screen, which finishes itself once the mode is set; the mode
        // string must match both the camera's drive_mode and the returned type.
        await(d::isFinishing);
        assertEquals(mode, mCamera.getSetting("drive_mode"));
        assertEquals(mode, captureType(d));
        return d;
    }

    @Test
    public void driveModeSetsEachModeAndReturnsIt() {
        pick(R.id.continuousContainer, "continuous");
        DriveModeActivity t = pick(R.id.timeLapseContainer, "time_lapse");
        // On the new API, time lapse both sets the mode and starts TimeLapseActivity from the
        // drive screen.
        assertEquals(TimeLapseActivity.class.getName(), next(t).getComponent().getClassName());
        pick(R.id.selfTimerContainer, "self_timer");
        // The "5s" pick made inside pick for the self timer lands in photo_self_interval.
        assertEquals("5s", mCamera.getSetting("photo_self_interval"));
        pick(R.id.singleContainer, "single");
    }

    @Test
    public void driveModeOldFirmwareUsesBurst() {
        DriveModeActivity d = drive(false);
        // The other path hides the self-timer row and sets continuous through the burst setting
        // instead of drive_mode.
        assertEquals(View.GONE, d.findViewById(R.id.selfTimerContainer).getVisibility());
        d.findViewById(R.id.continuousContainer).performClick();
        await(d::isFinishing);
        assertEquals("On", mCamera.getSetting("burst"));
        assertEquals("continuous", captureType(d));
        // time lapse: the screen waits for an interval, then goes back with it
        DriveModeActivity t = drive(false);
        t.findViewById(R.id.timeLapseContainer).performClick();
        idleUntil(() -> false, 300);
        // After 300 ms the screen is still open, waiting for an interval.
        assertFalse(t.isFinishing());
        choose("5s");
        await(t::isFinishing);
        // The row picked as "5s" stores "5" in photo_tl.
        assertEquals("5", mCamera.getSetting("photo_tl"));
        assertEquals("time_lapse", captureType(t));
    }

    @Test
    public void recordTimelapsePicksWithinRangeSetsAndReturns() {
        mCamera.changeSetting("record_tl_interval", "4");
        RecordTimelapseActivity r = open(RecordTimelapseActivity.class, new Intent());
        android.widget.NumberPicker picker = r.findViewById(R.id.npRecordTlInterval);
        // The value 4 comes from the camera, so the wait is on the picker; the range 1 to 20 is
        // checked once it has loaded.
        await(() -> picker.getValue() == 4);
        assertEquals(1, picker.getMinValue());
        assertEquals(20, picker.getMaxValue());
        picker.setValue(7);
        shadowOf(r).clickMenuItem(R.id.record_tl_action_save);
        await(() -> "7".equals(mCamera.getSetting("record_tl_interval")));
        assertTrue(r.isFinishing());
        // -1 is only the default for a missing extra; the saved 7 must come back.
        assertEquals(7, shadowOf(r).getResultIntent().getIntExtra("intent.key.record.tl.value", -1));
    }

    @Test
    public void timeLapseLoadsAndSetsIntervalAndNumber() {
        TimeLapseActivity t = open(TimeLapseActivity.class, new Intent());
        await(() -> text(t, R.id.tvTimeLapseNum).length() > 0);
        t.findViewById(R.id.timeLapseIntervalContainer).performClick();
        choose("10");
        await(() -> "10".equals(mCamera.getSetting("photo_tl_interval")));
        t.findViewById(R.id.timeLapseNumContainer).performClick();
        choose("500");
        // The number row shows the new value only after the camera answers, so the wait is on the
        // screen; the interval is checked on the camera.
        await(() -> "500".equals(text(t, R.id.tvTimeLapseNum)));
        assertEquals("500", mCamera.getSetting("photo_tl_num"));
    }

    /** Types into the dialog on top's field; tells whether its OK button is then enabled. */
    private static boolean type(int fieldId, String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(fieldId)).setText(text);
        // Read straight after setText, so the enabled state has to follow the text change at once.
        return d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    private static void ok() {
        ControlPanelActivityTest.press(DialogInterface.BUTTON_POSITIVE);
    }

    private CameraSettingGeneralActivity general() {
        CameraSettingGeneralActivity g = open(CameraSettingGeneralActivity.class, new Intent());
        // Waits for the LCD auto-off text, then 300 ms more for the other rows.
        await(() -> text(g, R.id.setLcdAutoOffTv).length() > 0);
        idleUntil(() -> false, 300);
        return g;
    }

    @Test
    public void generalRowsSetRenamePasswordFormatClearDateAndPowerButton() {
        mCamera.setChoices("F2", "Record,onoff_lcd");   // a firmware whose power button can switch screens
        CameraSettingGeneralActivity g = general();
        // 50Hz is the camera's starting flicker value; clearing settings later brings it back.
        assertEquals("50Hz", text(g, R.id.setFilckerTv));
        g.findViewById(R.id.setFilckerContainer).performClick();
        choose("60Hz");
        await(() -> "60Hz".equals(text(g, R.id.setFilckerTv)));
        assertEquals("60Hz", mCamera.getSetting("flicker"));

        g.findViewById(R.id.setApSsidContainer).performClick();
        assertFalse(type(R.id.dialog_wifi_ssid_name, "CAMERA1"));   // 7 characters
        assertFalse(type(R.id.dialog_wifi_ssid_name, "CAM-1"));
        // Of the three names, only CAM123 enables OK.
        assertTrue(type(R.id.dialog_wifi_ssid_name, "CAM123"));
        ok();
        await(() -> "CAM123".equals(mCamera.getSetting("ssid")));

        g.findViewById(R.id.setApPasswordContainer).performClick();
        // A space or too few characters keep OK disabled.
        assertFalse(type(R.id.passwordEditText, "abc 1234"));
        assertFalse(type(R.id.passwordEditText, "abc123"));
        assertTrue(type(R.id.passwordEditText, "abcd1234"));
        ok();
        // The first OK asks for the password again in the same field; a mismatched second entry
        // leaves ap_key at the camera's 12345678.
        assertTrue(type(R.id.passwordEditText, "abcd9999"));   // the second entry differs: no change
        ok();
        idleUntil(() -> false, 300);
        assertEquals("12345678", mCamera.getSetting("ap_key"));
        g.findViewById(R.id.setApPasswordContainer).performClick();
        type(R.id.passwordEditText, "abcd1234");
        ok();
        type(R.id.passwordEditText, "abcd1234");
        ok();
        await(() -> "abcd1234".equals(mCamera.getSetting("ap_key")));

        g.findViewById(R.id.setPowerBtnContainer).performClick();
        // Picking onoff_lcd sets F2 and opens a dialog with an LCD switch row; tapping it turns
        // oled Off.
        choose("onoff_lcd");
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.switchLcdContainer) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.switchLcdContainer).performClick();
        await(() -> "Off".equals(mCamera.getSetting("oled")));
        assertEquals("onoff_lcd", mCamera.getSetting("F2"));

        int files = mCamera.listFiles().size();
        // A one-element array so the lambdas can write the flag.
        boolean[] rec = {false};
        // A recording is started through the shared CameraController so the format is refused: the
        // file count stays and the error text shows.
        CameraController.getSharedCameraController().startRecord((e, s, o) -> rec[0] = true);
        await(() -> rec[0]);
        g.findViewById(R.id.setFormatCardContainer).performClick();
        choose("FAT32");
        ok();
        idleUntil(() -> false, 500);
        assertEquals(files, mCamera.listFiles().size());   // refused while recording
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), g.getString(R.string.setting_format_card_error)));
        CameraController.getSharedCameraController().stopRecord((e, s, o) -> rec[0] = false);
        await(() -> !rec[0]);
        g.findViewById(R.id.setFormatCardContainer).performClick();
        choose("exFAT");
        ok();
        // Once recording stops, an exFAT format empties the camera's file list.
        await(() -> mCamera.listFiles().isEmpty());

        g.findViewById(R.id.setClearSettingContainer).performClick();
        ok();
        // Clearing settings after confirmation brings flicker back to 50Hz on both the screen and
        // the camera.
        await(() -> "50Hz".equals(text(g, R.id.setFilckerTv)));
        assertEquals("50Hz", mCamera.getSetting("flicker"));

        g.findViewById(R.id.setDateTimeContainer).performClick();
        await(() -> mCamera.getDateTime() != null);
        // The value depends on the clock when the test runs, so only its yyyy-MM-dd HH:mm:ss shape
        // is checked.
        assertTrue(mCamera.getDateTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

    }

    @Test
    public void imageRowsLoadSetAndTypeTwoOpensMonitor() {
        CameraSettingImageActivity a = open(CameraSettingImageActivity.class, new Intent());
        await(() -> text(a, R.id.setRotationTv).length() > 0 && text(a, R.id.setWbTv).length() > 0);
        idleUntil(() -> false, 300);
        for (int id : new int[]{R.id.setIsoTv, R.id.setLUTTv, R.id.setDistortionTv, R.id.setVignetteTv, R.id.setMeteringTv}) {
            assertTrue(text(a, id).length() > 0);
        }
        assertFalse(a.findViewById(R.id.setTintContainer).isEnabled());   // WB Auto
        a.findViewById(R.id.setWbContainer).performClick();
        // Manual white balance enables the tint row once the camera confirms it.
        choose("Manual");
        await(() -> a.findViewById(R.id.setTintContainer).isEnabled());
        assertEquals("Manual", mCamera.getSetting("wb"));
        a.findViewById(R.id.setIsoContainer).performClick();
        choose("400");
        a.findViewById(R.id.setLUTContainer).performClick();
        choose("Z-Log2");
        await(() -> "Z-Log2".equals(mCamera.getSetting("lut")));
        // ISO is checked only after the later LUT wait has run the looper.
        assertEquals("400", mCamera.getSetting("iso"));

        a.findViewById(R.id.setBrightnessContainer).performClick();   // a type-2 (range) setting
        // A range setting is not picked here: the screen starts the stream monitor with CLEAR_TOP,
        // leaves brightness as MainStatus's config to show, and finishes itself.
        Intent monitor = next(a);
        assertEquals(com.nordevik.zstream.monitor.SspStreamMonitorActivity.class.getName(), monitor.getComponent().getClassName());
        assertTrue((monitor.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("brightness", MainStatus.getSharedMainStatus().getmConfigToBeShow().mKey);
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsRulesFollowChangesAndResults() {
        CameraSettingActivity a = open(CameraSettingActivity.class, new Intent());
        await(() -> text(a, R.id.setBurstSpeedTv).length() > 0);
        idleUntil(() -> false, 300);
        assertTrue(a.findViewById(R.id.setMaxExposureContainer).isEnabled());
        a.findViewById(R.id.setShutterSpeedContainer).performClick();
        // Max exposure follows shutter speed: 1/100 disables it and Auto enables it again.
        choose("1/100");
        await(() -> !a.findViewById(R.id.setMaxExposureContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setMaxExposureContainer).isEnabled());
        a.findViewById(R.id.setShutterSpeedContainer).performClick();
        choose("Auto");
        await(() -> a.findViewById(R.id.setMaxExposureContainer).isEnabled());
        assertTrue(a.findViewById(R.id.setMaxExposureContainer).isEnabled());
        a.findViewById(R.id.setMethodContainer).performClick();
        // MF focus disables the AF mode row.
        choose("MF");
        await(() -> !a.findViewById(R.id.setAfModeContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setAfModeContainer).isEnabled());
        assertEquals("MF", mCamera.getSetting("focus"));

        // the drive mode screen's answer shows on its row without a reload
        String single = text(a, R.id.setDriveModeTv);
        a.findViewById(R.id.setDriveModeContainer).performClick();
        Intent toDrive = next(a);
        // The drive screen is built from the exact Intent the settings screen started.
        DriveModeActivity d = open(DriveModeActivity.class, toDrive);
        d.findViewById(R.id.continuousContainer).performClick();
        await(d::isFinishing);
        // receiveResult hands the drive screen's result code and Intent to the settings screen,
        // whose row text must then change without a reload.
        shadowOf(a).receiveResult(toDrive, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        await(() -> !single.equals(text(a, R.id.setDriveModeTv)));
        assertFalse(single.equals(text(a, R.id.setDriveModeTv)));
        assertEquals("continuous", mCamera.getSetting("drive_mode"));

        a.findViewById(R.id.setRecordTlIntervalContainer).performClick();
        Intent toTl = next(a);
        RecordTimelapseActivity r = open(RecordTimelapseActivity.class, toTl);
        android.widget.NumberPicker picker = r.findViewById(R.id.npRecordTlInterval);
        idleUntil(() -> false, 500);   // the camera's range and value arrive
        // 12 lies within the 1 to 20 range loaded during the 500 ms idle.
        picker.setValue(12);
        shadowOf(r).clickMenuItem(R.id.record_tl_action_save);
        shadowOf(a).receiveResult(toTl, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        // startsWith leaves room for text after the number on the row.
        await(() -> text(a, R.id.setRecordTlIntervalTv).startsWith("12"));
        assertTrue(text(a, R.id.setRecordTlIntervalTv).startsWith("12"));
        await(() -> "12".equals(mCamera.getSetting("record_tl_interval")));
    }
}
