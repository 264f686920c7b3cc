/*
 * Drives the settings page, the live streaming dialog, the router dialog and the common dialog
 * builder inside a bare Robolectric activity, while the camera returned by connectCamera answers
 * the app's requests. setUp builds the page with a callback that appends "preImport" and
 * "postImport" to mCalls, and the live dialog test reuses that list for its stream and bitrate
 * callbacks, so each test checks one ordered log. The find and dialogList helpers locate views by
 * type under a dialog's decor view, and lutFolder reads back what the LUT actions left on disk.
 * tearDown stops the camera and resets the live dialog's static state so no test sees another's
 * slots.
 */
package com.nordevik.custom;

import static com.nordevik.eserials.ControlPanelActivityTest.connectCamera;
import static com.nordevik.eserials.ControlPanelActivityTest.press;
import static com.nordevik.eserials.ControlPanelActivityTest.tapRow;
import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.material.tabs.TabLayout;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CameraStandIn;

/**
 * Views the live-view screens hold, against the camera stand-in: the settings page (the full list
 * with tabs) with its LUT management and profile export and import, the RTMP live dialog, the
 * transmitter's router dialog and the screens' common dialog builder.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingViewsTest {
    private CameraStandIn mCamera;
    private Activity mHost;
    private ListView mList;
    /**
     * Ordered log of callback calls; tests compare it whole with assertEquals, so both order and
     * repeats count.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mCamera = connectCamera();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class);
        // the live dialog's tabs need a Material theme on the screen that opens it
        host.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_DarkActionBar);
        // setup() takes the activity through create, start and resume, after the theme was set on
        // the not yet created instance.
        mHost = host.setup().get();
        CustomSettingLayoutView page = new CustomSettingLayoutView(mHost, null);
        // Only the import hooks are recorded; closing and the changed-key checks do nothing here.
        page.setOnCloseCb(new CustomSettingLayoutView.CameraSettingViewCallback() {
            public void preImport() { mCalls.add("preImport"); }
            public void postImport() { mCalls.add("postImport"); }
            public void onViewClose() { }
            public void preCheckForChangedKey(String key) { }
            public void postCheckForChangedKey(String key) { }
        });
        mHost.setContentView(page);
        mList = page.findViewById(R.id.setting_page_list_view);
    }

    @After
    public void tearDown() {
        // The condition never holds, so this spends the full 200 ms wait before the camera is
        // stopped.
        idleUntil(() -> false, 200);
        if (mCamera != null) mCamera.stop();
        // the live dialog's slots and chosen slot are static: the next test's app starts without them
        CustomLiveListDialog.clear();
        // Sets the chosen slot back to 0, the first tab, by reflection.
        ReflectionHelpers.setStaticField(CustomLiveListDialog.class, "curLiveID", 0);
    }

    /** The first view of this type (a list: one given an adapter) under v. */
    private static <T extends View> T find(View v, Class<T> type) {
        // A ListView without an adapter is passed over, so the search goes on into its children
        // and then its siblings to reach a list that has items.
        if (type.isInstance(v) && !(v instanceof ListView && ((ListView) v).getAdapter() == null)) return type.cast(v);
        // Depth first in child order, and the first match wins; for a view that is not a ViewGroup
        // the loop condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static ListView dialogList() {
        // Waits up to 5 s for the newest dialog to be showing, then returns the first list with an
        // adapter under its decor view; a dialog must already have been opened.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    private List<String> lutFolder() {
        // File.list gives null when the folder is missing or unreadable, which becomes an empty
        // list here.
        String[] names = new File(Utils.getLutFileDir(mHost)).list((dir, name) -> name.endsWith(".cube"));
        List<String> list = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        // Natural order, so "Warm.cube" comes before "Z-Log2_709.cube" ('W' sorts before 'Z')
        // whatever order the file system returns.
        list.sort(null);
        return list;
    }

    @Test
    public void lutsAreDownloadedFromTheCameraAndRemovedLocally() throws Exception {
        tapRow(mList, "Looks");
        tapRow(mList, CustomSettingListViewAdapter.MANAGE_LUT_ACTION);
        // The camera offers two LUTs; the positive button then fetches them into the LUT folder.
        assertEquals(2, dialogList().getCount());
        press(AlertDialog.BUTTON_POSITIVE);
        // Fetching runs in the background: wait until both files exist, at most 5 s.
        idleUntil(() -> lutFolder().size() == 2, 5000);
        assertEquals(Arrays.asList("Warm.cube", "Z-Log2_709.cube"), lutFolder());
        // The saved file holds the camera's contents, whose text starts with the LUT_3D_SIZE
        // header.
        assertTrue(new String(Files.readAllBytes(new File(Utils.getLutFileDir(mHost), "Warm.cube").toPath())).startsWith("LUT_3D_SIZE"));

        tapRow(mList, CustomSettingListViewAdapter.REMOVE_LUT_ACTION);
        ListView local = dialogList();
        // Checks the row that reads "Warm.cube", at position 0 or 1 depending on the order the
        // dialog lists them.
        local.setItemChecked(local.getAdapter().getItem(0).equals("Warm.cube") ? 0 : 1, true);
        press(AlertDialog.BUTTON_POSITIVE);
        // Checked right after the press, with no wait, so the removal completes within the click.
        assertEquals(Arrays.asList("Z-Log2_709.cube"), lutFolder());
    }

    @Test
    public void aCameraWithOneLutOffersItsName() {
        // With Warm.cube gone the camera has a single LUT, so the dialog must list exactly that
        // one name.
        mCamera.removeLut("Warm.cube");
        tapRow(mList, "Looks");
        tapRow(mList, CustomSettingListViewAdapter.MANAGE_LUT_ACTION);
        ListView offered = dialogList();
        assertEquals(1, offered.getCount());
        assertEquals("Z-Log2_709.cube", offered.getAdapter().getItem(0));
    }

    @Test
    public void aProfileIsExportedAndImportedBack() throws Exception {
        tapRow(mList, CustomSettingListViewAdapter.PROFILE_GROUP);
        tapRow(mList, CustomSettingListViewAdapter.EXPORT_PROFILE_ACTION);
        press(AlertDialog.BUTTON_POSITIVE);   // the offered name, export.profile
        File profile = new File(Utils.getProfilePath(mHost), "export.profile");
        // Done when the file has content and the latest dialog has closed, allowing up to 15 s.
        idleUntil(() -> profile.length() > 0 && !ShadowDialog.getLatestDialog().isShowing(), 15000);
        List<String> lines = Files.readAllLines(profile.toPath());
        // The profile holds one key:value line per setting read, such as "iris:2.8".
        assertTrue(lines.toString(), lines.contains("iris:2.8") && lines.contains("wb:Auto"));
        assertFalse(lines.toString(), lines.contains("noise_reduction:"));   // the camera has no such key

        // Changing both settings first means the asserts below pass only if importing wrote the
        // file's values back.
        mCamera.changeSetting("iris", "8");
        mCamera.changeSetting("wb", "Cloudy");
        tapRow(mList, CustomSettingListViewAdapter.IMPORT_PROFILE_ACTION);
        // Picks the saved file by its name in the import dialog's list.
        tapRow(dialogList(), "export.profile");
        idleUntil(() -> mCalls.contains("postImport"), 15000);
        // Exactly one pair of hooks, preImport before postImport.
        assertEquals(Arrays.asList("preImport", "postImport"), mCalls);
        assertEquals("2.8", mCamera.getSetting("iris"));
        assertEquals("Auto", mCamera.getSetting("wb"));
    }

    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String field(View dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theLiveDialogKeepsThreeSlotsAndStartsAndStopsThem() {
        // ArrayList.add returns true, so both callbacks report 0 and log their arguments as one
        // line, e.g. slot 0, the URL, the key, true for start and 270 for the right rotation.
        CustomLiveListDialog.RtmpLiveFunc live = (id, url, key, start, rotation) ->
                mCalls.add(id + " " + url + " " + key + " " + start + " " + rotation) ? 0 : 1;
        CustomLiveListDialog.VideoEncoderFunc encoder = bitrate -> mCalls.add("bitrate " + bitrate) ? 0 : 1;
        View d = CustomLiveListDialog.getDialog(mHost, false, live, encoder, true).getWindow().getDecorView();
        // The field is in Mbps: typing "8" makes the encoder callback receive 8000000.
        type(d, R.id.live_rtmp_bitrate, "8");
        ((RadioButton) d.findViewById(R.id.right_rotation)).performClick();
        type(d, R.id.live_rtmp_url, "rtmp://127.0.0.1/live");
        type(d, R.id.live_rtmp_key, "first");
        d.findViewById(R.id.live_rtmp_start).performClick();
        // A started slot's start button turns off.
        assertFalse(d.findViewById(R.id.live_rtmp_start).isEnabled());

        TabLayout tabs = find(d, TabLayout.class);
        // Tab 1 is a separate slot, so its address starts empty.
        tabs.getTabAt(1).select();
        assertEquals("", field(d, R.id.live_rtmp_url));
        type(d, R.id.live_rtmp_url, "srt://127.0.0.1:9000");
        type(d, R.id.live_rtmp_key, "second");
        d.findViewById(R.id.live_rtmp_start).performClick();
        tabs.getTabAt(2).select();
        type(d, R.id.live_rtmp_url, "http://127.0.0.1/");   // not a stream address: refused
        d.findViewById(R.id.live_rtmp_start).performClick();
        type(d, R.id.live_rtmp_url, "rtmp://127.0.0.1/third");
        type(d, R.id.live_rtmp_bitrate, "");   // nor without a bitrate: the slot stays off
        d.findViewById(R.id.live_rtmp_start).performClick();
        // Leaving tab 2 and coming back reloads its state: start is still on, so neither refused
        // attempt started the slot.
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        assertTrue(d.findViewById(R.id.live_rtmp_start).isEnabled());
        tabs.getTabAt(0).select();
        // Tab 0 still shows the address it was started with.
        assertEquals("rtmp://127.0.0.1/live", field(d, R.id.live_rtmp_url));
        // Stopping slot 0 calls the stream callback with empty URL and key, false and rotation 0,
        // logged as "0   false 0".
        d.findViewById(R.id.live_rtmp_stop).performClick();
        // opening applies the stored bitrate (4 Mbps at first), typing and starting the typed one
        assertEquals(Arrays.asList("bitrate 4000000", "bitrate 8000000", "bitrate 8000000", "0 rtmp://127.0.0.1/live first true 270",
                "bitrate 8000000", "1 srt://127.0.0.1:9000 second true 270", "0   false 0"), mCalls);

        // the slots, bitrate and rotation come back when the dialog is next built
        CustomLiveListDialog.clear();
        // Built again with the same callbacks; the checks below read only the fields.
        d = CustomLiveListDialog.getDialog(mHost, false, live, encoder, true).getWindow().getDecorView();
        assertEquals("8", field(d, R.id.live_rtmp_bitrate));
        assertTrue(((RadioButton) d.findViewById(R.id.right_rotation)).isChecked());
        assertEquals("rtmp://127.0.0.1/live", field(d, R.id.live_rtmp_url));
        find(d, TabLayout.class).getTabAt(1).select();
        assertEquals("srt://127.0.0.1:9000 second", field(d, R.id.live_rtmp_url) + " " + field(d, R.id.live_rtmp_key));
    }

    @Test
    public void theRouterDialogSendsOnlyA5GHzNetwork() {
        // Scan results the dialog sees: Studio on 5180 MHz, in the 5 GHz band, and Home on 2412
        // MHz, in the 2.4 GHz band.
        shadowOf(mHost.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Studio", "02:00:00:00:00:01", "", -40, 5180),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "", -40, 2412)));
        // Home comes first and must be refused; "studio" in lower case still passes against the
        // scanned "Studio" and is sent as typed.
        for (String ssid : new String[]{"Home", "studio"}) {
            // A new dialog each pass; press acts on the latest one.
            View d = CustomRouterInfoDialog.getDialog(mHost).getWindow().getDecorView();
            type(d, R.id.router_ssid, ssid);
            type(d, R.id.router_passwd, "secret12");
            press(AlertDialog.BUTTON_POSITIVE);
            if (ssid.equals("Home")) {
                assertEquals(mHost.getString(R.string.only_5g_wifi_supported), ShadowToast.getTextOfLatestToast());
            }
        }
        idleUntil(() -> mCamera.getRouter() != null, 5000);
        // The camera records the name and password joined by a slash.
        assertEquals("studio/secret12", mCamera.getRouter());
    }

    @Test
    public void theRouterDialogSendsANameAndPasswordWithSigns() {
        // a name and password with & # and spaces reach the camera whole
        shadowOf(mHost.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe & Bar", "02:00:00:00:00:03", "", -40, 5180)));
        View d = CustomRouterInfoDialog.getDialog(mHost).getWindow().getDecorView();
        type(d, R.id.router_ssid, "Cafe & Bar");
        type(d, R.id.router_passwd, "se&cret#1 x");
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> mCamera.getRouter() != null, 5000);
        assertEquals("Cafe & Bar/se&cret#1 x", mCamera.getRouter());
    }

    @Test
    public void theDialogBuilderShowsTheIconItIsGiven() {
        AlertDialog dialog = new CustomDialogBuilder(mHost, R.style.AlertDialogCustom)
                .setIcon(R.drawable.ic_delete).setTitle("Delete").show();
        // The builder puts the given drawable into the view with id icon.
        assertNotNull(((ImageView) dialog.getWindow().getDecorView().findViewById(R.id.icon)).getDrawable());
    }
}
