/*
 * Runs up to three numbered RTMP push slots that share one muxer and one data pusher, guarding
 * their state with a single lock. startRtmp builds the target URL from a base and key, tells the
 * muxer to open that slot and marks it living; stopRtmp clears the flag and tells the muxer to
 * close it. writeData hands every encoded buffer to each living slot. setVideoSize should come
 * before startRtmp, since the size and frame rate are read only when a slot starts or stops.
 */
package com.serenegiant.usb.widget;

import android.util.Log;

import com.otaliastudios.cameraview.video.SspVideoMuxer;
import com.serenegiant.usb.encoder.biz.RtmpDataPusher;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RtmpPusherManager {

    private final String TAG = "RtmpPusherManager";

    public static final int RTMP_MAX_COUNT = 3;

    /**
     * Holds one slot's state; liveID matches its index in mPusherList and the id passed to the
     * muxer.
     */
    class RtmpPusherItem {
        int liveID = 0;
        boolean isLiving = false;
        String url = "";
        String key = "";
    }

    private SspVideoMuxer mSspMuxer;
    private RtmpDataPusher mRtmpMuxer;

    // 选择推流目标
    ArrayList<RtmpPusherItem> mPusherList = null;

    /**
     * A non-fair lock that orders slot start, stop and data writes against each other.
     */
    private Lock mLock;

    /**
     * Used when a slot starts or stops unless setVideoSize has replaced them.
     */
    private int mWidth = 1920;
    private int mHeigth = 1080;
    private float mFps = 30;

    public RtmpPusherManager(RtmpDataPusher.RtmpDataForwarder forwarder) {
        mLock = new ReentrantLock(false);
        mPusherList = new ArrayList<RtmpPusherItem>();
        for (int index =0 ; index < RTMP_MAX_COUNT;index ++) {
            RtmpPusherItem item = new RtmpPusherItem();
            item.liveID = index;
            mPusherList.add(item);
        }

        mSspMuxer = new SspVideoMuxer();
        mRtmpMuxer = new RtmpDataPusher(forwarder);
    }

    public void setVideoSize(int w, int h, float fps)
    {
        this.mWidth = w;
        this.mHeigth = h;
        this.mFps = fps;
    }

    public int startRtmp(int id, String url, String key) {
        this.mLock.lock();
        int ret = 0;
        try {

        // The id must be 0 to 2; any other value makes ArrayList.get throw.
        RtmpPusherItem item = mPusherList.get(id);
        if (item.isLiving) {
            Log.w(TAG, "The rtmp is living, will not be re-open.");
            // A slot that is already living is left as it is and -2 is returned; 0 means it was
            // started.
            ret = -2;
        } else {
            String rtmpUrl = url;
            if (key != null && key.length() > 0) {
                if (url.length() > 0) {
                    if (rtmpUrl.endsWith("/")) {
                        rtmpUrl += key;
                    } else {
                        rtmpUrl += "/" + key;
                    }
                }
            }
            item.url = rtmpUrl;
            item.key = key;
            mSspMuxer.startRtmp(id, item.url, key, mWidth, mHeigth, mFps, true);
            item.isLiving = true;
            ret = 0;
        }
        } finally {
            this.mLock.unlock();
        }

        return ret;
    }

    public int stopRtmp(int id) {
        this.mLock.lock();
        try {

        RtmpPusherItem item = mPusherList.get(id);
        // The flag is cleared before the muxer call, so writeData stops sending to this slot from
        // this point.
        item.isLiving = false;

        // the muxer stops a stream through startRtmp with the last flag false
        mSspMuxer.startRtmp(id, item.url,item.key,  mWidth, mHeigth, mFps,false);
        } finally {
            this.mLock.unlock();
        }

        return 0;
    }

    public int writeData(ByteBuffer data, int len,  long tsUs, int type) {
        this.mLock.lock();
        // The same buffer goes to every living slot in index order; the return value is always 0.
        for ( int index=0; index < RTMP_MAX_COUNT; index++ ) {
            if (mPusherList.get(index).isLiving) {
                mSspMuxer.setRtmpData(index, data, len, tsUs, type);
            }
        }

        this.mLock.unlock();

        return 0;
    }

    public RtmpDataPusher getRtmpMuxer() {
        return mRtmpMuxer;
    }

    public long getRtmpSendBytes(int id) {
        return mSspMuxer.getRtmpSendBytes(id);
    }

    public boolean isRtmpLiving(int id) {
        return mPusherList.get(id).isLiving;
    }

    public void start(){
        this.mLock.lock();
        mRtmpMuxer.start();
        this.mLock.unlock();
    }

    public void stop() {
        this.mLock.lock();
        boolean isStop = true;
        // The shared data pusher is only stopped when no slot is living, so stop() is a no-op
        // while any stream runs.
        for (int id = 0; id < RTMP_MAX_COUNT; id++) {
            if ( mPusherList.get(id).isLiving ) {
                isStop = false;
                break;
            }
        }
        if (isStop) {
            mRtmpMuxer.stop();
        }
        this.mLock.unlock();
    }

    public void release() {
        this.mLock.lock();
        mSspMuxer.releaseRtmp();
        this.mLock.unlock();
    }
}
