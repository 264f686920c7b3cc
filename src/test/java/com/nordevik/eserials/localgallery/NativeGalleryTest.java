/*
 * Runs NativeGalleryActivity against a content provider registered for the media store authority,
 * with JPEG files written under external storage and their rows inserted by media(). Native
 * graphics mode makes bitmap encoding and decoding real, so a thumbnail's centre pixel can be
 * compared with the colour the file was written in. Views are found by walking the activity's
 * content tree and keeping only those shown, so lookups follow whichever level, album list, photo
 * grid or detail pager, is on screen. The file's own idleUntil steps the main looper in 20 ms
 * slices for up to 5 s, and drain() waits for the app's background work by queueing an empty
 * AsyncTask and waiting for its result.
 */
package com.nordevik.eserials.localgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.IEMainImageActivity;
import com.nordevik.eserials.R;
import com.nordevik.eserials.gallery.MoviePlayerActivity;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaStoreStandIn;

/** The local gallery, as HomeActivity opens it, over media the test puts into the media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeGalleryTest {
    /**
     * Set by open(); stays null in tests that never open the gallery, which tearDown checks.
     */
    private ActivityController<NativeGalleryActivity> mController;
    /**
     * Root of the activity's content, where every view search starts.
     */
    private View mGallery;
    /**
     * Minute for the next dated file, raised after each use so no two share a DATE_TAKEN: in
     * someMedia EYED0001 gets 12:00, EYED0002 12:01, EYED0003 12:02 and so on.
     */
    private int mMinute;

    @Before
    public void setUp() {
        // Registers the provider under the media store authority, so the app's queries and the
        // inserts below reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Mounted by default; the last test switches it off before opening.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as HomeActivity does at start: the default storage root (the detail cache goes there)
        FileUtils.setStorageFolder("Zcamera", true);
    }

    @After
    public void tearDown() {
        if (mController != null) mController.destroy();
    }

    /** Writes a photo or video and its media store row (day 0 leaves DATE_TAKEN out). */
    private void media(String path, int day) throws Exception {
        // Paths are relative to the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates the album folder, such as DCIM/Camera, when needed.
        file.getParentFile().mkdirs();
        boolean video = path.endsWith(".MP4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // The colour is the path's hash with the alpha byte forced to 0xFF, so each file gets
            // an opaque colour the thumbnail check can recompute from the path.
            b.eraseColor(0xFF000000 | path.hashCode());
            // JPEG bytes even for .MP4 names; only the table the row goes into marks a file as
            // video.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        // GregorianCalendar months start at 0, so month 2 is March 2024, the "2024/03" the headers
        // show.
        if (day > 0) row.put(MediaStore.MediaColumns.DATE_TAKEN, new GregorianCalendar(2024, 2, day, 12, mMinute++).getTimeInMillis());
        // .MP4 rows go to the video table, all others to the images table.
        RuntimeEnvironment.getApplication().getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Albums Camera (EYED0003 of the 7th, EYED0002 and 0001 of the 5th) and Zcamera (EYED0004, a video). */
    private void someMedia() throws Exception {
        media("DCIM/Camera/EYED0001.JPG", 5);
        media("DCIM/Camera/EYED0002.JPG", 5);
        media("DCIM/Camera/EYED0003.JPG", 7);
        media("DCIM/Zcamera/Z0001.MP4", 6);
        media("Zcamera/EYED0004.JPG", 6);
        // The tests' counts leave these last two out: the album list shows five cells and "1 Video
        // 、4 Photos".
        media("DCIM/Camera/IMG_0005.JPG", 5);
        media("Movies/clip.MP4", 5);
    }

    private static void idleUntil(BooleanSupplier done) {
        // Polls for at most 5 s of real time.
        long end = System.currentTimeMillis() + 5000;
        do {
            // Each round runs the main looper 20 ms ahead and then checks; the 10 ms sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Fails the calling test; with a condition that is already true, one 20 ms step runs and
        // it returns.
        throw new AssertionError("timed out");
    }

    /** Waits for the app's background tasks queued so far (the scans, a delete) to report. */
    private static void drain() {
        // An array so the anonymous task's callback can set the flag.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        // Returns once the empty task's onPostExecute has run on the main looper.
        idleUntil(() -> done[0]);
    }

    private void open() {
        mController = Robolectric.buildActivity(NativeGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeGalleryActivity.class)).setup();
        // The gallery root is the first child of android.R.id.content.
        mGallery = ((ViewGroup) mController.get().findViewById(android.R.id.content)).getChildAt(0);
        // Lets the background loading report before looking for a grid.
        drain();
        // Either no grid is shown (album list or empty state) or the grid has laid out rows.
        idleUntil(() -> find(RecyclerView.class) == null || find(RecyclerView.class).getChildCount() > 0);
    }

    private static List<View> all(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        // isShown also checks the ancestors, so views under a hidden level are dropped even though
        // the walk still visits them.
        if (type.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(Class<T> type) {
        List<View> found = all(mGallery, type);
        // The first shown match in depth-first order, or null.
        return found.isEmpty() ? null : (T) found.get(0);
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View t : all(mGallery, TextView.class)) out.add(((TextView) t).getText().toString());
        return out;
    }

    private void tapText(String text) {
        idleUntil(() -> texts().contains(text));
        // Every shown TextView with exactly this text is clicked, not just the first.
        for (View t : all(mGallery, TextView.class)) if (text.contentEquals(((TextView) t).getText())) t.performClick();
        // One looper step so the click takes effect.
        idleUntil(() -> true);
    }

    /** Taps the top bar's item in the slot with this tag. */
    private void bar(int tag) {
        CustomTopBarView bar = find(CustomTopBarView.class);
        // Clicks each child whose tag equals the given slot constant.
        for (int i = 0; i < bar.getChildCount(); i++) if ((Integer) bar.getChildAt(i).getTag() == tag) bar.getChildAt(i).performClick();
        idleUntil(() -> true);
    }

    private void back() {
        // Only the key-down event is sent; the tests rely on it alone to step back.
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> true);
    }

    /** The album list's thumbnail cells, in order. */
    private List<View> cells() {
        List<View> out = new ArrayList<>();
        // Cells of every shown grid in turn: with someMedia, Camera's three, then Zcamera's two.
        for (View grid : all(mGallery, GridView.class)) {
            for (int i = 0; i < ((GridView) grid).getChildCount(); i++) out.add(((GridView) grid).getChildAt(i));
        }
        return out;
    }

    /** Camera's photo grid, opened by the album's title. */
    private RecyclerView photos() {
        tapText("Camera");
        // Five rows for Camera: its three photos and two day headers.
        idleUntil(() -> find(CustomPhotoGalleryView.class) != null && find(RecyclerView.class).getChildCount() == 5);
        return find(RecyclerView.class);
    }

    private static View thumb(RecyclerView grid, int position) {
        // The position counts header rows too, so with someMedia 1 is EYED0003, 3 is EYED0002 and
        // 4 is EYED0001.
        return grid.getChildAt(position).findViewById(R.id.thumbnailIv);
    }

    private NativeDetailViewPager detail() {
        // Ready when the detail pager is shown and holds a page.
        idleUntil(() -> find(NativeDetailViewPager.class) != null && find(ViewPager.class).getChildCount() > 0);
        return find(NativeDetailViewPager.class);
    }

    /** Long-presses the first view into select mode and taps each. */
    private void select(View... views) {
        // The long press starts select mode; then every view, the first included, is tapped, which
        // for a single cell reads "1 item selected".
        views[0].performLongClick();
        idleUntil(() -> texts().contains("Tap to select"));
        for (View v : views) v.performClick();
        idleUntil(() -> true);
    }

    private void bottomBar(int item) {
        // Child 0 shares and child 1 deletes, as the tests use them.
        find(CustomBottomBar.class).getChildAt(item).performClick();
        idleUntil(() -> true);
    }

    private static int rows(Uri table) {
        // Counts all rows of the table; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void albumsShowTheirFirstThumbnailsAndCounts() throws Exception {
        someMedia();
        open();
        // Two albums, and one count line for both of them.
        assertTrue(texts().containsAll(List.of("Local Album", "Camera", "Zcamera", "1 Video 、4 Photos")));
        // Waits until each of the five cells holds a decoded bitmap.
        idleUntil(() -> cells().size() == 5 && cells().stream().allMatch(c ->
                ((ImageView) c.findViewById(R.id.partGridIv)).getDrawable() instanceof BitmapDrawable));
        Bitmap first = ((BitmapDrawable) ((ImageView) cells().get(0).findViewById(R.id.partGridIv)).getDrawable()).getBitmap();
        // Cell 0 must be EYED0003, Camera's newest photo; its colour is recomputed from the same
        // path hash media() used.
        int want = "DCIM/Camera/EYED0003.JPG".hashCode(), got = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        // JPEG at quality 90 shifts colours slightly, so the summed red, green and blue difference
        // only has to stay under 30.
        assertTrue(Math.abs(Color.red(want) - Color.red(got)) + Math.abs(Color.green(want) - Color.green(got))
                + Math.abs(Color.blue(want) - Color.blue(got)) < 30);
        // Cell 4, the video, shows its video badge.
        assertTrue(cells().get(4).findViewById(R.id.thumbnailVideoContainer).isShown());
    }

    @Test
    public void emptyStoreShowsTheEmptyState() {
        // Nothing was inserted, so the empty-state text shows.
        open();
        assertTrue(texts().contains("No photos、videos"));
    }

    @Test
    public void albumOpensItsPhotoGridWithDateHeaders() throws Exception {
        someMedia();
        open();
        RecyclerView grid = photos();
        // newest first, one header a day: the 7th, a photo, the 5th, two photos
        assertEquals("07", ((TextView) grid.getChildAt(0).findViewById(R.id.dayTv)).getText());
        assertEquals("2024/03", ((TextView) grid.getChildAt(0).findViewById(R.id.dateTv)).getText());
        assertNotNull(thumb(grid, 1));
        // Row 2 is the header of the 5th, after the 7th's header and its photo.
        assertEquals("05", ((TextView) grid.getChildAt(2).findViewById(R.id.dayTv)).getText());
    }

    @Test
    public void anotherAlbumSetOnThePhotoGridShowsItsOwnPhotos() throws Exception {
        someMedia();
        open();
        photos();
        // A hand-built album with one photo dated 6 March 2024 12:00, given as a millisecond
        // string.
        Album other = new Album("Other", "other");
        String time = String.valueOf(new GregorianCalendar(2024, 2, 6, 12, 0).getTimeInMillis());
        other.photos = new ArrayList<>(List.of(new ThumbnailItem(
                new File(Environment.getExternalStorageDirectory(), "Zcamera/EYED0004.JPG").getPath(), time, "other", "4")));
        // Replaces the album of the grid already showing.
        find(CustomPhotoGalleryView.class).setAlbum(other);
        // the 6th's header and its one photo, under the new title
        idleUntil(() -> texts().contains("Other") && find(RecyclerView.class).getChildCount() == 2);
        assertEquals("06", ((TextView) find(RecyclerView.class).getChildAt(0).findViewById(R.id.dayTv)).getText());
    }

    @Test
    public void thumbnailOpensTheFullScreenPager() throws Exception {
        someMedia();
        open();
        // Row 4 is EYED0001, Camera's oldest: on the 5th at minute 0, below EYED0002 at minute 1.
        thumb(photos(), 4).performClick();
        NativeDetailViewPager pager = detail();
        ViewPager vp = find(ViewPager.class);
        // The pager holds Camera's three photos, newest first, so page 0 is EYED0003.
        assertEquals(3, vp.getAdapter().getCount());
        assertTrue(pager.getCurrentThumbnail().path.endsWith("EYED0001.JPG"));
        vp.setCurrentItem(0);
        idleUntil(() -> pager.getCurrentThumbnail().path.endsWith("EYED0003.JPG"));
        // its top bar hides after 5 s and a tap brings it back
        assertTrue(pager.getActionBar().show());
        // Five seconds pass on the main looper with no touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(pager.getActionBar().show());
        // A down and an up at the same point, 5 ms apart, form a tap.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        SystemClock.sleep(5);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(pager.getActionBar().show());
    }

    @Test
    public void longPressSelectsAndSelectAllToggles() throws Exception {
        someMedia();
        open();
        select(cells().get(0));
        assertTrue(texts().contains("1 item selected"));
        // The top bar's right-one slot selects all five cells; pressed again it clears them.
        bar(CustomTopBarView.TAG_VIEW_RIGHT_ONE);
        assertTrue(texts().containsAll(List.of("5 items selected", "Deselect all")));
        bar(CustomTopBarView.TAG_VIEW_RIGHT_ONE);
        assertTrue(texts().containsAll(List.of("Tap to select", "Select all")));
        // Back leaves select mode for the plain album list without finishing the activity.
        back();
        assertTrue(texts().contains("Local Album"));
        assertFalse(mController.get().isFinishing());
    }

    @Test
    public void shareSendsOneOrSeveralFiles() throws Exception {
        someMedia();
        open();
        select(cells().get(0));
        bottomBar(0);
        // The started intent wraps the share intent in EXTRA_INTENT; cell 0 is EYED0003.
        Intent send = shadowOf(mController.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("EYED0003.JPG"));
        cells().get(4).performClick();
        bottomBar(0);
        send = shadowOf(mController.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        List<Uri> sent = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, sent.size());
        // file URIs a receiver can open, as the single share sends
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Zcamera/Z0001.MP4")), sent.get(1));
    }

    @Test
    public void deleteRemovesTheSelectedRowsAndFiles() throws Exception {
        someMedia();
        open();
        RecyclerView grid = photos();
        // Selects EYED0002 and EYED0001, the two photos of the 5th.
        select(thumb(grid, 3), thumb(grid, 4));
        bottomBar(1);
        // The confirm row names the count, "Delete 2 pictures".
        tapText("Delete 2 pictures");
        drain();
        // The grid keeps only the 7th's header and EYED0003, two rows.
        idleUntil(() -> grid.getChildCount() == 2);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/EYED0001.JPG").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/EYED0002.JPG").exists());
        // Five image rows at first (EYED0001 to 0004 and IMG_0005), minus two, leaves three.
        assertEquals(3, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        back();
        back();
        // The album list's count drops to two photos.
        assertTrue(texts().contains("1 Video 、2 Photos"));
    }

    @Test
    public void detailOpensThePhotoEditorAndTheVideoPlayer() throws Exception {
        someMedia();
        // With this preference on, the detail bar's right-three slot opens the photo editor.
        EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication())
                .setAppSharePreference(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE, true);
        open();
        // Cell 3 is EYED0004 in Zcamera, whose pager also holds the video.
        cells().get(3).performClick();
        NativeDetailViewPager pager = detail();
        bar(CustomTopBarView.TAG_VIEW_RIGHT_THREE);
        Intent edit = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(IEMainImageActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getStringExtra("local.image.file.path").endsWith("Zcamera/EYED0004.JPG"));
        ViewPager vp = find(ViewPager.class);
        // Page 1 is Z0001.MP4.
        vp.setCurrentItem(1);
        idleUntil(() -> pager.getCurrentThumbnail().path.endsWith(".MP4"));
        ((ViewGroup) vp.findViewById(1)).getChildAt(1).performClick();
        Intent play = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the file path as its data and the MP4 type.
        assertEquals(pager.getCurrentThumbnail().path, play.getData().toString());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void backStepsUpALevel() throws Exception {
        someMedia();
        open();
        // Row 1 is EYED0003.
        thumb(photos(), 1).performClick();
        detail();
        // Each back climbs one level: pager, photo grid, album list, then the activity finishes.
        back();
        assertNotNull(find(CustomPhotoGalleryView.class));
        back();
        assertNotNull(find(CustomAlbumsGalleryView.class));
        assertFalse(mController.get().isFinishing());
        back();
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void deletingFromTheAlbumsKeepsTheirCountsAndShowsProgress() throws Exception {
        someMedia();
        open();
        select(cells().get(0));
        bottomBar(1);
        // Deletes cell 0, EYED0003, alone.
        tapText("Delete 1 pictures");
        drain();
        // Camera drops to two photos, leaving four cells.
        idleUntil(() -> cells().size() == 4);
        assertTrue(texts().contains("1 Video 、3 Photos"));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog ended at "1/1" and has closed.
        assertEquals("1/1", ((TextView) progress.findViewById(R.id.deleteTv)).getText());
        assertFalse(progress.isShowing());
    }

    @Test
    public void detailDeletesTheShownPictureAfterConfirming() throws Exception {
        someMedia();
        open();
        // Row 1, EYED0003, the only photo of the 7th.
        thumb(photos(), 1).performClick();
        NativeDetailViewPager pager = detail();
        File shown = new File(pager.getCurrentThumbnail().path);
        // In the detail view the right-one slot deletes, after the dialog's positive button.
        bar(CustomTopBarView.TAG_VIEW_RIGHT_ONE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        // Three pages become two, and the pager moves off the deleted file.
        idleUntil(() -> find(ViewPager.class).getAdapter().getCount() == 2);
        assertFalse(shown.exists());
        assertFalse(pager.getCurrentThumbnail().path.equals(shown.getPath()));
        back();
        // Back in the grid: the 5th's header and its two photos; the 7th's header went with its
        // only photo.
        idleUntil(() -> find(RecyclerView.class).getChildCount() == 3);
    }

    @Test
    public void dateHeaderOpensOrSelectsItsDay() throws Exception {
        someMedia();
        open();
        // Tapping the 5th's header opens the pager with that day's two photos.
        photos().getChildAt(2).performClick();
        assertEquals(2, find(ViewPager.class).getAdapter().getCount());
        back();
        RecyclerView grid = photos();
        // EYED0003 plus the 5th's header, which selects both of its photos: three in all.
        select(thumb(grid, 1), grid.getChildAt(2));
        assertTrue(texts().contains("3 items selected"));
        // Tapping the selected header again deselects its day, leaving EYED0003.
        grid.getChildAt(2).performClick();
        idleUntil(() -> texts().contains("1 item selected"));
    }

    @Test
    public void aBigAlbumShowsSevenAndAMoreCellAndUndatedPictures() throws Exception {
        // Ten dated files, EYED011 to EYED0110 from the loop, and one undated.
        for (int i = 1; i <= 10; i++) media("DCIM/Camera/EYED01" + i + ".JPG", 5);
        media("DCIM/Camera/EYED0999.JPG", 0);
        open();
        // One album, capped at eight cells: seven thumbnails and a more cell.
        idleUntil(() -> cells().size() == 8);
        // The more cell shows the rest: 11 - 7 = 4.
        assertEquals("4", ((TextView) cells().get(7).findViewById(R.id.thumbnailCountTv)).getText());
        cells().get(0).performLongClick();
        bar(CustomTopBarView.TAG_VIEW_RIGHT_ONE);
        // Select all picks only the seven thumbnails shown.
        assertTrue(texts().contains("7 items selected"));
        back();
        cells().get(7).performClick();
        // all eleven, the undated one under a day of its own
        idleUntil(() -> find(CustomPhotoGalleryView.class) != null && find(RecyclerView.class).getAdapter().getItemCount() == 13);
    }

    @Test
    public void unmountedStorageShowsTheEmptyState() throws Exception {
        someMedia();
        // Unmounted before opening, so the stored media are not shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open();
        assertTrue(texts().contains("No photos、videos"));
    }
}
