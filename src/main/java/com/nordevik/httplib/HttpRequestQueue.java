/*
 * Serializes HTTP requests onto one named worker thread, started in the constructor with an
 * HttpWorkerRunnable that is given this queue and takes requests through nextRequest. The queue
 * object is the monitor for both the list and the worker's wait, so adds, clears and notify share
 * one lock. The no-argument Handler ties the queue to the constructing thread's Looper.
 */
package com.nordevik.httplib;

import android.os.Handler;

import java.util.ArrayList;

public class HttpRequestQueue {
    private static final String TAG = "HttpRequestQueue";
    private ArrayList<HttpRequest> mRequestList = null;
    Handler mHandler = null;
    private Thread mWorkThread = null;
    private HttpWorkerRunnable mHttpWorkerRunnable = null;

    public interface RequestListener
    {
        void OnRequestFinish(int error, int statusCode, byte[] data);
    }

    public void request(String url, int timeout, RequestListener listener) {
        HttpRequest hr = new HttpRequest(url, timeout, listener);
        int count = 0;
        synchronized (this) {
            mRequestList.add(hr);
            count = mRequestList.size();
        }
        // Only the add that makes the list non-empty signals, because the worker waits only after
        // finding the list empty; of three quick requests, the first notifies and the other two
        // are taken from the list.
        if (count == 1) {
            notifyNewRequest();
        }
    }

    public void initWithIp(String ip, int port) {
        synchronized (this) {
            // Pending requests are dropped before the worker is pointed at the new address.
            mRequestList.clear();
        }
        mHttpWorkerRunnable.setIp(ip, port);
    }

    public void cancelAll() {
        synchronized (this) {
            mRequestList.clear();
        }
        mHttpWorkerRunnable.cancel();
    }
    public HttpRequestQueue() {
        mRequestList = new ArrayList<HttpRequest>();
        mHandler = new Handler();
        mHttpWorkerRunnable = new HttpWorkerRunnable(this);
        mWorkThread = new Thread(mHttpWorkerRunnable);
        mWorkThread.setName("http_request_queue");
        mWorkThread.start();
    }

    public void destroy() {
        mHttpWorkerRunnable.destroy();
        // Wakes a worker blocked in wait so that it returns from nextRequest after the runnable is
        // destroyed.
        notifyNewRequest();
    }

    private void notifyNewRequest() {
        synchronized (this) {
            notify();
        }
    }

    // Returns the next queued request, or waits and returns null when the queue is empty.
    HttpRequest nextRequest() {
        HttpRequest hr = null;
        synchronized (this) {
            // On an empty list it waits until notified and then returns null without rechecking,
            // so the caller must call again to get the request.
            if (mRequestList.size() > 0) {
                hr = mRequestList.remove(0);
            } else {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return hr;
    }

    class HttpRequest {
        public HttpRequestQueue.RequestListener mRequestListener = null;
        public String mUrl = null;
        public int mTimeoutMs = 0;
        public long mStartTimeMillis = 0;
        public int mHttpCode = 0;
        public int mStatusCode = 0;
        public int mHeaderLen = 0;
        public byte[] mData = null;
        public HttpRequest(String url, int timeoutMs, HttpRequestQueue.RequestListener requestListener) {
            mUrl = url;
            mTimeoutMs = timeoutMs;
            mRequestListener = requestListener;
        }

        public String toString() {
            return mUrl;
        }
    }
}
