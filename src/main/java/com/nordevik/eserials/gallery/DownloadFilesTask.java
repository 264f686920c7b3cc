/*
 * Downloads a batch of URLs one after another into local files, keeping the CPU and Wi-Fi awake
 * until the task ends. onPreExecute takes a partial wake lock and a Wi-Fi lock, and doInBackground
 * streams each response into a folder chosen from its URL. Each finished file is renamed by
 * timestamp, its path and reported length are recorded under the task's own monitor, and the media
 * scanner is told about it. Progress goes out as (percent, index, count), and the first failure
 * ends the whole batch with false. onPostExecute or onCancelled then releases both locks.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * This AsyncTask downloads files and publishes the progress.
 */
public class DownloadFilesTask extends AsyncTask<URL, Integer, Boolean> {
    /**
     * Used as the log tag in doInBackground.
     */
    private static final String TAG = "DownloadFilesTask";
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Makes the storage write test run only for the first URL the task handles.
     */
    private boolean mExecOnceFlag = true;

    /**
     * Appended only inside synchronized (this), so entries line up by index with
     * mDownloadedLength.
     */
    private ArrayList<String> mDownloadedFiles = new ArrayList<>();//image or video downloaded complete
    private ArrayList<Long> mDownloadedLength = new ArrayList<>();//image or video length
    /**
     * Written on the background thread after each rename, so it holds the latest saved name.
     */
    public String mSaveFileName; // last complete file name;

    /**
     * Returns the same list that doInBackground appends to, not a copy; the lock covers only
     * reading the reference.
     */
    public ArrayList<String> getDownloadedFiles() {
        synchronized (this) {
            return mDownloadedFiles;
        }
    }

    /**
     * Index i gives the length of the file at index i in getDownloadedFiles, since both lists are
     * filled in one synchronized block.
     */
    public Long getDownloadedFilesLength(int index) {
        synchronized (this) {
            return mDownloadedLength.get(index);
        }
    }

    public DownloadFilesTask(Context context) {
        mContext = context;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        /*
         * Prevent the device to enter sleep use wake lock when call AsyncTask;
         * use wifi lock
         */

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may turn off, so the download loop
        // is not suspended.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
        mWakeLock.acquire();

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Any SDK above Honeycomb can use the high-performance Wi-Fi mode; older ones fall back to
        // the plain full mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DownloadFilesTask");
        } else {
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadFilesTask");
        }
        mWifiLock.acquire();
    }

    @Override
    protected Boolean doInBackground(URL... urls) {

        HttpURLConnection connection = null;
        File outputFile = null;
        Boolean result = false;
        int count;
        // The loop condition checks cancellation between files as well as inside the read loop
        // below.
        for (int idx = 0; idx < urls.length && !isCancelled(); idx++) {
            URL url = urls[idx];
            Log.d(TAG, "params idx=" + idx + " url=" + urls[idx]);
            String folderName = FileUtils.folderNameFromUrl(url);
            String fileName = FileUtils.fileNameFromUrl(url);
            //Make sure the folder exists
            File folder = FileUtils.ensureFolder(folderName, true);
            // A null folder ends the batch with false before any network work starts.
            if (null == folder) {
                return result;
            }
            //Check storage available by writing a simple file
            if (mExecOnceFlag) {
                if (!FileUtils.storageWritable(folder)) {
                    return result;
                }
                mExecOnceFlag = false;

            }
            outputFile = new File(folder, fileName);
            // Reset for each URL so a success on an earlier file cannot hide a failure on this
            // one.
            result = false;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(10000);
                // Any status other than 200 aborts the remaining URLs; the finally block still
                // disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return result;
                }
                // this will be useful to display download percentage
                int fileLength = connection.getContentLength();
                // read input file and write it into new file
                BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
                // Each read copies at most 2 KB and triggers a possible progress update.
                byte[] data = new byte[2 * 1024];
                long total = 0;
                int lastProgress = -1;
                // Cancellation stops reading mid-file; the partial file is then closed and
                // deleted below.
                while ((count = input.read(data)) != -1 && !isCancelled()) {
                    total += count;
                    output.write(data, 0, count);
                    // A zero content length skips the percent maths, which would otherwise divide
                    // by zero.
                    if (fileLength == 0) continue;
                    // Example: 1536 bytes read of 2048 gives 75; capping at 99 keeps 100 for after
                    // the file is saved.
                    int percent = (int)((100 * total)/(float)fileLength);
                    if (percent >= 100) {
                        percent = 99;
                    }
                    //If percent value changed, publish the percent
                    if (percent != lastProgress) {
                        publishProgress(percent, idx, urls.length);
                        lastProgress = percent;
                    }

                }
                //close streams
                input.close();
                output.close();
                if (isCancelled()) {
                    outputFile.delete();
                    return result;
                }
                // change file name
                File saveFile = FileUtils.renameFileByTimeStamp(outputFile);
                mSaveFileName = saveFile.getName();
                String savedFullFileName = saveFile.getPath();
                //done
                synchronized (this) {
                    mDownloadedFiles.add(savedFullFileName);
                    // Records the server-reported length, not the count of bytes actually written.
                    mDownloadedLength.add((long) fileLength);
                }
                //update media scanner
                String mimeType = CameraMediaItem.getMimeForAndroidMediaScanner(mSaveFileName);
                // Passes no callback, so the scan completes in the background without notifying
                // the task.
                MediaScannerConnection.scanFile(mContext, new String[]{savedFullFileName}, new String[]{mimeType}, null);
                result = true;
            } catch (MalformedURLException e) {
                result = false;
                e.printStackTrace();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The first failed file stops the batch, and later URLs are never fetched.
            if (!result) {
                return result;
            }
            //download a item complete, publish progress as 100%
            publishProgress(100, idx, urls.length);
        } // the end of for
        //All download complete
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        releaseLocks();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        releaseLocks();
    }

    /**
     * Called from both completion paths; nulling the fields makes a second call do nothing.
     */
    private void releaseLocks() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }
}
