/*
 * Builds the USB monitor screen and a MonitorSettingsUICtrl whose listener writes each drawer call
 * as a line in drawer. The case then taps and slides through the bar and detail panel, checking
 * the newest line after each step. openScreen runs again near the end and builds a new screen over
 * the same preferences, which shows what was kept. click idles the main looper, so work a tap
 * posts has run before the check.
 */
package com.solsara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The USB monitor's bar and detail panel (activity_uvc) over MonitorSettingsUICtrl: what a tap or
 * a slider changes is kept in the preferences and handed to the preview's drawer, as the screen's
 * TexureViewListener receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorSettingsUICtrlTest {
    /**
     * Drawer calls as text, oldest first; last reads the newest line and throws when the list is
     * empty.
     */
    private final List<String> drawer = new ArrayList<>();
    private AppCompatActivity activity;
    private MonitorSettingsUICtrl ctrl;

    private final MonitorSettingsUICtrl.TexureViewListener listener = new MonitorSettingsUICtrl.TexureViewListener() {
        @Override
        public void setLut(boolean enable, String path, float percent) {
            // Only the file name is logged. An empty path gives an empty name, hence the double
            // space in "lut false  0.7".
            drawer.add("lut " + enable + " " + new File(path).getName() + " " + percent);
        }

        @Override
        public void setMirrorState(int mode) {
            drawer.add("mirror " + mode);
        }

        @Override
        public void setAssistToolStatus(int tool, int[] args) {
            drawer.add("tool " + tool + " " + Arrays.toString(args));
        }

        @Override
        public void setScale(boolean isH, float ratio) {
            drawer.add("scale " + (isH ? "H" : "V") + " " + ratio);
        }

        @Override
        public void setSspStatus(boolean enable) {
            drawer.add("ssp " + enable);
        }

        @Override
        public void setHistStatus(boolean enable, int type) {
            drawer.add("hist " + enable + " " + type);
        }
    };

    @Before
    public void setUp() {
        openScreen();
    }

    /** The screen's onCreate: its layout, the controller, then the drawer as its listener. */
    private void openScreen() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before create so the layout's Material widgets can inflate.
        screen.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_NoActionBar);
        activity = screen.create().get();
        activity.setContentView(R.layout.activity_uvc);
        ctrl = new MonitorSettingsUICtrl(activity);
        ctrl.setAssistToolListener(listener);
        // Cleared after the listener is set, so calls made while attaching are not checked.
        drawer.clear();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return drawer.get(drawer.size() - 1);
    }

    @Test
    public void settingsReachTheDrawer() throws Exception {
        // zebra with the stored levels, then its high level moved in the detail panel
        click(R.id.toggle_zebra);
        // Zebra is tool 2. Its args are the stored levels, and the third one is the high level
        // that the slider later moves to 80.
        assertEquals("tool 2 [0, 50, 55, 100]", last());
        click(R.id.monitor_setting_ic);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subsetting_zebra).getVisibility());
        ((SeekBar) activity.findViewById(R.id.detail_zebra_high)).setProgress(80);
        assertEquals("tool 2 [0, 50, 80, 100]", last());

        // a LUT file picked for the first slot, then the slot chosen: the full path and mix go on
        File dir = new File(Utils.getLutFileDir(activity));
        dir.mkdirs();
        // A header line is enough for the file to be listed and picked here.
        new FileWriter(new File(dir, "warm.cube")).append("LUT_3D_SIZE 2\n").close();
        click(R.id.detail_lut_setting);
        click(R.id.detail_lut1);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.pop_list);
        // Picks row 0, warm.cube, for the first slot; the second click on the slot then selects
        // it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(R.id.detail_lut1);
        // The mix is 0.0 before the slider moves; progress 30 then gives 1 - 30 / 100 = 0.7.
        assertEquals("lut true warm.cube 0.0", last());
        ((SeekBar) activity.findViewById(R.id.detail_lut_per)).setProgress(30);
        assertEquals("lut true warm.cube 0.7", last());

        // scopes, mirror and de-squeeze
        click(R.id.toggle_parade);
        // The parade toggle turns on scope type 1.
        assertEquals("hist true 1", last());
        click(R.id.detail_anamophic_setting);
        click(R.id.mirror_v);
        assertEquals("mirror 2", last());
        click(R.id.right_arrow);
        // The right arrow gives a 1.33 horizontal scale.
        assertEquals("scale H 1.33", last());

        // the grid over the picture, and the camera's audio meter switched off
        click(R.id.detail_frame_setting);
        click(R.id.frame_9_grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customFocusView).getVisibility());
        List<Boolean> audio = new ArrayList<>();
        // Collects each new state of the audio switch.
        ctrl.setUacChangeFunc(audio::add);
        click(R.id.detail_camera_setting);
        click(R.id.uac_audio_switch);
        assertEquals(List.of(false), audio);

        // the LUT button puts the LUT aside; all of it is there again on the next start
        click(R.id.toggle_lut);
        assertEquals("lut false  0.7", last());
        // A new screen over the same preferences. The audio switch stays off, the zebra high level
        // is still 80, and the LUT comes back on with its file and mix.
        openScreen();
        EagleSharedReference prefs = EagleSharedReference.getSharedReference(activity);
        assertFalse(prefs.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_MONITOR_RECORD_UAC_PTP));
        click(R.id.toggle_zebra);
        assertEquals("tool 2 [0, 50, 80, 100]", last());
        click(R.id.toggle_lut);
        assertEquals("lut true warm.cube 0.7", last());
    }
}
