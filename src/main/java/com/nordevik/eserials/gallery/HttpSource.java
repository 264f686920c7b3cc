/*
 * Fetches camera media file lists and image bitmaps over HTTP for the gallery. Bitmap loads go
 * through a bounded request queue that one background thread, started in the constructor, works
 * through. That thread downloads into a shared receive buffer, decodes, stores the result in the
 * optional BitmapCache and posts it to a Handler bound to the constructing thread. There,
 * onNewThumbnailLoaded hands the bitmap to the matching LoadingView and to the Delegate. File
 * lists load on an AsyncTask that reports to the same Delegate and clears the loading flag, and
 * destroy stops the worker and empties the queue.
 */
package com.nordevik.eserials.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpSource {
    /**
     * Target of bitmap loads; its data id holds the file name it currently shows, and results go
     * only to a view whose id still matches the loaded file.
     */
    public interface LoadingView {
        void updateBitmap(Bitmap newBitmap, boolean loadFinished);
        void setDataId(String id);
        String getDataId();
        boolean isLoaded();
    }

    /**
     * Bitmap callbacks run on the thread that built the HttpSource, and list callbacks on the UI
     * thread; onMediaItemBitmapLoaded fires for each decoded bitmap whether or not a view took it.
     */
    public interface Delegate {
        void onMediaItemBitmapLoaded(CameraMediaItem item, Bitmap bitmap);
        void onMediaItemListLoaded(ArrayList<CameraMediaItem> list);
        void onFolderListLoaded(ArrayList<MediaFolder> list);
    }

    class AsyncLoadFolder extends AsyncTask<String, Integer, ArrayList<MediaFolder>> {

        /**
         * Runs on the UI thread with what doInBackground returned, which is null here, so
         * onFolderListLoaded must accept null.
         */
        @Override
        protected void onPostExecute(ArrayList<MediaFolder> result) {
            if(mDelegate != null) {
                mDelegate.onFolderListLoaded(result);
            }
        }

        @Override
        protected ArrayList<MediaFolder> doInBackground(String... params) {
            return null;
        }
    }
    class LoadFileListTask extends AsyncTask<String, Integer, ArrayList<CameraMediaItem>> {

        /**
         * Defaults to start 0, amount 0 and media type 3, the OR of MediaItem's image (1) and
         * video (2) bits.
         */
        public LoadFileListTask() {
            this(0, 0, 3);
        }

        public LoadFileListTask(int start, int amount, int meida_type) {
            mStart = start;
            mAmount = amount;
            mMediaType = meida_type;
        }

        private int mStart;
        private int mAmount;
        private int mMediaType;

        @Override
        protected ArrayList<CameraMediaItem> doInBackground(String... params) {
            return loadEagleFileListInternal(params[0], this, mMediaType);
        }

        /**
         * Runs on the UI thread only when the task was not cancelled, so a cancelled task leaves
         * mIsLoadingList true.
         */
        @Override
        protected void onPostExecute(ArrayList<CameraMediaItem> result) {
            if(mDelegate != null)
                mDelegate.onMediaItemListLoaded(result);
            mIsLoadingList = false;
        }
    }

    /**
     * Starting size of the download buffer, 200 KiB; loadBitmapInternal grows it for larger files
     * and keeps the grown buffer.
     */
    private static final int DEFAULT_RECVBUF_SIZE = 204800;
    public static final int STATUS_FAIL = -1;
    public static final int STATUS_OK = 0;
    private static final String TAG = "HttpSource";
    private static final boolean USE_SERIAL_EXECUTOR = false;

    private Handler mMainHandler;
    private LoadFileListTask mLoadFileListTask;
    private Delegate mDelegate;
    private boolean mIsLoadingList;

    /**
     * Weak references to views registered through addNewLoadingView, so registration doesn't keep
     * views alive; searched when a request's own view has moved on to another file.
     */
    Set<WeakReference<LoadingView>> mViewRecords = new HashSet<WeakReference<LoadingView>>(64);

    private Bitmap mLoadingBitmap;
    private BitmapCache mBitmapCache;
    /**
     * Target decode size for the sample-size calculation, read by the worker on each load.
     */
    private int mImageWidth = 256;
    private int mImageHeight = 256;
    private boolean mDownloadFullList = false;

    /**
     * One queued load: the item, an optional weak view reference (null for loadBitmap) and whether
     * the thumbnail variant is asked for.
     */
    class LoadBitmapRequest {
        public LoadBitmapRequest(CameraMediaItem i, WeakReference<LoadingView> r, boolean thumb) {
            item = i;
            viewRef = r;
            this.thumb = thumb;
        }

        CameraMediaItem item;
        WeakReference<LoadingView> viewRef;
        boolean thumb;

        public String getUri() {
            return ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR,
                    mSlot, item.getFolderName(), item.getFileName(), thumb);
        }

        /**
         * Equality is by file name only, ignoring view and thumb flag, so the queue holds at most
         * one request per name and remove() drops any request with that name.
         */
        @Override
        public boolean equals(Object o) {
            LoadBitmapRequest r = (LoadBitmapRequest) o;
            return r.item.getFileName().equals(item.getFileName());
        }
    }

    /**
     * Queue length cap, 10 by default; AtomicInteger lets setDecodeQueueSizeHint change it from
     * any thread.
     */
    private AtomicInteger mQueueSize;
    private boolean mWorkerRunning = true;
    private LinkedList<LoadBitmapRequest> mSourceQueue = new LinkedList<LoadBitmapRequest>();
    /**
     * Peeks instead of polling, so a request stays queued while it loads and addToSourceQueue
     * rejects duplicates of it; it is removed only after the load.
     */
    private Thread mBitmapWorker = new Thread("bitmap_loader") {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                if (!mWorkerRunning) {
                    return;
                }
                LoadBitmapRequest rdata = null;
                synchronized (mSourceQueue) {
                    // Sleeps until addToSourceQueue notifies; an interrupt here, as sent by
                    // destroy, ends the thread.
                    if (mSourceQueue.isEmpty()) {
                        try {
                            mSourceQueue.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    // Can be null if the queue was cleared between wake-up and this peek; the loop
                    // then simply goes round again.
                    rdata = mSourceQueue.peekFirst();
                }
                // A file already in the memory cache is not downloaded; its request is just
                // removed, with no callback.
                if (rdata != null && (mBitmapCache == null ||
                        mBitmapCache.getBitmapFromMemCache(rdata.item.getFileName()) == null)) {
                    final LoadBitmapRequest request = rdata;
                    final Bitmap bitmap = loadBitmapInternal(
                            request.getUri(), mImageWidth, mImageHeight);
                    // A failed download or decode gives null, and the request is dropped without
                    // any callback.
                    if(bitmap != null) {
                        if(mBitmapCache != null) {
                            mBitmapCache.addBitmapToCache(
                                    rdata.item.getFileName(), bitmap);
                        }

                        // Views and the delegate must be touched on the handler's thread, so the
                        // result is posted rather than delivered here.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onNewThumbnailLoaded(request, bitmap);
                            }
                        });
                    }
                }
                //  Now the rdata was loaded and set to the viewRef or be ignored
                if (rdata != null) {
                    // If addToSourceQueue trimmed this request meanwhile, this removes a newer
                    // queued request for the same file name, if there is one.
                    synchronized (mSourceQueue) {
                        mSourceQueue.remove(rdata);
                    }
                }
            }
        }
    };

    int mSlot;

    public HttpSource(int slot) {
        mSlot = slot;
        // The no-argument Handler binds to the calling thread's Looper, so construct on a thread
        // that has one, usually the UI thread.
        mMainHandler = new Handler();
        mQueueSize = new AtomicInteger(10);
        mIsLoadingList = false;
        mBitmapWorker.start();
    }

    public void setLoadingBitmap(Bitmap loadingBitmap) {
        mLoadingBitmap = loadingBitmap;
    }

    /**
     * Affects later additions only: a lower cap trims the queue when the next request arrives.
     */
    public void setDecodeQueueSizeHint(int size) {
        mQueueSize.set(size);
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setMediaItemListDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean isLoadingaList() {
        return mIsLoadingList;
    }

    /**
     * Runs on the parallel pool executor; an earlier task is not cancelled and will still report
     * its list.
     */
    public void loadFileListAsync(String loc, int start, int amount, int meida_type) {
        mLoadFileListTask = new LoadFileListTask(start, amount, meida_type);
        mIsLoadingList = true;
        mLoadFileListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loc);
    }

    /**
     * Clearing mWorkerRunning and interrupting wake the worker from its wait so it exits; with the
     * thread dropped, no later request is served, though runnables already posted to the handler
     * still run.
     */
    public void destroy() {
        if(mLoadFileListTask != null) {
            mLoadFileListTask.cancel(true);
            mLoadFileListTask = null;
        }
        mWorkerRunning = false;
        mBitmapWorker.interrupt();
        mBitmapWorker = null;
        cleanBitmapRequest();
    }

    /**
     * If the request's view still shows this file it gets the bitmap; if that view now shows
     * another file, the first registered view with this file name gets it instead. The delegate
     * hears of every non-null request, including view-less ones from loadBitmap.
     */
    public void onNewThumbnailLoaded(LoadBitmapRequest loadReq, Bitmap bitmap) {
        if (loadReq != null) {
            if (loadReq.viewRef != null) {
                LoadingView r = loadReq.viewRef.get();
                if (r != null) {
                    if(r.getDataId() != null && r.getDataId().equals(loadReq.item.getFileName())) {
                        r.updateBitmap(bitmap, true);
                    }
                    else {
                        for(WeakReference<LoadingView> r1 : mViewRecords) {
                            LoadingView view = r1.get();
                            // A registered view without a data id is logged and skipped instead of
                            // throwing on equals.
                            if(view != null && view.getDataId() == null) {
                                Log.e(TAG, "httpsource addNewLoadingView used incorrectly!!!");
                                Log.e(TAG, "httpsource addNewLoadingView used incorrectly!!!");
                                continue;
                            }
                            if (view != null && view.getDataId().equals(loadReq.item.getFileName())) {
                                view.updateBitmap(bitmap, true);
                                break;
                            }
                        }
                    }
                }
            }
            if(mDelegate != null) {
                mDelegate.onMediaItemBitmapLoaded(loadReq.item, bitmap);
            }
        }
    }

    /**
     * Call this when the LoadingView is newly created or view was reused;
     * The LoadingView may be destroyed anytime - we need to check it and avoid
     * java.lang.NullPointerException in the work thread.
     */
    public void addNewLoadingView(LoadingView v, CameraMediaItem item) {
        String file_name = item.getFileName();
        if(file_name == null) {
            Log.e(TAG, "item filename must not be null!!!");
        }
        v.setDataId(file_name);
        mViewRecords.add(new WeakReference<LoadingView>(v));
    }

    /**
     * Sets the data id first so a later result can be matched to this view. On a cache hit the
     * bitmap is shown as finished; on a miss the placeholder is shown as unfinished and a request
     * queued, unless one for this file already exists, in which case this view is not attached to
     * it.
     */
    public void loadBitmapToView(CameraMediaItem item, LoadingView view, boolean thumb) {
        Bitmap bitmap = mBitmapCache == null ? null : mBitmapCache.getBitmapFromMemCache(item.getFileName());
        String file_name = item.getFileName();
        if(file_name == null) {
            Log.e(TAG, "item filename must not be null!!!");
        }
        view.setDataId(file_name);

        if(bitmap != null) {
            view.updateBitmap(bitmap, true);
        }
        else {
            view.updateBitmap(mLoadingBitmap, false);
            addToSourceQueue(new LoadBitmapRequest(item, new WeakReference<LoadingView>(view), thumb));
        }
    }

    /**
     * Preloads a file with no view, so only the delegate hears of the result; nothing is queued on
     * a cache hit.
     */
    public void loadBitmap(CameraMediaItem item, boolean thumb) {
        Bitmap bitmap = mBitmapCache == null ? null : mBitmapCache.getBitmapFromMemCache(item.getFileName());

        if(bitmap == null) {
            addToSourceQueue(new LoadBitmapRequest(item, (WeakReference<LoadingView>) null, thumb));
        }
    }

    private void dumpLoadBitmapReqQueue() {
        Log.d(TAG, "dumpLoadBitmapReqQueue");
        Iterator<LoadBitmapRequest> i = mSourceQueue.iterator();
        while(i.hasNext()) {
            LoadBitmapRequest r = i.next();
            Log.d(TAG, "  "+ r.item.getFileName());
        }
    }

    private void addToSourceQueue(LoadBitmapRequest rdata) {
        synchronized (mSourceQueue) {
            // A request for a file that is already queued or loading is dropped.
            if (mSourceQueue.contains(rdata)) {
                return;
            }
            // drop the oldest requests when the queue is over its limit
            while (mSourceQueue.size() > mQueueSize.get()) {
                // Trimming runs before the add, so the queue can reach cap + 1: with cap 10, a
                // queue of 11 is cut to 10 and then grows back to 11. The dropped head may be the
                // one the worker is loading, and that load still completes.
                mSourceQueue.removeFirst();
            }
            mSourceQueue.addLast(rdata);
            // Wakes the worker if it is waiting on an empty queue.
            mSourceQueue.notify();
        }
    }

    /**
     * Only waiting requests are discarded; one being loaded still finishes and reports.
     */
    public void cleanBitmapRequest() {
        synchronized (mSourceQueue) {
            mSourceQueue.clear();
        }
    }

    /**
     * Only the worker thread calls loadBitmapInternal, so just that thread uses this buffer.
     */
    private byte[] mRecvBuf = new byte[DEFAULT_RECVBUF_SIZE];

    /**
     * Returns null on a non-200 reply, a Content-Length that is missing or zero, an I/O error or
     * an undecodable body.
     */
    private Bitmap loadBitmapInternal(String fileUri, int width, int height) {
        HttpURLConnection conn = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(fileUri);
            Log.d(TAG, "load bitmap port "+ url.getPort() +" "+ fileUri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() == 200) {
                int filesize = conn.getContentLength();

                BufferedInputStream br = new BufferedInputStream(conn.getInputStream());
                int readed = 0, offset = 0;
                while (filesize > 0) {
                    // When the buffer is full but bytes remain, it doubles, capped at what is
                    // still needed: a 300000-byte file fills the 204800 buffer, which then grows
                    // to min(409600, 204800 + 95200) = 300000.
                    if (offset == mRecvBuf.length) {
                        Log.w(TAG, "use a larger recv buffer");
                        mRecvBuf = Arrays.copyOf(mRecvBuf, (int) Math.min(
                                (long) mRecvBuf.length * 2, (long) offset + filesize));
                    }
                    // Never asks for more than the remaining Content-Length, so the loop ends when
                    // that many bytes arrived or the stream ends early.
                    readed = br.read(mRecvBuf, offset, Math.min(filesize, mRecvBuf.length - offset));
                    if (readed < 0) {
                        break;
                    }
                    filesize -= readed;
                    offset += readed;
                }
                // A short read still decodes whatever arrived.
                if(offset > 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPurgeable = true;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Sample size comes from the encoded bytes and the requested size, so large
                    // images decode scaled down.
                    opts.inSampleSize = Utils.computeSampleSizeFromMemory(
                            mRecvBuf, 0, offset, width, height);
                    opts.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(mRecvBuf, 0, offset, opts);
                }
                br.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Adds a filter parameter for each type bit set in media_type, reads one file name per
     * response line and keeps items whose type, masked to the low 8 bits, equals media_type
     * exactly; for media_type 1 only .JPG names stay. On failure it returns what was collected,
     * possibly nothing.
     */
    private ArrayList<CameraMediaItem> loadFileListInternal(String loc, AsyncTask asyncTask,
                                                            int start, int amount, int media_type) {
        ArrayList<CameraMediaItem> filelist = new ArrayList<CameraMediaItem>();
        HttpURLConnection conn = null;
        StringBuilder params = new StringBuilder();
        if((media_type & MediaItem.MEDIA_TYPE_IMAGE) == MediaItem.MEDIA_TYPE_IMAGE) {
            ServerUriUtil.UriAppendImageParams(params);
        }
        if((media_type & MediaItem.MEDIA_TYPE_VIDEO) == MediaItem.MEDIA_TYPE_VIDEO) {
            ServerUriUtil.UriAppendVideoParams(params);
        }
        if((media_type & MediaItem.MEDIA_TYPE_RAW) == MediaItem.MEDIA_TYPE_RAW) {
            ServerUriUtil.UriAppendRawParams(params);
        }
        try {
            String slot_name = ServerUriUtil.buildHttpCgiPath(loc, mSlot);
            String request_uri = ServerUriUtil.buildHttpCgi(CameraController.EAGLE_SERVER_ADDR,
                    slot_name + "?limit=" + amount + "&start=" + start);
            URL url = new URL(request_uri+ params.toString());
            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(60000);
            conn.setConnectTimeout(5000);
            filelist.clear();
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                    CameraMediaItem item = new CameraMediaItem(loc, line.trim());
                    int type = (item.getType() & 0x000000ff);
                    if(type == media_type)
                        filelist.add(item);
                }
                br.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return filelist;
    }

    private ArrayList<CameraMediaItem> loadMscFileListInternal(String loc,
                                    AsyncTask asyncTask, int start, int amount, int meida_type) {
        // Fetches the whole list, sorts it, then keeps indices start to start + amount - 1; start
        // 0 with amount 0 returns everything, and for start 20, amount 10 over 25 items, items 20
        // to 24 come back.
        ArrayList<CameraMediaItem> filelist = loadFileListInternal(loc, asyncTask,
                0, 0, meida_type);
        Collections.sort(filelist, new ImageGridFragment.MediaItemComparable());
        if(start == 0 && amount == 0) {
            return filelist;
        }
        else {
            ArrayList<CameraMediaItem> ret = new ArrayList<CameraMediaItem>();
            int end = start + amount;
            for(int i = 0; i < filelist.size(); i++) {
                if(i >= start && i < end) {
                    ret.add(filelist.get(i));
                }
            }
            return ret;
        }
    }

    /**
     * Concatenates the lists of every folder ServerUriUtil reports, filtered by mediaType there,
     * and sorts the result with the gallery comparator; no paging applies.
     */
    private ArrayList<CameraMediaItem> loadEagleFileListInternal(String loc, AsyncTask asyncTask,
                                                                 int mediaType) {
        ArrayList<String> folders_list = ServerUriUtil.loadEagleFolder();
        ArrayList<CameraMediaItem> eagle_filelist = new ArrayList<CameraMediaItem>();
        for(String folder : folders_list) {
            for(CameraMediaItem item : ServerUriUtil.loadEagleFileList(folder, mediaType)) {
                eagle_filelist.add(item);
            }
        }
        Collections.sort(eagle_filelist, new ImageGridFragment.MediaItemComparable());
        return eagle_filelist;
    }

    public void setDownloadFullList(boolean use) {
        mDownloadFullList = use;
    }
}
