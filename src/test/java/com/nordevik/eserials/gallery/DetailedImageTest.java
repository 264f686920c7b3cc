/*
 * Drives DetailedImageActivity2 under Robolectric against a CameraStandIn server, covering EXIF
 * display, raw previews, phone copies, save, delete and the edit entry. setUp resets the shared
 * media lists and the downloaded list. Each test then opens the viewer through openFromGrid or
 * openDownloaded, which build the intents the grid and download screens build, and waits in
 * shown() until the resumed page holds a bitmap of the expected width. Width tells the sources
 * apart: camera files show 640 wide and the phone copies written here 320. cameraFile() fetches a
 * file's bytes straight from the server and is package-visible so DownloadListTest can use it.
 */
package com.nordevik.eserials.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.IEMainImageActivity;
import com.nordevik.eserials.ImageEditorTest;
import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import standin.CameraStandIn;

/** The detail viewer's jobs, opened as the gallery grid and the download screen open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailedImageTest {
    /**
     * Started fresh for every test and stopped in tearDown; a test may stop it early to leave the
     * camera unreachable.
     */
    private CameraStandIn mCamera;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted first, since the tests write and read files under the folder
        // FileUtils is set to below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mCamera = CameraStandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        // The camera host goes both into the preference key and onto the shared controller, so
        // either source the activity reads points at the server started above.
        app.getSharedPreferences("refer.key.eagle.share", Context.MODE_PRIVATE).edit()
                .putString("refer.key.camera.ip", "127.0.0.1").commit();
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        FileUtils.setStorageFolder("Zcamera", true);
        // These lists are process-wide and outlive a test; left filled, openFromGrid would append
        // a second listing and positions would point at stale items.
        MediaList.getImageList().clear();
        MediaList.getRawList().clear();
        MainStatus.getSharedMainStatus().getDownloadedList().clear();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    /** As ImageGridFragment opens a tapped image or raw cell of the list the grid shows. */
    private DetailedImageActivity2 openFromGrid(int type, int position) {
        // Fetches the camera's 100MEDIA listing and appends it to the list the activity reads by
        // position; type 4 selects the raw list, any other value the image list.
        MediaList.getMediaList(type == 4 ? MediaList.TYPE_RAW : MediaList.TYPE_IMAGE)
                .addAll(ServerUriUtil.loadEagleFileList("100MEDIA", type));
        CameraMediaItem item = (type == 4 ? MediaList.getRawList() : MediaList.getImageList()).get(position);
        // The intent carries the item's DCIM request URL as data plus position, slot 0 and
        // mediaType, so the position must index the same list filled above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailedImageActivity2.class)
                .setData(Uri.parse(ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR, 0,
                        item.getFolderName(), item.getFileName(), false)))
                .putExtra("position", position).putExtra("slot", 0)
                .putExtra("mediaType", type == 4 ? "raw" : "image");
        return Robolectric.buildActivity(DetailedImageActivity2.class, intent).setup().get();
    }

    /** As DownloadActivity opens a finished image: a downloaded copy of a camera file. */
    private DetailedImageActivity2 openDownloaded(String savedName, int width) throws Exception {
        // The picture is width by three quarters of width, so 320 gives 320 x 240, filled blue and
        // saved as JPEG at quality 90 into the 100MEDIA folder under storage.
        Bitmap b = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(
                new File(FileUtils.ensureFolder("100MEDIA", true), savedName))) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The item pairs the camera's EYED0001.JPG with the saved name and is marked done, so
        // prepareLocalImageListByPos can build the local list from the downloaded list; the
        // position extra is then read from that list rather than fixed.
        DownloadItem item = new DownloadItem();
        item.mMediaItem = new CameraMediaItem("100MEDIA", "EYED0001.JPG");
        item.mDone = true;
        item.mSavedFileName = savedName;
        MainStatus status = MainStatus.getSharedMainStatus();
        status.getDownloadedList().add(item);
        status.prepareLocalImageListByPos(0);
        // "from" set to "local" leads to the phone copy while the data still names the camera
        // file, so only the width shows which source was used.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailedImageActivity2.class)
                .putExtra("from", "local").putExtra("position", status.getLocalImageListPos())
                .setData(Uri.parse(ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR, 0,
                        "100MEDIA", "EYED0001.JPG", false)));
        return Robolectric.buildActivity(DetailedImageActivity2.class, intent).setup().get();
    }

    /** The page on screen: the one fragment the pager resumes. */
    private static View page(DetailedImageActivity2 a) {
        // Takes the first resumed fragment's view; with none resumed the AssertionError fails the
        // test instead of returning null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) return f.getView();
        }
        throw new AssertionError("no page");
    }

    /** Waits for the page to show a picture that wide. */
    private static Bitmap shown(DetailedImageActivity2 a, int width) {
        // A one-element array carries the bitmap out of the lambda, which can't assign a local.
        // page() is looked up on every poll, so a page that replaces the shown one after a delete
        // is followed. A drawable that isn't a BitmapDrawable, or a bitmap of another width, keeps
        // the wait going.
        Bitmap[] shown = {null};
        ImageEditorTest.idleUntil(() -> {
            Drawable d = ((ImageView) page(a).findViewById(R.id.detailed_imageview)).getDrawable();
            shown[0] = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            return shown[0] != null && shown[0].getWidth() == width;
        });
        return shown[0];
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static byte[] cameraFile(String name) throws Exception {
        // Reads the file's whole body from the server's DCIM/100MEDIA path, giving the bytes a
        // saved copy must equal.
        try (InputStream in = new URL("http://127.0.0.1:8080/DCIM/100MEDIA/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void cameraImageShowsItsExifOnTap() throws Exception {
        mCamera.changeSetting("ev", "-3");   // a still taken a third of a stop under
        // The still request adds a third image to the camera, which position 2 opens below; its
        // title is expected as EYED0004.JPG.
        new URL("http://127.0.0.1:8080/ctrl/still?action=single").openStream().close();
        DetailedImageActivity2 a = openFromGrid(1, 2);
        shown(a, 640);
        View page = page(a);
        View exif = page.findViewById(R.id.detailed_exif_info_container);
        // Three idle seconds let the viewer's auto-hide run, so the panel and the action bar are
        // hidden before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, exif.getVisibility());
        assertFalse(a.getActionBar().isShowing());

        View image = page.findViewById(R.id.detailed_imageview);
        // A down and an up at the same point 50 ms apart make one tap; the 500 ms idle lets posted
        // work show the bar and the EXIF panel.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.getActionBar().isShowing());
        assertEquals("EYED0004.JPG", a.getActionBar().getTitle());
        assertEquals(View.VISIBLE, exif.getVisibility());
        // The values come from the still's EXIF; the ev setting of -3 shows as -0.3.
        assertEquals("640 x 480", text(page, R.id.exif_size));
        assertEquals("F2.8", text(page, R.id.exif_aperture_anchor));
        assertEquals("1/50", text(page, R.id.exif_shutter_speed));
        assertEquals("400", text(page, R.id.exif_iso));
        assertEquals("-0.3", text(page, R.id.exif_ev));
        // the panel and the bar hide again a while after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, exif.getVisibility());
        assertFalse(a.getActionBar().isShowing());
    }

    @Test
    public void rawFileShowsItsEmbeddedPreview() {
        // captureRaw gives the camera a raw file, opened as position 0 of the raw list; a 640-wide
        // picture with no toast at all means its preview was shown and no error was reported.
        mCamera.captureRaw();
        DetailedImageActivity2 a = openFromGrid(4, 0);
        shown(a, 640);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedFileShowsFromThePhone() throws Exception {
        mCamera.stop();
        // the camera is off and its copy is 640 wide: the 320 one is the phone's
        shown(openDownloaded("EYED0001_101500.JPG", 320), 320);
    }

    @Test
    public void saveCopiesTheCameraFileToThePhone() throws Exception {
        DetailedImageActivity2 a = openFromGrid(1, 0);
        shown(a, 640);
        assertTrue(shadowOf(a).clickMenuItem(R.id.save));
        MainStatus status = MainStatus.getSharedMainStatus();
        // Saving runs asynchronously, so the test waits for the downloaded list to reach one entry
        // before checking it.
        ImageEditorTest.idleUntil(() -> status.getDownloadedList().size() == 1);
        DownloadItem saved = status.getDownloadedList().get(0);
        assertEquals("EYED0001.JPG", saved.mMediaItem.getFileName());
        // The saved name is the camera name with an underscore and six digits before .JPG, and its
        // bytes must equal the camera's file exactly.
        assertTrue(saved.mSavedFileName, saved.mSavedFileName.matches("EYED0001_\\d{6}\\.JPG"));
        File file = new File(FileUtils.buildAbsolutePath("", saved.mSavedFileName, true));
        assertArrayEquals(cameraFile("EYED0001.JPG"), java.nio.file.Files.readAllBytes(file.toPath()));
        // saving again is only confirmed
        assertTrue(shadowOf(a).clickMenuItem(R.id.save));
        // The wait is on the done toast rather than on the list, since a repeated save leaves the
        // list at one entry.
        ImageEditorTest.idleUntil(() -> a.getString(R.string.gallery_msg_save_file_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, status.getDownloadedList().size());
    }

    @Test
    public void deleteRemovesTheFileFromTheCamera() {
        // The camera holds two images here, so the first delete drops the list to one.
        DetailedImageActivity2 a = openFromGrid(1, 0);
        shown(a, 640);
        assertTrue(shadowOf(a).clickMenuItem(R.id.delete));
        // Delete asks first; the latest dialog's positive button confirms, and the file must leave
        // both the camera listing and the media list while the viewer stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImageEditorTest.idleUntil(() -> MediaList.getImageList().size() == 1);
        assertFalse(mCamera.listFiles().contains("/DCIM/100MEDIA/EYED0001.JPG"));
        assertFalse(a.isFinishing());
        // the next image takes the page; deleting the last one closes the viewer
        shown(a, 640);
        assertTrue(shadowOf(a).clickMenuItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the last image goes the activity finishes, so the wait ends on isFinishing and the
        // media list is empty.
        ImageEditorTest.idleUntil(a::isFinishing);
        assertFalse(mCamera.listFiles().contains("/DCIM/100MEDIA/EYED0002.JPG"));
        assertTrue(MediaList.getImageList().isEmpty());
    }

    @Test
    public void editOpensTheEditorOnTheDownloadedFileWhenEditModeIsOn() throws Exception {
        EagleSharedReference prefs = EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication());
        // Edit mode starts off, so the edit item is hidden in the first menu.
        prefs.setAppSharePreference(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE, false);
        DetailedImageActivity2 a = openDownloaded("EYED0001_101500.JPG", 320);
        shown(a, 320);
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.edit).isVisible());
        // the setting is read again each time the menu is made
        prefs.setAppSharePreference(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE, true);
        // invalidateOptionsMenu plus a main-looper idle rebuilds the menu, so the changed
        // preference is read.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.edit).isVisible());
        assertTrue(shadowOf(a).clickMenuItem(R.id.edit));
        // Edit starts IEMainImageActivity with the saved copy's absolute path under
        // "local.image.file.path", built with an empty folder name.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(IEMainImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FileUtils.buildAbsolutePath("", "EYED0001_101500.JPG", true),
                started.getStringExtra("local.image.file.path"));
    }
}
