/*
 * Keeps three numbered RTMP push slots and forwards their start, stop and data calls to one shared
 * SspVideoMuxer. startRtmp builds the push URL, passes it and the stored video size to the muxer,
 * then marks the slot living. writeData sends each buffer to every living slot, and stopRtmp
 * clears the flag. One lock serializes these calls and release.
 */
package com.otaliastudios.cameraview.video;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RtmpPusherManager2 {
    private final String TAG="RtmpPusherManager";

    public static final int RTMP_MAX_COUNT = 3;

    /**
     * rtmp链接item
     *
     */

    public static class RtmpPusherItem {
        public int liveID = 0;       // rtmp id
        boolean isLiving = false;  // 是否推流直播
        public String url = "";    // 推流地址
        public String key = "";    // 推流密钥
    }

    /**
     * Filled once in the constructor, so index i always holds the item whose liveID is i.
     */
    ArrayList<RtmpPusherItem> mPusherList = null;

    private SspVideoMuxer mVideoMuxer;

    /**
     * Defaults used until setVideoSize; read each time a slot is started or stopped.
     */
    private int mWidth = 1920;
    private int mHeigth = 1080;
    private float mFps = 30.0f;

    private Lock mLock = new ReentrantLock(false);

    public RtmpPusherManager2() {
        mPusherList = new ArrayList<>();
        for(int i = 0;i<RTMP_MAX_COUNT;++i){
            RtmpPusherItem  rtmpPusherItem = new RtmpPusherItem();
            rtmpPusherItem.liveID = i;
            mPusherList.add(rtmpPusherItem);
        }

        // sspmuxer
        mVideoMuxer= new SspVideoMuxer();
    }

    public void setVideoSize(int width, int height, float videoFps) {
        mWidth = width;
        mHeigth = height;
        mFps = videoFps;
    }

    /**
     * Returns -2 without calling the muxer if the slot is already living, else 0; an id outside
     * 0..2 makes get throw IndexOutOfBoundsException.
     */
    public int startRtmp(int rtmpId, String url, String key) {
        mLock.lock();
        try {

            RtmpPusherItem rtmpPusherItem = mPusherList.get(rtmpId);
            if (rtmpPusherItem.isLiving) {
                Log.w(TAG, "The rtmp is living, will not be re-open.");
                return -2;
            }
            if (null!=key && 0 < key.length() && 0 < url.length()) {
                // rtmp串
                if (url.endsWith("/")) {
                    url += key;
                }else {
                    url += "/" + key;
                }
            }
            rtmpPusherItem.url = url;
            rtmpPusherItem.key = key;

            mVideoMuxer.startRtmp(rtmpId, url, key, mWidth, mHeigth, mFps, true);
            // Set only after the muxer call returns, so a throwing call leaves the slot not
            // living.
            rtmpPusherItem.isLiving = true;
        } finally {
            mLock.unlock();
        }
        return 0;
    }


    public int stopRtmp(int rtmpId) {
        mLock.lock();
        try {
        RtmpPusherItem rtmpPusherItem = mPusherList.get(rtmpId);
        rtmpPusherItem.isLiving = false;

        // Stops through the muxer's startRtmp with the stored url and key and false as last
        // argument.
        mVideoMuxer.startRtmp(rtmpId, rtmpPusherItem.url, rtmpPusherItem.key, mWidth, mHeigth, mFps, false);
        } finally {
            mLock.unlock();
        }
        return 0;
    }

    public int writeData(ByteBuffer byteBuffer, int offset, long pts, int length) {
        mLock.lock();
        for(int i = 0; i< RTMP_MAX_COUNT; ++i) {
            if (mPusherList.get(i).isLiving != true) {
                continue;
            }
            mVideoMuxer.setRtmpData(i, byteBuffer, offset, pts, length);
        }
        mLock.unlock();
        return 0;
    }

    public void release() {

        mLock.lock();
        mVideoMuxer.releaseRtmp();
        mLock.unlock();
    }

    public long getRtmpSendBytes(int rtmpId){
        return mVideoMuxer.getRtmpSendBytes(rtmpId);
    }

    public boolean isRtmpLiving(int rtmpId){
        return mPusherList.get(rtmpId).isLiving;
    }

    public boolean isRtmpLiving(){
        // True if any of the three slots is living.
        return mPusherList.get(0).isLiving
                || mPusherList.get(1).isLiving
                || mPusherList.get(2).isLiving;
    }
}
