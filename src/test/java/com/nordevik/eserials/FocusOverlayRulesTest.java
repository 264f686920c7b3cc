/*
 * Checks the touch and drawing rules of RectFrame and CustomFocusView under Robolectric's native
 * graphics, with each view laid out at a fixed size first. Listener and callback calls are written
 * into mSeen as formatted strings, so a test asserts the exact sequence of events a series of taps
 * produces. band draws a CustomFocusView into a bitmap and reads one pixel's alpha, which tells a
 * masked area from a clear one.
 */
package com.nordevik.eserials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nordevik.custom.CustomFocusView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The rules the live view's focus overlays rest on: RectFrame's AF tile mask and double tap, and
 * CustomFocusView's tap-to-stream coordinates and frame lines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusOverlayRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Collects every listener or callback call in order, shared by the helpers that build the
     * views.
     */
    private final List<String> mSeen = new ArrayList<>();

    /**
     * Measures with EXACTLY specs and lays out at 0,0, so getWidth and getHeight equal w and h
     * before any touch or draw reads them.
     */
    private static <T extends View> T sized(T v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        return v;
    }

    private RectFrame rectFrame() {
        RectFrame frame = new RectFrame(mContext);
        frame.setOnTouchPositionChangeListener(new RectFrame.OnTouchPositionChangeListener() {
            public void onPositionDoubleClick(View v, float x, float y) {
                // Double-tap positions are written with two decimals, such as "0.50,0.50".
                mSeen.add(String.format(Locale.US, "%.2f,%.2f", x, y));
            }

            public void onTileChanged(View v, int tile) {
                // Tile masks are written as eight upper-case hex digits, so the asserts compare
                // exact bit patterns.
                mSeen.add(String.format(Locale.US, "0x%08X", tile));
            }
        });
        sized(frame, 1600, 1600);   // 100 px tiles
        frame.setTiles(0x3000F);    // 2 tiles across from column 0, 4 down from row 0
        return frame;
    }

    /**
     * Each tap is a single ACTION_DOWN whose down time and event time are both now. No ACTION_UP
     * follows.
     */
    private static void down(View v, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aTapMovesTheTileMaskAndADoubleTapGivesThePosition() {
        RectFrame frame = rectFrame();
        down(frame, 437, 800);   // nearest boundary 400 across, 800 down: columns 3-4, rows 6-9
        down(frame, 1600, 1600); // far from the last tap: the frame stops at the last columns and rows
        down(frame, 1590, 1590); // a second tap close by at once: a double tap, clamped to the corner
        down(frame, 800, 800);
        down(frame, 800, 800);
        // Five taps give five entries: a tile event for each single tap and one position in place
        // of a tile event for each double tap, in the order tile, tile, position, tile, position.
        assertEquals(Arrays.asList("0x001803C0", "0xC000F000", "1.00,1.00", "0x018003C0", "0.50,0.50"),
                Arrays.asList(mSeen.get(0), mSeen.get(1), mSeen.get(2), mSeen.get(3), mSeen.get(4)));
    }

    @Test
    public void aDoubleTapOnATurnedFrameStaysWithinItsTravel() {
        RectFrame frame = rectFrame();
        // The frame is turned 270 degrees, so double-tap positions come out with the axes swapped:
        // bottom-right gives "0.00,1.00" and top-left gives "1.00,0.00".
        frame.setRotate(270);
        down(frame, 1600, 1600);
        down(frame, 1600, 1600);
        down(frame, 0, 0);
        down(frame, 0, 0);
        // Entries 1 and 3 are the positions, because the first tap of each pair adds a tile event.
        assertEquals(Arrays.asList("0.00,1.00", "1.00,0.00"), Arrays.asList(mSeen.get(1), mSeen.get(3)));
    }

    private CustomFocusView focusView(int streamWidth, int streamHeight) {
        CustomFocusView view = sized(new CustomFocusView(mContext), 1000, 1000);
        view.setStreamSize(streamWidth, streamHeight);
        // The callback receives the stream point for a tap, written as "x,y".
        view.setCallback((x, y) -> mSeen.add(x + "," + y));
        return view;
    }

    @Test
    public void aTapAsksFocusAtTheStreamPointUnderIt() {
        // a 1920x1080 stream fills the width of a 1000x1000 view, with bars above and below
        CustomFocusView view = focusView(1920, 1080);
        view.onSingleTapUp(500, 500);   // an AF box of 200x200 stream pixels centred there
        view.onSingleTapUp(500, 100);   // on the bar: the last point again
        view.onSingleTapUp(10, 230);    // the box would start before the picture: held at 0
        view.updateAFArea(new int[]{100, 100, 50, 50});   // the camera's box: 96x54 pixels
        view.onSingleTapUp(500, 500);
        // The second tap repeats "447,407" because a tap on the bar reports the last point. The
        // last tap, made after updateAFArea, gives "475,475".
        assertEquals(Arrays.asList("447,407", "447,407", "0,0", "475,475"), mSeen);
    }

    /** The alpha of the frame lines' masking band at a point of a 1000x1000 view. */
    private static int band(CustomFocusView view, int scale, int x, int y) {
        // The ratio is passed as a string resource id, with red lines. The whole view is then
        // drawn into a fresh transparent bitmap, so alpha 0 means the band left that pixel
        // untouched.
        view.setFrameLineAttr(scale, Color.RED);
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void frameLinesMaskThePictureToTheirRatio() {
        CustomFocusView square = focusView(1000, 1000);
        // 2.35:1 leaves 425 px of height: bands of 287 px above and below
        assertNotEquals(0, band(square, R.string.scale_2351, 500, 200));
        assertEquals(0, band(square, R.string.scale_2351, 500, 500));
        // 4:3 leaves 750 px: bands of 125 px
        assertNotEquals(0, band(square, R.string.scale_43, 500, 100));
        assertEquals(0, band(square, R.string.scale_43, 500, 200));
        // With the "off" setting there is no band, even where the 4:3 band was.
        assertEquals(0, band(square, R.string.setting_switch_off, 500, 100));
        // on a 16:9 picture 562 px high, 4:3 is narrower: bands of 125 px at the sides, within the picture
        CustomFocusView wide = focusView(1920, 1080);
        assertNotEquals(0, band(wide, R.string.scale_43, 50, 500));
        // At y=100 the point lies on the bar above the 562 px picture, which spans about 219 to
        // 781, so the side band does not reach it.
        assertEquals(0, band(wide, R.string.scale_43, 50, 100));
        assertEquals(0, band(wide, R.string.scale_43, 500, 500));
    }
}
