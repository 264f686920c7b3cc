/*
 * Drives DownloadActivity under Robolectric against CameraStandIn. queue() hands camera items to
 * the shared MainStatus and builds a visible activity, which moves each item from the downloading
 * list to the downloaded list as its file lands on the phone. Tests then act through the rows'
 * swipe menus, the tabs, back and the cancel icon, and check both lists, the saved files and the
 * partial cache file. The server's link speed is throttled where a download must be caught half
 * done. swipe() and menu() need rows laid out, which is why queue() makes the activity visible.
 */
package com.nordevik.eserials.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.ImageEditorTest;
import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.eserials.gallery.custom.SlideMenuLayout;
import com.nordevik.eserials.gallery.custom.SlideMenuListView;
import com.nordevik.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CameraStandIn;

/** The download screen, fed as the gallery grid feeds it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadListTest {
    private CameraStandIn mCamera;
    /**
     * Read once per test instance; setUp clears both of its lists so no item from an earlier test
     * is downloaded or counted.
     */
    private final MainStatus mStatus = MainStatus.getSharedMainStatus();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Adds an external directory as well as marking storage mounted, before any file is
        // written.
        ShadowEnvironment.addExternalDir("sdcard");
        mCamera = CameraStandIn.start();
        // The camera host goes both into the preference key and onto the shared controller, so
        // either source points at the server started above.
        RuntimeEnvironment.getApplication().getSharedPreferences("refer.key.eagle.share", Context.MODE_PRIVATE).edit()
                .putString("refer.key.camera.ip", "127.0.0.1").commit();
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        FileUtils.setStorageFolder("Zcamera", true);
        mStatus.getDownloadingList().clear();
        mStatus.getDownloadedList().clear();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    /** As the grid's "save" queues the camera files and opens the screen. */
    private static ActivityController<DownloadActivity> queue(String... names) {
        // Items are set on MainStatus before the activity is built, so they are there at creation;
        // visible() lays the list out so rows exist as children with positions for touches, and
        // the idle runs work posted at start.
        ArrayList<CameraMediaItem> items = new ArrayList<>();
        for (String n : names) items.add(new CameraMediaItem("100MEDIA", n));
        MainStatus.getSharedMainStatus().setMediaItemToBeDownload(items);
        ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static SlideMenuListView list(DownloadActivity a) {
        return a.findViewById(R.id.downloadListView);
    }

    /** Swipes the row to the left, as a person does to open its menu. */
    private static SlideMenuLayout swipe(SlideMenuListView list, int row) {
        // Row is a child index, so it counts laid-out rows. The pointer goes down at x 300
        // mid-row, moves five times by 40 px every 16 ms to x 100 and lifts there: a 200 px drag
        // to the left in 100 ms. The one-second idle lets the row settle open or closed.
        SlideMenuLayout layout = (SlideMenuLayout) list.getChildAt(row);
        float y = layout.getTop() + layout.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 300 - 40 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return layout;
    }

    /** Swipes the row open and taps a button of its menu. */
    public static void menu(SlideMenuListView list, int row, int index) {
        SlideMenuLayout layout = swipe(list, row);
        // Fails unless the swipe opened the row. The menu is the layout's second child and index
        // picks its button: in these tests 0 opens a done file or resets a failed one, and 1
        // deletes or removes.
        assertTrue(layout.isOpen());
        ((ViewGroup) layout.getChildAt(1)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static File saved(DownloadItem item) {
        // Path of the phone copy, resolved from the saved name with an empty folder name.
        return new File(FileUtils.buildAbsolutePath("", item.mSavedFileName, true));
    }

    private static void confirm() {
        // Confirms whichever alert was shown last; the idle runs the work the positive button
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsOneByOneThenOpensOrDeletesFromTheDoneTab() throws Exception {
        DownloadActivity a = queue("EYED0001.JPG", "EYED0003.MOV").get();
        // Both queued files must reach the downloaded list, and each copy must match the camera's
        // bytes.
        ImageEditorTest.idleUntil(() -> mStatus.getDownloadedList().size() == 2);
        assertTrue(mStatus.getDownloadingList().isEmpty());
        for (DownloadItem item : mStatus.getDownloadedList()) {
            assertArrayEquals(DetailedImageTest.cameraFile(item.mMediaItem.getFileName()), Files.readAllBytes(saved(item).toPath()));
        }
        // the done tab: the swipe guide shows once
        a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
        // Tab 1 is the done tab. The first visit shows the guide, and skip stores the opened flag,
        // so leaving and coming back shows no new dialog and the latest dialog stays the same one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.skipTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EagleSharedReference.getSharedReference(a).getAppSharePreferenceBool(
                EagleSharedReference.REF_KEY_GALLERY_GUIDE_OPERATION_GUIDE_OPENED));
        a.getActionBar().selectTab(a.getActionBar().getTabAt(0));
        a.getActionBar().selectTab(a.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(guide == ShadowDialog.getLatestDialog());

        List<DownloadItem> done = mStatus.getDownloadedList();
        // The image's row is 0 unless the first done item is the video, in which case it is 1; the
        // video is then the other row.
        int image = done.get(0).mMediaItem.isVideo ? 1 : 0;
        menu(list(a), image, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailedImageActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals("local", open.getStringExtra("from"));
        DownloadItem video = done.get(1 - image);
        // Button 1 on the video's row asks to delete; after confirming, its phone file must vanish
        // and the done list shrink to one.
        menu(list(a), 1 - image, 1);
        confirm();
        ImageEditorTest.idleUntil(() -> !saved(video).exists() && mStatus.getDownloadedList().size() == 1);
    }

    @Test
    public void backPausesAndTheNextVisitResumes() throws Exception {
        // Throttling the server keeps the movie mid-download long enough to catch more than 8 KiB
        // loaded but not the whole file.
        mCamera.setLinkSpeed(16 * 1024);
        ActivityController<DownloadActivity> c = queue("EYED0003.MOV");
        DownloadItem item = mStatus.getDownloadingList().get(0);
        ImageEditorTest.idleUntil(() -> item.mByteLoaded > 8 * 1024);
        // The row still downloading has no swipe menu; back asks to confirm, then pauses the item
        // and finishes the screen.
        assertFalse(swipe(list(c.get()), 0).isOpen());   // the item downloading has no menu
        c.get().onBackPressed();
        confirm();
        ImageEditorTest.idleUntil(() -> item.mDownCode == DownloadItem.kDownCodePause);
        assertTrue(c.get().isFinishing());
        // The controller is taken to destroy so the next activity is a fresh one; the .cache file
        // left behind must hold part of the file, more than nothing and less than mByteLength.
        c.pause().stop().destroy();
        long kept = new File(FileUtils.buildAbsolutePath("", "EYED0003.MOV.cache", true)).length();
        assertTrue(kept > 0 && kept < item.mByteLength);
        mCamera.setLinkSpeed(0);
        // Built without queue(), this activity can only pick the paused item up from MainStatus;
        // once done, its copy must match the camera's bytes in full.
        DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ImageEditorTest.idleUntil(() -> mStatus.getDownloadedList().size() == 1);
        assertArrayEquals(DetailedImageTest.cameraFile("EYED0003.MOV"), Files.readAllBytes(saved(item).toPath()));
    }

    @Test
    public void cancellingTheDownloadingRowStopsItsDownload() {
        mCamera.setLinkSpeed(16 * 1024);
        // The movie is queued first and throttled, so it is the downloading row 0 when its cancel
        // icon is tapped; the image then finishes on its own.
        DownloadActivity a = queue("EYED0003.MOV", "EYED0001.JPG").get();
        DownloadItem video = mStatus.getDownloadingList().get(0);
        ImageEditorTest.idleUntil(() -> video.mByteLoaded > 8 * 1024);
        list(a).getChildAt(0).findViewById(R.id.downloadCancelIv).performClick();
        mCamera.setLinkSpeed(0);
        ImageEditorTest.idleUntil(() -> mStatus.getDownloadedList().size() == 1);
        assertEquals("EYED0001.JPG", mStatus.getDownloadedList().get(0).mMediaItem.getFileName());
        // no file of the removed row lands
        assertEquals(0, new File(FileUtils.buildAbsolutePath("", "", true)).list((dir, name) -> name.matches("EYED0003_.*")).length);
    }

    @Test
    public void failedItemShowsItsMessageAndCanBeResetOrRemoved() throws Exception {
        mCamera.stop();
        // With the camera off both items fail; waiting on the second item's mDone is enough, and
        // the first must then carry the network failure code.
        DownloadActivity a = queue("EYED0001.JPG", "EYED0002.JPG").get();
        List<DownloadItem> pending = mStatus.getDownloadingList();
        ImageEditorTest.idleUntil(() -> pending.get(1).mDone);
        assertEquals(DownloadItem.kDownCodeFailedNetwork, pending.get(0).mDownCode);
        shadowOf(Looper.getMainLooper()).idle();
        // The row's visible texts must include the message getDownCodeMsg gives for that code.
        String message = DownloadItem.getDownCodeMsg(a, pending.get(0));
        assertTrue(GalleryGridTest.texts(list(a).getChildAt(0)).contains(message));
        // A new server is started and kept in mCamera so tearDown stops it; button 1 removes the
        // second failed row and button 0 resets the first, which then downloads.
        mCamera = CameraStandIn.start();
        menu(list(a), 1, 1);
        assertEquals(1, pending.size());
        menu(list(a), 0, 0);
        ImageEditorTest.idleUntil(() -> mStatus.getDownloadedList().size() == 1);
        assertEquals("EYED0001.JPG", mStatus.getDownloadedList().get(0).mMediaItem.getFileName());
        assertTrue(pending.isEmpty());
    }
}
