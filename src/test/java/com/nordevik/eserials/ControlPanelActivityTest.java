package com.nordevik.eserials;

import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordevik.custom.CustomSettingListViewAdapter;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.CameraStandIn;

/**
 * The control panel's jobs against the camera stand-in: its status line and blocks, a block's
 * popup, recording, and the "More" settings list with its drill-down and actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    /**
     * The camera the panel talks to. tearDown stops it only after the activity is destroyed.
     */
    private CameraStandIn mCamera;
    private ActivityController<ControlPanelActivity> mScreen;
    private View mRoot;

    /**
     * The order matters: the camera must be listening and the controller must hold its address
     * before the activity is built, because setup() already sends the panel's first requests.
     */
    @Before
    public void setUp() throws Exception {
        mCamera = connectCamera();
        mScreen = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        mRoot = mScreen.get().getWindow().getDecorView();
        // the panel's requests go out in turn; the remaining record time is the last of them
        idleUntil(() -> text(R.id.control_panel_record_remain).length() > 0, 5000);
    }

    /**
     * The screen goes first, then the loopers run for the full 200 ms because the condition never
     * holds, and only then is the camera stopped, so work the destroyed screen left queued still
     * finds it listening.
     */
    @After
    public void tearDown() {
        if (mScreen != null) mScreen.pause().stop().destroy();
        idleUntil(() -> false, 200);
        if (mCamera != null) mCamera.stop();
    }

    /** Starts the camera and points the app at it, as HomeActivity does before a control screen. */
    public static CameraStandIn connectCamera() throws Exception {
        // Clears EagleSharedReference's static singleton by reflection, so the next
        // getSharedReference call builds it again on the current Application rather than reusing
        // one kept from an earlier test.
        Field f = EagleSharedReference.class.getDeclaredField("mShareReference");   // this test's Application
        f.setAccessible(true);
        f.set(null, null);
        CameraStandIn camera = CameraStandIn.start();
        // Both the stored preference and the controller's live address are set, so code that reads
        // either one reaches the local camera.
        EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication()).setAppSharePreferenceString(
                EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, "127.0.0.1");
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        // getInfo answers asynchronously. The one-element array lets the lambda flag the reply,
        // and the flag is set whatever the reason or status, so the wait ends on any answer within
        // 5 s.
        boolean[] done = {false};
        CameraController.getSharedCameraController().getInfo((reason, status, info) -> done[0] = true);
        idleUntil(() -> done[0], 5000);
        return camera;
    }

    /** Taps the row whose settings key or text this is, once the list shows it enabled. */
    public static void tapRow(ListView list, String keyOrText) {
        // A row matches on ItemData.key for settings rows and on String.valueOf(item) for plain
        // entries, so the same helper serves the More list and popup value lists. The first match
        // wins.
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (keyOrText.equals(item instanceof CustomSettingListViewAdapter.ItemData
                    ? ((CustomSettingListViewAdapter.ItemData) item).key : String.valueOf(item))) {
                // The index is copied into an effectively final local so the wait's lambda can use
                // it.
                int at = i;
                idleUntil(() -> adapter.getView(at, null, list).isEnabled(), 5000);   // a camera value arrived
                // The click carries the freshly built row view, with position and id both set to
                // i, as the list's item listener expects.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                // A short pause lets the click's follow-up work run, such as a drill-down or a
                // dialog opening, before the caller acts again.
                idleUntil(() -> false, 50);
                return;
            }
        }
        // Runs only when no row matched. The message names the key or text that was looked for.
        throw new AssertionError("no row " + keyOrText);
    }

    /** Presses a button of the dialog on top. */
    public static void press(int which) {
        // Uses the most recent dialog Robolectric saw, so the caller must have just opened one.
        // The assertion fails if that dialog has already been dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(which).performClick();
        idleUntil(() -> false, 50);
    }

    /**
     * Reads a view of the panel by id as plain text. The view must be a TextView, or the cast
     * fails.
     */
    private String text(int id) {
        return ((TextView) mRoot.findViewById(id)).getText().toString();
    }

    /**
     * A control block is a layout that holds its current setting in a custom_control_block_value
     * child. This reads that child rather than the block.
     */
    private String value(int blockId) {
        return ((TextView) mRoot.findViewById(blockId).findViewById(R.id.custom_control_block_value)).getText().toString();
    }

    /** Taps something, then waits for the list of the popup it opens. */
    public static ListView popup(Runnable tap) {
        // The popup shown before the tap is kept so the wait can tell a newly opened popup from an
        // old one. The comparison is by reference.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap.run();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before, 5000);
        // Returns the new popup's popup_config_list. A popup without that view gives null, and the
        // caller's next use fails.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_config_list);
    }

    /**
     * Returns at once, without waiting for rows. tapRow does the waiting, because rows stay
     * disabled until camera values arrive.
     */
    private ListView openMore() {
        mRoot.findViewById(R.id.control_panel_more).performClick();
        return mRoot.findViewById(R.id.control_panel_setting_list).findViewById(R.id.setting_page_list_view);
    }

    /**
     * Polls the camera's own setting rather than the screen, so a pass shows that the request
     * actually reached the camera.
     */
    private void await(String key, String value) {
        idleUntil(() -> value.equals(mCamera.getSetting(key)), 5000);
        assertEquals(value, mCamera.getSetting(key));
    }

    @Test
    public void statusLineShowsTheCameraAndFollowsItsEvents() {
        // These values are the ones CameraStandIn reports by default, read by the panel during
        // setUp.
        assertEquals("50Hz", text(R.id.control_panel_flicker));
        assertEquals("MOV", text(R.id.control_panel_file_ext));
        assertEquals("Proxy : Off", text(R.id.control_panel_proxy_on));
        assertEquals("40°C", text(R.id.control_panel_temperature));
        assertFalse(mRoot.findViewById(R.id.control_panel_wdr).isEnabled());
        assertEquals("400", value(R.id.control_panel_iso));

        // The camera changes on its own side, and the panel must follow from the camera's events.
        // The wait below watches the record button, which is the effect of the last of the three
        // changes.
        mCamera.changeSetting("lut", "Z-Log2");
        mCamera.changeSetting("iris", "4");
        mCamera.setCardPresent(false);
        idleUntil(() -> !mRoot.findViewById(R.id.control_panel_record_btn).isEnabled(), 5000);
        assertEquals("Z-Log2", value(R.id.control_panel_lut));
        assertEquals("4", value(R.id.control_panel_resolution_iris));
        // The card indicator shows once the card is gone.
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.control_panel_card).getVisibility());
    }

    @Test
    public void aBlocksPopupSetsTheValueOnTheCamera() {
        // The method reference binds the iris block's view now. popup runs the click and returns
        // the value list, and tapRow picks "4" from it.
        tapRow(popup(mRoot.findViewById(R.id.control_panel_resolution_iris)::performClick), "4");
        await("iris", "4");
        // The camera can accept the value before the block redraws, so the screen has its own
        // wait.
        idleUntil(() -> value(R.id.control_panel_resolution_iris).equals("4"), 5000);
        assertEquals("4", value(R.id.control_panel_resolution_iris));
    }

    @Test
    public void evAndGroupBlocks() {
        ListView ev = popup(mRoot.findViewById(R.id.control_panel_EV)::performClick);
        // The EV popup offers 19 steps.
        assertEquals(19, ev.getCount());
        // A null view is enough: the list's listener acts on the position alone.
        ev.performItemClick(null, 12, 12);   // +1.0 EV: the camera takes 32
        await("ev", "32");

        // white balance first offers its keys, then the chosen key's values
        ListView keys = popup(mRoot.findViewById(R.id.control_panel_wb)::performClick);
        // Scans the key list for the CameraConfig whose mKey is "wb". The loop has no bound, so
        // the list must contain that key.
        int wb = 0;
        while (!((CameraConfig) keys.getAdapter().getItem(wb)).mKey.equals("wb")) wb++;
        int at = wb;
        // The click on the key row opens a second popup holding that key's values, so the click is
        // wrapped in popup to wait for it.
        tapRow(popup(() -> keys.performItemClick(null, at, at)), "Cloudy");
        await("wb", "Cloudy");
    }

    @Test
    public void recordStartsAndStopsAndARefusalShowsItsToast() {
        View record = mRoot.findViewById(R.id.control_panel_record_btn);
        record.performClick();
        // Red record-time text is how the panel marks recording. Waiting on it ensures the
        // camera's reply was handled before the asserts run.
        idleUntil(() -> ((TextView) mRoot.findViewById(R.id.control_panel_record_time)).getCurrentTextColor() == Color.RED, 5000);
        assertTrue(mCamera.isRecording());
        // More is disabled while recording, so its return to enabled marks the stop.
        assertFalse(mRoot.findViewById(R.id.control_panel_more).isEnabled());
        record.performClick();
        idleUntil(() -> mRoot.findViewById(R.id.control_panel_more).isEnabled(), 5000);
        assertFalse(mCamera.isRecording());

        // The camera is put in "sta" Wi-Fi mode and a live stream is started through the shared
        // controller, outside the panel. The callback flags completion whatever the result.
        mCamera.changeSetting("WIFI_MODE", "sta");
        boolean[] live = {false};   // the camera streams by itself
        CameraController.getSharedCameraController().startLive("rtmp://127.0.0.1/live", (r, s, c) -> live[0] = true);
        idleUntil(() -> live[0], 5000);
        record.performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        // The panel's refusal appears as the start-live failure toast, and the camera does not
        // start recording.
        assertEquals(mScreen.get().getString(R.string.ctrl_fail_to_action_start_live), ShadowToast.getTextOfLatestToast());
        assertFalse(mCamera.isRecording());
    }

    @Test
    public void moreDrillsIntoAGroupAndSetsAValue() {
        ListView list = openMore();
        // Each tapRow moves one level down: the group "Exposure", then the "iris" key, then the
        // "5.6" value row. Each step waits for its row to be enabled.
        tapRow(list, "Exposure");
        tapRow(list, "iris");
        tapRow(list, "5.6");
        await("iris", "5.6");
    }

    @Test
    public void moreSetsTheTimecode() {
        ListView list = openMore();
        // Drills into the time code group and its value group, then picks the reset action. That
        // action asks for confirmation, which press accepts.
        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_GROUP);
        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_VALUE_GROUP);
        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_ACTION_RESET);
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "00:00:00:00".equals(mCamera.getTimecode()), 5000);
        assertEquals("00:00:00:00", mCamera.getTimecode());

        // After this action the camera's getTimecode reports the token "current" rather than a
        // clock value.
        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_ACTION_CURRENT_TIME);
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "current".equals(mCamera.getTimecode()), 5000);
        assertEquals("current", mCamera.getTimecode());

        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_ACTION_MAUNAL_INPUT);
        // The hour, minute, second and frame pickers are set to 10, 11, 12 and 13 in turn, which
        // gives the expected "10:11:12:13".
        int[] pickers = {R.id.time_code_picker_hour, R.id.time_code_picker_min, R.id.time_code_picker_sec, R.id.time_code_picker_frm};
        for (int i = 0; i < pickers.length; i++) {
            ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(pickers[i])).setValue(10 + i);
        }
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "10:11:12:13".equals(mCamera.getTimecode()), 5000);
        assertEquals("10:11:12:13", mCamera.getTimecode());
    }

    @Test
    public void moreResetsAllFormatsTheCardAndSyncsTheTime() {
        // The ISO is moved off its default first, so Reset All's return to "Auto" can be seen.
        mCamera.changeSetting("iso", "800");
        ListView list = openMore();
        tapRow(list, CustomSettingListViewAdapter.OTHERS_CONTROL_PANEL_GROUP);
        tapRow(list, CustomSettingListViewAdapter.CAMERA_RESET_ALL_ACTION);
        press(AlertDialog.BUTTON_POSITIVE);
        await("iso", "Auto");

        tapRow(list, CustomSettingListViewAdapter.FORMAT_CARD_ACTION);
        press(AlertDialog.BUTTON_POSITIVE);
        // Formatting the card empties the camera's file list.
        idleUntil(() -> mCamera.listFiles().isEmpty(), 5000);
        assertTrue(mCamera.listFiles().isEmpty());

        String before = mCamera.getDateTime();   // set when the panel opened
        tapRow(list, CustomSettingListViewAdapter.SYNC_TIME_ACTION);
        idleUntil(() -> mCamera.getDateTime() != before, 5000);
        // The camera's date must start with today's date in yyyy-MM-dd with a US locale. The
        // failure message shows the value the camera actually holds.
        assertTrue(mCamera.getDateTime(), mCamera.getDateTime().startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
    }
}
