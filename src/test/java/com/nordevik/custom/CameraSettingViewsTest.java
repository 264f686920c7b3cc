package com.nordevik.custom;

import static com.nordevik.eserials.ControlPanelActivityTest.connectCamera;
import static com.nordevik.eserials.ControlPanelActivityTest.idleUntil;
import static com.nordevik.eserials.ControlPanelActivityTest.press;
import static com.nordevik.eserials.ControlPanelActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CameraStandIn;

/**
 * The settings page as the live-view screens hold it (a full settings list with tabs): its LUT
 * management and its profile export and import, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingViewsTest {
    private CameraStandIn mCamera;
    private Activity mHost;
    private ListView mList;
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mCamera = connectCamera();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSettingLayoutView page = new CustomSettingLayoutView(mHost, null);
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
        idleUntil(() -> false, 200);
        if (mCamera != null) mCamera.stop();
    }

    private static ListView dialogList() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return find(d.getWindow().getDecorView());
    }

    /** The list the dialog was given. */
    private static ListView find(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private List<String> lutFolder() {
        String[] names = new File(Utils.getLutFileDir(mHost)).list((dir, name) -> name.endsWith(".cube"));
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    @Test
    public void lutsAreDownloadedFromTheCameraAndRemovedLocally() throws Exception {
        tapRow(mList, "Looks");
        tapRow(mList, CustomSettingListViewAdapter.MANAGE_LUT_ACTION);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ListView offered = dialogList();
        assertEquals(Arrays.asList("Z-Log2_709.cube", "Warm.cube"),
                Arrays.asList(offered.getAdapter().getItem(0), offered.getAdapter().getItem(1)));
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> lutFolder().size() == 2, 5000);
        assertEquals(Arrays.asList("Warm.cube", "Z-Log2_709.cube"), lutFolder());
        assertTrue(new String(Files.readAllBytes(new File(Utils.getLutFileDir(mHost), "Warm.cube").toPath())).startsWith("LUT_3D_SIZE"));

        tapRow(mList, CustomSettingListViewAdapter.REMOVE_LUT_ACTION);
        ListView local = dialogList();
        int warm = ((String) local.getAdapter().getItem(0)).equals("Warm.cube") ? 0 : 1;
        local.setItemChecked(warm, true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Z-Log2_709.cube"), lutFolder());
    }

    @Test
    public void aCameraWithOneLutOffersItsName() {
        mCamera.removeLut("Warm.cube");
        tapRow(mList, "Looks");
        tapRow(mList, CustomSettingListViewAdapter.MANAGE_LUT_ACTION);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ListView offered = dialogList();
        assertEquals(1, offered.getAdapter().getCount());
        assertEquals("Z-Log2_709.cube", offered.getAdapter().getItem(0));
    }

    @Test
    public void aProfileIsExportedAndImportedBack() throws Exception {
        tapRow(mList, CustomSettingListViewAdapter.PROFILE_GROUP);
        tapRow(mList, CustomSettingListViewAdapter.EXPORT_PROFILE_ACTION);
        press(DialogInterface.BUTTON_POSITIVE);   // the offered name, export.profile
        File profile = new File(Utils.getProfilePath(mHost), "export.profile");
        idleUntil(() -> profile.length() > 0 && !ShadowDialog.getLatestDialog().isShowing(), 15000);
        List<String> lines = Files.readAllLines(profile.toPath());
        assertTrue(lines.toString(), lines.contains("iris:2.8"));
        assertTrue(lines.toString(), lines.contains("wb:Auto"));
        assertFalse(lines.toString(), lines.contains("noise_reduction:"));   // the camera has no such key

        mCamera.changeSetting("iris", "8");
        mCamera.changeSetting("wb", "Cloudy");
        tapRow(mList, CustomSettingListViewAdapter.IMPORT_PROFILE_ACTION);
        tapRow(dialogList(), "export.profile");
        idleUntil(() -> mCalls.contains("postImport"), 15000);
        assertEquals(Arrays.asList("preImport", "postImport"), mCalls);
        assertEquals("2.8", mCamera.getSetting("iris"));
        assertEquals("Auto", mCamera.getSetting("wb"));
    }
}
