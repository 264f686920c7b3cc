package com.nordevik.imageedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.nordevik.custom.CustomIEHorizontalListView;
import com.nordevik.custom.CustomIEMosaicsView;
import com.nordevik.custom.CustomIEWaterMarkView;
import com.nordevik.custom.ImageFrame;
import com.nordevik.eserials.IEFilterVintageActivity;
import com.nordevik.eserials.IEToolsBeautyActivity;
import com.nordevik.eserials.IEToolsCropImageActivity;
import com.nordevik.eserials.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pixels the editor's own classes compute: crop, rotate, mosaic, frame, watermark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixelRulesTest {
    private Bitmap mSrc;

    /** Red grows with x, green with y, so a pixel tells where it came from. */
    @Before
    public void setUp() {
        mSrc = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                mSrc.setPixel(x, y, Color.rgb(x, y * 2, 50));
            }
        }
        OperateHistoryUtil.init();
        OperateHistoryUtil.addOriginalStep(mSrc);
        CommonStatus.getInstance().vHandlerSrcBp = mSrc;
        CommonStatus.getInstance().vHandlerResBp = null;
    }

    /** Starts a tool as the editor home does: the source in CommonStatus, the key in the intent. */
    private static <T extends Activity> ActivityController<T> startTool(Class<T> cls, int key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("image.edit.type.key", key);
        ActivityController<T> tool = Robolectric.buildActivity(cls, intent).setup();
        tool.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return tool;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void cropToSixteenByNineKeepsTheCentredBand() {
        Activity crop = startTool(IEToolsCropImageActivity.class, 4144).get();
        crop.findViewById(R.id.crop16to9Container).performClick();
        crop.findViewById(R.id.applyModifyIv).performClick();
        Bitmap out = CommonStatus.getInstance().vHandlerResBp;
        assertEquals(16f / 9, out.getWidth() * 1f / out.getHeight(), 0.05f);
        // The band is centred: its corner pixel tells how far in it starts.
        int left = Color.red(out.getPixel(0, 0));
        int top = Color.green(out.getPixel(0, 0)) / 2;
        assertEquals((160 - out.getWidth()) / 2f, left, 2);
        assertEquals((120 - out.getHeight()) / 2f, top, 2);
        assertEquals(mSrc.getPixel(left + 10, top + 10), out.getPixel(10, 10));
        assertEquals(1, OperateHistoryUtil.getSteps());
    }

    @Test
    public void flipMirrorsAndHalfTurnRotatesAboutTheCentre() {
        Bitmap flipped = TunImageManager.flipBmpHorizontal(mSrc);
        assertEquals(mSrc.getPixel(159, 7), flipped.getPixel(0, 7));
        Bitmap turned = TunImageManager.rotationBitmap(mSrc, 180, 1f);
        assertEquals(mSrc.getPixel(0, 0), turned.getPixel(159, 119));
        assertEquals(mSrc.getPixel(30, 20), turned.getPixel(129, 99));
        // Zoom 2 shows the middle half: the corner pixel comes from a quarter in.
        Bitmap zoomed = TunImageManager.rotationBitmap(mSrc, 180, 2f);
        assertEquals(Color.red(mSrc.getPixel(119, 89)), Color.red(zoomed.getPixel(1, 1)), 2);
        assertEquals(null, TunImageManager.rotationBitmap(mSrc, 0, 1f));
    }

    @Test
    public void mosaicCellsTakeTheirAverageAndBlurSoftensEdges() {
        Bitmap mosaic = MosaicUtil.getMosaic(mSrc);
        int block = MosaicUtil.blockSize(160, 120);
        assertEquals(5, block);
        // Cell (0,0) covers x 0..4 and y 0..4: red averages 2, green 4.
        assertEquals(Color.rgb(2, 4, 50), mosaic.getPixel(0, 0));
        assertEquals(mosaic.getPixel(5, 5), mosaic.getPixel(9, 9));
        assertTrue(mosaic.getPixel(4, 4) != mosaic.getPixel(5, 5));

        Bitmap edge = Bitmap.createBitmap(64, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 8; y++) edge.setPixel(x, y, x < 32 ? Color.BLACK : Color.WHITE);
        }
        Bitmap blur = MosaicUtil.getBlur(edge);
        assertEquals(Color.BLACK, blur.getPixel(0, 4));
        assertEquals(Color.WHITE, blur.getPixel(63, 4));
        int mid = Color.red(blur.getPixel(32, 4));
        assertTrue(String.valueOf(mid), mid > 100 && mid < 200);
    }

    @Test
    public void mosaicBrushRevealsTheTextureAndTheEraserTheSource() {
        CustomIEMosaicsView view = new CustomIEMosaicsView(RuntimeEnvironment.getApplication(), null);
        view.setMosaicBackgroundResource(mSrc);
        view.setMosaicBrushWidth(10);
        view.layout(0, 0, 320, 240);
        Bitmap texture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        texture.eraseColor(Color.MAGENTA);
        view.setMosaicResource(texture);
        // The view shows the source at twice its size: view (100,100) is source (50,50).
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 200, 100);
        Bitmap out = view.getMosaicBitmap();
        assertEquals(Color.MAGENTA, out.getPixel(75, 50));
        assertEquals(mSrc.getPixel(75, 80), out.getPixel(75, 80));
        view.setMosaicType(MosaicUtil.MosaicType.ERASER);
        touch(view, MotionEvent.ACTION_DOWN, 140, 100);
        touch(view, MotionEvent.ACTION_UP, 160, 100);
        assertEquals(mSrc.getPixel(75, 50), out.getPixel(75, 50));
        assertEquals(Color.MAGENTA, out.getPixel(55, 50));
    }

    @Test
    public void frameIsLaidOverACopyOfTheOriginal() {
        ImageFrame frame = new ImageFrame(RuntimeEnvironment.getApplication(), mSrc);
        Bitmap first = frame.combineFrame(R.drawable.image_edit_frame_001);
        Bitmap second = frame.combineFrame(R.drawable.image_edit_frame_002);
        assertNotSame(first, second);
        assertEquals(160, first.getWidth());
        assertEquals(120, first.getHeight());
        assertEquals(mSrc.getPixel(80, 60), first.getPixel(80, 60));
        assertTrue(first.getPixel(1, 60) != mSrc.getPixel(1, 60));
        assertTrue(first.getPixel(1, 60) != second.getPixel(1, 60));
        assertEquals(Color.rgb(1, 120, 50), mSrc.getPixel(1, 60));
    }

    @Test
    public void watermarkIsDrawnIntoTheOutputWhereItWasDragged() {
        CustomIEWaterMarkView view = new CustomIEWaterMarkView(RuntimeEnvironment.getApplication(), null);
        view.setContentBitmap(mSrc);
        // The image view shows the 160x120 image at 2x, centred in 320x320: bound (0,40)-(320,280).
        view.setImgPosition(160, 120, new Rect(0, 0, 320, 320));
        view.setWaterMarkBitmap(R.drawable.image_edit_water_mark_sticker);
        Bitmap out = view.getWaterMarkBitmap();
        touch(view, MotionEvent.ACTION_DOWN, 160, 160);
        touch(view, MotionEvent.ACTION_MOVE, 220, 160);
        assertTrue(view.addWaterMark());
        assertSame(out, view.getWaterMarkBitmap());
        // The sticker's centre moved 60 view px = 30 image px right of the image centre.
        assertEquals(Color.rgb(255, 193, 7), out.getPixel(110, 60));
        assertEquals(mSrc.getPixel(80, 60), out.getPixel(80, 60));
        assertEquals(mSrc.getPixel(10, 10), out.getPixel(10, 10));
    }

    @Test
    public void filterAppliedWithoutAChoiceHandsBackTheSource() {
        Activity vintage = startTool(IEFilterVintageActivity.class, 8320).get();
        vintage.findViewById(R.id.applyModifyIv).performClick();
        assertTrue(vintage.isFinishing());
        assertSame(mSrc, CommonStatus.getInstance().vHandlerResBp);
        assertFalse(CommonStatus.getInstance().change);
        assertEquals(0, OperateHistoryUtil.getSteps());
    }

    @Test
    public void beautyKeptFromTheExitDialogStaysUsable() {
        Activity beauty = startTool(IEToolsBeautyActivity.class, 4288).get();
        View seek = beauty.findViewById(R.id.seekBar);
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() * 0.6f, seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() * 0.6f, seek.getHeight() / 2f);
        beauty.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmTv).performClick();
        assertTrue(beauty.isFinishing());
        Bitmap result = CommonStatus.getInstance().vHandlerResBp;
        assertFalse(result.isRecycled());
        assertSame(result, OperateHistoryUtil.getListRecords().get(1).bitmap);
        assertFalse(mSrc.isRecycled());
    }

    @Test
    public void horizontalListReportsTheRowUnderATapAfterScrolling() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        CustomIEHorizontalListView list = new CustomIEHorizontalListView(ctx, null);
        list.setAdapter(new ArrayAdapter<String>(ctx, 0, new String[8]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : new View(ctx);
                row.setMinimumWidth(50);
                return row;
            }
        });
        int[] picked = {-1};
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                picked[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int w = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
        list.measure(w, h);
        list.layout(0, 0, 200, 50);
        // Eight 50 px rows in 200 px: dragging 120 px left shows rows 2 to 5 from x = -20.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 25, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 90, 25, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 30, 25, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 30, 25, 0));
        list.measure(w, h);
        list.layout(0, 0, 200, 50);
        touch(list, MotionEvent.ACTION_DOWN, 40, 25);
        touch(list, MotionEvent.ACTION_UP, 40, 25);
        assertEquals(3, picked[0]);
    }
}
