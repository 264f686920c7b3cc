/*
 * Exercises ModelsActivity and UpgradeManager against a local camera server and a FirmwareServer
 * release server. The tests cover listing models, the check action, uploads to the camera,
 * resuming a cut download after a connectivity broadcast, and the manager's download rules. setUp
 * clears both singletons by reflection, starts both servers, publishes firmware 1.0 for E2, points
 * the camera IP at loopback, mounts external storage and registers E2 on a validated Wi-Fi
 * network, so opening the screen downloads on its own unless auto download is turned off. Tests
 * wait with idleUntil and then check the recorded versions, the files under Zcamera/.firmware, the
 * Range headers the server saw, and the bytes the camera received.
 */
package com.nordevik.eserials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.upgrade.CameraNetUtils;
import com.nordevik.upgrade.InetDownloadAsyncTask;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;
import standin.FirmwareServer;

/**
 * The firmware screen's jobs against the camera stand-in and the release server stand-in: the
 * models list, the check action's download, the upload to the camera, and the connectivity
 * receiver resuming a broken download.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsActivityTest {
    /**
     * 200,000 bytes filled once from the fixed seed 11, so every run serves and compares the same
     * firmware content.
     */
    private static final byte[] FIRMWARE = new byte[200_000];

    static {
        new Random(11).nextBytes(FIRMWARE);
    }

    private final Context mApp = RuntimeEnvironment.getApplication();
    private CameraStandIn mCamera;
    private FirmwareServer mServer;
    private UpgradeManager mManager;
    private ActivityController<ModelsActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        // Has to run before the getSharedReference and getInstance calls below, so that this
        // test's Application gets new instances.
        freshPreferencesAndManager();
        mCamera = CameraStandIn.start();
        // Port 0 lets the server take any free port; url() gives the address it actually bound.
        mServer = new FirmwareServer(0).listen();
        mServer.publish("E2", "1.0", "E2fw.zbin", FIRMWARE);
        EagleSharedReference.getSharedReference(mApp).setAppSharePreferenceString(
                EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, "127.0.0.1");
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        // Storage must report as mounted for the firmware folder under Zcamera to be usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileUtils.setStorageFolder("Zcamera", true);
        mManager = UpgradeManager.getInstance(mApp);
        mManager.setUpgradeUrl(mServer.url());   // as a push message's fw_url
        mManager.addNewModelStatus("E2");        // as HomeActivity on meeting an E2 camera
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Null when no screen was opened, or when a test has already ended the screen's lifecycle
        // itself.
        if (mScreen != null) mScreen.pause().stop().destroy();
        // Lets a running download finish, for up to 5 s, before its server is stopped.
        if (mManager != null) idleUntil(() -> !mManager.getDownloadingStatus(), 5000);
        if (mServer != null) mServer.stop();
        if (mCamera != null) mCamera.stop();
    }

    /** Each test has its own Application, so it gets its own preferences and upgrade manager. */
    static void freshPreferencesAndManager() throws Exception {
        for (Class<?> c : new Class<?>[]{EagleSharedReference.class, UpgradeManager.class}) {
            // The static singleton fields are looked up by name, so renaming either field makes
            // this throw NoSuchFieldException.
            Field f = c.getDeclaredField(c == UpgradeManager.class ? "mUpgradeManager" : "mShareReference");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The phone's active network, one that reaches the internet. */
    static void network(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected network of the given type with subtype 0, marked available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The VALIDATED capability is what makes the network count as reaching the internet.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Checks the condition before each step. Each round advances the main looper by 10 ms and also
     * sleeps 10 ms of real time, so background threads can progress. It returns on timeout without
     * failing, leaving the check to the caller; with an always-false condition and ms = 200, it
     * runs for about 20 rounds.
     */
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

    static File[] firmwareFiles() {
        // listFiles returns null when the folder doesn't exist yet, which is turned into an empty
        // array.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Zcamera/.firmware").listFiles();
        return files == null ? new File[0] : files;
    }

    private ModelsActivity open() {
        mScreen = Robolectric.buildActivity(ModelsActivity.class).setup();
        return mScreen.get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects, depth first, the text of every TextView under v, so a dialog's content can be
     * searched for a string.
     */
    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    private View row(ModelsActivity screen, int i) {
        return ((ViewGroup) screen.findViewById(R.id.modelsContainer)).getChildAt(i);
    }

    @Test
    public void listsTheModels() {
        mManager.addNewModelStatus("E1");
        mManager.setAutoDownloadStatus(false);
        ModelsActivity screen = open();
        // Rows follow the order the models were added: E2 from setUp first, then E1.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.modelsContainer)).getChildCount());
        assertEquals("Camera Model E2", text(row(screen, 0), R.id.updateModelItemTv));
        assertEquals("Camera Model E1", text(row(screen, 1), R.id.updateModelItemTv));
        CheckBox box = row(screen, 1).findViewById(R.id.updateModelItemCheckBox);
        // A newly added model starts checked; the click unchecks the entry at index 1 in the
        // manager's list.
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(mManager.getModelStatusList().get(1).checked);
    }

    @Test
    public void checkActionDownloadsTheNewerFirmware() throws Exception {
        mManager.setAutoDownloadStatus(false);
        ModelsActivity screen = open();
        // the action bar's menu, which Robolectric builds only for activities calling super
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem check = menu.findItem(R.id.action_check);
        // The check item may not be visible at once, so the test waits up to 8 s for it.
        idleUntil(check::isVisible, 8000);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, check);
        idleUntil(() -> "1.0".equals(mManager.getModelVersion("E2")), 8000);
        assertEquals("Firmware 1.0", text(row(screen, 0), R.id.updateModelItemSubTv));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(firmwareFiles()[0].toPath()));
        // One entry per request, with "" meaning no Range header, so the firmware came in a single
        // full request.
        assertEquals(Arrays.asList(""), mServer.ranges());
    }

    @Test
    public void rowTapUploadsTheFirmwareToTheCamera() {
        ModelsActivity screen = open();   // downloads by itself: auto download on Wi-Fi
        idleUntil(() -> "1.0".equals(mManager.getModelVersion("E2")), 8000);

        // With no card in the camera, a tap only shows the unmounted toast and uploads nothing.
        mCamera.setCardPresent(false);
        row(screen, 0).performClick();
        String noCard = screen.getString(R.string.sdcard_unmounted);
        idleUntil(() -> noCard.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(noCard, ShadowToast.getTextOfLatestToast());
        assertNull(mCamera.getFirmware());

        mCamera.setCardPresent(true);
        row(screen, 0).performClick();
        idleUntil(mCamera::isUpgrading, 8000);
        // A fixed 300 ms so the dialogs that follow the upload are shown before the checks.
        idleUntil(() -> false, 300);
        assertArrayEquals(FIRMWARE, mCamera.getFirmware());
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among all dialogs shown, since later dialogs replace it as
        // the latest.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        }
        assertTrue(texts(progress.getWindow().getDecorView()).contains(screen.getString(R.string.upload_finish_verifing)));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.upgrade_camera_dialog_title)));
        assertTrue(mManager.getUploadedStatus("E2"));
    }

    /** An upload that starts while the screen is in the background still reaches the camera. */
    @Test
    public void uploadStartedWhilePausedReachesTheCamera() {
        ModelsActivity screen = open();   // downloads by itself: auto download on Wi-Fi
        idleUntil(() -> "1.0".equals(mManager.getModelVersion("E2")), 8000);

        row(screen, 0).performClick();
        // Pausing right after the tap, before the camera answers, shows the upload doesn't depend
        // on the screen being in the foreground.
        ActivityController<ModelsActivity> paused = mScreen.pause();   // before the camera answers
        // Cleared because this test ends the lifecycle itself, so tearDown must not pause the
        // screen again.
        mScreen = null;
        idleUntil(mCamera::isUpgrading, 8000);
        paused.stop().destroy();
        assertArrayEquals(FIRMWARE, mCamera.getFirmware());
        assertTrue(mManager.getUploadedStatus("E2"));
    }

    @Test
    public void connectivityChangeResumesABrokenDownload() throws Exception {
        // The server cuts the connection after 50,000 bytes.
        mServer.dropAfter(50_000);
        ModelsActivity screen = open();
        idleUntil(() -> firmwareFiles().length == 1 && !mManager.getDownloadingStatus()
                && mServer.ranges().size() == 1, 8000);
        idleUntil(() -> false, 200);
        // A partial file records no version, but its 50,000 bytes are kept on disk.
        assertNull(mManager.getModelVersion("E2"));
        assertEquals(50_000, firmwareFiles()[0].length());

        // The broadcast a connectivity change sends, with EXTRA_NO_CONNECTIVITY set to false.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idleUntil(() -> "1.0".equals(mManager.getModelVersion("E2")), 8000);
        // The second request asks for "bytes=50000-", resuming from the kept file's length, and
        // the joined file matches FIRMWARE.
        assertEquals(Arrays.asList("", "bytes=50000-"), mServer.ranges());
        assertArrayEquals(FIRMWARE, Files.readAllBytes(firmwareFiles()[0].toPath()));
        assertEquals("Firmware 1.0", text(row(screen, 0), R.id.updateModelItemSubTv));
    }

    /** A model not stored yet is added after its download, so the next check has nothing left to fetch. */
    @Test
    public void newModelIsFetchedOnce() {
        mServer.publish("E3", "1.0", "E3fw.zbin", FIRMWARE);
        mManager.addNewModelStatus("E3");
        mManager.checkDownload();
        idleUntil(() -> "1.0".equals(mManager.getModelVersion("E3")) && !mManager.getDownloadingStatus(), 8000);
        // Two requests: E2 from setUp and the new E3.
        assertEquals(2, mServer.ranges().size());   // one request a firmware
        assertEquals("1.0", mManager.getModelVersion("E2"));
        assertEquals("1.0", mManager.getModelVersion("E3"));
    }

    /** A firmware file the server doesn't have is a failed download, with nothing saved. */
    @Test
    public void missingFirmwareFileFailsTheDownload() throws Exception {
        // The URL replaces list.json with the path of the unpublished version 9.9.
        CameraNetUtils.DownloadRequest request = new CameraNetUtils.DownloadRequest(
                CameraNetUtils.DownloadRequest.TYPE_FIRMWARE_FILE, mServer.url().replace("list.json", "E2/9.9/E2fw.zbin"));
        request.mFileName = "E2_9.9_E2fw.zbin";
        CameraNetUtils.DownloadResponse response = new InetDownloadAsyncTask(mApp)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request).get(10, TimeUnit.SECONDS);
        // Status code 2 with HTTP 404, and no saved path.
        assertEquals(2, response.mStatusCode);
        assertEquals(404, response.mHttpCode);
        assertNull(response.mSaveFirmwarePath);
    }

    /** The manager's download rules, as the screen and the receiver start its checks. */
    @Test
    public void downloadRules() {
        List<String> need = new ArrayList<>();
        List<String> done = new ArrayList<>();
        // Records every need and finish callback, so the sequence across the three checks below
        // can be compared.
        UpgradeManager.setDownloadListener(new UpgradeManager.DownloadListener() {
            public void onDownloadNeed(boolean needDownload) {
                need.add(String.valueOf(needDownload));
            }

            public void onUpdateDownProgress(String model, String version, Long... progress) {
            }

            public void onDownloadFinish(String model, String version) {
                done.add(model + " " + version);
            }
        });
        // a file damaged on the server fails its MD5: nothing is kept
        mServer.damage("E2");
        mManager.checkDownload();
        // The damaged E2 still reports a finish, with version null because none was stored.
        idleUntil(() -> done.size() == 1, 8000);
        assertEquals(0, firmwareFiles().length);
        assertNull(mManager.getModelVersion("E2"));

        // a "0.0" release and an unchecked model are skipped
        mServer.publish("E2", "1.1", "E2fw.zbin", FIRMWARE);
        mServer.publish("E1", "0.0", "E1fw.zbin", FIRMWARE);
        mServer.publish("E3", "1.0", "E3fw.zbin", FIRMWARE);
        mManager.addNewModelStatus("E1");
        mManager.addNewModelStatus("E3");
        mManager.updateModelsStatusChecked("E3", false);
        mManager.checkDownload();
        idleUntil(() -> done.size() == 2 && !mManager.getDownloadingStatus(), 8000);
        mManager.checkDownload();
        idleUntil(() -> need.size() == 3, 8000);
        // The first two checks found something to fetch; the third found nothing left, since E1's
        // 0.0 and the unchecked E3 are skipped.
        assertEquals(Arrays.asList("true", "true", "false"), need);
        assertEquals(Arrays.asList("E2 null", "E2 1.1"), done);
        assertNull(mManager.getModelVersion("E1"));
        assertNull(mManager.getModelVersion("E3"));

        // on mobile data only when allowed; the newer file replaces the older one
        mServer.publish("E2", "1.2", "E2fw.zbin", FIRMWARE);
        // On mobile data with cellular use not allowed, the check doesn't run, so no need callback
        // is added.
        network(ConnectivityManager.TYPE_MOBILE);
        mManager.checkDownloadNoTip();
        idleUntil(() -> false, 500);
        assertEquals(3, need.size());
        mManager.setUseCellularDataStatus(true);
        mManager.checkDownloadNoTip();
        idleUntil(() -> done.size() == 3, 8000);
        assertEquals("E2 1.2", done.get(2));
        assertEquals(1, firmwareFiles().length);
        // Only one firmware file is left, and it is E2's 1.2, so the older file was removed.
        assertTrue(firmwareFiles()[0].getName().startsWith("E2_1.2_"));
    }
}
