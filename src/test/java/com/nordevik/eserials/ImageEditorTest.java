/*
 * Drives the photo editor under Robolectric with native graphics: each test writes a 160x120 red
 * JPEG with a blue 40x40 top-left corner and opens the home screen on it. Tools are reached by
 * clicking the edit icon, finding the menu item by its text in the popup, and building by hand the
 * activity from the intent the home asked for. Results are read from shared singletons,
 * CommonStatus for the current bitmaps and OperateHistoryUtil for records and step counts, not
 * from the tool screens. The home controller is paused before a tool or history screen is built
 * and must be resumed after it finishes. idleUntil polls the main looper because loading, applying
 * and saving are awaited rather than done within one click.
 */
package com.nordevik.eserials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordevik.custom.CustomIEMosaicsView;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The photo editor's jobs, from its home screen opened on a JPEG the test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    /**
     * Written in setUp under the app cache directory; every test opens it or a sibling path next
     * to it.
     */
    private File mJpeg;
    /**
     * Set by openHome; openTool and openHistory pause it and tests resume it, so openHome must run
     * before either.
     */
    private ActivityController<IEMainImageActivity> mHome;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The loopback camera address goes both into the preference file and into the shared
        // CameraController, so code reading either source gets the same value.
        app.getSharedPreferences("refer.key.eagle.share", Context.MODE_PRIVATE).edit()
                .putString("refer.key.camera.ip", "127.0.0.1").commit();
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        // As HomeActivity does at start: the default storage root.
        FileUtils.setStorageFolder("Zcamera", true);
        // The size lets the crop and rotate tests check exact results: untouched it stays 160x120,
        // a square crop gives 120x120, a quarter turn gives 120x160.
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.rgb(200, 40, 40));
        // a blue top left corner, to tell a turn or a flip
        canvas.clipRect(0, 0, 40, 40);
        // After the clip only the 40x40 top-left region turns blue, and a turned or flipped result
        // is judged by where that region lands.
        canvas.drawColor(Color.BLUE);
        mJpeg = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(mJpeg)) {
            // JPEG is lossy, so colours come back close to but not equal to what was drawn, which
            // is why blue() uses thresholds.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * Drains queued main-looper work, then checks the condition, sleeping 10 ms between tries for
     * up to 5 seconds of wall time; on timeout it throws AssertionError and fails the test.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Real sleeping, not just idling, gives work outside the main looper time to post its
            // results before the next drain.
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    private IEMainImageActivity openHome(String path) {
        // The home reads the image path from this extra; a path to a file that does not exist
        // leads to the toast-and-close case below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IEMainImageActivity.class)
                .putExtra("local.image.file.path", path);
        // setup() runs create, start, resume and visible, so the home is showing and has begun
        // loading when this returns.
        mHome = Robolectric.buildActivity(IEMainImageActivity.class, intent).setup();
        return mHome.get();
    }

    /**
     * Depth-first by child index, returning the first TextView whose text equals the string
     * exactly, or null; with duplicates the earliest wins.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the edit icon and the menu item, and starts the screen the home asked for. */
    private Activity openTool(String name) throws Exception {
        IEMainImageActivity home = mHome.get();
        home.findViewById(R.id.imageEditIconIv).performClick();
        // The popup's content is measured and laid out at a fixed 720x1280 here so its rows have
        // sizes and positions before they are searched and clicked.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View menuView = menu.getContentView();
        menuView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        menuView.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        View item = findText(menuView, name);
        assertNotNull(name, item);
        item.performClick();
        // The home only asks for the tool; the test builds it from the same intent after pausing
        // the home, as a real switch between screens would.
        Intent started = shadowOf(home).getNextStartedActivity();
        mHome.pause();
        ActivityController<? extends Activity> tool = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        // Focus is granted and the looper drained so work the tool posts on start or on focus has
        // run before the test touches its views.
        tool.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return tool.get();
    }

    /**
     * A down and, 50 ms later, an up at the same point in the view's own coordinates, sent
     * straight to dispatchTouchEvent so the view's touch handling decides what the tap does.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void drag(View v, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Four moves at quarter steps: from (100,300) to (300,300) they land at x 150, 200, 250
        // and 300, 20 ms apart, before the up at 100 ms.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Tool name in the edit menu, and what a person does there before applying. */
    private void change(String name, Activity tool) {
        // Tune image, Rotate, Selective, Glass sphere, Bulge and Lens blur have no case and fall
        // to the default drag.
        switch (name) {
            case "Watermark":
            case "Frames":
                View list = tool.findViewById(name.equals("Frames") ? R.id.frameListView : R.id.waterMarkListView);
                // Row 1 is tapped at its middle, reckoned from its left edge and half its height,
                // through the list's touch handling.
                View row = ((ViewGroup) list).getChildAt(1);
                tap(list, row.getLeft() + row.getWidth() / 2f, row.getHeight() / 2f);
                break;
            case "Mosaic":
                CustomIEMosaicsView mosaic = tool.findViewById(R.id.mosaicView);
                Bitmap painted = mosaic.getMosaicBitmap();
                // The centre pixel is kept and the drag repeated on each poll until that pixel
                // changes, so the test waits for the stroke to paint the centre rather than
                // trusting one drag.
                int centre = painted.getPixel(painted.getWidth() / 2, painted.getHeight() / 2);
                idleUntil(() -> {
                    drag(mosaic, mosaic.getWidth() / 2f, mosaic.getHeight() / 2f, mosaic.getWidth() / 2f + 20, mosaic.getHeight() / 2f);
                    return painted.getPixel(painted.getWidth() / 2, painted.getHeight() / 2) != centre;
                });
                break;
            case "Beauty":
                View seek = tool.findViewById(R.id.seekBar);
                // A tap at 70% of the bar's width, halfway down it, goes through its touch
                // handling to change the level.
                tap(seek, seek.getWidth() * 0.7f, seek.getHeight() / 2f);
                break;
            case "Vintage":
            case "Others":
            case "Skin beauty":
                ((ViewGroup) tool.findViewById(R.id.filterRcv)).getChildAt(1).findViewById(R.id.filter_root).performClick();
                break;
            // These apply with no change; the crop test relies on an untouched crop keeping the
            // whole picture.
            case "Crop":
            case "Black & white":
                break;
            default:
                // Drags the editScrollView 200 pixels to the right at y 300.
                drag(tool.findViewById(R.id.editScrollView), 100, 300, 300, 300);
        }
    }

    /**
     * Fifteen tools are applied in turn on one home; each must add one step, replace the result
     * bitmap, show that bitmap on the home and leave Save enabled.
     */
    @Test
    public void eachToolAppliesAsAHistoryStepShownOnTheHome() throws Exception {
        IEMainImageActivity home = openHome(mJpeg.getPath());
        // One record means the loaded picture is in the history; as the step count after tool i
        // must be i+1, that record counts as no step.
        idleUntil(() -> OperateHistoryUtil.getListRecords().size() == 1);
        String[] tools = {"Tune image", "Crop", "Rotate", "Selective", "Watermark", "Glass sphere", "Bulge", "Mosaic",
                "Beauty", "Lens blur", "Vintage", "Skin beauty", "Black & white", "Frames", "Others"};
        for (int i = 0; i < tools.length; i++) {
            // Taken from shared state before the tool opens, so assertNotSame proves applying put
            // a new bitmap there.
            Bitmap before = CommonStatus.getInstance().vHandlerResBp;
            Activity tool = openTool(tools[i]);
            change(tools[i], tool);
            tool.findViewById(R.id.applyModifyIv).performClick();
            // Apply finishes the tool; resuming the home afterwards lets it show the new shared
            // result.
            idleUntil(tool::isFinishing);
            mHome.resume();
            assertEquals(tools[i], i + 1, OperateHistoryUtil.getSteps());
            Bitmap result = CommonStatus.getInstance().vHandlerResBp;
            assertNotSame(tools[i], before, result);
            if (tools[i].equals("Frames") || tools[i].equals("Watermark")) {
                // the frame is laid over the picture's edge, the mark over its middle
                int x = tools[i].equals("Frames") ? 1 : result.getWidth() / 2;
                assertTrue(tools[i], result.getPixel(x, result.getHeight() / 2) != before.getPixel(x, before.getHeight() / 2));
            }
            // An identity check: the home's image view shows the very bitmap held in CommonStatus.
            assertTrue(tools[i], result == ((BitmapDrawable) ((ImageView) home.findViewById(R.id.srcIv)).getDrawable()).getBitmap());
            assertTrue(tools[i], home.findViewById(R.id.saveTv).isEnabled());
        }
    }

    /** Opens the editor, applies black & white (it always applies) and returns to the home. */
    private IEMainImageActivity homeWithSteps(int steps) throws Exception {
        IEMainImageActivity home = openHome(mJpeg.getPath());
        idleUntil(() -> OperateHistoryUtil.getListRecords().size() == 1);
        // Each pass adds one history step; with 0 the home is only loaded.
        for (int i = 0; i < steps; i++) {
            Activity bw = openTool("Black & white");
            bw.findViewById(R.id.applyModifyIv).performClick();
            idleUntil(bw::isFinishing);
            mHome.resume();
        }
        return home;
    }

    @Test
    public void cropUntouchedKeepsThePictureAndSquareCutsASquare() throws Exception {
        // the editor loads the 160x120 photo at full size
        homeWithSteps(0);
        // Both rounds run on one home: the untouched first crop keeps 160x120, then the square
        // option cuts it to the shorter side, 120x120.
        for (String want : new String[] {"160x120", "120x120"}) {
            Activity crop = openTool("Crop");
            if (want.equals("120x120")) crop.findViewById(R.id.cropSquareContainer).performClick();
            crop.findViewById(R.id.applyModifyIv).performClick();
            mHome.resume();
            Bitmap result = CommonStatus.getInstance().vHandlerResBp;
            assertEquals(want, result.getWidth() + "x" + result.getHeight());
        }
    }

    private static boolean blue(int color) {
        // The blue corner passes and the red body, with red 200, fails on red < 128.
        return Color.blue(color) > 128 && Color.red(color) < 128;
    }

    /** Opens Rotate, taps a bottom button, tilts if asked, applies and returns the result. */
    private Bitmap rotate(int button, boolean tilt) throws Exception {
        Activity rotate = openTool("Rotate");
        rotate.findViewById(button).performClick();
        // A tilt reuses change's default drag across the editScrollView.
        if (tilt) change("Rotate", rotate);
        rotate.findViewById(R.id.applyModifyIv).performClick();
        mHome.resume();
        return CommonStatus.getInstance().vHandlerResBp;
    }

    @Test
    public void rotateTurnsAndFlipsAsHistorySteps() throws Exception {
        homeWithSteps(0);
        // a quarter turn clockwise takes the blue corner to the top right
        Bitmap result = rotate(R.id.right2Iv, false);
        // A quarter turn swaps the sides; the corner then spans x 80 to 119, y 0 to 39, so
        // (100,10) lies inside it.
        assertEquals("120x160", result.getWidth() + "x" + result.getHeight());
        assertTrue(blue(result.getPixel(100, 10)));
        // a flip alone takes it to the top left, as a step Save can write
        result = rotate(R.id.left2Iv, false);
        // Mirroring the turned picture sideways brings the corner to x 0 to 39.
        assertTrue(blue(result.getPixel(10, 10)));
        // Each Rotate apply counts as one step, turn and flip alike.
        assertEquals(2, OperateHistoryUtil.getSteps());
        assertTrue(mHome.get().findViewById(R.id.saveTv).isEnabled());
        // a flip with a tilt keeps the tilt: the corner, back at the top right, slants up to the right
        result = rotate(R.id.left2Iv, true);
        // The third apply mirrors the corner back to x 80 to 119; (116,28) lies inside that square
        // but is no longer blue, showing the tilt was kept.
        assertTrue(blue(result.getPixel(90, 10)));
        assertFalse(blue(result.getPixel(116, 28)));
    }

    @Test
    public void aMissingFileShowsItsToastAndCloses() throws Exception {
        // The path sits beside the photo but was never written.
        IEMainImageActivity home = openHome(new File(mJpeg.getParent(), "gone.jpg").getPath());
        idleUntil(home::isFinishing);
        assertEquals(home.getString(R.string.image_edit_invalied_local_file), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the home's history icon and starts the history it asked for. */
    private ActivityController<IEHistoryActivity> openHistory() {
        // Same pattern as openTool: the history intent is built by hand after the home is paused.
        mHome.get().findViewById(R.id.historyIv).performClick();
        Intent started = shadowOf(mHome.get()).getNextStartedActivity();
        mHome.pause();
        ActivityController<IEHistoryActivity> history = Robolectric.buildActivity(IEHistoryActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return history;
    }

    @Test
    public void historyPreviewsReEditsAndGoesBackToAStep() throws Exception {
        homeWithSteps(2);
        // Record 0 is the loaded picture, so record 1 is the first applied step and two steps give
        // three rows.
        Bitmap step1 = OperateHistoryUtil.getListRecords().get(1).bitmap;
        ActivityController<IEHistoryActivity> history = openHistory();
        ListView list = history.get().findViewById(R.id.historyLv);
        assertEquals(3, list.getChildCount());
        // Rows run newest first: a tap previews step 1, a second tap offers to edit it again.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ImageView content = history.get().findViewById(R.id.contentIv);
        assertSame(step1, ((BitmapDrawable) content.getDrawable()).getBitmap());
        // A second click on the already previewed row opens the popup holding the re-edit and
        // delete buttons.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.reEditIv).performClick();
        Intent reEdit = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(IEFilterBlackWhiteActivity.class.getName(), reEdit.getComponent().getClassName());
        assertEquals(8368, reEdit.getIntExtra("image.edit.type.key", 0));
        // Re-editing makes the chosen step the shared source bitmap the edit screen works from.
        assertSame(step1, CommonStatus.getInstance().vHandlerSrcBp);
        history.get().findViewById(R.id.backIv).performClick();
        assertTrue(history.get().isFinishing());
        mHome.resume();
        // After leaving the history, the home shows step 1 as current.
        assertSame(step1, ((BitmapDrawable) ((ImageView) mHome.get().findViewById(R.id.srcIv)).getDrawable()).getBitmap());

        // a step deleted there stays deleted when the history opens again
        list = openHistory().get().findViewById(R.id.historyLv);
        // The same two clicks on row 1 open the popup again, this time for delete.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.deleteIv).performClick();
        mHome.resume();
        list = openHistory().get().findViewById(R.id.historyLv);
        // Two rows remain, and no record still holds step 1's bitmap.
        assertEquals(2, list.getChildCount());
        assertFalse(OperateHistoryUtil.getListRecords().stream().anyMatch(r -> r.bitmap == step1));
    }

    @Test
    public void saveWritesAScannedJpegUnderEdit() throws Exception {
        IEMainImageActivity home = homeWithSteps(1);
        // EDIT sits under the storage root set in setUp; expecting exactly one file needs it to
        // hold nothing else beforehand.
        File dir = new File(FileUtils.getStorageRoot(), "EDIT");
        home.findViewById(R.id.saveTv).performClick();
        // Completion of the save is read from OperateHistoryUtil rather than from the file system.
        idleUntil(OperateHistoryUtil::saved);
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // The name must start with EYED and end in upper-case .JPG.
        assertTrue(saved[0].getName(), saved[0].getName().matches("EYED.*\\.JPG"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        // The written picture has the width of the current result, not of the original.
        assertEquals(CommonStatus.getInstance().vHandlerResBp.getWidth(), jpeg.getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals(home.getString(R.string.image_edit_save_image_finish), ShadowToast.getTextOfLatestToast());
        // Save stays disabled after saving until another step is added.
        assertFalse(home.findViewById(R.id.saveTv).isEnabled());
    }

    @Test
    public void shareAndPhotoInfoFromTheMoreMenu() throws Exception {
        // An earlier editing session ended with a change: this unedited image is still shared as is.
        CommonStatus.getInstance().change = true;
        IEMainImageActivity home = openHome(mJpeg.getPath());
        idleUntil(() -> OperateHistoryUtil.getListRecords().size() == 1);
        home.findViewById(R.id.moreIv).performClick();
        // Item 0 of the more menu shares: the chooser wraps the send intent as its EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(mJpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));

        home.findViewById(R.id.moreIv).performClick();
        // Item 1 opens a dialog whose path field shows the opened file's path.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(mJpeg.getPath(), ((TextView) info.findViewById(R.id.photoInfoPathTv)).getText().toString());
    }

    @Test
    public void cancelWithUnsavedEditsAsksFirst() throws Exception {
        IEMainImageActivity home = homeWithSteps(1);
        // With one unsaved step, the home's cancel shows a dialog instead of finishing.
        home.findViewById(R.id.cancelTv).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(home.isFinishing());
        // This cancelTv is found inside the dialog; clicking it confirms leaving and finishes the
        // home.
        ask.findViewById(R.id.cancelTv).performClick();
        assertTrue(home.isFinishing());
    }
}
