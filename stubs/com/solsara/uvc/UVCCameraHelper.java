/*
 * Stand-in for the USB camera helper of the UVC library fork (AndroidUSBCamera's UVCCameraHelper
 * over saki4510t's native UVC driver, which can't be had here). It does the USB side for real:
 * the UVC cameras are the attached devices with a video interface, their plugging in and out is
 * reported, a camera is opened once its use is permitted (asked for when it is not), and closed.
 * The camera itself is plain: it streams the size set (1920x1080 at first) at 30 fps from the
 * sizes below, and preview, recording and pushing only change state, as no frames come here.
 */
package com.solsara.uvc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCameraHelper {
    private static final String ACTION_USB_PERMISSION = "com.solsara.uvc.USB_PERMISSION";
    private static final List<Size> SIZES = Arrays.asList(new Size(0, 7, 1, 3840, 2160),
            new Size(0, 7, 2, 1920, 1080), new Size(0, 7, 3, 1280, 720));
    private static UVCCameraHelper sInstance;

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    private Activity mActivity;
    private UsbManager mUsbManager;
    private OnMyDevConnectListener mListener;
    private AbstractUVCCameraHandler.CameraCallback mCameraCallback;
    private AbstractUVCCameraHandler.OnPreViewResultListener mPreviewListener;
    private BroadcastReceiver mReceiver;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private Size mSize = new Size(0, 7, 2, 1920, 1080);
    private int mFrameFormat;
    private boolean mPreviewing;
    private RecordParams mPushing;

    public static synchronized UVCCameraHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UVCCameraHelper();
        }
        return sInstance;
    }

    public void setDefaultFrameFormat(int format) {
        mFrameFormat = format;
    }

    /**
     * The view argument is ignored here, unlike the library's helper, which builds its camera
     * handler on that view; only the activity's USB service and the listener are kept.
     */
    public void initUSBMonitor(Activity activity, CameraViewInterface view, OnMyDevConnectListener listener) {
        mActivity = activity;
        mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public void addUvcCameraCallback(AbstractUVCCameraHandler.CameraCallback callback) {
        mCameraCallback = callback;
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        mPreviewListener = listener;
    }

    /** Reports the cameras attached now, and the ones plugged in or out later. */
    public void registerUSB() {
        if (mActivity == null || mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || !isUvc(device)) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    mListener.onAttachDev(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    if (device.equals(mDevice)) {
                        closeCamera();
                        mListener.onDisConnectDev(device);
                    }
                    mListener.onDettachDev(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(device);
                } else {
                    mListener.onConnectDev(device, false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mActivity.registerReceiver(mReceiver, filter);
        for (UsbDevice device : getUsbDeviceList()) {
            mListener.onAttachDev(device);
        }
    }

    public void unregisterUSB() {
        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void release() {
        unregisterUSB();
        closeCamera();
        mActivity = null;
        mListener = null;
    }

    private static boolean isUvc(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    public List<UsbDevice> getUsbDeviceList() {
        List<UsbDevice> list = new ArrayList<>();
        if (mUsbManager != null) {
            for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                if (isUvc(device)) {
                    list.add(device);
                }
            }
        }
        return list;
    }

    public int getUsbDeviceCount() {
        return getUsbDeviceList().size();
    }

    /**
     * Opens the index-th camera, once its use is permitted; false when there is no such camera.
     */
    public boolean requestPermission(int index) {
        List<UsbDevice> list = getUsbDeviceList();
        if (index < 0 || index >= list.size()) {
            return false;
        }
        UsbDevice device = list.get(index);
        if (mUsbManager.hasPermission(device)) {
            open(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mActivity.getPackageName());
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mActivity, 0, intent, flags));
        }
        return true;
    }

    private void open(UsbDevice device) {
        closeCamera();
        mConnection = mUsbManager.openDevice(device);
        if (mConnection == null) {
            mListener.onConnectDev(device, false);
            return;
        }
        mDevice = device;
        if (mCameraCallback != null) {
            mCameraCallback.onOpen();
        }
        mListener.onConnectDev(device, true);
    }

    public void closeCamera() {
        if (mConnection == null) {
            return;
        }
        stopPusher();
        stopPreview();
        mConnection.close();
        mConnection = null;
        mDevice = null;
        if (mCameraCallback != null) {
            mCameraCallback.onClose();
        }
    }

    public boolean isCameraOpened() {
        return mConnection != null;
    }

    /**
     * A new monitor is made from the current size on each call, unlike the library, which returns
     * the one USB monitor it made in initUSBMonitor.
     */
    public USBMonitor getUSBMonitor() {
        return new USBMonitor(mSize, 30f);
    }

    /**
     * Nothing is drawn to the view, unlike the library, which starts the camera's preview on the
     * view's surface; here only the preview flag and onStartPreview change.
     */
    public void startPreview(CameraViewInterface view) {
        if (isCameraOpened() && !mPreviewing) {
            mPreviewing = true;
            if (mCameraCallback != null) {
                mCameraCallback.onStartPreview();
            }
        }
    }

    public void stopPreview() {
        if (mPreviewing) {
            mPreviewing = false;
            if (mCameraCallback != null) {
                mCameraCallback.onStopPreview();
            }
        }
    }

    /**
     * The listener is never called, unlike the library, which hands it each encoded frame; the
     * params serve only as the pushing flag.
     */
    public void startPusher(RecordParams params, AbstractUVCCameraHandler.OnEncodeResultListener listener) {
        if (isCameraOpened() && mPushing == null) {
            mPushing = params;
            if (mCameraCallback != null) {
                mCameraCallback.onStartRecording();
            }
        }
    }

    public void stopPusher() {
        if (mPushing != null) {
            mPushing = null;
            if (mCameraCallback != null) {
                mCameraCallback.onStopRecording();
            }
        }
    }

    public boolean isPushing() {
        return mPushing != null;
    }

    public void setDefaultPreviewSize(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        for (Size s : SIZES) {
            if (s.width == width && s.height == height) {
                mSize = s;
            }
        }
    }

    /**
     * A fixed list, the same whatever camera is open, unlike the library, which asks the opened
     * camera for its sizes.
     */
    public List<Size> getSupportedPreviewSizes() {
        return SIZES;
    }
}
