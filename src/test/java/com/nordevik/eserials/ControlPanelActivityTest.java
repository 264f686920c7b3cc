package com.nordevik.eserials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordevik.custom.CustomSettingListViewAdapter;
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
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/**
 * The control panel's jobs against the camera stand-in: its status line and blocks, a block's
 * popup, recording, and the "More" settings list with its drill-down and actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    private CameraStandIn mCamera;
    private ActivityController<ControlPanelActivity> mScreen;
    private View mRoot;

    @Before
    public void setUp() throws Exception {
        mCamera = connectCamera();
    }

    @After
    public void tearDown() {
        if (mScreen != null) mScreen.pause().stop().destroy();
        idleUntil(() -> false, 200);
        if (mCamera != null) mCamera.stop();
    }

    /** Starts the camera and points the app at it, as HomeActivity does before a control screen. */
    public static CameraStandIn connectCamera() throws Exception {
        Field f = EagleSharedReference.class.getDeclaredField("mShareReference");
        f.setAccessible(true);
        f.set(null, null);
        CameraStandIn camera = CameraStandIn.start();
        EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication()).setAppSharePreferenceString(
                EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, "127.0.0.1");
        CameraController controller = CameraController.getSharedCameraController();
        controller.setIp("127.0.0.1");
        boolean[] done = {false};
        controller.getInfo((reason, status, info) -> done[0] = true);
        idleUntil(() -> done[0], 5000);
        return camera;
    }

    public static void idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Shows the row whose item has this key (a settings row) or text (a choice), and taps it. */
    public static void tapRow(ListView list, String keyOrText) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String s = item instanceof CustomSettingListViewAdapter.ItemData
                    ? ((CustomSettingListViewAdapter.ItemData) item).key : String.valueOf(item);
            if (keyOrText.equals(s)) {
                View row = adapter.getView(i, null, list);   // the row as the list shows it
                list.performItemClick(row, i, i);
                idleUntil(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no row " + keyOrText);
    }

    /** Waits for a row to be tappable (its camera value arrived), then taps it. */
    public static void tapRowWhenReady(ListView list, String key) {
        idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof CustomSettingListViewAdapter.ItemData && key.equals(((CustomSettingListViewAdapter.ItemData) item).key)) {
                    View row = list.getAdapter().getView(i, null, list);
                    return row.isEnabled();
                }
            }
            return false;
        }, 5000);
        tapRow(list, key);
    }

    /** Presses a button of the dialog on top. */
    public static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(which).performClick();
        idleUntil(() -> false, 50);
    }

    private ControlPanelActivity open() {
        mScreen = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        mRoot = mScreen.get().getWindow().getDecorView();
        idleUntil(() -> text(R.id.control_panel_flicker).length() > 0 && value(R.id.control_panel_resolution_iris).length() > 0, 5000);
        return mScreen.get();
    }

    private String text(int id) {
        return ((TextView) mRoot.findViewById(id)).getText().toString();
    }

    private String value(int blockId) {
        return ((TextView) mRoot.findViewById(blockId).findViewById(R.id.custom_control_block_value)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The list of the popup opened after the one given. */
    private ListView popupList(PopupWindow before) {
        idleUntil(() -> latestPopup() != before, 5000);
        PopupWindow window = latestPopup();
        assertTrue(window.isShowing());
        return window.getContentView().findViewById(R.id.popup_config_list);
    }

    private ListView openMore() {
        mRoot.findViewById(R.id.control_panel_more).performClick();
        View more = mRoot.findViewById(R.id.control_panel_setting_list);
        assertEquals(View.VISIBLE, more.getVisibility());
        return more.findViewById(R.id.setting_page_list_view);
    }

    @Test
    public void statusLineShowsTheCameraAndFollowsItsEvents() {
        open();
        assertEquals("50Hz", text(R.id.control_panel_flicker));
        assertEquals("MOV", text(R.id.control_panel_file_ext));
        assertEquals("Proxy : Off", text(R.id.control_panel_proxy_on));
        assertEquals("40°C", text(R.id.control_panel_temperature));
        assertFalse(mRoot.findViewById(R.id.control_panel_wdr).isEnabled());
        assertEquals("2.8", value(R.id.control_panel_resolution_iris));
        assertEquals("400", value(R.id.control_panel_iso));

        mCamera.changeSetting("lut", "Z-Log2");
        mCamera.changeSetting("iris", "4");
        mCamera.setCardPresent(false);
        idleUntil(() -> value(R.id.control_panel_lut).equals("Z-Log2") && value(R.id.control_panel_resolution_iris).equals("4")
                && mRoot.findViewById(R.id.control_panel_card).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Z-Log2", value(R.id.control_panel_lut));
        assertEquals("4", value(R.id.control_panel_resolution_iris));
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.control_panel_card).getVisibility());
        assertFalse(mRoot.findViewById(R.id.control_panel_record_btn).isEnabled());
    }

    @Test
    public void aBlocksPopupSetsTheValueOnTheCamera() {
        open();
        mRoot.findViewById(R.id.control_panel_resolution_iris).performClick();
        tapRow(popupList(null), "4");
        idleUntil(() -> value(R.id.control_panel_resolution_iris).equals("4"), 5000);
        assertEquals("4", mCamera.getSetting("iris"));
        assertEquals("4", value(R.id.control_panel_resolution_iris));
    }

    @Test
    public void blockPopupsForEvAndForAGroupOfKeys() {
        open();
        // the EV list shows steps; the camera takes the raw value of the step
        PopupWindow last = latestPopup();
        mRoot.findViewById(R.id.control_panel_EV).performClick();
        ListView ev = popupList(last);
        assertEquals(19, ev.getCount());
        ev.performItemClick(null, 12, 12);
        idleUntil(() -> "32".equals(mCamera.getSetting("ev")), 5000);
        assertEquals("32", mCamera.getSetting("ev"));

        // the white balance block first offers its keys, then the chosen key's values
        last = latestPopup();
        mRoot.findViewById(R.id.control_panel_wb).performClick();
        ListView keys = popupList(last);
        idleUntil(() -> keys.getCount() == 3, 5000);
        int wb = -1;
        for (int i = 0; i < keys.getCount(); i++) {
            if (((com.nordevik.eserials.controller.CameraConfig) keys.getAdapter().getItem(i)).mKey.equals("wb")) wb = i;
        }
        last = latestPopup();
        keys.performItemClick(null, wb, wb);
        tapRow(popupList(last), "Cloudy");
        idleUntil(() -> "Cloudy".equals(mCamera.getSetting("wb")), 5000);
        assertEquals("Cloudy", mCamera.getSetting("wb"));
    }

    @Test
    public void recordStartsAndStopsAndARefusalShowsItsToast() {
        open();
        View record = mRoot.findViewById(R.id.control_panel_record_btn);
        record.performClick();
        idleUntil(mCamera::isRecording, 5000);
        idleUntil(() -> ((TextView) mRoot.findViewById(R.id.control_panel_record_time)).getCurrentTextColor() == Color.RED, 3000);
        assertTrue(mCamera.isRecording());
        assertFalse(mRoot.findViewById(R.id.control_panel_more).isEnabled());
        record.performClick();
        idleUntil(() -> !mCamera.isRecording() && mRoot.findViewById(R.id.control_panel_more).isEnabled(), 5000);
        assertFalse(mCamera.isRecording());

        // the camera streams live by itself and refuses to record
        boolean[] live = {false};
        CameraController.getSharedCameraController().startLive("rtmp://127.0.0.1/live", (r, s, c) -> live[0] = true);
        idleUntil(() -> live[0], 5000);
        record.performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(mScreen.get().getString(R.string.ctrl_fail_to_action_start_live), ShadowToast.getTextOfLatestToast());
        assertFalse(mCamera.isRecording());
    }

    @Test
    public void moreDrillsIntoAGroupAndSetsAValue() {
        open();
        ListView list = openMore();
        tapRow(list, "Exposure");
        tapRowWhenReady(list, "iris");
        tapRow(list, "5.6");
        idleUntil(() -> "5.6".equals(mCamera.getSetting("iris")), 5000);
        assertEquals("5.6", mCamera.getSetting("iris"));
    }

    @Test
    public void moreSetsTheTimecode() {
        open();
        ListView list = openMore();
        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_GROUP);
        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_VALUE_GROUP);

        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_ACTION_RESET);
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "00:00:00:00".equals(mCamera.getTimecode()), 5000);
        assertEquals("00:00:00:00", mCamera.getTimecode());

        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_ACTION_CURRENT_TIME);
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "current".equals(mCamera.getTimecode()), 5000);
        assertEquals("current", mCamera.getTimecode());

        tapRow(list, CustomSettingListViewAdapter.TIME_CODE_ACTION_MAUNAL_INPUT);
        Dialog picker = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.time_code_picker_hour, R.id.time_code_picker_min, R.id.time_code_picker_sec, R.id.time_code_picker_frm};
        for (int i = 0; i < ids.length; i++) {
            ((NumberPicker) picker.findViewById(ids[i])).setValue(10 + i);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "10:11:12:13".equals(mCamera.getTimecode()), 5000);
        assertEquals("10:11:12:13", mCamera.getTimecode());
    }

    @Test
    public void moreResetsAllFormatsTheCardAndSyncsTheTime() {
        open();
        mCamera.changeSetting("iso", "800");
        ListView list = openMore();
        tapRow(list, CustomSettingListViewAdapter.OTHERS_CONTROL_PANEL_GROUP);

        tapRow(list, CustomSettingListViewAdapter.CAMERA_RESET_ALL_ACTION);
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "Auto".equals(mCamera.getSetting("iso")), 5000);
        assertEquals("Auto", mCamera.getSetting("iso"));

        assertFalse(mCamera.listFiles().isEmpty());
        tapRow(list, CustomSettingListViewAdapter.FORMAT_CARD_ACTION);
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> mCamera.listFiles().isEmpty(), 5000);
        assertTrue(mCamera.listFiles().isEmpty());

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String before = mCamera.getDateTime();
        tapRow(list, CustomSettingListViewAdapter.SYNC_TIME_ACTION);
        idleUntil(() -> mCamera.getDateTime() != before, 5000);
        assertNotNull(mCamera.getDateTime());
        assertTrue(mCamera.getDateTime(), mCamera.getDateTime().startsWith(today));
    }
}
