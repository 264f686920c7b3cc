/*
 * Adapts the generic PTP camera to a Panasonic body by putting vendor-specific commands on the
 * shared queue in place of standard ones. When property codes arrive, it adds four vendor codes,
 * maps user-facing properties onto them, and queues an initial read of each. Later refreshes reuse
 * that mapping to pick the read command per code. Streaming start and stop, live view and property
 * writes only enqueue commands. Focus, lens drive, live view picture and AF area are empty
 * overrides.
 */
package com.solsara.pip.usb.ptp;

import com.solsara.pip.usb.ptp.commands.GetDevicePropDescCommand;
import com.solsara.pip.usb.ptp.commands.panasonic.PanaInitStreamCaptureCommand;
import com.solsara.pip.usb.ptp.commands.panasonic.PanasoincSetDevicePropCommand;
import com.solsara.pip.usb.ptp.commands.panasonic.PanasonicDevicePropCommand;
import com.solsara.pip.usb.ptp.commands.panasonic.PanasonicLiveViewCommand;
import com.solsara.pip.usb.ptp.model.LiveViewData;

import java.util.List;
import java.util.Set;

public class PanasonicCamera extends PtpCamera{
	
	public PanasonicCamera(PtpUsbConnection connection,
			IPtpCamera.PtpCameraListener listener, IPtpCamera.WorkerListener wl) {
		super(connection, listener, wl);
	}

	@Override
	protected void onOperationCodesReceived(Set<Integer> operationCodes) {
		// Adds two vendor operation codes to the set the camera reported, changing the caller's
		// set in place.
		operationCodes.add(0x9412);
		operationCodes.add(0x940C);
	}

	public boolean isLiveViewOpen = false;
	
	@Override
	public void setLiveView(boolean enabled) {
		queue.add(new PanasonicLiveViewCommand(this));
	}
	
	@Override
	protected void queueEventCheck() {
	}
	

	@Override
	public void startStreaming() {
		// The flag selects start (true) or stop (false); stopStreaming queues the same command
		// with false.
		queue.add(new PanaInitStreamCaptureCommand(this, true));
	}
	
	@Override
	public void stopStreaming() {
		queue.add(new PanaInitStreamCaptureCommand(this, false));
	}
	
	@Override
	public void onPropertyCodesReceived(Set<Integer> propertyCodes) {
		// Adds the four vendor codes to the received set before virtual properties are mapped onto
		// them below.
		propertyCodes.add(0x2000040);
		propertyCodes.add(0x2000020);
		propertyCodes.add(0x2000060);
		propertyCodes.add(0x2000030);
		addPropertyMapping(IPtpCamera.Property.BatteryLevel, PtpConstants.Property.BatteryLevel);
		addPropertyMapping(IPtpCamera.Property.ApertureValue, 0x2000040);
		addPropertyMapping(IPtpCamera.Property.CurrentExposureIndicator, 0x2000020);
		addPropertyMapping(IPtpCamera.Property.ExposureCompensation, 0x2000060);
		addPropertyMapping(IPtpCamera.Property.ShutterSpeed, 0x2000030);
		// Battery level is read through the standard descriptor request and the four vendor codes
		// through the Panasonic read command, the same split refreshPropertys uses.
		queue.add(new GetDevicePropDescCommand(this, PtpConstants.Property.BatteryLevel));
		queue.add(new PanasonicDevicePropCommand(this, 0x2000020));
		queue.add(new PanasonicDevicePropCommand(this, 0x2000040));
		queue.add(new PanasonicDevicePropCommand(this, 0x2000060));
		queue.add(new PanasonicDevicePropCommand(this, 0x2000030));
	}
	
	@Override
	public void refreshPropertys(Set<Integer> virtualPropertys) {
		// Refreshes are dropped unless the camera is Active, and a null set does nothing.
		if(state != State.Active || virtualPropertys == null) {
			return;
		}
		for(Integer property : virtualPropertys) {
			if(ifVirtualPropertySupport(property)) {
				Integer ptpProperty = virtualToPtpProperty.get(property);
				// the standard property 0x5001 is read via its descriptor, vendor properties via the Panasonic command
				if (ptpProperty == PtpConstants.Property.BatteryLevel) {
					queue.add(new GetDevicePropDescCommand(this, ptpProperty));
				} else {
					queue.add(new PanasonicDevicePropCommand(this, ptpProperty));
				}
			}
		}
	}
	
	@Override
	public boolean isSettingPropertyPossible(int propCode) {
		// Returns false for every code; setPtpProperty below does not consult it.
		return false;
	}
	
	@Override
	public void setPtpProperty(int ptpPropCode, int val) {
		// Only codes with a cached descriptor are written, because that descriptor supplies the
		// datatype the write command needs; other codes are dropped without notice.
		if(ptpPropertyDesc.containsKey(ptpPropCode)) {
			queue.add(new PanasoincSetDevicePropCommand(this, ptpPropCode, val, ptpPropertyDesc.get(ptpPropCode).datatype));
		}
	}

	@Override
	public void focus() {
		
	}

	@Override
	public List<FocusPoint> getFocusPoints() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	protected boolean isBulbCurrentShutterSpeed() {
		return false;
	}

	@Override
	public void getLiveViewPicture(LiveViewData liveViewImage) {
		
	}

	@Override
	public void setLiveViewAfArea(float x, float y) {
		
	}
	@Override
	public void driveLens(int pos, int velocity) {
		
	}
}
