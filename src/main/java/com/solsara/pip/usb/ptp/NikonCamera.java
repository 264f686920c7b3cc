/*
 * Adapts PtpCamera to Nikon's vendor operations. It maps six standard PTP properties, swaps in a
 * Nikon event check, and queues Nikon commands for live view. Events either re-read a changed
 * property or report a new object; focus, AF area and lens drive do nothing.
 */
package com.solsara.pip.usb.ptp;

import com.solsara.pip.usb.ptp.commands.GetDevicePropDescCommand;
import com.solsara.pip.usb.ptp.commands.SimpleCommand;
import com.solsara.pip.usb.ptp.commands.nikon.NikonEventCheckCommand;
import com.solsara.pip.usb.ptp.commands.nikon.NikonGetLiveViewImageAction;
import com.solsara.pip.usb.ptp.commands.nikon.NikonStartLiveViewAction;
import com.solsara.pip.usb.ptp.model.LiveViewData;

import java.util.List;
import java.util.Set;

/**
 * PTP camera for Nikon bodies: the standard exposure properties, read again when the camera's
 * event queue, polled while the worker is idle, says one changed.
 */
public class NikonCamera extends PtpCamera {

    public static final String TAG = "NikonCamera";

    public NikonCamera(PtpUsbConnection connection, IPtpCamera.PtpCameraListener listener,
                       IPtpCamera.WorkerListener workerListener) {
        super(connection, listener, workerListener);
    }

    @Override
    protected void onOperationCodesReceived(Set<Integer> operations) {
    }

    @Override
    public void onPropertyCodesReceived(Set<Integer> properties) {
        // These mappings are added before super is called, whatever codes the camera reported.
        addPropertyMapping(IPtpCamera.Property.BatteryLevel, PtpConstants.Property.BatteryLevel);
        addPropertyMapping(IPtpCamera.Property.ShutterSpeed, PtpConstants.Property.ExposureTime);
        addPropertyMapping(IPtpCamera.Property.ApertureValue, PtpConstants.Property.FNumber);
        addPropertyMapping(IPtpCamera.Property.CurrentExposureIndicator, PtpConstants.Property.ExposureIndex);
        addPropertyMapping(IPtpCamera.Property.ExposureCompensation, PtpConstants.Property.ExposureBiasCompensation);
        addPropertyMapping(IPtpCamera.Property.Whitebalance, PtpConstants.Property.WhiteBalance);
        super.onPropertyCodesReceived(properties);
    }

    @Override
    protected void queueEventCheck() {
        queue.add(new NikonEventCheckCommand(this));
    }

    public void onEventDevicePropChanged(int ptpProperty) {
        // Only properties that pass ifPtpPropertyNeedNotify are read again, and the new value
        // comes from a queued GetDevicePropDescCommand rather than from the event.
        if (ifPtpPropertyNeedNotify(ptpProperty)) {
            queue.add(new GetDevicePropDescCommand(this, ptpProperty));
        }
    }

    public void onEventObjectAdded(int objectHandle) {
        // The listener call is posted rather than made here, with 0 as its second argument.
        post(() -> listener.onObjectAdded(objectHandle, 0));
    }

    public void onEventCaptureComplete() {
    }

    /**
     * The live view came back after the camera was busy.
     */
    public void onLiveViewRestarted() {
        // Keeps live view from being announced twice when it is already marked open.
        if (!isLiveViewOpen()) {
            onLiveViewStarted();
        }
    }

    @Override
    public boolean isLiveViewSupported() {
        // Support is read from the operations the camera reported; 0x9201 pairs with the 0x9202
        // end command in setLiveView.
        return supportedOperations.contains(0x9201);
    }

    @Override
    public void setLiveView(boolean enabled) {
        if (enabled) {
            queue.add(new NikonStartLiveViewAction(this));
        } else {
            // Nikon EndLiveView
            queue.add(new SimpleCommand(this, 0x9202));
            // Live view is marked stopped as soon as the end command is queued, before the camera
            // has run it.
            onLiveViewStopped();
        }
    }

    @Override
    public void getLiveViewPicture(LiveViewData data) {
        queue.add(new NikonGetLiveViewImageAction(this, data));
    }

    @Override
    public boolean isSettingPropertyPossible(int property) {
        // Gives the same answer for every property: whether SetDevicePropValue was reported.
        return supportedOperations.contains(PtpConstants.Operation.SetDevicePropValue);
    }

    @Override
    protected boolean isBulbCurrentShutterSpeed() {
        // A shutter speed value of -1 is taken to mean bulb.
        return getProperty(IPtpCamera.Property.ShutterSpeed) == -1;
    }

    @Override
    public void setLiveViewAfArea(float x, float y) {
    }

    @Override
    public void driveLens(int direction, int steps) {
    }

    @Override
    public void focus() {
    }

    @Override
    public List<FocusPoint> getFocusPoints() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }
}
