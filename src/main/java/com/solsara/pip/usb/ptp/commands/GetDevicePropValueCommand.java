/*
 * Reads one property's current value with GetDevicePropValue, decoding it by the datatype given at
 * construction, and reports it to the camera only on an Ok response.
 */
package com.solsara.pip.usb.ptp.commands;

import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.PtpCamera;

import java.nio.ByteBuffer;

/**
 * 
 * Used to get property value
 *
 */
public class GetDevicePropValueCommand extends Command {

    protected final int property;
    protected final int datatype;
    protected int value;

    public GetDevicePropValueCommand(PtpCamera camera, int property, int datatype) {
        super(camera);
        this.property = property;
        this.datatype = datatype;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
        // A busy or failed reply reports no value.
        if (responseCode == PtpConstants.Response.Ok) {
            camera.onPropertyChanged(property, value);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        encodeCommand(buffer, PtpConstants.Operation.GetDevicePropValue, property);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLen) {
        // 1: INT8, 2: UINT8, 3: INT16, 4: UINT16, 5: INT32, 6: UINT32
        if (datatype == PtpConstants.Datatype.int8) {
            // Signed types keep the sign and unsigned ones are masked: byte 0xFF gives -1 as int8
            // but 255 as uint8, and 0xFFFF gives -1 as int16 but 65535 as uint16.
            value = buffer.get();
        } else if (datatype == PtpConstants.Datatype.uint8) {
            value = buffer.get() & 0xFF;
        } else if (datatype == PtpConstants.Datatype.uint16) {
            value = buffer.getShort() & 0xFFFF;
        } else if (datatype == PtpConstants.Datatype.int16) {
            value = buffer.getShort();
        } else if (datatype == PtpConstants.Datatype.int32 || datatype == PtpConstants.Datatype.uint32) {
            // uint32 shares the signed read, so values above 2147483647 come out negative; any
            // other datatype leaves value unchanged, 0 for a new command.
            value = buffer.getInt();
        }
    }
}
