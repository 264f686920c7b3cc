/*
 * Drives GalleryActivity and its ImageGridFragment under Robolectric against CameraStandIn, in
 * still and video camera modes. setUp waits for one controller getInfo answer and grants
 * HomeActivity's permissions before any grid opens, then empties the image, video and raw lists.
 * Tests open the grid with open(), wait with shows() until the cells and thumbnails are in place,
 * press cells with touch() and drive the selection action mode through reflection. Several helpers
 * are package-visible; DownloadListTest reads row texts through texts().
 */
package com.nordevik.eserials.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nordevik.eserials.ImageEditorTest;
import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import standin.CameraStandIn;

/** The camera gallery grid, opened as HomeActivity opens it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryGridTest {
    private CameraStandIn mCamera;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        mCamera = CameraStandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("refer.key.eagle.share", Context.MODE_PRIVATE).edit()
                .putString("refer.key.camera.ip", "127.0.0.1").commit();
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        // getInfo answers asynchronously; its callback sets the flag whatever the outcome, and the
        // wait holds setup until that answer comes back.
        boolean[] info = {false};
        CameraController.getSharedCameraController().getInfo((reason, status, result) -> info[0] = true);
        ImageEditorTest.idleUntil(() -> info[0]);
        // Grants the permissions HomeActivity.getCurrentPerms lists, before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.nordevik.eserials.HomeActivity.getCurrentPerms());
        FileUtils.setStorageFolder("Zcamera", true);
        // All three lists outlive a test, so each is emptied before the grid fills it again.
        for (int t : new int[]{MediaList.TYPE_IMAGE, MediaList.TYPE_VIDEO, MediaList.TYPE_RAW}) MediaList.getMediaList(t).clear();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    static GalleryActivity open(int mode) {
        // The mode extra picks the tab chosen first; visible() lays the grid out so cells exist as
        // children, and the 500 ms idle lets the first load start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra(GalleryActivity.INTENT_KEY_CAMERA_MODE, mode);
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return a;
    }

    static GridView grid(GalleryActivity a) {
        return a.findViewById(R.id.gridview);
    }

    /** Waits until the grid shows n cells, each with its thumbnail. */
    static void shows(GalleryActivity a, int n) {
        // Passes only when the adapter count and the laid-out child count both equal n and every
        // ThumbnailView reports its thumbnail loaded; the child count matches only when all n
        // cells are on screen.
        ImageEditorTest.idleUntil(() -> {
            GridView g = grid(a);
            if (g.getAdapter().getCount() != n || g.getChildCount() != n) return false;
            for (int i = 0; i < n; i++) {
                if (!((ThumbnailView) g.getChildAt(i)).isLoaded()) return false;
            }
            return true;
        });
    }

    static void touch(View cell, long holdMs) {
        // Takes the cell's centre in screen coordinates and turns it into grid-local ones by
        // subtracting the grid's screen position, since events go to the grid. The main looper
        // idles for holdMs between down and up, so 50 ms acts as a tap and 700 ms lets the grid's
        // long press fire before the up.
        int[] xy = new int[2];
        cell.getLocationOnScreen(xy);
        float x = xy[0] + cell.getWidth() / 2f, y = xy[1] + cell.getHeight() / 2f;
        GridView g = (GridView) cell.getParent();
        int[] gxy = new int[2];
        g.getLocationOnScreen(gxy);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - gxy[0], y - gxy[1], 0);
        down.setLocation(x - gxy[0], y - gxy[1]);
        g.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x - gxy[0], y - gxy[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsListTheCameraFiles() {
        GalleryActivity a = open(GalleryActivity.INTENT_VALUE_CAMERA_MODE_STILL);
        ActionBar bar = a.getActionBar();
        // Still mode starts on the image tab, which lists the camera's two images.
        assertEquals(a.getString(R.string.gallery_tag_title_image), bar.getSelectedTab().getText());
        shows(a, 2);
        // the video tab: each cell tells its resolution and duration
        bar.selectTab(bar.getTabAt(0));
        shows(a, 1);
        ImageEditorTest.idleUntil(() -> texts(grid(a).getChildAt(0)).contains("00:"));
        // the raw tab on a camera without raw files shows the empty text
        bar.selectTab(bar.getTabAt(2));
        ImageEditorTest.idleUntil(() -> a.findViewById(R.id.noImageMediaView).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.gallery_no_media_indicator_no_raw_files),
                ((TextView) a.findViewById(R.id.noImageMediaView)).getText().toString());
        // opened in video mode, the video tab is chosen
        assertEquals(a.getString(R.string.gallery_tag_title_video),
                open(GalleryActivity.INTENT_VALUE_CAMERA_MODE_VIDEO).getActionBar().getSelectedTab().getText());
    }

    @Test
    public void tapOpensAnImageOrOffersAVideo() {
        GalleryActivity a = open(GalleryActivity.INTENT_VALUE_CAMERA_MODE_STILL);
        shows(a, 2);
        // Tapping the second image starts the detail viewer with position 1, mediaType image and
        // the file's name as the last segment of the data URI.
        touch(grid(a).getChildAt(1), 50);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailedImageActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("position", -1));
        assertEquals("image", detail.getStringExtra("mediaType"));
        assertEquals(((com.nordevik.eserials.controller.CameraMediaItem) grid(a).getAdapter().getItem(1)).getFileName(),
                detail.getData().getLastPathSegment());

        a.getActionBar().selectTab(a.getActionBar().getTabAt(0));
        shows(a, 1);
        touch(grid(a).getChildAt(0), 50);
        // Tapping the movie offers a choice: the negative button plays it in MoviePlayerActivity
        // from its DCIM path, and the positive one queues it on MainStatus and opens
        // DownloadActivity.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/DCIM/100MEDIA/EYED0003.MOV", play.getData().getPath());
        touch(grid(a).getChildAt(0), 50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("EYED0003.MOV", MainStatus.getSharedMainStatus().getMediaItemToBeDownload().get(0).getFileName());
    }

    private static android.view.ActionMode actionMode(GalleryActivity a) throws Exception {
        // mActionMode is private to ImageGridFragment, so reflection reads it from the first
        // fragment; it is null until a long press starts selection.
        java.lang.reflect.Field f = ImageGridFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (android.view.ActionMode) f.get(a.getSupportFragmentManager().getFragments().get(0));
    }

    private static void action(GalleryActivity a, int id) throws Exception {
        android.view.ActionMode mode = actionMode(a);
        // Runs the action-mode menu item as if tapped, then idles so its posted work runs.
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressSelectsToSaveSelectAllOrDelete() throws Exception {
        GalleryActivity a = open(GalleryActivity.INTENT_VALUE_CAMERA_MODE_STILL);
        shows(a, 2);
        // A 700 ms hold selects the first cell only and starts the action mode titled with a count
        // of one; save then hands that file to DownloadActivity.
        touch(grid(a).getChildAt(0), 700);
        assertNotNull(actionMode(a));
        assertTrue(((ThumbnailView) grid(a).getChildAt(0)).isChecked());
        assertFalse(((ThumbnailView) grid(a).getChildAt(1)).isChecked());
        assertEquals(String.format(a.getString(R.string.gallery_selected_n_file), 1), actionMode(a).getTitle());
        String first = ((com.nordevik.eserials.controller.CameraMediaItem) grid(a).getAdapter().getItem(0)).getFileName();
        action(a, R.id.save);
        assertEquals(DownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(first, MainStatus.getSharedMainStatus().getMediaItemToBeDownload().get(0).getFileName());

        // A second long press starts selection again, select raises the title's count to 2, and a
        // confirmed delete removes every JPG from the camera and leaves the empty text showing.
        touch(grid(a).getChildAt(1), 700);
        action(a, R.id.select);
        assertEquals(String.format(a.getString(R.string.gallery_selected_n_file), 2), actionMode(a).getTitle());
        action(a, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImageEditorTest.idleUntil(() -> !mCamera.listFiles().toString().contains(".JPG"));
        ImageEditorTest.idleUntil(() -> a.findViewById(R.id.noImageMediaView).getVisibility() == View.VISIBLE);
        assertEquals(0, grid(a).getAdapter().getCount());
    }

    private static void shoot(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each request to the control endpoint takes one still; the stream is opened and
            // closed only to send it.
            new java.net.URL("http://127.0.0.1:8080/ctrl/still?action=single").openStream().close();
        }
    }

    @Test
    public void scrollingToTheEndLoadsWhatTheCameraAdded() throws Exception {
        // 28 new stills plus the two already there make 30 cells, more than fit, so the last one
        // is off screen.
        shoot(28);
        GalleryActivity a = open(GalleryActivity.INTENT_VALUE_CAMERA_MODE_STILL);
        ImageEditorTest.idleUntil(() -> grid(a).getAdapter().getCount() == 30);
        assertTrue(grid(a).getLastVisiblePosition() < 29);
        // A still taken after the first load does not appear on its own, even after a second; only
        // scrolling to the last position makes the grid load again and reach 31.
        shoot(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30, grid(a).getAdapter().getCount());
        grid(a).setSelection(29);
        ImageEditorTest.idleUntil(() -> grid(a).getAdapter().getCount() == 31);
    }

    static String texts(View v) {
        // Walks the view tree depth first, appending each visible TextView's text followed by '|';
        // visibility is checked on the TextView itself, not on its parents.
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
