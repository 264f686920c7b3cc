/*
 * Sets a property with the vendor's own operation. Busy and error handling come unchanged from
 * SetDevicePropValueCommand.exec.
 */
package com.solsara.pip.usb.ptp.commands.panasonic;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.commands.SetDevicePropValueCommand;

import java.nio.ByteBuffer;

/**
 * Panasonic's set property: the data holds the property code, the value's size in bytes, then
 * the value in its datatype's width.
 */
public class PanasoincSetDevicePropCommand extends SetDevicePropValueCommand {

    public PanasoincSetDevicePropCommand(PtpCamera camera, int property, int value, int datatype) {
        super(camera, property, value, datatype);
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Panasonic set property
        encodeCommand(bb, 0x9107, property);
    }

    @Override
    public void encodeData(ByteBuffer bb) {
        int size = PtpConstants.Datatype.size(datatype);
        // The payload is the 4-byte property, the 4-byte size and the value. A 2-byte value makes
        // a 10-byte payload and a 22-byte container.
        encodeDataHeader(bb, 0x9107, 8 + size);
        bb.putInt(property);
        bb.putInt(size);
        putValue(bb, value, size);
    }
}
