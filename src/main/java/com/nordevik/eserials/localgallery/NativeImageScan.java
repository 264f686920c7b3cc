/*
 * Collects images whose MediaStore path contains the EYED filter and videos whose path contains
 * the DCIM/Zcamera filter, and groups them into Album objects keyed by bucket display name. A
 * caller gets the lazily created singleton, sets a listener, then calls scan(), which starts a
 * background ScanAlbumsTask. The task checks storage in onPreExecute, reads both cursors in
 * doInBackground in DATE_TAKEN order, and hands its map to publishResult. publishResult calls the
 * listener and then destroy(), which cancels and drops the task. Unmounted storage is reported as
 * error code 301 instead of a result map.
 */
package com.nordevik.eserials.localgallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeImageScan {

    /**
     * The most recently started task; scan() replaces it and destroy() cancels and clears it.
     */
    private ScanAlbumsTask mWorker;
    /**
     * Result code routed to onScanFinish by publishResult.
     */
    public static final int CODE_SCAN_ALBUMS_IMAGES_NORMAL = 300;
    /**
     * Error code sent to onError when storage is not mounted at scan start.
     */
    public static final int CODE_SCAN_ALBUMS_IMAGES_UNMOUNTED = 301;

    /**
     * Substring matched anywhere in a video's DATA path by the SQL LIKE clause in doInBackground.
     */
    private static final String ZCAM_FILTER = "DCIM/Zcamera";
    /**
     * Substring matched anywhere in an image's DATA path by the image query's LIKE clause.
     */
    private static final String EYED_FILTER = "EYED";
    private static final String TAG = "NativeImageScan";

    /**
     * While false, needPush accepts every row with a non-empty path and folder name; while true,
     * the path must also contain an entry of SCAN_NATIVE_IMAGE_FILE_FILTER.
     */
    private boolean mUseFilter = false;
    private Context mContext;
    private OnNativeScanListener mScanListener;
    private static NativeImageScan mScanner;

    /**
     * The first Context passed is kept for the life of the singleton; the argument of later calls
     * is ignored.
     */
    public static NativeImageScan getInstance(Context c) {
        if (mScanner == null) {
            mScanner = new NativeImageScan(c);
        }
        return mScanner;
    }
    private static final String[] SCAN_NATIVE_IMAGE_FILE_FILTER = {"Zcamera"};

    private NativeImageScan(Context c) {
        mContext = c;
    }

    /**
     * With no listener the result is only logged and destroy() is not reached. Otherwise code 300
     * delivers the map, any other code goes to onError, and both paths then cancel the worker.
     */
    private void publishResult(int state, HashMap<String, Album> result) {
        if (mScanListener == null) {
            Log.e(TAG, "never listener");
            return;
        }

        if (state == CODE_SCAN_ALBUMS_IMAGES_NORMAL) {
            mScanListener.onScanFinish(result);
            destroy();
        } else {
            mScanListener.onError(state);
            destroy();
        }
    }


    /**
     * A new task is created on every call and stored in mWorker, so destroy() acts on the latest
     * one.
     */
    public void scan() {
        mWorker = new ScanAlbumsTask();
        mWorker.execute();
    }

    /**
     * cancel(true) leads to onCancelled, which sets isStop so both cursor loops stop at their next
     * check.
     */
    public void destroy() {
        if (mWorker != null) {
            mWorker.cancel(true);
            mWorker = null;
        }
    }

    private class ScanAlbumsTask extends AsyncTask<Void, Void, HashMap<String, Album>> {
        /**
         * Read by both cursor loops; set by onPreExecute when storage is unmounted and by
         * onCancelled.
         */
        boolean isStop = false;

        @Override
        protected void onPreExecute() {
            // When storage is unmounted, the error is published before any query runs, and isStop
            // makes both loops collect nothing.
            if (!FileUtils.sdcardMounted()) {
                publishResult(CODE_SCAN_ALBUMS_IMAGES_UNMOUNTED, null);
                isStop = true;
            } else {
                isStop = false;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isStop = true;
        }

        @Override
        protected HashMap<String, Album> doInBackground(Void... params) {
            HashMap<String, Album> map_finalResult = new HashMap<String, Album>();


            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = mContext.getContentResolver();
            // A null projection returns all columns, and sorting by DATE_TAKEN gives ascending
            // capture time. The LIKE pattern '%EYED%' matches the filter anywhere in the path.
            Cursor cursor = cr.query(uri, null, MediaStore.Images.ImageColumns.DATA + " LIKE '%" + EYED_FILTER + "%'", null, MediaStore.Images.ImageColumns.DATE_TAKEN);
            // moveToNext is evaluated before isStop, so a stop request is seen only after the
            // cursor has advanced.
            while (cursor.moveToNext() && !isStop) {

                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                String imageId = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns._ID));
                String bucketId = cursor
                        .getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                String folderName = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
               String time = cursor
                       .getString(cursor
                               .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

                // DATE_TAKEN can be null for some rows; "0" keeps ThumbnailItem.time non-null for
                // later date formatting.
                if (time == null) {
                    time = "0";
                }

                // Rows with a null or empty folder name or path are dropped here.
                if (needPush(folderName, filePath)) {
                    add2Albums(map_finalResult, folderName, filePath, time, imageId, bucketId);
                }

            }

            cursor.close();


            // Videos use ZCAM_FILTER rather than EYED_FILTER. They go into the same map, so one
            // album can hold both images and videos.
            Cursor videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.VideoColumns.DATA + " LIKE '%" + ZCAM_FILTER + "%'", null, MediaStore.Video.VideoColumns.DATE_TAKEN);
            while (videoCursor.moveToNext() && !isStop) {

                String filePath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                String imageId = videoCursor.getString(videoCursor
                        .getColumnIndex(MediaStore.Video.Media._ID));
                String bucketId = videoCursor
                        .getString(videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                String folderName = videoCursor
                        .getString(videoCursor
                                .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                String time = videoCursor
                        .getString(videoCursor
                                .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));

                // Rows without DATE_TAKEN get "0" instead of null, as images do above.
                if (time == null) {
                    time = "0";
                }

                if (needPush(folderName, filePath)) {
                    add2Albums(map_finalResult, folderName, filePath, time, imageId, bucketId);
                }

            }

            videoCursor.close();




            // Empty when no rows matched or when the task was stopped before the loops ran.
            return map_finalResult;
        }

        @Override
        protected void onPostExecute(HashMap<String, Album> albums) {
            super.onPostExecute(albums);
            // Always reported as a normal result, even for an empty map.
            publishResult(CODE_SCAN_ALBUMS_IMAGES_NORMAL, albums);
        }

        /**
         * Every scanned path is logged. Example: with the filter on, ".../DCIM/Zcamera/a.jpg"
         * contains "Zcamera" and returns true, while a path without it returns false.
         */
        private boolean needPush(String folderName, String filePath) {
            Log.i(TAG, ">>>>>>>>>>>Scan path:" + filePath);
            boolean bRtn = false;
            if (filePath != null && folderName != null
                    && !filePath.equals("")
                    && !folderName.equals("")) {
                if (!mUseFilter) {   // do not need filter it
                    bRtn = true;
                } else {
                    for (int i =0; i<SCAN_NATIVE_IMAGE_FILE_FILTER.length; i++) {
                        if (filePath.contains(SCAN_NATIVE_IMAGE_FILE_FILTER[i])) {
                            bRtn = true;
                            break;
                        }
                    }
                }
            }
            return bRtn;
        }


        /**
         * Albums are keyed by display name, not bucket id. Two buckets with the same name
         * therefore merge, and the album keeps the bucketId of its first row. Rows with a null or
         * empty name, path, id or bucket are logged and skipped; time is not checked. A
         * "video/mp4" MIME type counts toward videoTotal and anything else toward imgTotal.
         * Example: a.jpg then b.mp4 in one folder gives imgTotal 1 and videoTotal 1.
         */
        private void add2Albums(HashMap<String, Album> albums,
                                String name, String path, String time, String imageId, String bucketId) {
            if (albums != null && name != null && path != null && imageId != null && bucketId != null
                    && !name.equals("") && !path.equals("") && !imageId.equals("") && !bucketId.equals("")) {
                ThumbnailItem photo = new ThumbnailItem(path, time, bucketId, imageId);

                if (albums.containsKey(name)) {
                    Album album = albums.get(name);
                    album.photos.add(photo);

                    if (FileUtils.getFileMime(photo.path).equals("video/mp4")) { //video
                        album.videoTotal++;
                    } else { //img
                        album.imgTotal++;
                    }
                } else {
                    ArrayList<ThumbnailItem> photos = new ArrayList<>();
                    Album newAlbum = new Album(name, bucketId);
                    photos.add(photo);

                    newAlbum.photos = photos;

                    if (FileUtils.getFileMime(photo.path).equals("video/mp4")) { //video
                        newAlbum.videoTotal = 1;
                    } else { //img
                        newAlbum.imgTotal = 1;
                    }

                    albums.put(name, newAlbum);
                }

            } else {
                Log.e(TAG, String.format("query result error %s,%s %s %s %s  photoes", name, path, time, imageId, bucketId) + albums);
            }
        }
    }

    /**
     * onError receives the state code that publishResult was given; onScanFinish receives the map
     * keyed by folder name.
     */
    public interface OnNativeScanListener {
        void onError(int errorId);
        void onScanFinish(HashMap<String, Album> allAlbums);
    }

    /**
     * Must be set before the scan completes, or publishResult only logs and drops the result.
     */
    public void setScanListener(OnNativeScanListener l) {
        mScanListener = l;
    }

}
