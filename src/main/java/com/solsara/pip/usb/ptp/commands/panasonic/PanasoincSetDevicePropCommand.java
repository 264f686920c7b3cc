package com.solsara.pip.usb.ptp.commands.panasonic;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.commands.Command;
import com.solsara.pip.usb.ptp.commands.SetDevicePropValueCommand;

import java.nio.ByteBuffer;

/**
 * Panasonic's set property: the data holds the property code, the value's size in bytes, then
 * the value in its datatype's width.
 */
public class PanasoincSetDevicePropCommand extends Command {

    private final int property;
    private final int value;
    private final int size;

    public PanasoincSetDevicePropCommand(PtpCamera camera, int property, int value, int datatype) {
        super(camera);
        this.property = property;
        this.value = value;
        this.size = PtpConstants.Datatype.size(datatype);
        hasDataToSend = true;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, true);
        } else if (responseCode != PtpConstants.Response.Ok) {
            camera.onPtpError(String.format("Couldn't set %08x, error code \"%s\"", property,
                    PtpConstants.responseToString(responseCode)));
        }
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Panasonic set property
        encodeCommand(bb, 0x9107, property);
    }

    @Override
    public void encodeData(ByteBuffer bb) {
        encodeDataHeader(bb, 0x9107, 8 + size);
        bb.putInt(property);
        bb.putInt(size);
        SetDevicePropValueCommand.putValue(bb, value, size);
    }
}
