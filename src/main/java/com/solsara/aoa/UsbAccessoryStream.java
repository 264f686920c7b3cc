/*
 * Wraps an accessory file descriptor as a stream of CamMessages in one direction and raw writes in
 * the other. The constructor opens both streams, starts a write HandlerThread and starts a reading
 * thread. The reader appends bytes into a CamStreamBuffer, passes each decoded message to the
 * callback, and calls alignBuffer after draining. Writes are copied and posted to the write
 * thread, so callers do not block on USB and messages leave in call order. finalize closes the
 * descriptor and drops the streams.
 */
package com.solsara.aoa;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class UsbAccessoryStream {

    private ParcelFileDescriptor mFd;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;


    CamStreamBuffer camStreamBuffer;
    /**
     * Checked only between reads, so a read already blocked keeps waiting until the descriptor
     * returns data or fails.
     */
    volatile boolean stopReading;
    UsbCamMessageCallback mCallback;

    private HandlerThread mWriteThread;
    private Handler mWriteThreadHandler;

    private HandlerThread mLogReadThread;
    private Handler mLogReadThreadHandler;

    Context mCtx;

    BufferedWriter mLogWriter;

    private static final String TAG = "UsbAccessoryStream";

    public interface UsbCamMessageCallback {
        void OnCamMessageGot(CamMessage message);
    }

    public void setUsbCamMessageCallback(UsbCamMessageCallback cb) {
        this.mCallback = cb;
    }

    /**
     * Reading starts before the constructor returns, so the callback must be set before the first
     * message decodes. A message that arrives while mCallback is null raises an exception that
     * ends the reading loop.
     */
    UsbAccessoryStream(ParcelFileDescriptor fd, Context ctx) {
        mFd = fd;
        mInputStream = new FileInputStream(mFd.getFileDescriptor());
        mOutputStream = new FileOutputStream(mFd.getFileDescriptor());
        int bufferSize = 200 * 1000;
        camStreamBuffer = new CamStreamBuffer(bufferSize);
        stopReading = false;

        mCtx = ctx;
        initWriteHandlerThraed();
        startReadingThread();
    }


    public void startReadingThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                    usbStreamReading();
            }
        }).start();
    }

    int MAX_BUFFER_BYTES = 16 * 1024;

    public void usbStreamReading() {
        Log.d(TAG,"start usb!");
        try {
            while (true) {
                if(stopReading)
                    break;                
                byte buffer[] = camStreamBuffer.getBuffer();
                // Reads into the free space after the buffer's write offset, so a partial message
                // from an earlier read is kept and extended.
                int read = mInputStream.read(buffer, camStreamBuffer.getWriteOffset(), buffer.length - camStreamBuffer.getWriteOffset());

                if (read <= 0) {
                    // end of stream, or the buffer is full with no complete message
                    Log.d(TAG, "usb read stopped, read=" + read);
                    stopReading = true;
                    break;
                }
                if (read > 0) {
                    // handle
                    CamMessage message = camStreamBuffer.handleInput(read);
                    if (message != null) {
                        mCallback.OnCamMessageGot(message);
                        while (true) {
                            // drain the remaining complete messages in the buffer
                            message = camStreamBuffer.handleInput(0);
                            if (message != null)
                                mCallback.OnCamMessageGot(message);
                            else {
                                // Runs only after at least one message was decoded. When a read
                                // completes no message, the bytes stay in place for the next read.
                                camStreamBuffer.alignBuffer();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            stopReading = true;
            e.printStackTrace();
        }
    }

    public void setStopReading() {
        stopReading = true;
    }


    /**
     * The buffer is cloned whole so the caller can reuse it at once, such as a channel reader
     * refilling its 16 KiB buffer. Posts run in order on one thread, so USB output keeps call
     * order. After finalize the handler is null and the write is dropped.
     */
    synchronized public void writeToUsb(final byte[] buffer,final int offset,final int write_size) {
        // run to a task thread
        final byte[] new_buffer = buffer.clone();

        if(mWriteThreadHandler!=null) {
            mWriteThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mOutputStream!=null){
                        try {
                            mOutputStream.write(new_buffer, offset, write_size);
                            mOutputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Log.d(TAG,"usb write stream null");
                    }

                }
            });
        }
    }

    private void initWriteHandlerThraed(){
        mWriteThread = new HandlerThread("usb write thread");
        mWriteThread.start();
        Looper thrd_lper = mWriteThread.getLooper();
        mWriteThreadHandler = new Handler(thrd_lper);
    }


    private void initLogReceiveThread(){
        mLogReadThread = new HandlerThread("usb read log thread");
        mLogReadThread.start();
        Looper thrd_lper = mLogReadThread.getLooper();
        mLogReadThreadHandler = new Handler(thrd_lper);
        try {
            FileOutputStream fos = mCtx.openFileOutput("log.txt",Context.MODE_PRIVATE);
            mLogWriter = new BufferedWriter(new OutputStreamWriter(fos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"start log writer thread");
    }

    private void writeFileLogs(final byte[] buffer, final int offset,final int len){
        final byte[] newbuffer = new byte[len];
        for(int i=0;i<len;i++){
            newbuffer[i] = buffer[i];
        }
        mLogReadThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mLogWriter.write("packet: \n");
                    StringBuilder builder = new StringBuilder();
                    // 30 bytes per line
                    for(int i=offset;i<offset+len;i++) {
                        builder.append(String.format("0x%02X ", newbuffer[i]));
                        if((i-offset) % 30 == 29){
                            builder.append("\n");
                            mLogWriter.write(builder.toString());
                            builder = new StringBuilder();
                        }
                    }
                    mLogWriter.write(builder.toString());
                    mLogWriter.write("\n");
                    mLogWriter.flush();
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Quitting the looper discards writes still queued. Clearing the handler makes later
     * writeToUsb calls do nothing, and clearing the streams makes any still-running write task
     * only log.
     */
    public void finalize(){
        try {
            if(mFd!=null)
                mFd.close();
            if(mLogWriter!=null){
                mLogWriter.close();
                mLogWriter = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(mWriteThread!=null)
            mWriteThread.quit();
        mWriteThread = null;
        mWriteThreadHandler = null;
        mInputStream = null;
        mOutputStream = null;
    }


}
