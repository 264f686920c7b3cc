/*
 * Runs a single worker loop that takes requests from an HttpRequestQueue one at a time and sends
 * each as an HTTP/1.1 GET over a non-blocking SocketChannel, with connect, write and read all
 * driven through one Selector. Reply bytes pile up in mCacheRespond. checkRespondHeader,
 * parseRespondHeader and handleRespondHeader vet the header. The body is complete once
 * Content-Length bytes arrive or, when there is no length, once the peer closes. Outcomes reach
 * listeners through the queue's handler by way of finishCurrentRequest, and abortCurrentRequest
 * reports failures. A Pipe registered with the same selector lets cancel() end a wait from another
 * thread, and the socket is reused for the next request only while mHttpKeepAlive stays true.
 */
package com.nordevik.httplib;

import android.net.Uri;
import android.util.Log;

import com.nordevik.eserials.controller.CameraController;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

//Minimal HTTP/1.1 GET client on non-blocking NIO channels, so the raw respond data and
//the transaction state (connect, send header, receive header, receive body) stay visible
class HttpWorkerRunnable implements Runnable {
    private static final String TAG = "HttpWorkerRunnable";
    private static final boolean DEBUG_ON = false;

    /**
     * Characters that Uri.encode leaves unescaped in the query part, so separators such as ?, &
     * and = survive encodeHttpRequest.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    /**
     * Limit on the buffered reply while the header is still incomplete; checkRespondHeader counts
     * any body bytes that arrived in the same reads.
     */
    private static final int MAX_HTTP_HEADER_LENGTH = 2048;
    /**
     * 5 MiB (5,242,880 bytes) cap on the body, checked against Content-Length in
     * handleRespondHeader and against bytes actually received in handleRespondData.
     */
    private static final int MAX_HTTP_BODY_LENGTH = 1024*1024*5;

    /**
     * Starting capacity of each new mCacheRespond; the buffer grows as data is appended.
     */
    private static final int DEFAULT_INIT_CAPACITY_SMALL = 1024;
    private static final int DEFAULT_INIT_CAPACITY_LARGE = 204800; //200K
    /**
     * select() waits at most 2000 ms, so the request timeout is checked at least that often even
     * when no data arrives.
     */
    private static final int DEFAULT_SELECT_TIMEOUT = 2000;

    /**
     * A heartbeat is answered locally only while the last finished request is no older than the
     * controller's session timer plus one second.
     */
    private static final int SESSION_TIMER_INTERVAL = CameraController.SESSION_TIMER + 1000;
    private static String SESSION_HEARTBEAT = CameraController.SESSION_HEARTBEAT;

    /**
     * Survives across requests while keep-alive holds; closeSocket is the only place in this class
     * where it is closed and nulled.
     */
    SocketChannel mSocketChannel;
    /**
     * Created lazily on the first request and closed by destroy(); both the socket and the pipe
     * source register with it.
     */
    Selector mSelector;
    /**
     * Set by destroy(); the run loop checks it only between requests.
     */
    private boolean mAbort;
    private HttpRequestQueue mRequestQueue;
    String mIp;
    int mPort;

    /**
     * Only closing the sink is used here: a closed sink makes the source readable at end of
     * stream, which wakes select() in run.
     */
    Pipe.SinkChannel mPipeSink;
    Pipe.SourceChannel mPipeSource;

    private static final char[] BYTE2HEX = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF".toCharArray();

    public HttpWorkerRunnable(HttpRequestQueue queue) {
        // The port starts at the controller's default until setIp supplies the address that run
        // connects to.
        mPort = CameraController.EAGLE_PORT;
        mHttpKeepAlive = false;
        mSessionConflict = false;
        mRequestQueue = queue;
        mAbort = false;
    }

    /**
     * Closing the pipe sink wakes the worker's select() so it leaves the transaction, and then the
     * worker closes the socket.
     */
    public void cancel() {
        Log.d(TAG, "cancel");
        try {
            // The sink stays closed afterwards, so the next run iteration sees !isOpen, drops any
            // kept-alive socket and opens a fresh pipe.
            if (mPipeSink != null) mPipeSink.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the channel also cancels its selection keys. If close throws, the field is not
     * nulled.
     */
    private synchronized void closeSocket() {
        try {
            if (mSocketChannel != null) {
                mSocketChannel.close();
            }
            mSocketChannel = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * A call after the first cancels the current transaction, so the worker reconnects to the new
     * endpoint on its next request.
     */
    public void setIp(String ip, int port) {
        if(mIp != null)    //first call will be NULL
            cancel();    //maybe need sync here?
        mIp = ip;
        mPort = port;
    }

    /**
     * The flag ends the run loop once the current request is done, cancel wakes a pending select,
     * and closing the selector also breaks a blocked select.
     */
    public void destroy() {
        mAbort = true;
        cancel();
        if (mSelector != null) {
            try {
                mSelector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSelector = null;
        }
    }

    public void run() {
        while(!mAbort) {
            Log.i(TAG, ">>>>>Eagle IP:"+mIp);
            Log.i(TAG, ">>>>>Eagle port:"+mPort);
            mCurrentReq = mRequestQueue.nextRequest();
            // A null request is skipped and the queue is polled again, so only mAbort ends this
            // loop.
            if(mCurrentReq == null)
                continue;
            //some hack for camera session heartbeat
            if (handleSimpleSessionHeartBeart()) {
                continue;
            } else {
                // Every real request starts with fresh buffers, an empty header map, status
                // TS_INIT and length 0. mHttpKeepAlive and mSessionConflict are not reset: the
                // first decides whether the previous socket is reused, and the second feeds the
                // local heartbeat answer.
                beginNewRequest();
            }

            // The start time is recorded only when a timeout is set, and checkHttpRequestTimeout
            // measures against it.
            if(mCurrentReq.mTimeoutMs > 0)
                mCurrentReq.mStartTimeMillis = System.currentTimeMillis();

            try {
                String httpHeader = encodeHttpRequest(mCurrentReq.mUrl);
                Log.d(TAG, "url>>" + mCurrentReq.mUrl);
                if(httpHeader == null) {
                    abortCurrentRequest(HttpError.INVALID_URL, null);
                    continue;
                }

                // The selector is kept across requests, so keys of earlier channels can still be
                // selected; the loop below cancels them.
                if(mSelector == null) {
                    mSelector = Selector.open();
                }
                // This 256-byte buffer is reused for every read; handleRespondData appends the
                // bytes before the next clear().
                ByteBuffer inByteBuffer = ByteBuffer.allocate(256);

                //create the pipe once, it stays open till it is canceled
                if(mPipeSink == null || !mPipeSink.isOpen()) {
                    //a closed sink means cancel() ran, so the old connection is not reused
                    closeSocket();
                    try {
                        Pipe pipe = Pipe.open();
                        mPipeSink = pipe.sink();
                        mPipeSource = pipe.source();
                        mPipeSource.configureBlocking(false);
                        mPipeSink.configureBlocking(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Registering an already registered channel with the same selector only updates
                // its interest set, so repeating this each request creates no second key.
                mPipeSource.register(mSelector, SelectionKey.OP_READ);

                boolean quit = false;
                // A channel left open by a keep-alive reply is reused: the request is written
                // immediately and only OP_READ is awaited.
                if(mSocketChannel != null && mSocketChannel.isConnected()) {
                    mTransactionStatus = TransactionStatus.TS_CONNECTED;
                    //connection kept alive, write the request directly
                    mSocketChannel.write(ByteBuffer.wrap(httpHeader.getBytes()));
                    mTransactionStatus = TransactionStatus.TS_SENDED_HEADER;
                    mSocketChannel.register(mSelector, SelectionKey.OP_READ);
                } else {
                    // A non-blocking connect normally returns before the handshake ends;
                    // OP_CONNECT fires when finishConnect can complete it.
                    mSocketChannel = SocketChannel.open();
                    mSocketChannel.configureBlocking(false);
                    mSocketChannel.connect(new InetSocketAddress(mIp, mPort));
                    mTransactionStatus = TransactionStatus.TS_CONNECTING;
                    mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT);
                }

                // The loop ends when the reply is complete, the request fails, the pipe signals
                // cancel, or the timeout passes.
                while (!quit) {
                    int n = mSelector.select(DEFAULT_SELECT_TIMEOUT);
                    if (n > 0) {
                        Set<SelectionKey> readyKeys = mSelector.selectedKeys();
                        Iterator<SelectionKey> it = readyKeys.iterator();
                        while (it.hasNext()) {
                            SelectionKey key = it.next();
                            // Selected keys must be removed by hand, or the next select would
                            // report them again.
                            it.remove();
                            if (key.channel().equals(mSocketChannel)) {
                                if (key.isReadable()) {
                                    inByteBuffer.clear();
                                    int count = mSocketChannel.read(inByteBuffer);

                                    if (count > 0) {
                                        // handleRespondData returns true once the request has been
                                        // finished or aborted; false means more bytes are needed.
                                        if(handleRespondData(inByteBuffer.array(), 0, count)) {
                                            quit = true;
                                        } else {
                                            //not done, maybe get header only,wait for more data
                                        }
                                    } else if(count == -1){    //connection closed by peer
                                        // -1 means the peer closed. In TS_RECEIVING_BODY with no
                                        // Content-Length this completes the reply; otherwise the
                                        // request is aborted.
                                        quit = handleNoMoreRespondData();
                                    } else {    //count == 0
                                        // A readable key that yields 0 bytes counts as a closed
                                        // connection.
                                        quit = true;
                                        abortCurrentRequest(HttpError.CONNECTION_CLOSED, null);
                                    }
                                } else if (key.isConnectable()) {
                                    // finishConnect throws ConnectException when the peer refuses,
                                    // which the catch below reports as NO_ROUTE_TO_HOST.
                                    mSocketChannel.finishConnect();
                                    mSocketChannel.write(ByteBuffer.wrap(httpHeader.getBytes()));
                                    mTransactionStatus = TransactionStatus.TS_SENDED_HEADER;
                                    // Re-registering swaps OP_CONNECT for OP_READ on the same key.
                                    mSocketChannel.register(mSelector, SelectionKey.OP_READ);
                                } else {
                                    Log.d(TAG, "shit select!!");
                                }
                            } else if (key.channel().equals(mPipeSource) && key.isReadable()) {    //triggered by pipe!! cancel case
                                // A cancelled transaction never keeps its socket, and no listener
                                // is called for this request.
                                mHttpKeepAlive = false;
                                quit = true;    //break here
                                break;
                            } else {
                                // Keys of channels other than the current socket and pipe source
                                // are cancelled so they are not selected again.
                                Log.w(TAG, "old channel selected!!"+key.toString());
                                key.cancel();
                            }
                        }
                    }
                    // The timeout is also checked after the 2000 ms wakeups where nothing was
                    // ready.
                    if(!quit) {
                        if(checkHttpRequestTimeout())
                            quit = true;
                    }
                }
            } catch (ConnectException e1) {
                mHttpKeepAlive = false;
                e1.printStackTrace();
                Log.e(TAG, "Shit! no route to houst or server refused");
                abortCurrentRequest(HttpError.NO_ROUTE_TO_HOST, e1.getMessage());
            } catch (AsynchronousCloseException e) {
                // No listener is called in this branch.
                mHttpKeepAlive = false;
                e.printStackTrace();
                Log.e(TAG, "Shit! Should never reach here!!!");
                Log.e(TAG, "Shit! we never close this socket from another thread, but use pipe!!!");
            } catch (ClosedChannelException e3) {
                //socket closed or connection lost
                handleNoMoreRespondData();
            } catch (SocketException e2) {
                // ConnectException is a SocketException, AsynchronousCloseException is a
                // ClosedChannelException, and all of these are IOExceptions, so the narrower
                // catches have to come first.
                mHttpKeepAlive = false;
                e2.printStackTrace();
                Log.w(TAG, "maybe EACCES (Permission denied) or Wi-Fi disappear");
                abortCurrentRequest(HttpError.UNKNOWN_ERROR, null);
            } catch (IOException e) {
                mHttpKeepAlive = false;
                e.printStackTrace();
                abortCurrentRequest(HttpError.UNKNOWN_ERROR, null);
            } catch (Exception e) {
                Log.e(TAG, "should never reach here!!!");
                Log.e(TAG, "unhandle exception!!!");
                e.printStackTrace();
                abortCurrentRequest(HttpError.UNKNOWN_ERROR, null);
            }
            //close the socket unless the connection is kept alive
            if(!(mHttpKeepAlive)) {
                closeSocket();
            }
        }
        // Reached only after destroy() ends the loop; it releases any kept-alive connection.
        closeSocket();
        Log.d(TAG, "run end");
    }

    //returns true when the current request is finished or aborted
    private boolean handleRespondData(byte[] inData, int idx, int len) {
        // Until the full header is seen, every chunk reruns the header checks over the whole
        // buffer. In later states, chunks are only appended.
        if(mTransactionStatus == TransactionStatus.TS_SENDED_HEADER) {
                mCacheRespond.append(inData, 0, len);
                if (!checkRespondHeader())
                    return true;    //when check failed, stop this request, and simply close connection
                // The header is complete at the blank line. Example: the chunk "HTTP/1.1 200
                // OK\r\nContent-Length: 5\r\n\r\nhello" (43 bytes) gives crlf2Idx 34.
                int crlf2Idx = mCacheRespondHeader.indexOf("\r\n\r\n");
                if (crlf2Idx == -1) {
                    //header is not complete, wait for the rest
                    return false;
                }
                //now we have complete header!!!
                mTransactionStatus = TransactionStatus.TS_RECEIVED_HEADER;
                // Cutting the text at crlf2Idx + 4 (38 in the example) makes the header length
                // equal the offset of the first body byte. The arithmetic below needs this, and it
                // holds because getCharString gives one char per byte.
                mCacheRespondHeader.delete(crlf2Idx + 4, mCacheRespondHeader.length());
                if (!parseRespondHeader())
                    return true;    //when check failed, stop this request, and simply close connection
                if (!handleRespondHeader())
                    return true;    //when check failed, stop this request, and simply close connection
            } else {
                mCacheRespond.append(inData, 0, len);
            }
            // Body bytes received are the buffer length minus the header length; in the example,
            // 43 - 38 = 5.
            if((mCacheRespond.length() - mCacheRespondHeader.length()) > MAX_HTTP_BODY_LENGTH) {
                abortCurrentRequest(4, null);
                return true;
            }
            // With Content-Length 5 and 5 body bytes the request completes, while fewer bytes
            // means TS_RECEIVING_BODY. A length of 0 or a missing length never completes here, so
            // such replies end only by peer close, timeout or cancel.
            if(mHttpContentLength != 0 && mHttpContentLength <= (mCacheRespond.length() - mCacheRespondHeader.length())) {
                // More bytes than Content-Length announces abort the request instead of being
                // kept.
                if(mCacheRespond.length() > (mHttpContentLength + mCacheRespondHeader.length())) {
                    Log.e(TAG, "dump data chars:"+getCharString(inData, len));
                    Log.e(TAG, "dump data hex:"+getHexString(inData, len));
                    Log.e(TAG, "Never!!! server error");
                    //stop this request on more data than Content-Length
                    abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
                    return true;
                }
                // The finish status records whether the socket is left open for the next request.
                if(mHttpKeepAlive) {
                    mTransactionStatus = TransactionStatus.TS_FINISH_KEEPALIVE;
                } else {
                    mTransactionStatus = TransactionStatus.TS_FINISH_CLOSE;
                }
                copyCacheRespond();
                finishCurrentRequest();
                return true;
            } else {
                mTransactionStatus = TransactionStatus.TS_RECEIVING_BODY;
                return false;
            }
    }

    private void copyCacheRespond(){
        // mData gets only the bytes after the header; in the example these are the 5 bytes from
        // offset 38. The buffer is then replaced so the copy is not held twice.
        mCurrentReq.mHeaderLen = mCacheRespondHeader.length();
        byte[] orig = mCacheRespond.toByteArray();
        byte[] data = new byte[mCacheRespond.length()-mCacheRespondHeader.length()];
        int i = mCacheRespondHeader.length();
        int j = 0;
        for(; i<orig.length; i++) {
            data[j] = orig[i];
            j++;
        }
        mCurrentReq.mData = data;
        mCacheRespond = new ByteArrayBuffer(DEFAULT_INIT_CAPACITY_SMALL);
    }

    //connection closed: a body read until close is finished with the data received so far; a
    //close before the whole header or before Content-Length bytes loses the reply
    private boolean handleNoMoreRespondData() {
        Log.d(TAG, "handle no more!");
        mHttpKeepAlive = false;
        // When Content-Length is nonzero, a close that still reaches this point came before all
        // the counted bytes, since a full body finishes in handleRespondData.
        if (mTransactionStatus != TransactionStatus.TS_RECEIVING_BODY || mHttpContentLength != 0) {
            abortCurrentRequest(HttpError.CONNECTION_CLOSED, null);
            return true;
        }
        mTransactionStatus = TransactionStatus.TS_FINISH_CLOSE;
        copyCacheRespond();
        finishCurrentRequest();
        return true;
    }

    private void beginNewRequest() {
        mCacheRespond = new ByteArrayBuffer(DEFAULT_INIT_CAPACITY_SMALL);
        mCacheRespondHeader = new StringBuilder();
        mCacheHttpHeaderMap = new HashMap<String, String>();
        mTransactionStatus = TransactionStatus.TS_INIT;
        mHttpContentLength = 0;
    }

    private void finishCurrentRequest() {
        // Aborted requests also pass through here, so the heartbeat shortcut measures from the
        // last finished or aborted request.
        mLastRequestTime = System.currentTimeMillis();

        if(mTransactionStatus != TransactionStatus.TS_CANCELED) {
            final HttpRequestQueue.HttpRequest finalReq = mCurrentReq;     //use hack to keep the ref
            // The listener runs on the queue handler's thread. The request is captured in a final
            // local because the next loop iteration overwrites mCurrentReq.
            mRequestQueue.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalReq.mRequestListener.OnRequestFinish(finalReq.mHttpCode, finalReq.mStatusCode, finalReq.mData);
                }
            }
            );
        }
    }

    private boolean checkHttpRequestTimeout() {
        // Example: with a start of 10,000 and mTimeoutMs 5,000, the first check after 15,000 times
        // out. A timeout while still TS_CONNECTING is reported as CONNECT_TIMEOUT.
        if(mCurrentReq.mTimeoutMs > 0
                && (System.currentTimeMillis() > mCurrentReq.mStartTimeMillis + mCurrentReq.mTimeoutMs)) {
            Log.w(TAG, "HTTP REQ TIMEOUT:"+mCurrentReq.toString());
            //current request fails, close the connection
            mHttpKeepAlive = false;
            //check abort type, notify & clean
            if(mTransactionStatus == TransactionStatus.TS_CONNECTING) {
                abortCurrentRequest(HttpError.CONNECT_TIMEOUT, null);
            } else {
                abortCurrentRequest(HttpError.HTTP_REQUEST_TIMEOUT, null);
            }

            return true;
        } else {
            return false;
        }
    }

    //checks that the respond starts with "HTTP/" and is not too long, and caches it as header text
    @SuppressWarnings("null")
    private boolean checkRespondHeader() {
        // The "HTTP/" prefix check runs only before any header text exists, which means on the
        // first chunk, and it reads the first six bytes as chars.
        if(mCacheRespondHeader.length() == 0) {
            char[] quickCheckHeader = new char[6];
            for(int i = 0; i < quickCheckHeader.length; i++) {
                quickCheckHeader[i] = (char)mCacheRespond.byteAt(i);    //data maybe broken in this stage
            }
            String tmpHeader = new String(quickCheckHeader);
            if(!(tmpHeader.startsWith("HTTP/"))) {
                abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
                return false;
            }
        }
        if(mCacheRespond.length() >= MAX_HTTP_HEADER_LENGTH) {
            abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
            return false;
        }

        // The header text is rebuilt from the whole buffer each time rather than appended to, so
        // it mirrors mCacheRespond byte for byte until handleRespondData truncates it.
        byte[] newData = mCacheRespond.toByteArray();
        String strData = getCharString(newData, newData.length);
        if(mCacheRespondHeader.length() != 0) {
            mCacheRespondHeader = new StringBuilder();
        }
    
        mCacheRespondHeader.append(strData);
        return true;
    }

    private boolean parseRespondHeader() {
        // The blank line at the end yields no element, because split drops trailing empty strings.
        String[] headTerms = mCacheRespondHeader.toString().split("\r\n");
        for(int i=0; i<headTerms.length; i++) {
            if(headTerms[i].startsWith("HTTP/")) {
                // A limit of 3 keeps spaces in the reason phrase: "HTTP/1.1 404 Not Found" gives
                // "HTTP/1.1", "404" and "Not Found". A status line without a phrase has two parts
                // and is rejected.
                String[] httpStatus = headTerms[i].split(" ", 3);
                if(httpStatus.length != 3) {
                    Log.e(TAG, "Invalid Http Header!!!"+httpStatus.toString());
                    Log.e(TAG, "Invalid Http Header!!!"+httpStatus.toString());
                    abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
                    return false;
                }
                mCacheHttpHeaderMap.put("HttpVersion", httpStatus[0]);
                mCacheHttpHeaderMap.put("HttpCode", httpStatus[1]);
                mCacheHttpHeaderMap.put("HttpMsg", httpStatus[2]);
                // The flag is reset on every status line, so a later non-409 reply clears an
                // earlier conflict.
                mSessionConflict = false;
                try {
                    mCurrentReq.mStatusCode = Integer.valueOf(httpStatus[1]);    //status code may be malformed
                    if(mCurrentReq.mStatusCode == 409) {    //conflict
                        mSessionConflict = true;
                    }
                } catch(Exception e) {
                    abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, null);
                    return false;
                }
                // A 409 stops the parse, and the listener then sees HTTP code 0 with status 409.
                if(mSessionConflict) {
                    abortConflitImmediatelly();
                    return false;
                }
            } else {    //format "xxx: xxx"
                // Only lines with exactly one ": " are kept, and names are stored as received, so
                // the lookups of Content-Length and Connection are case-sensitive:
                // "content-length: 5" is ignored.
                String[] headItems = headTerms[i].split(": ");
                if(headItems.length == 2)
                    mCacheHttpHeaderMap.put(headItems[0], headItems[1]);
            }
        }
        return true;
    }

    private boolean handleRespondHeader() {
        // Without this header, mHttpContentLength stays 0 and the body is read until the peer
        // closes.
        String lenStr = mCacheHttpHeaderMap.get("Content-Length");
        if(lenStr != null) {
            try {
                mHttpContentLength = Integer.valueOf(lenStr);
            } catch (Exception e) {
                e.printStackTrace();
                abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, HttpError.MSG_INVALID_RESPOND_CONTENT_LENGTH);
                return false;
            }
            if(mHttpContentLength < 0 || mHttpContentLength > MAX_HTTP_BODY_LENGTH) {
                abortCurrentRequest(HttpError.INVALID_RESPOND_HEADER, HttpError.MSG_INVALID_RESPOND_CONTENT_LENGTH);
                return false;
            }
        }
        // Any Connection value other than exactly "close" keeps the socket, and a missing header
        // closes it, whatever the HTTP version.
        String connection = mCacheHttpHeaderMap.get("Connection");
        if(connection != null) {
            if(connection.equals("close")) {
                mHttpKeepAlive = false;
            } else {
                mHttpKeepAlive = true;
            }
        } else {
            mHttpKeepAlive = false;
        }
        return true;
    }

    //builds the GET request line, encoding the query part of the url
    private String encodeHttpRequest(String url) {
        int paramStart;
        String returnValue = url;
        // Only the part from '?' onward is encoded. Example: "/a?x=1 2" becomes "/a?x=1%202",
        // since space is not among the allowed characters.
        paramStart = url.indexOf('?');
        if(paramStart != -1) {
            String startStr = url.substring(0, paramStart);
            String paramStr = url.substring(paramStart);
            //Here we do not use URLEncoder.encode("url str", charsetName)
            returnValue = startStr+Uri.encode(paramStr, ALLOWED_URI_CHARS);
        }

        // The request line is followed directly by the blank line, so no header lines are sent.
        return "GET "+returnValue+" HTTP/1.1\r\n\r\n";
    }

    private void abortCurrentRequest(int httpCode, String msg) {
        // The listener gets httpCode with null data. mStatusCode keeps whatever parseRespondHeader
        // last set on this request.
        mCurrentReq.mHttpCode = httpCode;
        mCurrentReq.mData = null;
        finishCurrentRequest();
        mHttpKeepAlive = false;
    }

    //just for 409
    private void abortConflitImmediatelly() {
        // This gives the same pair, code 0 with status 409, that the local heartbeat answer uses
        // when mSessionConflict is set.
        mCurrentReq.mHttpCode = 0;
        mCurrentReq.mStatusCode = 409;
        mCurrentReq.mData = null;
        finishCurrentRequest();
        mHttpKeepAlive = false;
    }
    
    //answers a session heartbeat locally when the last request was recent enough
    private boolean handleSimpleSessionHeartBeart() {
        // The match is a substring test on the url, and lossInterval is measured from
        // mLastRequestTime.
        if (mCurrentReq.mUrl.contains(SESSION_HEARTBEAT)) {
            long lossInterval = System.currentTimeMillis() - mLastRequestTime;
            if(lossInterval > SESSION_TIMER_INTERVAL) {
                //session may be lost, send the real heartbeat
                return false;
            } else {
                final HttpRequestQueue.HttpRequest finalReq = mCurrentReq;
                mRequestQueue.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mSessionConflict is read when the handler runs, so it reflects the
                        // latest parsed status at that moment, not when the task was posted.
                        if(mSessionConflict) {    //heart beat 409 handler
                            finalReq.mRequestListener.OnRequestFinish(0, 409, null);
                        } else {
                            finalReq.mRequestListener.OnRequestFinish(0, 200, null);
                        }
                    }}
                );
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Transaction phases are set by run and handleRespondData, and checkHttpRequestTimeout and
     * handleNoMoreRespondData branch on them.
     */
    public static enum TransactionStatus {
        TS_INIT,
        TS_CONNECTING,
        TS_CONNECTED,
        TS_SENDED_HEADER,
        TS_RECEIVED_HEADER,
        TS_RECEIVING_BODY,
        TS_FINISH_KEEPALIVE,
        TS_FINISH_CLOSE,
        TS_CANCELED,
        TS_ERROR_HAPPEN
    }

    TransactionStatus mTransactionStatus;
    /**
     * Starts at 0, so before any request finishes, the heartbeat interval counts from the epoch.
     */
    long mLastRequestTime;
    /**
     * 0 stands for a missing length and makes the body run until the peer closes.
     */
    int mHttpContentLength;
    /**
     * Set from each reply's Connection header and cleared on failure paths; run closes the socket
     * whenever it is false.
     */
    boolean mHttpKeepAlive;
    boolean mSessionConflict;
    HttpRequestQueue.HttpRequest mCurrentReq;

    ByteArrayBuffer mbuf;
    ByteArrayBuffer mCacheRespond;
    StringBuilder mCacheRespondHeader;
    HashMap<String, String> mCacheHttpHeaderMap;
    String mCacheRespondBody;

    public static String getHexString(byte[] raw, int len) {
        // The output has two chars per byte. Each byte v (0 to 255) picks the chars at offsets 2v
        // and 2v+1, so byte -1 masks to 255 and uses offsets 510 and 511.
        char[] hex = new char[len<<1];
        for (int i=0,j=0; i<len; i++) {
            int v = raw[i] & 0xFF;
            int offset = v << 1;
            hex[j++] = BYTE2HEX[offset++];
            hex[j++] = BYTE2HEX[offset];
        }
        return new String(hex);
    }

    public static String getCharString(byte[] raw, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<len; i++) {
            // The cast sign-extends, so bytes 0x80 to 0xFF become U+FF80 to U+FFFF. ASCII text is
            // unchanged, and the char count always equals len.
            sb.append((char)raw[i]);
        }
        return sb.toString();
    }

}
