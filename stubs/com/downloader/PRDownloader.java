// Stand-in for PRDownloader (com.downloader), which is not served here: downloads one URL over
// HTTP into dirPath/fileName on its own thread and reports to the listener on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static final class DownloadRequestBuilder {
        private final String mUrl;
        private final String mDirPath;
        private final String mFileName;

        DownloadRequestBuilder(String url, String dirPath, String fileName) {
            mUrl = url;
            mDirPath = dirPath;
            mFileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(mUrl, new File(mDirPath, mFileName));
        }
    }

    public static final class DownloadRequest {
        private final String mUrl;
        private final File mFile;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        DownloadRequest(String url, File file) {
            mUrl = url;
            mFile = file;
        }

        /** Starts the download and returns its id. */
        public int start(final OnDownloadListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String error = fetch();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                listener.onDownloadComplete();
                            } else {
                                listener.onError(new Error(error));
                            }
                        }
                    });
                }
            }, "PRDownloader").start();
            // Ids come from a counter that starts at 1, so the same URL and file started twice get
            // two ids; PRDownloader derives the id from the URL, folder and file name.
            return sNextId.getAndIncrement();
        }

        /** Writes to a temporary file, renamed on success. Returns null or what went wrong. */
        private String fetch() {
            File part = new File(mFile.getPath() + ".part");
            HttpURLConnection conn = null;
            try {
                File dir = mFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code;
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!part.renameTo(mFile)) {
                    return "cannot write " + mFile;
                }
                return null;
            } catch (IOException e) {
                part.delete();
                return e.toString();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
