/*
 * Works RtmpPusherManager's slots directly. startRtmp builds each slot's URL from a base and a
 * key, and refuses a slot that is still live. A slot reopened and a pusher restarted while the
 * pusher thread is blocked must keep counting bytes. The constructor's callback is where each
 * packet arrives; here it either does nothing or writes the packet back through writeData.
 */
package com.serenegiant.usb.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.serenegiant.usb.encoder.biz.RtmpDataPusher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The push slots' rules: how a slot's URL is made, that a live slot is not reopened, and that the
 * pusher started again right after a stop goes on pushing.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpPusherManagerTest {

    @Test
    public void slotUrlsAndReopen() {
        RtmpPusherManager manager = new RtmpPusherManager(data -> { });
        // 0 means the slot opened. The key is joined to the base with one slash, whether or not
        // the base ends in one, and an empty key leaves the base as it is.
        assertEquals(0, manager.startRtmp(0, "rtmp://127.0.0.1/live", "key"));
        manager.startRtmp(1, "rtmp://127.0.0.1/live/", "key");
        manager.startRtmp(2, "rtmp://127.0.0.1/live", "");
        assertEquals("rtmp://127.0.0.1/live/key", manager.mPusherList.get(0).url);
        assertEquals("rtmp://127.0.0.1/live/key", manager.mPusherList.get(1).url);
        assertEquals("rtmp://127.0.0.1/live", manager.mPusherList.get(2).url);

        // -2 for a slot that is still live, and its URL is kept.
        assertEquals(-2, manager.startRtmp(0, "rtmp://127.0.0.2/other", "x"));
        assertEquals("rtmp://127.0.0.1/live/key", manager.mPusherList.get(0).url);
        manager.stopRtmp(0);
        assertFalse(manager.isRtmpLiving(0));
        assertEquals(0, manager.startRtmp(0, "rtmp://127.0.0.2/other", "x"));
        assertTrue(manager.isRtmpLiving(0));
        assertEquals("rtmp://127.0.0.2/other/x", manager.mPusherList.get(0).url);
    }

    @Test
    public void pushGoesOnWhenStartedAgainRightAfterAStop() throws Exception {
        // the pusher thread is held on the first packet, so the stop and the new start both come
        // before it reaches the stop's quit
        CountDownLatch held = new CountDownLatch(1);
        // The callback needs the manager before the constructor returns, so it reads it from this
        // array, which is set right after.
        RtmpPusherManager[] ref = new RtmpPusherManager[1];
        RtmpPusherManager manager = new RtmpPusherManager(data -> {
            // Only the first packet (pts 1) blocks.
            if (data.pts == 1) {
                try {
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            ref[0].writeData(ByteBuffer.wrap(data.data), data.length, data.pts, data.dataType);
        });
        ref[0] = manager;
        manager.startRtmp(0, "rtmp://127.0.0.1/live", "key");
        manager.start();
        manager.getRtmpMuxer().writeData(new RtmpDataPusher.RtmpData(new byte[10], 10, 1, 0));
        manager.stopRtmp(0);
        manager.stop();
        manager.startRtmp(0, "rtmp://127.0.0.1/live", "key");
        manager.start();
        held.countDown();
        // a packet pushed after the restart still reaches the slot
        manager.getRtmpMuxer().writeData(new RtmpDataPusher.RtmpData(new byte[10], 10, 2, 0));
        for (long end = System.currentTimeMillis() + 5000;
             manager.getRtmpSendBytes(0) != 20 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // 20 is both 10-byte packets: the held one, written into the reopened slot once released,
        // and the one written after the restart.
        assertEquals(20, manager.getRtmpSendBytes(0));
        manager.stopRtmp(0);
        manager.stop();
    }
}
