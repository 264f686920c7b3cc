/*
 * Wraps one local socket for the channel multiplexer. startChannel spawns a thread that runs
 * socketStreamReading, which reads into a buffer with HEADER_SIZE bytes free at the front, hands
 * each chunk to the callback, and on exit reports the close and closes the socket.
 * sendDataToLocalSocket writes on the caller's thread, while the async variant copies the data and
 * posts it to a per-channel HandlerThread. That same thread runs an idle check that closes the
 * socket once the packet counter stops changing.
 */
package com.solsara.aoa;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class ConnectionChannel {

    private final static String TAG = "ConnectionChannel";

    Socket mSocket;
    int mPort;
    int channnelId;
    OutputStream mSocketOut;
    /**
     * Each read fills at most MAX_BUFFER_BYTES - HEADER_SIZE bytes, because the front of the
     * buffer is kept for the header.
     */
    public int MAX_BUFFER_BYTES = 16 * 1024;

    /**
     * Created in the constructor and ended by finalize or by the idle check. It carries both async
     * writes and heart_decet.
     */
    private HandlerThread mWriteThread;
    private Handler mWriteThreadHandler;

    public interface OnSocketDataReadCallback {
        void OnScoketClose(int channelId);

        void OnSocketDataRead(byte[] buffer, int data_len, int offset, int packet_size, int channelId);
    }

    OnSocketDataReadCallback mCb;

    /**
     * The constructor starts the write thread and schedules the first idle check 15 seconds later.
     * So every channel holds a thread until finalize runs.
     */
    ConnectionChannel(Socket s, int prt) {
        mSocket = s;
        mPort = prt;
        socketIoRunning = true;
        mSocketOut = null;
        initWriteHandlerThraed();
    }

    /**
     * Cleared by stopChannel and checked only between reads. A read that is blocked ends only when
     * the socket closes, which is why finalize closes the socket after clearing the flag.
     */
    volatile boolean socketIoRunning;
    /**
     * Counts reads and writes through the socket. last_packets holds the count seen at the
     * previous idle check.
     */
    volatile long packets ;
    volatile long last_packets ;

    private void initWriteHandlerThraed() {
        mWriteThread = new HandlerThread("socket write thread");
        mWriteThread.start();
        Looper thrd_lper = mWriteThread.getLooper();
        mWriteThreadHandler = new Handler(thrd_lper);
        packets = 0;
        last_packets = 0;
        mWriteThreadHandler.postDelayed(heart_decet, 15000);
    }

    public int getPort() {
        return mPort;
    }

    public void setSocketDataReadCallback(OnSocketDataReadCallback cb) {
        mCb = cb;
    }

    public void setChannnelId(int Id) {
        channnelId = Id;
    }

    public int getChannnelId(){
        return channnelId;
    }

    /**
     * The output stream is fetched lazily on the caller's thread. The whole buffer is copied
     * because the caller may reuse it before the posted write runs, and offset and len then apply
     * to the copy.
     */
    public void sendDataToLocalSocketAsync(final byte[] buffer,final int offset, final int len) {
        if (mSocketOut == null) {
            try {
                mSocketOut = mSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        final byte[] write_data = Arrays.copyOf(buffer,buffer.length);

        mWriteThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocketOut.write(write_data, offset, len);
                    mSocketOut.flush();
                    packets += 1;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On any I/O failure this reports the close to the callback and then shuts the channel down.
     * So a failed write leaves the channel closed and removed from the manager.
     */
    public void sendDataToLocalSocket(byte[] buffer, int offset, int len) {
        if (mSocketOut == null) {
            try {
                mSocketOut = mSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                mCb.OnScoketClose(channnelId);
                finalize();
                return;
            }
        }
        try {
            packets += 1;
            mSocketOut.write(buffer, offset, len);
            mSocketOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            mCb.OnScoketClose(channnelId);
            finalize();
        }
    }

    public void socketStreamReading() {
        try {
            InputStream localIns = mSocket.getInputStream();
            int read = -1;
            byte buffer[] = new byte[MAX_BUFFER_BYTES];
            while (socketIoRunning) {
                // make sure ,local socket connected
                try {
                    if (!mSocket.isConnected()) {
                        mCb.OnScoketClose(channnelId);
                        break;
                    }
                    try {
                        // first 4 bytes are left for the payload header
                        read = localIns.read(buffer, CamMessage.HEADER_SIZE, buffer.length - CamMessage.HEADER_SIZE);

                        if (read == -1) {
                            // local peer closed the connection
                            break;
                        } else {
                            // packet_size is passed as the buffer capacity, not the count read.
                            // The payload starts at HEADER_SIZE.
                            mCb.OnSocketDataRead(buffer, read, CamMessage.HEADER_SIZE, MAX_BUFFER_BYTES, channnelId);
                        }
                        packets += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // close socket
            localIns.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every exit, including a stop requested by the manager. So the manager is
                // notified and the socket is closed each time.
                mCb.OnScoketClose(channnelId);
                // close socket
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startChannel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                    socketStreamReading();
            }
        }).start();
    }

    public void stopChannel() {
        socketIoRunning = false;
    }

    // closes the connection when no packet went through since the last check
    private Runnable heart_decet = new Runnable() {
        @Override
        public void run() {
            // A count of 0 keeps rescheduling, so a channel that never carries traffic is not
            // closed. A changed count is saved, and the check repeats every 20 seconds. For
            // example, if packets is 5 at 15 seconds and still 5 at 35 seconds, the socket is
            // closed and the thread quits. Closing the socket makes the blocked read fail, and the
            // reader then reports the close.
            if (packets == 0 || packets != last_packets) {
                last_packets = packets;
                mWriteThreadHandler.postDelayed(heart_decet,20000);
            } else {
                try {
                    Log.d(TAG, "no data transfer, close connection" + channnelId);
                    if (mSocket != null){
                        mSocket.close();
                    }
                    mWriteThread.quit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Overrides Object.finalize but is also called directly by the manager. It clears the reading
     * flag, closes the socket and quits the write thread.
     */
    @Override
    public void finalize() {
        stopChannel();
        try {
            if (mSocket != null){
                mSocket.close();
            }
            mWriteThread.quit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
