/*
 * Drives the settings screens under Robolectric. Each test builds activities with start, follows
 * the intents they ask for with next or launch, and clicks views and dialog items. It then checks
 * the preferences kept in EagleSharedReference and which screen was asked for next. setUp clears
 * three static singletons before every test, so preferences, UpgradeManager and JPushReceiveAction
 * are built anew on this test's Application, and tearDown puts FileUtils' storage folder back. The
 * helpers run the main looper for a short while after each step, so posted work has run before the
 * asserts.
 */
package com.nordevik.eserials;

import static com.nordevik.eserials.EagleSharedReference.*;
import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.FileUtils;
import com.nordevik.widget.HelpPageMapping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** The settings hub and the app's own screens it opens, the help pages and the firmware push dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Fetched only after setUp has cleared the singletons, so it is built on this test's
     * Application.
     */
    private EagleSharedReference mRef;

    @Before
    public void setUp() throws Exception {
        // each test has its own Application: fresh preferences, firmware manager and push dialogs
        Object[][] singletons = {{EagleSharedReference.class, "mShareReference"},
                {UpgradeManager.class, "mUpgradeManager"}, {JPushReceiveAction.class, "mReceiveAction"}};
        // Each pair is a class and its static instance field. Setting the field to null makes the
        // next getInstance-style call build a new object instead of returning one that still holds
        // an earlier test's Application and values. getDeclaredField throws if a field is renamed,
        // and then every test fails in setUp.
        for (Object[] s : singletons) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Must come after the loop: fetched before it, this would be the old instance that the
        // loop drops.
        mRef = EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The storage test changes the folder that FileUtils keeps. Restoring the default app
        // folder here means later tests start from it, whether that test passed or failed.
        FileUtils.setStorageFolder(FileUtils.DEFAULT_APP_ROOT_FOLDER, true);
    }

    /**
     * setup takes the activity through create, start, resume and visible. Idling 50 ms afterwards
     * lets the work it posts while starting run first. A null intent is passed on unchanged.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idleUntil(() -> false, 50);
        return a;
    }

    /**
     * Returns only the new activity, not its controller, for tests that just need the next screen.
     */
    static Activity next(Activity from) throws Exception {
        return launch(from).get();
    }

    /** Starts the screen the activity last asked for, as the system would. */
    static ActivityController<? extends Activity> launch(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // request. If nothing was asked for, it returns null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is read from the intent's component name, so only explicit intents can be
        // followed.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idleUntil(() -> false, 50);
        return c;
    }

    /**
     * Idling 50 ms after the click makes any dialog or started activity it leads to exist before
     * the caller checks.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idleUntil(() -> false, 50);
    }

    /** Picks an item of the single-choice dialog on top. */
    private static void choose(String item) {
        // Only the latest dialog is searched, so the click that opens it must come just before.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their toString, which for string items is the text shown.
            if (item.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                idleUntil(() -> false, 50);
                return;
            }
        }
        // Reached only when no item matches; the message names the text that was missing.
        throw new AssertionError("no item " + item);
    }

    @Test
    public void theHubOpensEachScreenAndKeepsEachSetting() {
        SettingActivity hub = start(SettingActivity.class, null);
        int[] entries = {R.id.settingCameraIp, R.id.settingCameraWifi, R.id.settingFirmware, R.id.settingStorage,
                R.id.settingLiveWeibo, R.id.settingLiveWeiboRtmp, R.id.settingLiveYizhibo, R.id.settingLiveRtmp,
                R.id.settingAbout};
        Class<?>[] screens = {IPAddrSettingActivity.class, WiFiHistoryActivity.class, ModelsActivity.class,
                SetStoragePathActivity.class, LiveWbActivity.class, LiveWbRtmpActivity.class, LiveYzbActivity.class,
                LiveRtmpSettingActivity.class, AboutActivity.class};
        // Each click is checked against its own screen: the intent is taken off the queue, so one
        // left from an earlier click cannot match.
        for (int i = 0; i < entries.length; i++) {
            click(hub, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }

        // each switch writes the key its reader reads; the firmware ones go through UpgradeManager
        String[] keys = {REF_KEY_E2_WIFI, REF_KEY_CONTROLLER_PREVIEW_ON, REF_KEY_CONTROLLER_MONIOTR_NO_CONTROL,
                REF_KEY_LOW_LATENCY_MODE, REF_KEY_RECORD_PROXY_IN_PHONE, REF_KEY_WITH_AUDIO, REF_KEY_PLAY_PROXY,
                REF_KEY_AUTO_SAVE_IMAGE, REF_KEY_WEIBO_LIVE_DEVELOPER_MODE, REF_KEY_DOWN_AUTO, REF_KEY_DOWN_USE_CELLULAR};
        int[] switches = {R.id.settingE2Wifi, R.id.settingPreviewOn, R.id.settingMonitorNoControl,
                R.id.settingLowLatency, R.id.settingRecordProxy, R.id.settingWithAudio, R.id.settingPlayProxy,
                R.id.settingAutoSaveImage, R.id.settingWeiboDeveloper, R.id.settingAutoDownload, R.id.settingCellular};
        // Keeps each switch's value from before its click, for both the flip check and the second
        // hub.
        boolean[] was = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            was[i] = mRef.getAppSharePreferenceBool(keys[i]);
            // The switch must first show the stored value, and the click must then store the
            // opposite; for example, false is shown and true is stored.
            assertEquals(keys[i], was[i], ((CheckBox) hub.findViewById(switches[i])).isChecked());
            click(hub, switches[i]);
            assertEquals(keys[i], !was[i], mRef.getAppSharePreferenceBool(keys[i]));
        }
        UpgradeManager upgrades = UpgradeManager.getInstance(hub);
        // Indices 9 and 10 are REF_KEY_DOWN_AUTO and REF_KEY_DOWN_USE_CELLULAR. If both started
        // false, UpgradeManager must now answer "true true".
        assertEquals(!was[9] + " " + !was[10], upgrades.getAutoDownloadStatus() + " " + upgrades.getUseCellularDataStatus());

        click(hub, R.id.settingOrientation);
        choose(hub.getString(R.string.setting_orientation_portrait));
        // The orientation is kept as the ActivityInfo constant, not as the text chosen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mRef.getAppSharePreferenceInt(REF_KEY_ORIENTATION));
        click(hub, R.id.settingPreviewQuality);
        choose(hub.getString(R.string.eagle_config_caf_sensitivity_low));
        // The preview quality is kept as the string resource id of the chosen item.
        assertEquals(R.string.eagle_config_caf_sensitivity_low, mRef.getAppSharePreferenceInt(REF_KEY_PREVIEW_QUALITY));

        // a new hub shows what was kept
        SettingActivity again = start(SettingActivity.class, null);
        // Every switch on a new hub shows the flipped value, which proves the flip was stored and
        // not only shown.
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], !was[i], ((CheckBox) again.findViewById(switches[i])).isChecked());
        }
        assertEquals(hub.getString(R.string.setting_orientation_portrait) + " " + hub.getString(R.string.eagle_config_caf_sensitivity_low),
                text(again, R.id.settingOrientationTv) + " " + text(again, R.id.settingPreviewQualityTv));
        // The new hub also applies the kept orientation to itself, not just shows it in text.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
    }

    /**
     * Throws if no view has that id or if the view is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sends only ACTION_DOWN events, at x 40 and the given y, all with event time 0, so no time
     * passes between taps.
     */
    private static void tap(View v, int times, float y) {
        for (int i = 0; i < times; i++) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, y, 0));
    }

    @Test
    public void aboutShowsTheVersionAndEightQuickTapsSwitchImageEditMode() throws Exception {
        SettingActivity hub = start(SettingActivity.class, null);
        click(hub, R.id.settingAbout);
        AboutActivity about = (AboutActivity) next(hub);
        // Some TextView on the about screen must hold "Version " followed by the build's version
        // name.
        assertTrue(visibleTexts(about.getWindow().getDecorView()).contains("Version " + BuildConfig.VERSION_NAME));
        // Eight quick taps on the logo turn the image edit mode preference on and show a toast.
        tap(about.findViewById(R.id.ImgLogo), 8, 40);
        assertTrue(mRef.getAppSharePreferenceBoolDefaultF(REF_KEY_OPEN_IMAGE_EDIT_MODE));
        assertEquals("Open Image Edit Mode!", ShadowToast.getTextOfLatestToast());

        // seven taps then one too far away start over: nothing changes
        View logo = start(AboutActivity.class, null).findViewById(R.id.ImgLogo);
        tap(logo, 7, 40);
        tap(logo, 1, 200);
        assertTrue(mRef.getAppSharePreferenceBoolDefaultF(REF_KEY_OPEN_IMAGE_EDIT_MODE));
        // The first eight taps left the mode on, so eight more turn it off: the taps toggle the
        // mode rather than set it.
        tap(logo, 8, 40);
        assertFalse(mRef.getAppSharePreferenceBoolDefaultF(REF_KEY_OPEN_IMAGE_EDIT_MODE));
    }

    /**
     * Joins the text of every TextView under v, one per line, depth first. Visibility is not
     * checked, so hidden texts count too.
     */
    static String visibleTexts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(visibleTexts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void theTypedCameraAddressIsKeptAndTheControllerReachesTheCameraThere() throws Exception {
        // Stopped in finally, so a failing assert does not leave the camera running for later
        // tests.
        standin.CameraStandIn camera = standin.CameraStandIn.start();
        try {
            SettingActivity hub = start(SettingActivity.class, null);
            click(hub, R.id.settingCameraIp);
            IPAddrSettingActivity screen = (IPAddrSettingActivity) next(hub);
            // Opens the address dialog; its first EditText, found depth first, receives the new
            // address.
            click(screen, R.id.wifi_ip_addr_container);
            ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText("127.0.0.1");
            // Confirming must both show the address on the screen and store it under
            // REF_KEY_CAMERA_CURRENT_IP.
            ControlPanelActivityTest.press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("127.0.0.1", text(screen, R.id.wifi_ip_addr_text));
            String kept = mRef.getAppSharePreferenceString(REF_KEY_CAMERA_CURRENT_IP);
            assertEquals("127.0.0.1", kept);
            // as HomeActivity does on its return: the kept address is the controller's, then /info
            CameraController.getSharedCameraController().setIp(kept);
            // A one-element array lets the lambda hand back the result; it stays null until the
            // listener runs.
            Object[] info = {null};
            CameraController.getSharedCameraController().getInfo((reason, status, result) -> info[0] = result);
            // Waits up to 5 s. If the camera never answers, info[0] stays null and reading model
            // below throws a NullPointerException.
            idleUntil(() -> info[0] != null, 5000);
            assertEquals("E2", ((CameraInfo) info[0]).model);
        } finally {
            camera.stop();
        }
    }

    /**
     * Returns v itself, or the first view of class cls found depth first under it, or null if
     * there is none.
     */
    static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void aFolderPickedAndMadeInTheBrowserBecomesTheStorageFolder() throws Exception {
        // External storage must read as mounted, and a DCIM folder must exist on it, for the
        // browser to list that folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = Environment.getExternalStorageDirectory();
        new File(card, "DCIM").mkdirs();
        SettingActivity hub = start(SettingActivity.class, null);
        click(hub, R.id.settingStorage);
        SetStoragePathActivity setter = (SetStoragePathActivity) next(hub);
        // A fresh install uses the default folder.
        assertTrue(((CheckBox) setter.findViewById(R.id.storageDefaultCb)).isChecked());
        click(setter, R.id.storageOtherContainer);
        // peek leaves the intent queued, so next can still launch the browser. ask is kept so the
        // browser's answer can be handed back to setter later.
        Intent ask = shadowOf(setter).peekNextStartedActivityForResult().intent;
        SelectStoragePathActivity browser = (SelectStoragePathActivity) next(setter);
        com.nordevik.custom.CustomFileBrowser files = browser.findViewById(R.id.dirListView);

        // up from the app folder, into DCIM, then a new folder there
        files.getChildAt(0).performClick();
        // The first row goes up one level: from the app folder under the card to the card itself.
        assertEquals(card.getPath(), files.getPath());
        // Lets the list refill for the new folder before its rows are searched.
        idleUntil(() -> false, 50);
        ListView list = (ListView) find(files, ListView.class);
        // Only rows already laid out are searched, matched on their R.id.pathName text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("DCIM".equals(((TextView) list.getChildAt(i).findViewById(R.id.pathName)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        assertEquals(card.getPath() + "/DCIM", files.getPath());
        // The button comes from a new CreateActionProvider of the browser, as the menu would build
        // it; clicking it opens the new-folder dialog.
        new SelectStoragePathActivity.CreateActionProvider(browser).onCreateActionView()
                .findViewById(R.id.create_menu_button).performClick();   // the action bar's button
        idleUntil(() -> false, 50);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.folderName);
        // The dialog suggests "New folder". Renamed to Takes and confirmed, the folder is made
        // inside DCIM while the browser stays showing DCIM.
        assertEquals("New folder", name.getText().toString());
        name.setText("Takes");
        ControlPanelActivityTest.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(card, "DCIM/Takes").isDirectory());
        // Confirming finishes the browser with RESULT_OK and returns the folder it shows, DCIM,
        // not the new Takes folder, in the extra intent.key.select.path.
        files.getChildAt(3).performClick();   // the footer: confirm this folder
        assertTrue(browser.isFinishing());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(card.getPath() + "/DCIM", result.getStringExtra("intent.key.select.path"));

        // Delivers that result to setter as the system would. The default box is then cleared, the
        // path and the default flag are stored, and FileUtils' root moves to DCIM.
        shadowOf(setter).receiveResult(ask, Activity.RESULT_OK, result);
        assertFalse(((CheckBox) setter.findViewById(R.id.storageDefaultCb)).isChecked());
        assertEquals(card.getPath() + "/DCIM", mRef.getAppSharePreferenceString(REF_KEY_OTHER_STORAGE_FOLDER));
        assertFalse(mRef.getAppSharePreferenceBool(REF_KEY_DEFAULT_STORAGE));
        assertEquals(new File(card, "DCIM"), FileUtils.getStorageRoot());
        // Checking the default box again moves the root back to DEFAULT_APP_ROOT_FOLDER on the
        // card.
        click(setter, R.id.storageDefaultCb);
        assertEquals(new File(card, FileUtils.DEFAULT_APP_ROOT_FOLDER), FileUtils.getStorageRoot());
    }

    @Test
    public void theHelpPagesPageThrough() {
        // as HomeActivity's setup dialog opens them
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpViewPagerActivity.class)
                .putExtra("pages", HelpPageMapping.PAGES_WIFI_HELP);
        // The pages extra chooses which set of help pages to show, here the Wi-Fi help.
        HelpViewPagerActivity help = start(HelpViewPagerActivity.class, intent);
        ViewPager pager = help.findViewById(R.id.helpViewPager);
        String[] titles = {help.getString(R.string.help_wifi_step_one), help.getString(R.string.help_wifi_step_two),
                help.getString(R.string.help_wifi_step_two)};
        int[] texts = {R.string.help_text_wifi_01, R.string.help_text_wifi_02, R.string.help_text_wifi_03};
        // Each round checks the page index, the action bar title and that the page's text is in
        // the pager, then moves one page right.
        for (int i = 0; i < 3; i++) {
            idleUntil(() -> false, 50);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles[i], help.getActionBar().getTitle().toString());
            assertTrue(visibleTexts(pager).contains(help.getString(texts[i])));
            pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            // 400 ms lets the page change finish before the next check.
            idleUntil(() -> false, 400);
        }
        // The third right press finds no page after the last, so the index stays at 2.
        assertEquals(2, pager.getCurrentItem());   // the last page stays
    }

    @Test
    public void thePushSetButtonOpensTheHubOnceForDownloads() {
        // A bare Activity is the screen the push dialog is shown over, so the intent it starts can
        // be read from it.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        JPushReceiveAction push = JPushReceiveAction.getInstance(home);
        push.showJPushDialog(3);   // a new firmware while mobile data is off for downloads
        assertEquals(home.getString(R.string.upgrade_push_dialog_button_set), ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ControlPanelActivityTest.press(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // The download extra makes the new hub open scrolled down from the top.
        assertTrue(intent.getBooleanExtra("download", false));
        SettingActivity hub = start(SettingActivity.class, intent);
        assertTrue(hub.findViewById(R.id.settingScroll).getScrollY() > 0);

        // while the hub shows, the button opens no second one
        push.showJPushDialog(7);
        // With a hub already started, the button starts no activity, so nothing is queued on home.
        ControlPanelActivityTest.press(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
