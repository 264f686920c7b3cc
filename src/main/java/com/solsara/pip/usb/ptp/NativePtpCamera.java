/*
 * Implements the camera interface by delegating to native functions from a library loaded when the
 * class is initialized. The first constructor in the process copies bundled raw resources into a
 * private app directory and records the path later handed to native init. Each instance starts its
 * own HandlerThread: native calls from setListener, setPtpProperty, refreshPropertys, shutdown and
 * the streaming methods run there in posting order, and most results come back through a handler
 * on the constructing thread. setListener posts the native init, so it has to come before the
 * other posted work for that work to find an open session. Two maps cache property descriptions
 * and raw property values; both the calling thread and the worker thread read and write them.
 */
package com.solsara.pip.usb.ptp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.nordevik.eserials.R;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;
import com.solsara.pip.usb.ptp.model.LiveViewData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativePtpCamera implements IPtpCamera {

    public final static String TAG = "NativePtpCamera";
    /**
     * Static, so the copy in the constructor runs once per process; after that it holds the
     * absolute path of the copied ptp2.la, which native init receives.
     */
    private static String ptp2Path = "";

    /**
     * Streams a raw resource into the file, overwriting it, and returns that same file.
     */
    public static File copyResource(Resources resources, int resId, File file) throws IOException {
        InputStream in = resources.openRawResource(resId);
        FileOutputStream out = new FileOutputStream(file);
        byte[] buff = new byte[4*1024];
        int read = 0;

        // read returns -1 at end of stream, and only the bytes read are written because the last
        // chunk can be short: a 5000-byte resource is written as 4096 and then 904 bytes.
        while((read = in.read(buff)) != -1){
            out.write(buff, 0, read);
        }

        in.close();
        out.close();
        return file;
    }
    static{
        try{
            // Runs once, before any native method on this class can be invoked; a caught failure
            // is only logged.
            System.loadLibrary("zcam_gcam");
            Log.i(TAG, "Load native lib");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    int fd;
    int usb_vendor;
    int usb_productId;
    HandlerThread mThread;
    Handler mUiHandler;
    Handler mHandler;
    /**
     * Result of native_ptp_init, where -1 means failure; it stays 0 until the init task has run,
     * so isSessionOpen reports true in that window.
     */
    int inited;

    protected PtpCameraListener listener;
    /**
     * Property code to its last built description, filled by getPropertyDescInternal and updated
     * by refreshPropertys.
     */
    protected final Map<Integer, DevicePropDesc> ptpPropertyDesc = new HashMap<>();
    /**
     * Property code to the last raw value read from native code, where -1 marks an unsupported
     * property.
     */
    protected final Map<Integer, Integer> propertySupport = new HashMap<>();
    NativePtpCamera(int fd, int vendor, int productId, Context context){
        this.fd = fd;
        this.usb_vendor = vendor;
        this.usb_productId = productId;
        if(ptp2Path == ""){
            Log.i(TAG, "Copy so files ");
            File libPtp2Dir = context.getDir("data",Context.MODE_PRIVATE);
            File ptp2La = new File(libPtp2Dir, "ptp2.la");
            File ptp2so = new File(libPtp2Dir, "libptp2.so");
            File usb1La = new File(libPtp2Dir, "usb1.la");
            File usb1so = new File(libPtp2Dir, "libusb1.so");
            try {
                copyResource(context.getResources(), R.raw.ptp2, ptp2La);
                copyResource(context.getResources(), R.raw.usb1, usb1La);
                // ARMv7 devices get the v7 builds of both shared libraries; any other ABI gets the
                // default builds.
                if("armeabi-v7a".equals(Build.CPU_ABI)){
                    copyResource(context.getResources(), R.raw.libptp2_v7, ptp2so);
                    copyResource(context.getResources(), R.raw.libusb1_v7, usb1so);
                }else{
                    copyResource(context.getResources(), R.raw.libptp2, ptp2so);
                    copyResource(context.getResources(), R.raw.libusb1, usb1so);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The path is recorded even when a copy throws, so later instances never retry the
            // copy.
            ptp2Path = ptp2La.getAbsolutePath();
        }

        mThread = new HandlerThread("NativePtpCamera");
        mThread.start();
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one; listener callbacks posted through it arrive on that
        // thread.
        mUiHandler = new Handler();
        // Posted tasks run one at a time in order, so native calls never overlap.
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public void capture() {

    }

    @Override
    public boolean ifOperationSupport(int operationCode) {
        return false;
    }

    @Override
    public boolean ifVirtualPropertySupport(int property){
        // Only the first query reaches native code; later answers come from the map until
        // refreshPropertys overwrites the entry.
        if(!propertySupport.containsKey(property)){
            propertySupport.put(property, native_ptp_get_config(property));
        }
        return propertySupport.get(property) != -1;
    }

    @Override
    public String getDeviceInfo() {
        return "Z CAM";
    }

    @Override
    public String getDeviceName() {
        return native_ptp_get_device_name();
    }

    @Override
    public boolean isSettingPropertyPossible(int property) {
        return false;
    }

    @Override
    public void setLiveView(boolean enable) {

    }

    @Override
    public boolean isLiveViewOpen() {
        return false;
    }

    @Override
    public boolean isLiveViewSupported() {
        return false;
    }

    @Override
    public boolean isSessionOpen() {
        return inited != -1;
    }

    @Override
    public void getLiveViewPicture(LiveViewData data) {

    }

    @Override
    public void setLiveViewAfArea(float x, float y) {

    }

    @Override
    public boolean isLiveViewAfAreaSupported() {
        return false;
    }


    @Override
    public int getProperty(int propertyCode) {
        // Runs synchronously on the caller's thread, not on the worker thread.
        return native_ptp_get_config(propertyCode);
    }

    @Override
    public DevicePropDesc getPropertyDesc(final int property){
        // On a cache hit the existing object is returned at once, and the posted refresh replaces
        // the map entry with a new object, so the caller's copy does not see the update. On a miss
        // the native queries run synchronously on the caller's thread.
        if(ptpPropertyDesc.containsKey(property)){
            // return the cached description and refresh it in the background
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getPropertyDescInternal(property);
                }
            });
            return ptpPropertyDesc.get(property);
        }else{
            return getPropertyDescInternal(property);
        }

    }

    private DevicePropDesc getPropertyDescInternal(int property){
        DevicePropDesc desc = new DevicePropDesc();
        // The values are just indices into the choice strings: three choices give [0, 1, 2]. So
        // currentValue from native_ptp_get_config is read as an index into txtValues. When choices
        // are null, those three fields keep their defaults, but the description is still cached.
        String[]  txtValues = native_ptp_get_config_choices(property);
        if(txtValues!= null) {
            int[] values = new int[txtValues.length];
            for (int i = 0; i < txtValues.length; i++) {
                values[i] = i;
            }
            desc.description = values;
            desc.txtValues = txtValues;
            desc.currentValue = native_ptp_get_config(property);
        }
        desc.datatype = 6;
        desc.code = property;
        ptpPropertyDesc.put(property, desc);
        return desc;
    }

    @Override
    public boolean getPropertyEnabledState(int property) {
        return false;
    }

    @Override
    public void setPtpProperty(final int property, final int value) {
        // Fire-and-forget with no callback; the new value reaches the listener only through a
        // later refreshPropertys.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_ptp_set_config(property, value);
            }
        });
    }

    @Override
    public String ptpPropertyToString(int propertyCode, int value) {
        return null;
    }

    @Override
    public String propertyToString(int propertyCode, int value) {
        if(propertyCode == Property.BatteryLevel){
            // The device name is queried from native code on every call. For example, a value of
            // 12 gives "12V" on a device whose name contains "Z CAM", and "12%" otherwise.
            if(native_ptp_get_device_name().contains("Z CAM")){
                return value + "V";
            }else{
                return value + "%";
            }
        }
        // Every property other than battery level is formatted by native code.
        return native_ptp_value_to_string(propertyCode, value);
    }

    @Override
    public Integer propertyToIcon(int propertyCode, int value) {
        return null;
    }

    @Override
    public void shutdown() {
        Log.i(TAG, "native camera shutdown");
        // Queued behind any pending tasks, so earlier posted sets and refreshes still run first;
        // the worker thread itself keeps running.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_ptp_deinit();
            }
        });
    }

    @Override
    public void shutdownHard() {

    }

    @Override
    public void setListener(final PtpCameraListener listener){
        // Stores the listener, then opens the session in the background. Unlike the other
        // callbacks, onPtpCameraStarted is invoked on the worker thread. It is skipped when init
        // returns -1.
        this.listener = listener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                inited = native_ptp_init(fd, usb_vendor, usb_productId, ptp2Path);
                Log.i(TAG, "native camera init " + inited);
                if(listener != null && inited != -1) {
                    listener.onPtpCameraStarted(NativePtpCamera.this);
                }
            }
        });
    }

    @Override
    public void setCapturedPictureSampleSize(int size) {

    }

    @Override
    public void setWorkerListener(WorkerListener listener) {

    }

    @Override
    public boolean isDriveLensSupported() {
        return false;
    }

    @Override
    public void driveLens(int position, int improvement) {

    }

    @Override
    public boolean isAutoFocusSupported() {
        return false;
    }

    @Override
    public void focus() {

    }

    @Override
    public void refreshPropertys(Set<Integer> properties) {
        Log.i(TAG, "refreshPropertys.................");
        // Does nothing unless the session is open and a listener is set. Each property becomes its
        // own worker task, so notifications arrive in the order of the set's iteration.
        if(isSessionOpen() && listener != null){
            for(final Integer property : properties){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final int val = native_ptp_get_config(property);
                        // Overwriting this entry keeps ifVirtualPropertySupport in step with the
                        // latest read.
                        propertySupport.put(property, val);
                        if(ptpPropertyDesc.containsKey(property)){
                            DevicePropDesc desc = ptpPropertyDesc.get(property);
                            desc.currentValue = val;
                            ptpPropertyDesc.put(property, desc);
                        }
                        // The value is read on the worker thread, but the listener is told on the
                        // constructing thread.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPropertyChanged(property, val);
                            }
                        });
                    }
                });
            }

        }
    }

    @Override
    public List<FocusPoint> getFocusPoints() {
        return null;
    }

    @Override
    public void retrieveImageHandles(StorageInfoListener storageInfoListener, int storageId, int format) {

    }

    @Override
    public void retrieveImageInfo(RetrieveImageInfoListener a_listener, int a_objectHandle) {

    }

    @Override
    public void retrievePicture(int objectHandle) {

    }

    @Override
    public void retrieveImage(RetrieveImageListener a_imageListener, int imageHandle) {

    }

    @Override
    public String getBiggestPropertyValue(int propertyCode) {
        return null;
    }

    //start streaming
    @Override
    public void startStreaming() {
        // Without a listener nothing is posted at all. Native record mode 1 starts streaming, and
        // any result other than -1 is reported as success through onPtpStreamingOpen on the
        // constructing thread.
        if(listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final boolean res = native_ptp_start_record(1) != -1;
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPtpStreamingOpen(res);
                        }
                    });
                }
            });
        }
    }

    //stop streaming
    @Override
    public void stopStreaming(){
        if(listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Record mode 0 stops streaming; the outcome goes to onPtpStreamingClose by
                    // the same path as startStreaming.
                    final boolean res = native_ptp_start_record(0) != -1;
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPtpStreamingClose(res);
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean isHistogramSupported() {
        return false;
    }

    @Override
    public void retrieveStorages(StorageInfoListener sil) {

    }

    @Override
    public void writeDebugInfo(File debugFile) {

    }

    @Override
    public PtpCamera.State getState() {
        return null;
    }

    /**
     * The native methods are resolved from the library loaded in the static block. Native init
     * takes the USB file descriptor, the IDs and the copied ptp2.la path, and returns -1 on
     * failure.
     */
    private native int native_ptp_init(int fd, int vendorId, int productId, String path);

    private native void native_ptp_deinit();

    private native int native_ptp_start_record(int isRecord);

    private native String[] native_ptp_get_config_choices(int property);

    private native int native_ptp_get_config(int property);

    private native int native_ptp_set_config(int property, int value);

    private native String native_ptp_value_to_string(int property, int value);

    private native String native_ptp_get_device_name();


}
