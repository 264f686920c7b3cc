/*
 * Accepts loopback TCP connections on one port on a background thread and passes each socket to
 * the callback. stopListen closes the server socket, which ends that thread.
 */
package com.solsara.aoa;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on 127.0.0.1 at one port and hands each accepted connection to the callback, with the
 * listening port. Listening starts in the constructor, on its own thread.
 */
public class AoaLocalSocket {

    private static final String TAG = "AoaLocalSocket";

    public interface LocalSocketCallback {
        void newLocalConnectionAccpeted(Socket socket, int port);
    }

    private ServerSocket mServerSocket;

    public AoaLocalSocket(final int port, final LocalSocketCallback cb) {
        try {
            // The socket is created unbound so that SO_REUSEADDR can be set before bind, which
            // lets the port be bound again soon after an earlier listener closed.
            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            Log.e(TAG, "listen on " + port + " failed: " + e);
            // When bind fails, mServerSocket stays null, so no thread starts and stopListen does
            // nothing.
            mServerSocket = null;
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mServerSocket != null && !mServerSocket.isClosed()) {
                    try {
                        // accept blocks until a client connects; a close from stopListen makes it
                        // throw, which ends the loop. The callback runs on this thread, so the
                        // next accept waits until the callback returns.
                        Socket socket = mServerSocket.accept();
                        cb.newLocalConnectionAccpeted(socket, port);
                    } catch (IOException e) {
                        Log.d(TAG, "stop accepting on " + port);
                        break;
                    }
                }
            }
        });
        t.setName("aoa_local_" + port);
        t.start();
    }

    public void stopListen() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
