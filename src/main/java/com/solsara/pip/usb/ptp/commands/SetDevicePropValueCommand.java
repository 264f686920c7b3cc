/*
 * Sets one device property. The command carries the property code and the data phase carries the
 * value, in as many bytes as its datatype takes. The response decides whether the camera is told
 * the device is busy, gets an error, or hears nothing.
 */
package com.solsara.pip.usb.ptp.commands;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * Writes a property's value in its datatype's width.
 */
public class SetDevicePropValueCommand extends Command {

    protected final int property;
    protected final int value;
    protected final int datatype;

    public SetDevicePropValueCommand(PtpCamera camera, int property, int value, int datatype) {
        super(camera);
        this.property = property;
        this.value = value;
        this.datatype = datatype;
        // Makes the IO call encodeData after the command container.
        hasDataToSend = true;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.Response.DeviceBusy) {
            // Hands this same command back to the camera along with the busy reply; an Ok reply
            // reports nothing at all.
            camera.onDeviceBusy(this, true);
        } else if (responseCode != PtpConstants.Response.Ok) {
            camera.onPtpError(String.format("Couldn't set %s, error code \"%s\"",
                    PtpConstants.propertyToString(property), PtpConstants.responseToString(responseCode)));
        }
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        encodeCommand(buffer, PtpConstants.Operation.SetDevicePropValue, property);
    }

    @Override
    public void encodeData(ByteBuffer buffer) {
        int size = PtpConstants.Datatype.size(datatype);
        encodeDataHeader(buffer, PtpConstants.Operation.SetDevicePropValue, size);
        putValue(buffer, value, size);
    }

    /**
     * Puts the low size bytes of value (1, 2 or 4).
     */
    public static void putValue(ByteBuffer buffer, int value, int size) {
        if (size == 1) {
            buffer.put((byte) value);
        } else if (size == 2) {
            // The cast keeps only the low 16 bits, so 70000 is sent as 4464. Sizes other than 1, 2
            // or 4 write nothing.
            buffer.putShort((short) value);
        } else if (size == 4) {
            buffer.putInt(value);
        }
    }
}
