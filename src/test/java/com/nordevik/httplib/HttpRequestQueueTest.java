/*
 * Runs the HTTP request queue against a tiny HTTP server on a loopback socket, and checks the
 * error, status and body that each reply hands to the callback. The server thread accepts one
 * connection at a time and answers each GET by its path. Most paths get a JSON body that echoes
 * the path; /slow gets no reply, /drop gets a closed socket and /busy gets a 409 status. Each test
 * sends its requests one after another through request(), which waits until the callback has fired
 * or ten seconds pass.
 */
package com.nordevik.httplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The request queue and its worker against a socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestQueueTest {
    private ServerSocket mServer;
    private HttpRequestQueue mQueue;
    private int[] mResult;
    private byte[] mData;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which setUp then hands to the queue; the
        // backlog of 5 holds connections that arrive while the one thread is inside serve().
        mServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // serve() runs on this same thread, so a second connection is only accepted after the
        // first socket's stream ends or is closed, as /drop does.
        Thread t = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    serve(mServer.accept());
                } catch (Exception e) {
                    // Closing the server in tearDown makes accept() throw, which ends the thread
                    // here.
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive while a serve() call is still blocked
        // reading.
        t.setDaemon(true);
        t.start();
        mQueue = new HttpRequestQueue();
        mQueue.initWithIp("127.0.0.1", mServer.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        mQueue.destroy();
        mServer.close();
    }

    private static void serve(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            // Header lines and the blank line after them are skipped, so only the request line
            // picks the reply and the queue's headers do not matter.
            if (!line.startsWith("GET ")) continue;
            String path = line.split(" ")[1];
            // No reply is written, so the queue's own timeout has to fire; the loop goes on
            // reading the same socket.
            if (path.startsWith("/slow")) continue;
            if (path.startsWith("/drop")) {
                s.close();
                return;
            }
            // Content-Length uses the string length, which equals the byte count because these
            // paths are ASCII; for /info?a=1 the body is 29 characters.
            String body = "{\"code\":0,\"path\":\"" + path + "\"}";
            String status = path.startsWith("/busy") ? "409 Conflict" : "200 OK";
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length()
                    + "\r\nConnection: keep-alive\r\n\r\n" + body).getBytes());
            out.flush();
        }
    }

    private void request(String url, int timeout) throws Exception {
        mResult = null;
        // The callback only stores its arguments; the loop below waits for mResult to turn
        // non-null.
        mQueue.request(url, timeout, (error, statusCode, data) -> {
            mResult = new int[]{error, statusCode};
            mData = data;
        });
        // If no callback comes in ten seconds, mResult stays null and the caller's next assertion
        // fails with a NullPointerException.
        long end = System.currentTimeMillis() + 10000;
        while (mResult == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper lets any callback posted to it run; under Robolectric such
            // work does not run on its own.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void replyTimeoutAndConflict() throws Exception {
        request("/info?a=1", 3000);
        assertEquals(HttpError.OK, mResult[0]);
        assertEquals(200, mResult[1]);
        assertEquals("{\"code\":0,\"path\":\"/info?a=1\"}", new String(mData));

        // The server never answers /slow, so the short timeout ends the request with the timeout
        // error and no data.
        request("/slow", 500);
        assertEquals(HttpError.HTTP_REQUEST_TIMEOUT, mResult[0]);
        assertNull(mData);

        // The 409 arrives as error OK with its status code, and the test expects no data even
        // though the server sent a body.
        request("/busy", 3000);
        assertEquals(HttpError.OK, mResult[0]);
        assertEquals(409, mResult[1]);
        assertNull(mData);
    }

    @Test
    public void aConnectionClosedBeforeTheReplyIsAnError() throws Exception {
        request("/info", 3000);
        // The server closes the socket on reading this request and serve() returns, so its thread
        // goes back to accept() for the next connection.
        request("/drop", 3000);
        assertEquals(HttpError.CONNECTION_CLOSED, mResult[0]);
        assertNull(mData);
        // the next request gets a new connection and its reply
        request("/info", 3000);
        assertEquals(HttpError.OK, mResult[0]);
    }
}
