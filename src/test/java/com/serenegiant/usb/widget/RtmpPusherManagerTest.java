package com.serenegiant.usb.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push slots' rules: how a slot's URL is made, and that a live slot is not reopened. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPusherManagerTest {

    @Test
    public void slotUrlsAndReopen() {
        RtmpPusherManager manager = new RtmpPusherManager(data -> { });
        assertEquals(0, manager.startRtmp(0, "rtmp://127.0.0.1/live", "key"));
        manager.startRtmp(1, "rtmp://127.0.0.1/live/", "key");
        manager.startRtmp(2, "rtmp://127.0.0.1/live", "");
        assertEquals("rtmp://127.0.0.1/live/key", manager.mPusherList.get(0).url);
        assertEquals("rtmp://127.0.0.1/live/key", manager.mPusherList.get(1).url);
        assertEquals("rtmp://127.0.0.1/live", manager.mPusherList.get(2).url);

        assertEquals(-2, manager.startRtmp(0, "rtmp://127.0.0.2/other", "x"));
        assertEquals("rtmp://127.0.0.1/live/key", manager.mPusherList.get(0).url);
        manager.stopRtmp(0);
        assertFalse(manager.isRtmpLiving(0));
        assertEquals(0, manager.startRtmp(0, "rtmp://127.0.0.2/other", "x"));
        assertTrue(manager.isRtmpLiving(0));
        assertEquals("rtmp://127.0.0.2/other/x", manager.mPusherList.get(0).url);
    }
}
