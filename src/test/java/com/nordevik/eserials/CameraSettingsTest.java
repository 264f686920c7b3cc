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
import android.view.View;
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

import standin.CameraStandIn;

/** The camera settings screens' jobs against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private CameraStandIn mCamera;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mCamera = connectCamera();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : mScreens) c.pause().stop().destroy();
        idleUntil(() -> false, 200);
        if (mCamera != null) mCamera.stop();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(c);
        return c.get();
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
            View v = list.getAdapter().getView(i, null, list);
            if (choice.equals(((TextView) v.findViewById(R.id.setingTvItemName)).getText().toString())) {
                v.performClick();
                idleUntil(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i;
    }

    @Test
    public void settingsLoadDisableSetAndOpenSubScreens() {
        mCamera.setChoices("caf", "0,1");   // a firmware that reports continuous AF as 0/1
        mCamera.changeSetting("caf", "0");
        mCamera.changeSetting("focus", "MF");
        mCamera.changeSetting("shutter_spd", "1/50");
        CameraSettingActivity a = open(CameraSettingActivity.class, new Intent());
        idleUntil(() -> text(a, R.id.setQutlityTv).length() > 0 && text(a, R.id.setBurstSpeedTv).length() > 0, 5000);
        idleUntil(() -> false, 300);
        assertFalse(a.findViewById(R.id.setCafRangeContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setCafSensitivityContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setAfModeContainer).isEnabled());
        assertFalse(a.findViewById(R.id.setMaxExposureContainer).isEnabled());
        assertTrue(a.findViewById(R.id.setQualityContainer).isEnabled());

        a.findViewById(R.id.setPhotoSizeConatiner).performClick();
        idleUntil(() -> false, 50);
        choose("12M");
        idleUntil(() -> "12M".equals(text(a, R.id.setPhotoSizeTv)), 5000);
        assertEquals("12M", mCamera.getSetting("photosize"));

        a.findViewById(R.id.setImageContainer).performClick();
        assertEquals(CameraSettingImageActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.setGeneralContainer).performClick();
        assertEquals(CameraSettingGeneralActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.setDriveModeContainer).performClick();
        Intent drive = next(a);
        assertEquals(DriveModeActivity.class.getName(), drive.getComponent().getClassName());
        assertTrue(drive.getBooleanExtra("drive.mode.use.new.api", false));
        a.findViewById(R.id.setRecordTlIntervalContainer).performClick();
        assertEquals(RecordTimelapseActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
