/*
 * Reads one property's descriptor with GetDevicePropDesc and reports both the descriptor and its
 * current value to the camera.
 */
package com.solsara.pip.usb.ptp.commands;

import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;

import java.nio.ByteBuffer;

/**
 * 
 * Used to get property descriptor
 *
 */
public class GetDevicePropDescCommand extends Command {

    protected int property;
    protected DevicePropDesc devicePropDesc;

    public GetDevicePropDescCommand(PtpCamera camera, int property) {
        super(camera);
        this.property = property;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        // A busy reply is passed to the camera together with this command.
        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
        // Reporting depends on whether a descriptor was decoded, not on the response code; with no
        // decoded data, nothing is reported.
        if (devicePropDesc != null) {
            camera.onPropertyDescChanged(property, devicePropDesc);
            camera.onPropertyChanged(property, devicePropDesc.currentValue);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        // The property code is sent as the operation's single parameter.
        encodeCommand(buffer, PtpConstants.Operation.GetDevicePropDesc, property);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLen) {
        devicePropDesc = new DevicePropDesc(buffer, dataLen);
    }
}
