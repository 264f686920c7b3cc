/*
 * Checks the pixels the image editor's tools compute, using a 160x120 gradient whose red channel
 * is x and green channel is 2y, so every output pixel tells where it came from. setUp resets
 * OperateHistoryUtil with the source as the original step and puts the source in CommonStatus as
 * vHandlerSrcBp. startTool launches a tool with an edit key, gives it window focus and idles, and
 * the result is then read from vHandlerResBp. Crop tests check the 16:9 band's position and the
 * original ratio after a quarter turn. TunImageManager's flip and rotation are checked directly,
 * and the filter and beauty tools are checked for what they hand back and record.
 */
package com.nordevik.imageedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

/** The pixels the editor's own classes compute: crop and rotate, and what the filter and beauty tools hand back. */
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
                // Green is 2y, at most 238 since y stays below 120, and red x tops out at 159, so
                // neither channel clips.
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
        // Green is 2y, so halving it recovers the source row.
        int top = Color.green(out.getPixel(0, 0)) / 2;
        // For a centred band, e.g. a 160x90 output starts (120 - 90) / 2 = 15 rows in and 0
        // columns in; the tolerance of 2 allows for rounding.
        assertEquals((160 - out.getWidth()) / 2f, left, 2);
        assertEquals((120 - out.getHeight()) / 2f, top, 2);
        // A pixel 10 in from the corner matches its source exactly, so the crop copies pixels
        // without scaling.
        assertEquals(mSrc.getPixel(left + 10, top + 10), out.getPixel(10, 10));
        // Applying the crop adds exactly one history step after the original.
        assertEquals(1, OperateHistoryUtil.getSteps());
    }

    /** The original ratio turned a quarter on a 1000x751 picture (751 is prime): the crop stands upright and applying still cuts the picture's ratio. */
    @Test
    public void originalRatioTurnedStillCutsAPictureOfThatRatio() {
        // A blank bitmap replaces the gradient, since only the output size matters here.
        CommonStatus.getInstance().vHandlerSrcBp = Bitmap.createBitmap(1000, 751, Bitmap.Config.ARGB_8888);
        Activity crop = startTool(IEToolsCropImageActivity.class, 4144).get();
        crop.findViewById(R.id.cropOriginalContainer).performClick();
        crop.findViewById(R.id.left2Iv).performClick();
        crop.findViewById(R.id.applyModifyIv).performClick();
        Bitmap out = CommonStatus.getInstance().vHandlerResBp;
        assertTrue(out.getWidth() > 0 && out.getHeight() > 0);
        assertEquals(1000f / 751, out.getWidth() * 1f / out.getHeight(), 0.05f);
        // Being narrower than the source shows a real cut was made, not the whole picture
        // returned.
        assertTrue(out.getWidth() < 1000);
    }

    @Test
    public void flipMirrorsAndHalfTurnRotatesAboutTheCentre() {
        Bitmap flipped = TunImageManager.flipBmpHorizontal(mSrc);
        // A horizontal flip maps column x to 159 - x.
        assertEquals(mSrc.getPixel(159, 7), flipped.getPixel(0, 7));
        Bitmap turned = TunImageManager.rotationBitmap(mSrc, 180, 1f);
        // A half turn maps (x, y) to (159 - x, 119 - y), e.g. (30, 20) to (129, 99).
        assertEquals(mSrc.getPixel(0, 0), turned.getPixel(159, 119));
        assertEquals(mSrc.getPixel(30, 20), turned.getPixel(129, 99));
        // Zoom 2 shows the middle half: the corner pixel comes from a quarter in.
        Bitmap zoomed = TunImageManager.rotationBitmap(mSrc, 180, 2f);
        // After the turn, the middle half runs from x 119 down to 40 and y 89 down to 30, so
        // output (1, 1) lands near source (119, 89); only red is compared, within 2.
        assertEquals(Color.red(mSrc.getPixel(119, 89)), Color.red(zoomed.getPixel(1, 1)), 2);
        // A zero angle returns null rather than a copy, so callers must handle null.
        assertEquals(null, TunImageManager.rotationBitmap(mSrc, 0, 1f));
    }

    @Test
    public void filterAppliedWithoutAChoiceHandsBackTheSource() {
        Activity vintage = startTool(IEFilterVintageActivity.class, 8320).get();
        vintage.findViewById(R.id.applyModifyIv).performClick();
        assertTrue(vintage.isFinishing());
        // The source bitmap itself comes back, not a copy, with change false and no history step
        // added.
        assertSame(mSrc, CommonStatus.getInstance().vHandlerResBp);
        assertFalse(CommonStatus.getInstance().change);
        assertEquals(0, OperateHistoryUtil.getSteps());
    }

    @Test
    public void beautyKeptFromTheExitDialogStaysUsable() {
        Activity beauty = startTool(IEToolsBeautyActivity.class, 4288).get();
        View seek = beauty.findViewById(R.id.seekBar);
        // A press and release at 60 percent of the bar's width sets a beauty level before leaving.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() * 0.6f, seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() * 0.6f, seek.getHeight() / 2f);
        beauty.onBackPressed();
        // Confirming in the exit dialog keeps the result and finishes the tool.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmTv).performClick();
        assertTrue(beauty.isFinishing());
        Bitmap result = CommonStatus.getInstance().vHandlerResBp;
        assertFalse(result.isRecycled());
        // History index 0 is the original, so index 1 is the beauty step and holds the very result
        // bitmap; neither it nor the source may be recycled.
        assertSame(result, OperateHistoryUtil.getListRecords().get(1).bitmap);
        assertFalse(mSrc.isRecycled());
    }
}
