/*
 * Downloads a firmware file in the background, resuming from any partial copy, or fetches a JSON
 * info request through CameraNetUtils.inetHttpGet. Either way the result is reported in a
 * DownloadResponse. For firmware, doInBackground asks a stream opener for a MyStreamHolder
 * carrying the status, lengths and body stream. It copies the body into the ".firmware" folder,
 * publishes progress as (percent, bytes so far, total), and then checks the file against the
 * request's expected hash. onPreExecute takes a wake lock and a Wi-Fi lock, which releaseLocks
 * frees from onPostExecute or onCancelled, so the locks cover the whole background run.
 */
package com.nordevik.upgrade;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class InetDownloadAsyncTask
        extends AsyncTask<CameraNetUtils.DownloadRequest, Long, CameraNetUtils.DownloadResponse> {
    /**
     * Selects which opener doInBackground calls; both return the same MyStreamHolder shape, so the
     * rest of the download does not depend on this choice.
     */
    private static final boolean USE_HttpClientInstreadOfUrlConnection = true;
    private static final String TAG = "InetDownloadAsyncTask";
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    public InetDownloadAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected CameraNetUtils.DownloadResponse doInBackground(CameraNetUtils.DownloadRequest... params) {
        // Exactly one request is accepted; anything else yields null instead of a response, so
        // whoever receives the result must handle null.
        if (params == null || params.length != 1) {
            Log.e(TAG, "invalid request");
            return null;
        }

        CameraNetUtils.DownloadRequest req = params[0];
        CameraNetUtils.DownloadResponse resp = new CameraNetUtils.DownloadResponse(req.mType);

        // JSON requests are filled in by inetHttpGet and returned at once; types other than
        // firmware come back with only the type set.
        if (req.mType == CameraNetUtils.DownloadRequest.TYPE_JSON_INFO) {
            CameraNetUtils.inetHttpGet(req.mUrl, resp);
            return resp;
        } else if (req.mType != CameraNetUtils.DownloadRequest.TYPE_FIRMWARE_FILE) {
            return resp;
        }

        final int bufferSize = 2048;
        byte data[] = new byte[bufferSize];
        File firmwareFile = null;

        // The status starts as OK and is overwritten by each failure path below; a response that
        // still says OK at the end goes on to hash checking.
        resp.mStatusCode = CameraNetUtils.kDownCodeOK;

        if (isCancelled()) {
            resp.mStatusCode = CameraNetUtils.kDownCodeCancel;
            return resp;
        }
        String strUrl = req.mUrl;

        URL u = req.toUrl();

        if (u == null) {
            resp.mStatusCode = CameraNetUtils.kDownCodeDownloadItemError;
            return resp;
        }

        Log.d(TAG, "firmware@" + req.mUrl);

        String firmwareName = req.mFileName;

        // A null folder or unwritable storage ends the task before any network traffic, with
        // distinct status codes.
        File fcfwDir = FileUtils.ensureFolder(".firmware", false);
        if (fcfwDir == null) {
            resp.mStatusCode = CameraNetUtils.kDownCodeDownloadItemError;
            return resp;
        }

        if (!FileUtils.storageWritable(fcfwDir)) {
            resp.mStatusCode = CameraNetUtils.kDownCodeAccessStorage;
            return resp;
        }

        firmwareFile = new File(fcfwDir, firmwareName);

        // The length of an existing file becomes the resume offset; if creating the file fails,
        // that is only printed and the download still proceeds.
        if (firmwareFile.exists()) {
            resp.mByteLoaded = firmwareFile.length();
        } else {
            try {
                firmwareFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MyStreamHolder stream = null;
        InputStream input = null;
        BufferedOutputStream os = null;
        String range = null;
        // For a saved length of 5000 this produces the header value "bytes=5000-", asking only for
        // the remainder.
        if (resp.mByteLoaded > 0)
            range = String.format(Locale.US, "bytes=%d-", resp.mByteLoaded);

        Step step = Step.step_open_connection;

        if (USE_HttpClientInstreadOfUrlConnection) {
            stream = getHttpClientStreamHolder(strUrl, range);
        } else {
            stream = doUrlConnectionStreamHolder(u, range);
        }

        // A null holder means the opener caught an exception, so it is reported as a network
        // failure.
        if (stream == null) {
            resp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
            return resp;
        }

        final int SIZE_1M = 1 * 1024 * 1024;
        final int SIZE_2M = 2 * 1024 * 1024;
        final int SIZE_4M = 4 * 1024 * 1024;
        final int SIZE_100M = 100 * 1024 * 1024;

        int publish_percent = 0;
        long publish_last_mb = 0;

        long contentLength = 0;
        // -1 means no usable Content-Range total; the already-complete check below requires a
        // positive value.
        long contentRangeTotal = -1;
        long byteRead = 0;
        long totalByteRead = 0;
        int lastPublishPercent = 0;


        try {
            resp.mHttpCode = stream.statusCode;

            step = Step.step_get_response_code;
            contentRangeTotal = stream.getContentRangeTotalLength();
            if (stream.statusCode == CameraNetUtils.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE && contentRangeTotal > 0) {
                if (resp.mByteLoaded == contentRangeTotal) {
                    resp.mDownloadedLength = contentRangeTotal;
                    resp.mHttpCode = 200;
                    resp.mStatusCode = CameraNetUtils.kDownCodeOK;
                    resp.mSaveFirmwarePath = firmwareFile.getPath();

                    publishProgress(100L, contentRangeTotal, contentRangeTotal);

                    if (checkFileMd5(req, firmwareFile)) {
                        resp.mStatusCode = CameraNetUtils.kDownCodeOK;
                        resp.mSaveFirmwarePath = firmwareFile.getPath();
                    } else {
                        firmwareFile.delete();
                        resp.mStatusCode = CameraNetUtils.kDownCodeMd5VerifyFailed;
                        resp.mSaveFirmwarePath = null;
                    }

                    return resp;
                }
            }

            // For 206 the Content-Length covers only the remaining bytes, so the offset is added
            // back. With 5000 saved and a Content-Length of 3000, contentLength becomes 8000 and
            // totalByteRead starts at 5000, so percentages describe the whole file.
            if (stream.statusCode == 200 || stream.statusCode == 206) {
                if (stream.statusCode == 200) {
                    contentLength = stream.contentLength;
                } else {
                    totalByteRead = resp.mByteLoaded;
                    contentLength = stream.contentLength + resp.mByteLoaded;
                }

                // the bigger the download, the finer the progress steps
                if (contentLength < SIZE_1M) {
                    publish_percent = 4;
                } else if (contentLength < SIZE_2M) {
                    publish_percent = 2;
                } else if (contentLength < SIZE_4M) {
                    publish_percent = 1;
                } else if (contentLength >= SIZE_100M) {
                    // Files of 100 MiB or more switch from percent steps to publishing after every
                    // further MiB; a 1.5 MiB file instead publishes in 2% steps.
                    publish_last_mb = 1;
                } else {
                    publish_percent = 1;
                }

                step = Step.step_get_input_stream;
                input = new BufferedInputStream(stream.in);

                step = Step.step_get_output_stream;
                // Appends only for a 206 partial body; a 200 full body truncates the file so stale
                // partial data is overwritten.
                os = new BufferedOutputStream(new FileOutputStream(firmwareFile, stream.statusCode == 206));

                // Starting at -1 means that with a 1% step the first chunk publishes 0%, while
                // with a 4% step nothing is sent until 3% is reached.
                lastPublishPercent = -1;
                step = Step.step_read;

                while (true) {
                    byteRead = input.read(data);
                    if (byteRead == -1)
                        break;

                    // Cancellation is checked after each read; the chunk just read is not written,
                    // and aborting the holder ends the transfer.
                    if (isCancelled()) {
                        resp.mStatusCode = CameraNetUtils.kDownCodeCancel;
                        stream.abort();
                        break;
                    }

                    step = Step.step_write;
                    os.write(data, 0, (int) byteRead);
                    totalByteRead += byteRead;

                    if (contentLength != 0) {
                        // Percent is computed in float and capped at 99, so 100 is only sent after
                        // the loop completes; for example, 524288 of 1048576 bytes gives 50.
                        int percentage = (int) ((totalByteRead * 100.0F) / contentLength);
                        if (percentage >= 100)
                            percentage = 99;

                        if (publish_last_mb > 0) {
                            // publish_last_mb holds the byte count at the last publish, starting
                            // at 1, so a publish fires once another MiB has arrived; a 0% reading
                            // is shown as 1.
                            if (totalByteRead >= publish_last_mb + SIZE_1M) {
                                if (percentage == 0)
                                    publishProgress(1L, totalByteRead, contentLength);
                                else
                                    publishProgress((long) percentage, totalByteRead, contentLength);

                                publish_last_mb = totalByteRead;
                            }
                        } else if (percentage >= lastPublishPercent + publish_percent) {
                            publishProgress((long) percentage, totalByteRead, contentLength);
                            lastPublishPercent = percentage;
                        }
                    }
                    step = Step.step_read;
                }

                // flushing output
                Log.d(TAG, "06 after while");
                // step is updated before each close so that an IOException is attributed to the
                // right stream; input is nulled so finally does not close it again.
                step = Step.step_close_in_stream;
                input.close();
                input = null;
                step = Step.step_close_out_stream;
                os.close();

                // A cancelled run keeps the cancel status set inside the loop instead of OK.
                if (!isCancelled()) {
                    resp.mStatusCode = CameraNetUtils.kDownCodeOK;
                }
            } else if (stream.statusCode == 400) {
                resp.mStatusCode = CameraNetUtils.kDownCodeFileNotFound;
                return resp;
            } else {
                // Reached for any other status, including a range-not-satisfiable answer whose
                // total differs from the saved length; counters are reset so no progress is
                // reported.
                contentLength = 0;
                totalByteRead = 0;
                resp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
                // the saved part does not fit the server's file, so the next try starts over
                if (stream.statusCode == CameraNetUtils.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE)
                    firmwareFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The phase recorded in step decides which status an IOException turns into: network
            // for connecting and reading, storage for output, item error for wrapping the input.
            switch (step) {
                case step_open_connection:
                case step_get_response_code:
                    resp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
                    break;
                case step_get_input_stream:
                    resp.mStatusCode = CameraNetUtils.kDownCodeDownloadItemError;
                    break;
                case step_get_output_stream:
                case step_write:
                case step_close_out_stream:
                    resp.mStatusCode = CameraNetUtils.kDownCodeAccessStorage;
                    break;
                case step_read:
                case step_close_in_stream:
                    resp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
                    break;
                case step_write_cancel:
                    resp.mStatusCode = CameraNetUtils.kDownCodeCancel;
                    break;
                default:
                    resp.mStatusCode = CameraNetUtils.kDownCodeUnknown;
                    break;
            }
        } finally {
            // Runs on every path, including the early returns above, so the connection is always
            // aborted and any still-open stream is closed, with closing errors ignored.
            if (stream != null) {
                stream.abort();
                stream = null;
            }

            try {
                if (input != null) {
                    input.close();
                    input = null;
                }

                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (IOException e) {
                // closing failures are ignored
            }
        }

        // Only an uncancelled, error-free transfer reaches the final 100% and the hash check; a
        // mismatching file is deleted so the next attempt starts from zero.
        if (resp.mStatusCode == CameraNetUtils.kDownCodeOK) {
            publishProgress(100L, totalByteRead, contentLength);
            resp.mHttpCode = 200;

            if (checkFileMd5(req, firmwareFile)) {
                resp.mStatusCode = CameraNetUtils.kDownCodeOK;
                resp.mSaveFirmwarePath = firmwareFile.getPath();
            } else {
                firmwareFile.delete();
                resp.mStatusCode = CameraNetUtils.kDownCodeMd5VerifyFailed;
                resp.mSaveFirmwarePath = null;
                return resp;
            }
        }

        return resp;
    }

    /**
     * No expected hash means the file is accepted as is; a null result from
     * Md5Utils.getFileMD5String counts as a mismatch. The comparison is case-sensitive
     * String.equals.
     */
    private boolean checkFileMd5(CameraNetUtils.DownloadRequest req, File file) {
        if (req.mMd5VerifyHex != null) {
            String fileMd5 = Md5Utils.getFileMD5String(file);
            if (fileMd5 != null && fileMd5.equals(req.mMd5VerifyHex)) {
                Log.d(TAG, file.getPath() + " MD5 OK:" + fileMd5);
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground. The partial wake lock keeps the CPU running
        // and the Wi-Fi lock keeps the radio up for the length of the download.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
        mWakeLock.acquire();

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Versions newer than HONEYCOMB get the high-performance Wi-Fi mode; older ones fall back
        // to WIFI_MODE_FULL.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        } else {
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }
        mWifiLock.acquire();


    }

    @Override
    protected void onPostExecute(CameraNetUtils.DownloadResponse r) {
        super.onPostExecute(r);
        releaseLocks();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        releaseLocks();
    }

    /**
     * Called from both onPostExecute and onCancelled; AsyncTask invokes only one of them, and the
     * null checks and resets keep a second call harmless.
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

    /**
     * Records the phase doInBackground is in so that the IOException handler can map a failure to
     * a storage, network or item status.
     */
    private enum Step
    {
        step_open_connection,
        step_get_response_code,
        step_get_input_stream,
        step_get_output_stream,
        step_read,
        step_write,
        step_write_cancel,
        step_close_in_stream,
        step_close_out_stream
    }

    private MyStreamHolder getHttpClientStreamHolder(String strUrl, String range) {
        HttpGet url;
        HttpClient http;
        HttpClientHolder httpClientHolder = new HttpClientHolder();
        HttpParams httpParameters;
        InputStream in;

        // Sets a process-wide system property, so it affects other HTTP use in the same process as
        // well.
        System.setProperty("http.keepAlive", "false");

        try {
            url = new HttpGet(strUrl);
            httpParameters = new BasicHttpParams();
            // The connect timeout is 4 seconds and the socket read timeout is 6 seconds.
            int timeoutConnection = 4000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 6000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            httpClientHolder.httpGet = url;
            if (range != null) {
                url.setHeader("Range", range);
                // Connection: close is sent only with a Range request.
                url.setHeader("Connection", "close");
                httpClientHolder.range = range;
            }

            http = new DefaultHttpClient(httpParameters);
            HttpResponse response = http.execute(url);
            StatusLine status = response.getStatusLine();
            status.getStatusCode();
            // if none range status ==200; if range status == 206

            httpClientHolder.statusCode = response.getStatusLine().getStatusCode();

            // Other statuses return the holder with only statusCode set and no stream;
            // doInBackground then uses just the status.
            if (httpClientHolder.statusCode != 200
                    && httpClientHolder.statusCode != 206
                    && httpClientHolder.statusCode != CameraNetUtils.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE) {
                return httpClientHolder;
            }

            // Header names are matched with exact case; contentLength stays 0 when no
            // Content-Length header is present, which disables percentage progress in the read
            // loop.
            HeaderIterator i = response.headerIterator();
            long totalLength = 0;
            while (i.hasNext()) {
                Header field = i.nextHeader();
                if (field.getName().equals("Content-Length")) {
                    totalLength = Long.valueOf(field.getValue());
                    httpClientHolder.contentLength = totalLength;
                } else if (field.getName().equals("Content-Range")) {
                    httpClientHolder.contentRange = field.getValue();
                }
                Log.d(TAG, field.getName() + " : " + field.getValue());
            }
            in = response.getEntity().getContent();
            httpClientHolder.in = in;
            return httpClientHolder;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The same contract as getHttpClientStreamHolder, but built on HttpURLConnection with 5 second
     * connect and read timeouts and a Connection: close header on every request.
     */
    private MyStreamHolder doUrlConnectionStreamHolder(URL url, String range) {
        HttpURLConnection conn = null;
        UrlConnectionHolder response = new UrlConnectionHolder();
        InputStream is;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);

            response.conn = conn;
            if (range != null) {
                conn.setRequestProperty("Range", range);
                response.range = range;
            }
            System.setProperty("http.keepAlive", "false");
            conn.setRequestProperty("Connection", "close");

            response.statusCode = response.conn.getResponseCode();

            if (response.statusCode != 200
                    && response.statusCode != 206
                    && response.statusCode != CameraNetUtils.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE) {
                return response;
            }

            // Content-Length is read only for 200, so on 206 contentLength stays 0 and progress
            // percentages are skipped.
            if (response.statusCode == 200) {
                long totalLength = Long.valueOf(conn.getHeaderField("Content-Length"));
                response.contentLength = totalLength;
            }
            response.contentRange = conn.getHeaderField("Content-Range");

            is = conn.getInputStream();
            response.in = is;
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Common result of both openers: the status, Content-Length, raw Content-Range, the body
     * stream and the Range value sent; abort frees whichever connection type is held.
     */
    private abstract class MyStreamHolder {
        int statusCode;
        long contentLength;
        String contentRange;
        long contentRangeTotal;
        InputStream in;
        String range;

        long getContentRangeTotalLength() {
            if (contentRange != null) {
                int idx = contentRange.lastIndexOf("/");
                if (idx != -1)
                    return Long.valueOf(contentRange.substring(idx + 1));
            }
            return -1L;
        }

        abstract void abort();
    }

    /**
     * Aborting the HttpGet stops an in-progress read; the reference is cleared so a repeated abort
     * does nothing.
     */
    private class HttpClientHolder extends MyStreamHolder{
        HttpGet httpGet;

        @Override
        void abort() {
            if (httpGet != null) {
                httpGet.abort();
                httpGet = null;
            }
        }
    }

    /**
     * Disconnecting releases the HttpURLConnection; clearing the field makes later calls no-ops.
     */
    private class UrlConnectionHolder extends MyStreamHolder{
        HttpURLConnection conn;

        @Override
        void abort() {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    }
}
