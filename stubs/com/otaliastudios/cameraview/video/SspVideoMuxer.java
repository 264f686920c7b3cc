// Stand-in for the native RTMP packetiser (part of the native zstreamer library, which can't load
// here). It keeps the app's push slots: which are open and how many bytes of encoded stream each
// open slot has been handed. No RTMP connection is made (the URL is only logged); what a slot is
// handed counts as sent.
package com.otaliastudios.cameraview.video;

import android.util.Log;

import java.nio.ByteBuffer;

public class SspVideoMuxer {
    private static final String TAG = "SspVideoMuxer";
    private static final int SLOTS = 3;

    private final boolean[] mOpen = new boolean[SLOTS];
    private final long[] mSentBytes = new long[SLOTS];

    /**
     * start true opens slot id to url (key is already part of it), false closes it. A slot's byte
     * count starts again from 0 when it opens.
     */
    public synchronized int startRtmp(int id, String url, String key, int width, int height, float fps, boolean start) {
        if (start) {
            Log.i(TAG, "slot " + id + " pushes " + width + "x" + height + "@" + fps + " to " + url);
            mSentBytes[id] = 0;
        } else {
            Log.i(TAG, "slot " + id + " stops");
        }
        mOpen[id] = start;
        return 0;
    }

    /** Takes length bytes of one encoded video or audio packet for an open slot. */
    public synchronized int setRtmpData(int id, ByteBuffer data, int length, long pts, int type) {
        if (!mOpen[id]) {
            return -1;
        }
        mSentBytes[id] += length;
        return 0;
    }

    public synchronized long getRtmpSendBytes(int id) {
        return mSentBytes[id];
    }

    /** Closes every slot. */
    public synchronized void releaseRtmp() {
        for (int i = 0; i < SLOTS; i++) {
            mOpen[i] = false;
        }
    }
}
