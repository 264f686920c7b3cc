/*
 * Downloads camera media files over HTTP into local folders on a background thread, resuming
 * partial downloads with a Range request when bytes are already loaded. onPreExecute takes a
 * partial wake lock and a Wi-Fi lock; doInBackground handles each DownloadItem in turn, streaming
 * into a ".cache" file that is renamed and handed to the media scanner once complete;
 * onPostExecute or onCancelled releases the locks. Progress is published as five longs: percent,
 * item index, item count, bytes so far and total length. A Step marker records the current stage
 * so an IOException can be mapped to a result code. One of two connection paths, Apache HttpClient
 * or HttpURLConnection, is picked by a constant, and both return a MyStreamHolder with status,
 * length and stream.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ResumeDownloadTask extends AsyncTask<DownloadItem, Long, Integer> {
    /**
     * Chooses the HttpClient connection path; the resume offset correction from the cache file
     * length and the abort-then-break cancel handling apply only when this is true.
     */
    private static final boolean USE_HttpClientInstreadOfUrlConnection = true;

    private static final String TAG = "ResumeDownloadTask";

    private Context mContext;
    /**
     * Minimum percent gain between two progress publications, chosen per item from the total
     * length.
     */
    private int mPublishPercent;
    /**
     * When nonzero, progress is published by bytes instead of percent, and the field holds the
     * byte count at the last publication.
     */
    private long mPublishLastMb;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Makes the storage-writable check run only for the first item that reaches it.
     */
    private boolean mExecOnceFlag = true;
    private int SIZE_1M = 1024 * 1024;
    private int SIZE_2M = 1024 * 1024 * 2;
    private int SIZE_4M = 1024 * 1024 * 4;
    private int SIZE_20M = 1024 * 1024 * 20;
    
    /**
     * Name of the renamed file from the most recent item that finished without cancellation.
     */
    public String mSavedFileName;

    public ResumeDownloadTask(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The partial wake lock keeps the CPU running with the screen off until releaseLocks.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
        mWakeLock.acquire();

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Devices above API level 11 get the high-performance Wi-Fi mode; older ones fall back to
        // WIFI_MODE_FULL.
        if(Build.VERSION.SDK_INT > 11) {
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ResumeDownloadTask");
        }
        else {
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ResumeDownloadTask");
        }
        mWifiLock.acquire();
    }

    @Override
    protected Integer doInBackground(DownloadItem... params) {
        // The loop stops after the first item whose result is nonzero, and that result is
        // returned.
        int result = DownloadItem.kDownCodeOK;
        Step step = Step.step_open_connection;
        // Items are downloaded one at a time, with a cancellation check before each item starts.
        for(int i=0; i<params.length; i++) {
            if(isCancelled()) {
                return DownloadItem.kDownCodeCancel;
            }
            
            DownloadItem item = params[i];
            // The request URL is built from the media item's folder and file name; a malformed URL
            // ends the whole task with an item error.
            String urlStr = ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR, 0, item.mMediaItem.getFolderName(), item.mMediaItem.getFileName(), false);
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return DownloadItem.kDownCodeDownloadItemError;
            }
            Log.d(TAG, "download idx="+i+" url="+params[i]);
            
            String folderName = item.mMediaItem.mFolder;
            String fileName = item.mMediaItem.mFileName;
            // The local folder takes the media item's folder name; a null result ends the task
            // with an item error.
            File folder = FileUtils.ensureFolder(folderName, true);
            if(folder == null) {
                Log.d(TAG, "folder is null " + folderName);
                return DownloadItem.kDownCodeDownloadItemError;
            }

            // on first time write file check is storage writable
            if(mExecOnceFlag) {
                if(!FileUtils.storageWritable(folder)) {
                    return DownloadItem.kDownCodeAccessStorage;
                }
                
                mExecOnceFlag = false;
            }
            
            // Data is written to "<fileName>.cache" and only gets its final name after the
            // download finishes.
            String cacheName = fileName + ".cache";
            File cacheFileObj = new File(folder, cacheName);
            long byteLoaded = item.mByteLoaded;
            long byteLength = item.mByteLength;
            if(USE_HttpClientInstreadOfUrlConnection) {
                // With a paused download and a partial load, the real length of the cache file
                // replaces the stored byte count, so the resume offset matches what is actually on
                // disk.
                if(item.mDownCode == DownloadItem.kDownCodePause && item.mByteLoaded > 0) {
                    item.mByteLoaded = cacheFileObj.length();
                    byteLoaded = item.mByteLoaded;
                } 
            }
            
            // Range end is inclusive: with 1000 bytes loaded of 5000 the header is
            // "bytes=1000-4999"; with nothing loaded no Range is sent and the whole file is
            // requested.
            String range = null;
            if(byteLoaded > 0) {
                range = String.format(Locale.US, "bytes=%d-%d", byteLoaded, byteLength-1);
            }
            
            MyStreamHolder streamHolder = null;
            step = Step.step_open_connection;
            if(USE_HttpClientInstreadOfUrlConnection) {
                // A null holder here means connecting or executing the request threw, so the task
                // ends as a network failure.
                streamHolder = getHttpClientStreamHolder(urlStr, range);
                if(streamHolder == null) {
                    return DownloadItem.kDownCodeFailedNetwork;
                }
            } else {
                streamHolder = getUrlConnectionStreamHolder(url, range);
            }
            
            InputStream inStream = null;
            BufferedInputStream input = null;
            FileOutputStream output = null;
            BufferedOutputStream outStream = null;
            long len = 0;
            long totalReadLen = 0;
            try {
                int responseCode = streamHolder.statusCode;
                step = Step.step_get_response_code;
                if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    // 400, 404 or any other unexpected status stops the whole task as file not found.
                    return DownloadItem.kDownCodeFileNotFound;
                }
                
                // A 200 means the full file is coming, so its length comes from Content-Length and
                // byteLoaded is reset to 0 to overwrite the cache file; a 206 keeps the stored
                // total length.
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    len = streamHolder.contentLength;
                    byteLoaded = 0;
                } else {
                    len = byteLength;
                }
                
                // publish by percent step, or by megabyte for large files
                if(len < SIZE_1M) {
                    // Example: a 1.5 MB file lands in the 2 percent branch, a 500 KB file
                    // publishes every 4 percent.
                    mPublishPercent = 4;
                } else {
                    if(len < SIZE_2M) {
                        mPublishPercent = 2;
                    } else {
                        if(len < SIZE_4M) {
                            mPublishPercent = 1;
                        } else {
                            if(len < SIZE_20M) {
                                mPublishPercent = 1;
                            } else {
                                // Files of 20 MB or more switch to byte mode, publishing about
                                // once per extra megabyte instead of per percent.
                                mPublishLastMb = 1;
                            }
                        }
                    }
                }
                
                step = Step.step_get_input_stream;
                inStream = streamHolder.in;
                input = new BufferedInputStream(inStream);
                step = Step.step_get_output_stream;
                // Appends to the existing cache file when resuming, otherwise truncates it.
                output = new FileOutputStream(cacheFileObj, byteLoaded > 0);
                outStream = new BufferedOutputStream(output);
                int count = -1;
                byte data[] = new byte[2048];
                // Counting starts at the resume offset so percent covers the whole file: resuming
                // at 2,000,000 of 4,000,000 bytes shows about 50 percent after the first read.
                totalReadLen = byteLoaded;
                int progress = -1;
                step = Step.step_read;
                // Reads in 2048-byte chunks until the stream reports end of data.
                while((count = input.read(data)) != -1) {
                    if(isCancelled()) {
                        if(!USE_HttpClientInstreadOfUrlConnection) {
                            result = DownloadItem.kDownCodeCancel;
                            return result;
                        } else {
                            // Aborting and breaking lets the streams close below while the rename
                            // is skipped because the task is cancelled.
                            streamHolder.abort();
                            result = DownloadItem.kDownCodeCancel;
                            break;
                        }
                    } else {
                        step = Step.step_write;
                        outStream.write(data, 0, count);
                    }
                    totalReadLen += count;
                    
                    if(len != 0) {
                        // Percent is capped at 99 so 100 is only published once the item is fully
                        // done: 999,000 of 1,000,000 bytes gives 99.
                        int curProg = (int)((float)totalReadLen * 100.0f / len);
                        if(curProg >= 100) {
                            curProg = 99;
                        }
                        
                        if(mPublishLastMb > 0) {
                            // The first byte-mode publication comes after 1 + 1,048,576 bytes; a
                            // computed 0 percent is reported as 1 so the UI shows movement.
                            if(totalReadLen >= (mPublishLastMb + SIZE_1M)) {
                                if(curProg == 0) {
                                    publishProgress(1L, (long)i, (long)params.length, totalReadLen, len);
                                } else {
                                    publishProgress((long)curProg, (long)i, (long)params.length, totalReadLen, len);
                                }
                                mPublishLastMb = totalReadLen;
                            }
                        } else {
                            // Since progress starts at -1, a 4 percent step first publishes at 3
                            // percent, then whenever the percent reaches the last published value
                            // plus 4.
                            if(curProg >= (mPublishPercent + progress)) {
                                publishProgress((long)curProg, (long)i, (long)params.length, totalReadLen, len);
                                progress = curProg;
                            }
                        }
                    }
                    // Resetting the step before the next read makes an IOException in read count
                    // as a network failure rather than a write failure.
                    step = Step.step_read;
                }
                step = Step.step_close_in_stream;
                input.close();
                // Nulling input keeps the finally block from closing it a second time.
                input = null;
                step = Step.step_close_out_stream;
                outStream.close();
                // Only an uncancelled download is renamed, recorded in mSavedFileName and passed
                // to the media scanner with its MIME type so it shows in media listings.
                if(!isCancelled()) {
                    // rename the finished cache file
                    File renamedFile = FileUtils.renameFileByTimeStamp(cacheFileObj);
                    this.mSavedFileName = renamedFile.getName();
                    
                    // scan file
                    String scanPath = renamedFile.getPath();
                    String mine = CameraMediaItem.getMimeForAndroidMediaScanner(mSavedFileName);
                    MediaScannerConnection.scanFile(mContext, new String[] {scanPath}, new String[] {mine}, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Maps the step the IOException happened in to a result code. Network-side steps
                // give a network failure, and local file steps a storage failure.
                if(step == Step.step_open_connection || step == Step.step_get_response_code
                        || step == Step.step_read || step == Step.step_close_in_stream) {
                    result = DownloadItem.kDownCodeFailedNetwork;
                } else if(step == Step.step_get_input_stream) {
                    result = DownloadItem.kDownCodeDownloadItemError;
                } else if(step == Step.step_get_output_stream || step == Step.step_write 
                        || step == Step.step_close_out_stream) {
                    result = DownloadItem.kDownCodeAccessStorage;
                } else if(step == Step.step_write_cancel) {
                    result = DownloadItem.kDownCodeCancel;
                } else {
                    result = DownloadItem.kDownCodeUnknown;
                }
                
            } finally {
                // Runs also on the early file-not-found return: aborts the request and closes
                // streams, ignoring any close errors.
                try {
                    if(streamHolder != null) {
                        streamHolder.abort();
                    }
                    if(input != null) {
                        input.close();
                    }
                    if(outStream != null) {
                        outStream.close();
                    }                    
                } catch(IOException e) {

                }
            }
            
            if(result != 0) {
                break;
            }
            
            // Marks the finished item with a 100 percent progress event carrying its final byte
            // counts.
            publishProgress(100L, (long)i, (long)params.length, totalReadLen, len);            
        }
        Log.d(TAG, "return!!!");
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);        
        // Locks are released on normal completion here and on cancellation in onCancelled, since
        // AsyncTask calls only one of the two.
        releaseLocks();        
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        releaseLocks();
    }

    /**
     * Each lock is nulled after release so a second call does nothing.
     */
    private void releaseLocks() {
        if(mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        if(mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }
    
    /**
     * Stages of one item's download, kept in a local variable so the catch block can tell network,
     * item and storage errors apart.
     */
    private enum Step {
        step_open_connection,
        step_get_response_code,
        step_get_input_stream,
        step_get_output_stream,
        step_read,
        step_write,
        step_write_cancel,
        step_close_in_stream,
        step_close_out_stream,
    }
    
    /**
     * Common result of both connection paths: input stream, HTTP status, content length (0 unless
     * a header set it) and the Range value sent; abort releases the underlying request.
     */
    private abstract class MyStreamHolder {
        abstract void abort();
        InputStream in;
        int statusCode;
        long contentLength;
        String range;
    }
    
    private class UrlConnectionHolder extends MyStreamHolder {
        HttpURLConnection conn;
        /**
         * Disconnects and clears the connection so repeated abort calls are no-ops.
         */
        void abort() {
            if(conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    }
    
    private class HttpClientHolder extends MyStreamHolder {
        HttpGet httpGet;
        /**
         * Aborts the Apache request and clears it, so the abort in the finally block after a
         * cancel does nothing.
         */
        void abort() {
            if(httpGet != null) {
                httpGet.abort();
                httpGet = null;
            }
        }
    }

    /**
     * HttpURLConnection path: 5 second connect and read timeouts, optional Range header,
     * keep-alive off; the stream is opened only on 200 or 206, and any IOException gives null.
     */
    private MyStreamHolder getUrlConnectionStreamHolder(URL url, String range) {
        UrlConnectionHolder holder = new UrlConnectionHolder();
        try {
            Log.d(TAG, "url " + url.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(5 * 1000); // 读取超时 单位毫秒
            conn.setConnectTimeout(5 * 1000); // 连接超时 单位毫秒
            holder.conn = conn;
            
            // support seek
            if(range != null) {
                conn.setRequestProperty("Range", range);
                holder.range = range;
            }
            
            // This system property is process-wide and affects every HttpURLConnection, not just
            // this request.
            System.setProperty("http.keepAlive", "false"); // 關閉keep alive
            conn.setRequestProperty("Connection", "close");
            
            holder.statusCode = holder.conn.getResponseCode();
            if (holder.statusCode == HttpURLConnection.HTTP_OK || holder.statusCode == HttpURLConnection.HTTP_PARTIAL) {
                if(holder.statusCode == HttpURLConnection.HTTP_OK) {
                    // Content-Length is read only for a 200; for a 206 the caller uses the item's
                    // stored total length instead.
                    holder.contentLength = Long.valueOf(conn.getHeaderField("Content-Length"));
                }
                holder.in = conn.getInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return holder;
    }    

    /**
     * HttpClient path: a new DefaultHttpClient per call with a 4 second connect and 6 second
     * socket timeout; Range and Connection: close are sent only when resuming, and the entity
     * content becomes the stream on 200 or 206.
     */
    private MyStreamHolder getHttpClientStreamHolder(String url, String range) {
        HttpClientHolder holder = new HttpClientHolder();
        // Sets the process-wide keep-alive property before the request is built.
        System.setProperty("http.keepAlive", "false");
        try {
            Log.d(TAG, "urlStr " + url.toString());
            HttpGet httpGet = new HttpGet(url);
            
            // 设置超时时间  
            BasicHttpParams httpParams = new BasicHttpParams();  
            HttpConnectionParams.setConnectionTimeout(httpParams, 4000);  
            HttpConnectionParams.setSoTimeout(httpParams, 6000);  
              
            holder.httpGet = httpGet;
            if(range != null) {
                httpGet.setHeader("Range", range);
                httpGet.setHeader("Connection", "close");
                holder.range = range;
            }
            HttpClient client = new DefaultHttpClient(httpParams);

            HttpResponse httpResp = client.execute(httpGet);
            httpResp.getStatusLine().getStatusCode();
            holder.statusCode = httpResp.getStatusLine().getStatusCode();
            
            if(holder.statusCode == HttpURLConnection.HTTP_OK || holder.statusCode == HttpURLConnection.HTTP_PARTIAL) {
                // Scans the response headers for the first exact, case-sensitive "Content-Length"
                // match; without one the length stays 0, which disables percent progress for a
                // 200.
                HeaderIterator it = httpResp.headerIterator();
                while(it.hasNext()) {
                   Header header = it.nextHeader();                
                   if (header.getName().equals("Content-Length")) {
                       String contentLength = header.getValue();
                       holder.contentLength = Long.valueOf(contentLength);
                       break;
                   }
                }
                // The entity content stream belongs to this request and is ended through
                // httpGet.abort in the caller's finally block.
                holder.in = httpResp.getEntity().getContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        return holder;
    }
    
    
}
