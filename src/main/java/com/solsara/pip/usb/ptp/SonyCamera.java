/*
 * Camera driver that replaces the standard startup with a vendor handshake and vendor
 * property-descriptor commands. When device info arrives, setDeviceInfo stores it and queues SDIO
 * phases 1 and 2, an extended device info request, and SDIO phase 3. onExtDeviceInfoGot then
 * rebuilds the supported operation and property sets from deviceInfo and calls
 * onPropertyCodesReceived, which maps virtual properties to camera codes and queues descriptor
 * reads. refreshPropertys later makes the same choice between per-property and all-at-once reads,
 * using the inherited queue, operation and property sets, and virtual-to-camera property map.
 */
package com.solsara.pip.usb.ptp;

import android.util.Log;

import com.solsara.pip.usb.ptp.commands.sony.SonyGetAllDevicePropCommand;
import com.solsara.pip.usb.ptp.commands.sony.SonyGetDevicePropDescCommand;
import com.solsara.pip.usb.ptp.commands.sony.SonyGetExtDeviceInfoCommand;
import com.solsara.pip.usb.ptp.commands.sony.SonySdioCommand;
import com.solsara.pip.usb.ptp.model.DeviceInfo;
import com.solsara.pip.usb.ptp.model.LiveViewData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SonyCamera extends PtpCamera {

	public static final String TAG = "SonyCamera";

	@Override
	public void setLiveView(boolean enabled) {

	}

    public SonyCamera(PtpUsbConnection connection, IPtpCamera.PtpCameraListener listener, IPtpCamera.WorkerListener workerListener) {
        super(connection, listener, workerListener);
    }

    @Override
    protected void onOperationCodesReceived(Set<Integer> operationSet) {
    	
    }
    
    @Override
    protected void queueEventCheck() {
    }
    
    @Override
    public void onPropertyCodesReceived(Set<Integer> codes) {
		// virtual property -> Sony / PTP property code
		addPropertyMapping(IPtpCamera.Property.BatteryLevel, 53784);
		addPropertyMapping(IPtpCamera.Property.CurrentExposureIndicator, 53790);
    	addPropertyMapping(IPtpCamera.Property.ShutterSpeed, 53773);
		addPropertyMapping(IPtpCamera.Property.ExposureCompensation, PtpConstants.Property.ExposureBiasCompensation);
		addPropertyMapping(IPtpCamera.Property.ApertureValue, PtpConstants.Property.FNumber);
    	
    	// 37379 (0x9203): per-property descriptor, 37385 (0x9209): all properties at once
    	if (supportedOperations.contains(37379)) {
    		// Queues one descriptor read for every reported property code, mapped or not; an empty
    		// set queues nothing.
    		for (Integer code : codes) {
    			queue.add(new SonyGetDevicePropDescCommand(this, code));
    		}
    	} else if (supportedOperations.contains(37385)) {
    		queue.add(new SonyGetAllDevicePropCommand(this));
		}
    }
   
    @Override
    public void refreshPropertys(Set<Integer> requiredPropertis) {
		// Outside the Active state the request is dropped and nothing is queued.
		if (state == State.Active) {
			if (supportedOperations.contains(37379)) {
				for (Integer code : requiredPropertis) {
					// Codes here are virtual properties: each is translated through the map and
					// read only if the camera reported the translated code.
					if (ifVirtualPropertySupport(code)) {
						Integer vpcode = virtualToPtpProperty.get(code);
						if (supportedProperties.contains(vpcode)) {
							queue.add(new SonyGetDevicePropDescCommand(this, vpcode));
						}
					}
				}
			} else if (supportedOperations.contains(37385)) {
				// The all-properties read is queued once whatever was requested, even for an empty
				// set.
				queue.add(new SonyGetAllDevicePropCommand(this));
			}
		}
    }
    
    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        Log.i(TAG, deviceInfo.toString());
        this.deviceInfo = deviceInfo;
        
        // Queued in this order: SDIO phases 1 and 2, the extended device info request, then phase
        // 3.
        queue.add(new SonySdioCommand(this, 1));
        queue.add(new SonySdioCommand(this, 2));
        queue.add(new SonyGetExtDeviceInfoCommand(this));
        queue.add(new SonySdioCommand(this, 3));
    }

    public void onExtDeviceInfoGot() {
        // Operations are rebuilt and published before properties because onPropertyCodesReceived
        // checks supportedOperations to choose the read; for example, a list holding 37385 but not
        // 37379 yields one all-properties command.
        supportedOperations = new HashSet<Integer>();
        // Needs deviceInfo from setDeviceInfo; called before that, this throws a
        // NullPointerException.
        for (int i = 0; i < deviceInfo.operationsSupported.length; i++) {
            supportedOperations.add(deviceInfo.operationsSupported[i]);
        }
        onOperationCodesReceived(supportedOperations);
        
        supportedProperties = new HashSet<Integer>();
        for (int i = 0; i < deviceInfo.devicePropertiesSupported.length; i++) {
            supportedProperties.add(deviceInfo.devicePropertiesSupported[i]);
        }
        onPropertyCodesReceived(supportedProperties);
    }

	@Override
	public void driveLens(int direction, int steps) {
		
	}

	@Override
	public void focus() {
		
	}

	@Override
	public List<FocusPoint> getFocusPoints() {
		return null;
	}

	@Override
	public void getLiveViewPicture(LiveViewData data) {
		
	}

	@Override
	public boolean isSettingPropertyPossible(int propertyCode) {
		return false;
	}

	@Override
	protected boolean isBulbCurrentShutterSpeed() {
		return false;
	}

	@Override
	public void setLiveViewAfArea(final float x, final float y) {
		
	}
}
