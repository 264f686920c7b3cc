package com.nordevik.eserials.gallery.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nordevik.eserials.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The swipe-menu list as the download screen lays it out and fills it. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuListViewTest {
    private SlideMenuListView mList;
    private final List<String> mClicks = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_download);
        mList = (SlideMenuListView) activity.findViewById(R.id.downloadListView);
        // like the download screen's adapter, it makes each row anew
        mList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"EYED0001.JPG", "EYED0002.JPG", "EYED0003.MOV"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, null, parent);
            }
        });
        mList.setMenuCreator(menu -> {
            SlideMenuItem open = new SlideMenuItem(activity);
            open.setBackgroundResId(R.color.WhiteWithAlpha3);
            open.setWidth(100);
            open.setTitle("Open");
            open.setTitleColor(Color.WHITE);
            menu.addMenuItem(open);
            SlideMenuItem delete = new SlideMenuItem(activity);
            delete.setBackgroundResId(R.color.OrangeRed);
            delete.setWidth(100);
            delete.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(delete);
        });
        mList.setOnMenuItemClickListener((position, menu, index) -> mClicks.add(position + ":" + index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SlideMenuLayout row(int position) {
        return (SlideMenuLayout) mList.getChildAt(position);
    }

    private void drag(int position, float fromX, float toX) {
        SlideMenuLayout row = row(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            mList.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeOpensARowAndItsButtonsReportRowAndIndex() {
        drag(1, 300, 150);
        assertEquals(200, row(1).getOffset(), 0);
        row(1).getMenuView().getChildAt(1).performClick();
        assertEquals(List.of("1:1"), mClicks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(row(1).isOpen());
    }

    @Test
    public void shortSwipeFallsBackAndDisabledRowsStayClosed() {
        drag(0, 300, 260);
        assertFalse(row(0).isOpen());
        mList.addDisableSwipePosition(2);
        drag(2, 300, 100);
        assertFalse(row(2).isOpen());
        mList.removeDisableSwipePosition(2);
        drag(2, 300, 100);
        assertTrue(row(2).isOpen());
        // a touch elsewhere only closes it
        drag(0, 300, 300);
        assertFalse(row(2).isOpen());
        assertTrue(mClicks.isEmpty());
    }
}
