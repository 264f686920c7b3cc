/*
 * Writes encoded audio and video samples into an MPEG-4 file on a dedicated looper thread. Callers
 * use start, writeMuxerData and stop from any thread, and each becomes a message to MuxerHandler,
 * which runs handleStart, handleWriteData or handleStop on the muxer thread, so MediaMuxer is only
 * touched from that thread. mReadyFence guards the lifecycle flags: start spawns the thread and
 * blocks until run has created the handler, and stop posts a stop followed by a quit. Tracks are
 * added from the format carried by the first sample of each type, and the muxer starts once every
 * expected track is present.
 */
package com.nordevik.zstream.streamer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoAudioMuxer implements Runnable {
    private static final String TAG = "VideoAudioMuxer";
    private static final boolean VERBOSE = false;

    /**
     * Track type codes carried in MuxerData.trackType; addTrack and handleWriteData route samples
     * on them.
     */
    public static final int TRACK_TYPE_AUDIO = 0;
    public static final int TRACK_TYPE_VIDEO = 1;
    /**
     * True from spawning the thread until run leaves its loop; start checks it so a second thread
     * is never spawned while one lives.
     */
    private boolean mThreadRunning;
    /**
     * Written by the muxer thread inside run and read by start after the lock is released, hence
     * volatile.
     */
    private volatile MuxerHandler mHandler;
    private Object mReadyFence = new Object();      // Synchronize muxer thread ready
    private boolean mReady;                         // Is muxer thread ready
    /**
     * Reported by isRunning; start sets it and stop clears it, separately from whether the thread
     * is alive.
     */
    private boolean mRunning;
    private boolean mQuitting;                      // Quit has been posted, thread not exited yet

    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_WRITE_DATA = 2;
    private static final int MSG_QUIT = 3;

    private int mAudioTrackIndex;
    private int mVideoTrackIndex;
    /**
     * addTrack sets each flag once its track is added; handleStart presets mAudioReady to true
     * when no audio is wanted, so the video track alone is enough to start the muxer.
     */
    private boolean mAudioReady;
    private boolean mVideoReady;
    /**
     * Set once MediaMuxer.start has run; after that addTrack adds nothing, and samples are written
     * only while it is true.
     */
    private boolean mMuxerStarted;
    private MediaMuxer mMuxer;
    private boolean mWithAudio;

    public boolean isRunning(){
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * Spawns the muxer thread if needed, waits for it to be ready, then posts MSG_START with the
     * file and the audio flag in arg1 (1 with audio, 0 without). If a thread is already running it
     * returns before posting, so the file already in use stays in use.
     */
    public void start(File file , boolean withAudio) {
        Log.d(TAG, "Start VideoAudioMuxer");
        synchronized (mReadyFence) {
            // A thread that has been told to quit is waited out so a new one is spawned.
            while (mQuitting) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                }
            }
            mRunning = true;
            if (mThreadRunning) {
                Log.w(TAG, "Muxer thread already running");
                return;
            }
            mThreadRunning = true;
            new Thread(this, "VideoAudioMuxer").start();
            // run sets mReady and notifies under this same lock, so mHandler is non-null once this
            // loop ends.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START,(withAudio?1:0), 0 , file));
    }

    /**
     * Does nothing while the thread is not ready. Otherwise posts MSG_STOP then MSG_QUIT; the
     * handler runs messages in the order sent, so pending writes land first and the file is
     * finalized before the looper quits.
     */
    public void stop(){
        final MuxerHandler handler;
        synchronized (mReadyFence) {
            mRunning = false;
            if (!mReady) {
                return;
            }
            // start waits on this flag until run's exit clears it, so a restart never posts to a
            // handler whose looper is quitting.
            mQuitting = true;
            handler = mHandler;
        }

        handler.sendMessage(handler.obtainMessage(MSG_STOP));
        handler.sendMessage(handler.obtainMessage(MSG_QUIT));
    }

    /**
     * Drops the sample when the thread is not ready. The MuxerData object itself goes to the muxer
     * thread, so its buffer and BufferInfo are read later, when the message runs.
     */
    public void writeMuxerData(MuxerData muxerData){
        final MuxerHandler handler;
        synchronized (mReadyFence){
            if(!mReady){
                return;
            }
            handler = mHandler;
        }
        handler.sendMessage(handler.obtainMessage(MSG_WRITE_DATA, muxerData));
    }

    @Override
    public void run() {
        // Looper.prepare must run before the handler is created so the handler binds to this
        // thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new MuxerHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        // Blocks here dispatching messages until MSG_QUIT calls quit.
        Looper.loop();

        Log.d(TAG, "VideoAudioMuxer thread exiting");
        // Resets every lifecycle flag and wakes any start call waiting for mQuitting to clear.
        synchronized (mReadyFence) {
            mThreadRunning = false;
            mReady = false;
            mHandler = null;
            mQuitting = false;
            mReadyFence.notifyAll();
        }
    }

    private static class MuxerHandler extends Handler {
        /**
         * Held weakly; once the muxer has been collected, messages are dropped with a warning.
         */
        private WeakReference<VideoAudioMuxer> mWeakMuxer;

        public MuxerHandler(VideoAudioMuxer muxer) {
            mWeakMuxer = new WeakReference<>(muxer);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            if (VERBOSE) {
                Log.v(TAG, "VideoAudioMuxer: what=" +
                        what);
            }

            VideoAudioMuxer muxer = mWeakMuxer.get();
            if (muxer == null) {
                Log.w(TAG, "MuxerHandler.handleMessage: muxer is null");
                return;
            }

            switch (what) {
                case MSG_START:
                    muxer.handleStart((File) obj , msg.arg1 == 1);
                    break;
                case MSG_STOP:
                    muxer.handleStop();
                    break;
                case MSG_WRITE_DATA:
                    muxer.handleWriteData((MuxerData) obj);
                    break;
                case MSG_QUIT:
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    /**
     * Creates the MPEG-4 MediaMuxer and resets track state; without audio, mAudioReady is preset
     * so the first video format starts the muxer. If creation throws IOException, mMuxer stays
     * null (its value at construction and after a stop), and later writes are logged and dropped.
     */
    private void handleStart(File outputFile , boolean withAudio){
        try{
            mMuxer = new MediaMuxer(outputFile.toString(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mMuxerStarted = false;
            mVideoReady = false;
            mWithAudio = withAudio;
            if(withAudio){
                mAudioReady = false;
            }else{
                mAudioReady = true;
            }
        }catch (IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * MediaMuxer.stop finalizes the file; a RuntimeException from stop or release is logged and
     * the muxer is dropped anyway, so the flags below are always reset.
     */
    private void handleStop(){
        if(mMuxer != null){
            try{
                mMuxer.stop();
                mMuxer.release();
            }catch (java.lang.RuntimeException e){
                Log.e(TAG , "Stop fail: " + e.getMessage());
            }
            mMuxer = null;
        }
        mVideoReady = false;
        mAudioReady = false;
        mMuxerStarted = false;
    }

    /**
     * Adds the track for the sample's type from its mediaFormat, at most once per type, then
     * starts MediaMuxer when both flags are true. Example with audio: the first video sample adds
     * the video track but the muxer waits; the first audio sample adds audio and starts it. Once
     * started, calls return at once.
     */
    private void addTrack(MuxerData muxerData){
        if (mMuxer == null) {
            Log.e(TAG, "Error: muxer is null when add track " + muxerData.trackType);
            return;
        }
        if (mMuxerStarted) {
            return;
        }
        if (VERBOSE) Log.v(TAG, "Muxer handle add track: " + muxerData.trackType);
        if (muxerData.trackType == TRACK_TYPE_AUDIO) {
            if (!mAudioReady) {
                mAudioTrackIndex = mMuxer.addTrack(muxerData.mediaFormat);
                mAudioReady = true;
            }
        } else if (muxerData.trackType == TRACK_TYPE_VIDEO) {
            if (!mVideoReady) {
                mVideoTrackIndex = mMuxer.addTrack(muxerData.mediaFormat);
                mVideoReady = true;
            }
        } else {
            Log.e(TAG, "Error: muxer data track type is illegal");
        }
        if (mAudioReady && mVideoReady) {
            mMuxer.start();
            mMuxerStarted = true;
        }
    }

    private void handleWriteData(MuxerData muxerData){
        if (VERBOSE) Log.v(TAG, "Muxer handleWriteData - trackType: " + muxerData.trackType +
                " mAudioTrackIndex:" + mAudioTrackIndex + " mVideoTrackIndex:" + mVideoTrackIndex);

        if (mMuxer == null) {
            Log.e(TAG, "Error: muxer is null when write data");
            return;
        }
        // Every sample passes through addTrack, so the first sample of each type must carry a
        // usable MediaFormat.
        addTrack(muxerData);
        if (!mMuxerStarted) {
            // Samples can only be written once all tracks are added and the muxer is started
            return;
        }
        // Starts from the audio index, so a track type that is neither code is written to the
        // audio track.
        int track = mAudioTrackIndex;
        if (muxerData.trackType == TRACK_TYPE_AUDIO) {
            track = mAudioTrackIndex;
        } else if (muxerData.trackType == TRACK_TYPE_VIDEO) {
            track = mVideoTrackIndex;
        }
        try {
            // Write failures are logged and the sample is skipped; the thread keeps running.
            mMuxer.writeSampleData(track, muxerData.byteBuffer, muxerData.bufferInfo);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "muxer write data IllegalArgumentException");
        }catch (IllegalStateException e)  {
            e.printStackTrace();
            Log.e(TAG, "muxer write data IllegalStateException");
        }
    }
    /**
     * One encoded sample with its format; mediaFormat is only read while the track for trackType
     * has not yet been added.
     */
    public static class MuxerData {
        public int trackType;
        public ByteBuffer byteBuffer;
        public MediaCodec.BufferInfo bufferInfo;
        public MediaFormat mediaFormat;

        public MuxerData(int trackType, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo, MediaFormat mediaFormat) {
            this.trackType = trackType;
            this.byteBuffer = byteBuffer;
            this.bufferInfo = bufferInfo;
            this.mediaFormat = mediaFormat;
        }
    }

}
