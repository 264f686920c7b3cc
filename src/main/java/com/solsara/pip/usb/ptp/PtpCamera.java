/*
 * Queued actions run on the worker, each passing its commands to Worker.handleCommand, which sends
 * the request and any data container and then reads containers until the response. Commands report
 * back through the on... methods, which fill the shared caches (supported code sets, PTP property
 * descriptions, current values) and post listener calls. Vendor subclasses supply the property
 * mapping, the event check and the vendor operations. Actions run in the order they were added.
 * shutdown swaps everything pending for CloseSession and a stop marker, while shutdownHard ends
 * the loop directly.
 */
package com.solsara.pip.usb.ptp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solsara.pip.usb.ptp.commands.Command;
import com.solsara.pip.usb.ptp.commands.GetDeviceInfoCommand;
import com.solsara.pip.usb.ptp.commands.GetDevicePropDescCommand;
import com.solsara.pip.usb.ptp.commands.OpenSessionCommand;
import com.solsara.pip.usb.ptp.commands.SetDevicePropValueCommand;
import com.solsara.pip.usb.ptp.commands.SimpleCommand;
import com.solsara.pip.usb.ptp.model.DeviceInfo;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;
import com.solsara.pip.usb.ptp.model.LiveViewData;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A still camera spoken to over PTP. A worker thread runs the queued actions one at a time:
 * first the device info and the session, then what the vendor class queues from the device info.
 * While the queue is empty the worker asks the vendor class for an event check twice a second.
 * The app names properties by the virtual codes of IPtpCamera.Property; each vendor class maps
 * them to its PTP codes. Listener calls arrive on the main thread.
 */
public abstract class PtpCamera implements IPtpCamera {

    private static final String TAG = "PtpCamera";
    private static final int EVENT_CHECK_MS = 500;

    /**
     * Given to each PtpAction.exec; handleCommand runs one command through to its response on the
     * worker thread.
     */
    public interface IO {
        void handleCommand(Command command);
    }

    /**
     * Starting until the session opens, then Active; Stopped and Error both end the worker loop.
     */
    public enum State {
        Starting, Active, Stopping, Stopped, Error
    }

    protected final LinkedBlockingQueue<PtpAction> queue = new LinkedBlockingQueue<>();
    protected Set<Integer> supportedOperations = new HashSet<>();
    protected Set<Integer> supportedProperties = new HashSet<>();
    protected DeviceInfo deviceInfo;
    protected volatile State state = State.Starting;
    /**
     * Filled by the vendor class. A PTP property is described and reported only if some virtual
     * code maps to it here.
     */
    protected final Map<Integer, Integer> virtualToPtpProperty = new ConcurrentHashMap<>();
    /**
     * Descriptions keyed by PTP code, filled as descriptions arrive through onPropertyDescChanged;
     * empty until then.
     */
    protected final Map<Integer, DevicePropDesc> ptpPropertyDesc = new ConcurrentHashMap<>();

    protected final PtpUsbConnection connection;
    protected volatile PtpCameraListener listener;
    protected WorkerListener workerListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Worker worker = new Worker();
    private boolean liveViewOpen;
    /**
     * Counter behind the transaction ids; it starts at 0, so the first nextTransactionId gives 1.
     */
    private int transactionId;

    public PtpCamera(PtpUsbConnection connection, PtpCameraListener listener, WorkerListener workerListener) {
        this.connection = connection;
        this.listener = listener;
        this.workerListener = workerListener;
        // Queued before start, these two run first; anything added later, such as the description
        // reads from setDeviceInfo, comes after OpenSession.
        queue.add(new GetDeviceInfoCommand(this));
        queue.add(new OpenSessionCommand(this));
    }

    /**
     * Starts the worker; PtpService calls it once the camera is built.
     */
    void start() {
        worker.start();
    }

    protected abstract void onOperationCodesReceived(Set<Integer> operations);

    protected abstract void queueEventCheck();

    protected abstract boolean isBulbCurrentShutterSpeed();

    public int nextTransactionId() {
        return ++transactionId;
    }

    public int currentTransactionId() {
        return transactionId;
    }

    public DeviceInfo getPtpDeviceInfo() {
        return deviceInfo;
    }

    protected void addPropertyMapping(int virtualProperty, int ptpProperty) {
        virtualToPtpProperty.put(virtualProperty, ptpProperty);
    }

    /**
     * Reverse lookup by linear scan; null for an unmapped code. If two virtual codes share a PTP
     * code, whichever the map yields first wins.
     */
    private Integer toVirtual(int ptpProperty) {
        for (Map.Entry<Integer, Integer> e : virtualToPtpProperty.entrySet()) {
            if (e.getValue() == ptpProperty) {
                return e.getKey();
            }
        }
        return null;
    }

    public Set<Integer> getSupportedProperties() {
        return supportedProperties;
    }

    public boolean ifPtpPropertyNeedNotify(int ptpProperty) {
        return toVirtual(ptpProperty) != null;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        Log.i(TAG, deviceInfo.toString());
        this.deviceInfo = deviceInfo;
        Set<Integer> operations = new HashSet<>();
        for (int code : deviceInfo.operationsSupported) {
            operations.add(code);
        }
        supportedOperations = operations;
        // Operations go to the vendor class before the property set is replaced, so during
        // onOperationCodesReceived supportedProperties still holds the earlier set, empty on the
        // first call.
        onOperationCodesReceived(operations);
        Set<Integer> properties = new HashSet<>();
        for (int code : deviceInfo.devicePropertiesSupported) {
            properties.add(code);
        }
        supportedProperties = properties;
        // Only mappings present by now get their descriptions queued.
        onPropertyCodesReceived(properties);
    }

    /**
     * Reads the description of each mapped property the device has.
     */
    public void onPropertyCodesReceived(Set<Integer> properties) {
        // Iterates the mappings, not the device's list, so an unmapped property is never
        // described; two virtual codes on one PTP code queue the read twice.
        for (int ptpProperty : virtualToPtpProperty.values()) {
            if (properties.contains(ptpProperty)) {
                queue.add(new GetDevicePropDescCommand(this, ptpProperty));
            }
        }
    }

    public void onSessionOpened() {
        // Only this moves the state to Active, which enables event checks and refreshPropertys.
        state = State.Active;
        post(() -> listener.onPtpCameraStarted(this));
    }

    /**
     * With requeue the action goes to the back of the queue, to be sent again after the rest.
     */
    public void onDeviceBusy(PtpAction action, boolean requeue) {
        Log.i(TAG, "device busy");
        // Without requeue the action is dropped. reset runs before the add, so the worker never
        // takes the action up again before it is reset.
        if (requeue) {
            action.reset();
            queue.add(action);
        }
    }

    /**
     * Keeps the description, with the values as the user reads them in txtValues.
     */
    public void onPropertyDescChanged(int ptpProperty, DevicePropDesc desc) {
        // txtValues runs parallel to description: for FNumber values {280, 400} it becomes
        // {"F2.8", "F4"}.
        desc.txtValues = new String[desc.description.length];
        for (int i = 0; i < desc.description.length; i++) {
            desc.txtValues[i] = ptpPropertyToString(ptpProperty, desc.description[i]);
        }
        // Cached for every code, mapped or not; only mapped codes reach the listener.
        ptpPropertyDesc.put(ptpProperty, desc);
        Integer property = toVirtual(ptpProperty);
        if (property != null) {
            post(() -> listener.onPropertyDescChanged(property, desc.description));
        }
    }

    public void onPropertyChanged(int ptpProperty, int value) {
        DevicePropDesc desc = ptpPropertyDesc.get(ptpProperty);
        // Without a cached description the value is not stored, so getProperty keeps returning -1
        // for it.
        if (desc != null) {
            desc.currentValue = value;
        }
        Integer property = toVirtual(ptpProperty);
        if (property != null) {
            post(() -> listener.onPropertyChanged(property, value));
        }
    }

    public void onPtpError(String message) {
        Log.e(TAG, message);
        post(() -> listener.onPtpError(message));
    }

    public void onLiveViewStarted() {
        liveViewOpen = true;
        post(() -> listener.onLiveViewStarted());
    }

    public void onLiveViewStopped() {
        liveViewOpen = false;
        post(() -> listener.onLiveViewStopped());
    }

    public void onLiveViewData(LiveViewData data) {
        post(() -> listener.onLiveViewData(data));
    }

    public void onStreamingChanged(boolean start, boolean success) {
        post(() -> {
            if (start) {
                listener.onPtpStreamingOpen(success);
            } else {
                listener.onPtpStreamingClose(success);
            }
        });
    }

    /**
     * Calls the listener on the main thread, if one is set by then.
     */
    protected void post(Runnable call) {
        // The listener field is read when the runnable runs on the main thread, not when it is
        // posted, so a listener set or cleared in between takes effect; each lambda reads the
        // field again when called.
        handler.post(() -> {
            if (listener != null) {
                call.run();
            }
        });
    }

    @Override
    public boolean ifOperationSupport(int operationCode) {
        return supportedOperations.contains(operationCode);
    }

    @Override
    public boolean ifVirtualPropertySupport(int property) {
        // True only when the code is mapped and the device info lists the PTP code.
        Integer ptpProperty = virtualToPtpProperty.get(property);
        return ptpProperty != null && supportedProperties.contains(ptpProperty);
    }

    @Override
    public String getDeviceInfo() {
        return deviceInfo == null ? "" : deviceInfo.toString();
    }

    @Override
    public String getDeviceName() {
        return deviceInfo == null ? "" : deviceInfo.model;
    }

    @Override
    public boolean isLiveViewOpen() {
        return liveViewOpen;
    }

    @Override
    public boolean isLiveViewSupported() {
        return false;
    }

    @Override
    public boolean isSessionOpen() {
        return state == State.Active;
    }

    @Override
    public boolean isLiveViewAfAreaSupported() {
        return false;
    }

    @Override
    public DevicePropDesc getPropertyDesc(int property) {
        Integer ptpProperty = virtualToPtpProperty.get(property);
        return ptpProperty == null ? null : ptpPropertyDesc.get(ptpProperty);
    }

    @Override
    public boolean getPropertyEnabledState(int property) {
        DevicePropDesc desc = getPropertyDesc(property);
        // False until the description has arrived, and for read-only properties.
        return desc != null && !desc.readOnly;
    }

    /**
     * Takes the PTP code, as DevicePropDesc.code holds it. A property whose description has not
     * come yet is not written, since the description gives the value's datatype.
     */
    @Override
    public void setPtpProperty(int property, int value) {
        DevicePropDesc desc = ptpPropertyDesc.get(property);
        if (desc != null) {
            queue.add(new SetDevicePropValueCommand(this, property, value, desc.datatype));
        }
    }

    @Override
    public int getProperty(int property) {
        DevicePropDesc desc = getPropertyDesc(property);
        return desc == null ? -1 : desc.currentValue;
    }

    /**
     * A value as the user reads it, by its PTP property code.
     */
    @Override
    public String ptpPropertyToString(int ptpProperty, int value) {
        switch (ptpProperty) {
            case PtpConstants.Property.BatteryLevel:
            case 0xD218: // Sony battery level
                return value + "%";
            case PtpConstants.Property.FNumber: // hundredths
                // 280 gives F2.8, 400 gives F4.
                return "F" + decimal(value / 100f);
            case 0x2000040: // Panasonic aperture, tenths
                // 28 gives F2.8.
                return "F" + decimal(value / 10f);
            case PtpConstants.Property.ExposureTime: // 0.1 ms
                if (value == -1) {
                    return "Bulb";
                }
                // 25000 gives 2.5", 10000 gives 1", and 40 gives 10000/40, shown as 1/250.
                return value >= 10000 ? decimal(value / 10000f) + "\"" : "1/" + Math.round(10000f / value);
            case 0xD20D: // Sony shutter: numerator in the high half, denominator in the low one
                // 0x0001000A splits into 1 and 10 and reads 1/10; 0x001E000A splits into 30 and 10
                // and reads 3".
                int num = value >>> 16;
                int den = value & 0xffff;
                if (value == 0) {
                    return "Bulb";
                }
                return num == 1 && den > 1 ? "1/" + den : decimal((float) num / den) + "\"";
            case 0x2000030: // Panasonic shutter, 1/1000: the top bit marks whole seconds
                // -1 also has the top bit set, so Auto must be tested before the whole-seconds
                // branch.
                if (value == -1) {
                    return "Auto";
                }
                // 250000 reads 1/250. 0x800007D0 has the top bit set, leaves 2000 and reads 2".
                return value < 0 ? decimal((value & 0x7fffffff) / 1000f) + "\"" : "1/" + value / 1000;
            case PtpConstants.Property.ExposureIndex:
                return value == 0xffff ? "ISO Auto" : "ISO " + value;
            case 0xD21E: // Sony ISO
                // Only the low 24 bits count, so the high byte is ignored: 0x00FFFFFF and
                // 0x01FFFFFF both mean Auto.
                return (value & 0xffffff) == 0xffffff ? "ISO Auto" : "ISO " + (value & 0xffffff);
            case 0x2000020: // Panasonic ISO
                return value == -1 ? "ISO Auto" : "ISO " + value;
            case PtpConstants.Property.ExposureBiasCompensation: // thousandths of a stop
                // The cast keeps the low 16 bits as signed: 0xFC18 is -1000 and reads -1.0, while
                // 333 reads +0.3.
                return stops((short) value / 1000f);
            case 0x2000060: // Panasonic exposure compensation, thirds of a stop
                // 0xFFFF is -1, a third of a stop down, and reads -0.3; 2 reads +0.7.
                return stops((short) value / 3f);
            case PtpConstants.Property.WhiteBalance:
                String[] wb = {"Manual", "Auto", "One Push", "Daylight", "Fluorescent", "Tungsten", "Flash"};
                // Codes 1 to 7 index the table from 1, so 2 is Auto; any other code shows as hex,
                // 0x8001 as 0x8001.
                return value >= 1 && value <= wb.length ? wb[value - 1] : String.format("0x%04x", value);
            default:
                return String.valueOf(value);
        }
    }

    private static String stops(float ev) {
        // Anything under 0.05 of a stop either way prints 0.0, so neither +0.0 nor -0.0 appears;
        // other values get a sign and one decimal.
        return Math.round(ev * 10) == 0 ? "0.0" : String.format(Locale.US, "%+.1f", ev);
    }

    private static String decimal(float v) {
        // Whole numbers lose the .0 (4.0 gives 4); others keep one decimal. Locale.US keeps the
        // point as the separator in any device locale.
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v);
    }

    @Override
    public String propertyToString(int property, int value) {
        Integer ptpProperty = virtualToPtpProperty.get(property);
        // An unmapped virtual code falls back to the bare number.
        return ptpProperty == null ? String.valueOf(value) : ptpPropertyToString(ptpProperty, value);
    }

    @Override
    public Integer propertyToIcon(int property, int value) {
        return null;
    }

    /**
     * Closes the session after the action under way; the worker then ends and reports the stop.
     */
    @Override
    public void shutdown() {
        // A second call, or one after an error or a hard stop, does nothing.
        if (state != State.Starting && state != State.Active) {
            return;
        }
        state = State.Stopping;
        // Pending actions are dropped. The one under way finishes first, since the worker is not
        // interrupted.
        queue.clear();
        queue.add(new SimpleCommand(this, PtpConstants.Operation.CloseSession));
        // Marker run after CloseSession. Setting Stopped ends the worker loop, which then closes
        // the connection and reports the stop; the Stopping state in between keeps the idle worker
        // from queuing event checks.
        queue.add(new PtpAction() {
            @Override
            public void exec(IO io) {
                state = State.Stopped;
            }

            @Override
            public void reset() {
            }
        });
    }

    /**
     * Ends the worker without closing the session.
     */
    @Override
    public void shutdownHard() {
        state = State.Stopped;
        queue.clear();
        // If the worker waits in poll, the interrupt breaks the loop at once; otherwise the loop
        // sees Stopped after the current action. Both paths close the connection and report the
        // stop.
        worker.interrupt();
    }

    @Override
    public void setListener(PtpCameraListener listener) {
        this.listener = listener;
    }

    /**
     * The app retrieves no pictures, so the size is not kept.
     */
    @Override
    public void setCapturedPictureSampleSize(int size) {
    }

    @Override
    public void setWorkerListener(WorkerListener listener) {
        workerListener = listener;
    }

    @Override
    public boolean isDriveLensSupported() {
        return false;
    }

    @Override
    public boolean isAutoFocusSupported() {
        return false;
    }

    @Override
    public void capture() {
        // 0x100E: InitiateCapture, default storage and format
        queue.add(new SimpleCommand(this, 0x100E, 0, 0));
    }

    /**
     * Reads the descriptions of the given virtual properties again; each is reported through
     * onPropertyChanged. Only an active camera reads.
     */
    @Override
    public void refreshPropertys(Set<Integer> properties) {
        if (state != State.Active || properties == null) {
            return;
        }
        for (int property : properties) {
            if (ifVirtualPropertySupport(property)) {
                // get cannot return null here, since ifVirtualPropertySupport has checked the
                // mapping.
                queue.add(new GetDevicePropDescCommand(this, virtualToPtpProperty.get(property)));
            }
        }
    }

    // The app browses no storage on these cameras: the retrieve calls report nothing.

    @Override
    public void retrieveImageHandles(StorageInfoListener storageInfoListener, int storageId, int format) {
    }

    @Override
    public void retrieveImageInfo(RetrieveImageInfoListener listener, int objectHandle) {
    }

    @Override
    public void retrieveImage(RetrieveImageListener listener, int imageHandle) {
    }

    @Override
    public void retrieveStorages(StorageInfoListener sil) {
    }

    @Override
    public void retrievePicture(int objectHandle) {
    }

    @Override
    public String getBiggestPropertyValue(int property) {
        DevicePropDesc desc = getPropertyDesc(property);
        // null before the description arrives, or when it lists no values.
        if (desc == null || desc.txtValues == null || desc.txtValues.length == 0) {
            return null;
        }
        // The last entry in the device's order; it is the biggest only if the device lists its
        // values in ascending order.
        return desc.txtValues[desc.txtValues.length - 1];
    }

    /**
     * Movie recording takes a vendor operation; a camera without one reports that it did not
     * start.
     */
    @Override
    public void startStreaming() {
        onStreamingChanged(true, false);
    }

    @Override
    public void stopStreaming() {
        onStreamingChanged(false, false);
    }

    @Override
    public boolean isHistogramSupported() {
        return false;
    }

    @Override
    public void writeDebugInfo(File debugFile) {
    }

    @Override
    public State getState() {
        return state;
    }

    private void onIoError(String message) {
        // Error ends the worker loop and makes handleCommand return at once for any later command.
        state = State.Error;
        onPtpError(message);
    }

    /**
     * Runs the queue and carries each command's containers over the bulk pipes.
     */
    private class Worker extends Thread implements IO {

        /**
         * Fixed 1 KiB for outgoing containers; a command that writes more throws
         * BufferOverflowException.
         */
        private final ByteBuffer out = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        /**
         * Starts at 16 KiB and is replaced by a bigger buffer when a container exceeds it; the
         * bigger one is kept for later reads.
         */
        private ByteBuffer in = ByteBuffer.allocate(0x4000).order(ByteOrder.LITTLE_ENDIAN);

        Worker() {
            super("PtpCamera");
        }

        @Override
        public void run() {
            if (workerListener != null) {
                workerListener.onWorkerStarted();
            }
            // Loops until the stop marker, shutdownHard or an I/O error; in the Stopping state it
            // still runs the queued CloseSession.
            while (state != PtpCamera.State.Stopped && state != PtpCamera.State.Error) {
                PtpAction action;
                try {
                    action = queue.poll(EVENT_CHECK_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (action != null) {
                    action.exec(this);
                } else if (state == PtpCamera.State.Active) {
                    queueEventCheck();
                }
            }
            // Reached whichever way the loop ends, including an interrupt, so the connection is
            // closed before the stop is reported.
            connection.close();
            if (workerListener != null) {
                workerListener.onWorkerEnded();
            }
            post(() -> listener.onPtpCameraStopped(PtpCamera.this));
        }

        @Override
        public void handleCommand(Command command) {
            if (state == PtpCamera.State.Error) {
                return;
            }
            out.clear();
            // The first container is the operation request; a command with data to send follows it
            // with a second container before any reply is read.
            command.encodeCommand(out);
            if (!send()) {
                return;
            }
            if (command.hasDataToSend()) {
                out.clear();
                command.encodeData(out);
                if (!send()) {
                    return;
                }
            }
            int type;
            // Reads containers until one has type Response. An operation whose data comes from the
            // camera gets a Data container first, then the response, and each goes to
            // receivedRead; other types also keep the loop going.
            do {
                int length = receive();
                if (length < 0) {
                    return;
                }
                // The type is the UINT16 at offset 4 of the header, after the UINT32 length. It is
                // read by absolute index, so the position left by receive does not matter.
                type = in.getShort(4) & 0xffff;
                // receive can leave the position at the end of the copied bytes, so the buffer is
                // rewound and bounded to this one container before the command reads it.
                in.position(0);
                in.limit(length);
                command.receivedRead(in);
            } while (type != PtpConstants.Type.Response);
        }

        private boolean send() {
            // position is the number of bytes encode wrote; a short transfer and -1 both count as
            // failure.
            int length = out.position();
            if (connection.transferOut(out.array(), length) != length) {
                onIoError("Couldn't send to the camera");
                return false;
            }
            return true;
        }

        /**
         * Reads one whole container into in; returns its length, or -1.
         */
        private int receive() {
            in.clear();
            int n = connection.transferIn(in.array(), 0, in.capacity());
            // The container header takes 12 bytes (length, type, code, transaction id); anything
            // shorter, or -1 on failure or timeout, is an error.
            if (n < 12) {
                onIoError("Couldn't read from the camera");
                return -1;
            }
            int length = in.getInt(0);
            // Take a 40000-byte container whose first read brought 16384 bytes: a 40000-byte
            // buffer is allocated, the 16384 bytes are copied, and the loop below reads the
            // remaining 23616.
            if (length > in.capacity()) {
                ByteBuffer bigger = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
                bigger.put(in.array(), 0, n);
                in = bigger;
            }
            // Further bytes land directly after those already read; a transfer returning zero or
            // -1 aborts.
            while (n < length) {
                int r = connection.transferIn(in.array(), n, length - n);
                if (r <= 0) {
                    onIoError("Couldn't read from the camera");
                    return -1;
                }
                n += r;
            }
            return length;
        }
    }
}
