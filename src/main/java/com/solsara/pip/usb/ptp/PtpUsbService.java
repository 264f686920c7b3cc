/*
 * Locates a device with a still image interface, gets permission for it through a broadcast, opens
 * and claims the interface, and builds the camera object for its vendor id. The service holds two
 * pieces of state, the camera and the pending permission receiver: at most one of each exists, and
 * initialize does nothing more while either is set. Every camera reports to events, which also
 * clears camera when that camera stops.
 */
package com.solsara.pip.usb.ptp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.solsara.pip.usb.ptp.model.LiveViewData;

/**
 * PtpService over the USB host API. The camera class follows the vendor id: Sony, Panasonic and
 * Nikon speak PTP from Java, a Z CAM goes through the native library. The camera reports to a
 * listener of this service, which hands each event to the listener set at the time.
 */
class PtpUsbService implements PtpService {

    private static final String TAG = "PtpService";
    /**
     * The PendingIntent and the receiver's filter both use this action, so the system's answer
     * comes back to the receiver registered in requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.solsara.pip.usb.ptp.USB_PERMISSION";
    static final int VENDOR_NIKON = 0x04B0;
    static final int VENDOR_PANASONIC = 0x04DA;
    static final int VENDOR_SONY = 0x054C;
    static final int VENDOR_ZCAM = 0x3395;

    private final Context context;
    private IPtpCamera camera;
    private IPtpCamera.PtpCameraListener listener;
    private BroadcastReceiver permissionReceiver;

    PtpUsbService(Context context) {
        this.context = context;
    }

    @Override
    public void setCameraListener(IPtpCamera.PtpCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void initialize(Context ctx, Intent intent) {
        // A camera already exists. The listener hears it started only if its session is open;
        // otherwise nothing is reported here.
        if (camera != null) {
            if (camera.isSessionOpen()) {
                events.onPtpCameraStarted(camera);
            }
            return;
        }
        // A permission request is pending and its answer will connect, so no second request is
        // made.
        if (permissionReceiver != null) {
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = intent == null ? null : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // The intent's device is used only if it has a still image interface; otherwise the first
        // such device in the bus list is taken.
        if (device == null || ptpInterface(device) == null) {
            device = null;
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (ptpInterface(d) != null) {
                    device = d;
                    break;
                }
            }
        }
        if (device == null) {
            Log.i(TAG, "no still camera on the bus");
            events.onNoPtpCameraFound();
        } else if (usbManager.hasPermission(device)) {
            connect(usbManager, device);
        } else {
            requestPermission(usbManager, device);
        }
    }

    private void requestPermission(UsbManager usbManager, UsbDevice device) {
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver removes itself on the first answer, so a later initialize may ask
                // again.
                context.unregisterReceiver(this);
                permissionReceiver = null;
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // device is the one captured when asking, not read from the broadcast.
                    connect(usbManager, device);
                } else {
                    events.onNoPtpCameraFound();
                }
            }
        };
        context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        // setPackage makes the broadcast explicit, so it is delivered only within this app.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // From API 31 a PendingIntent must declare its mutability; it is mutable because the
        // system adds the device and the grant result as extras.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    private static UsbInterface ptpInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            // The first still image interface wins; a device with none is not a camera to this
            // service.
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                return intf;
            }
        }
        return null;
    }

    private void connect(UsbManager usbManager, UsbDevice device) {
        UsbInterface intf = ptpInterface(device);
        UsbDeviceConnection connection = usbManager.openDevice(device);
        // force true lets the claim detach a kernel driver that holds the interface.
        if (connection == null || !connection.claimInterface(intf, true)) {
            events.onPtpError("Couldn't open the camera " + device.getDeviceName());
            return;
        }
        int vendor = device.getVendorId();
        int product = device.getProductId();
        // VENDOR_ZCAM hands the raw file descriptor to NativePtpCamera; no endpoints are looked up
        // and no worker is started here.
        if (vendor == VENDOR_ZCAM) {
            NativePtpCamera nativeCamera = new NativePtpCamera(connection.getFileDescriptor(), vendor, product, context);
            camera = nativeCamera;
            nativeCamera.setListener(events);
            return;
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // Takes the bulk endpoints by direction; if the interface had several in one direction,
        // the last one found is used.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
        }
        PtpUsbConnection ptpConnection = new PtpUsbConnection(connection, in, out, vendor, product);
        // Every vendor class gets the same events listener and a new WorkerNotifier.
        WorkerNotifier worker = new WorkerNotifier(context);
        PtpCamera ptpCamera;
        if (vendor == VENDOR_SONY) {
            ptpCamera = new SonyCamera(ptpConnection, events, worker);
        } else if (vendor == VENDOR_PANASONIC) {
            ptpCamera = new PanasonicCamera(ptpConnection, events, worker);
        } else if (vendor == VENDOR_NIKON) {
            ptpCamera = new NikonCamera(ptpConnection, events, worker);
        } else {
            // For an unsupported vendor, the claimed connection is closed and the app hears that
            // no camera was found.
            Log.i(TAG, String.format("no camera class for vendor %04x", vendor));
            connection.close();
            events.onNoPtpCameraFound();
            return;
        }
        // camera is set before the worker starts, so a stop the worker reports finds it and clears
        // it.
        camera = ptpCamera;
        ptpCamera.start();
    }

    @Override
    public void shutdown() {
        // Dropping a pending request means its answer, if it comes, no longer reaches a receiver,
        // so nothing connects.
        if (permissionReceiver != null) {
            context.unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
        if (camera != null) {
            // camera.shutdown closes the session in the background; camera is cleared at once, so
            // initialize can look for a camera again right away.
            camera.shutdown();
            camera = null;
        }
    }

    /**
     * What the camera reports, handed to the listener of the moment.
     */
    private final IPtpCamera.PtpCameraListener events = new IPtpCamera.PtpCameraListener() {
        @Override
        public void onPtpCameraStarted(IPtpCamera c) {
            // Every forward checks listener, so with none set, events are dropped, not kept.
            if (listener != null) {
                listener.onPtpCameraStarted(c);
            }
        }

        @Override
        public void onPtpCameraStopped(IPtpCamera c) {
            // Cleared only when the stopping camera is the current one, so the stop of an older
            // camera does not drop a newer one.
            if (camera == c) {
                camera = null;
            }
            if (listener != null) {
                listener.onPtpCameraStopped(c);
            }
        }

        @Override
        public void onNoPtpCameraFound() {
            if (listener != null) {
                listener.onNoPtpCameraFound();
            }
        }

        @Override
        public void onPropertyChanged(int property, int value) {
            if (listener != null) {
                listener.onPropertyChanged(property, value);
            }
        }

        @Override
        public void onPropertyDescChanged(int property, int[] values) {
            if (listener != null) {
                listener.onPropertyDescChanged(property, values);
            }
        }

        @Override
        public void onPropertyStateChanged(int property, boolean enabled) {
            if (listener != null) {
                listener.onPropertyStateChanged(property, enabled);
            }
        }

        @Override
        public void onLiveViewStarted() {
            if (listener != null) {
                listener.onLiveViewStarted();
            }
        }

        @Override
        public void onLiveViewData(LiveViewData data) {
            if (listener != null) {
                listener.onLiveViewData(data);
            }
        }

        @Override
        public void onLiveViewStopped() {
            if (listener != null) {
                listener.onLiveViewStopped();
            }
        }

        @Override
        public void onObjectAdded(int handle, int storageId) {
            if (listener != null) {
                listener.onObjectAdded(handle, storageId);
            }
        }

        @Override
        public void onPtpStreamingOpen(boolean enable) {
            if (listener != null) {
                listener.onPtpStreamingOpen(enable);
            }
        }

        @Override
        public void onPtpStreamingClose(boolean disable) {
            if (listener != null) {
                listener.onPtpStreamingClose(disable);
            }
        }

        @Override
        public void onPtpError(String message) {
            if (listener != null) {
                listener.onPtpError(message);
            }
        }
    };
}
