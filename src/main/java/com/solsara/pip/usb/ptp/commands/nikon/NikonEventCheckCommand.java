/*
 * Parses the reply to a Nikon event poll and forwards each event to the camera. exec hands the
 * command itself to the IO layer, which encodes it with encodeCommand and passes the returned data
 * to decodeData, where each record is logged and dispatched.
 */
package com.solsara.pip.usb.ptp.commands.nikon;

import android.util.Log;

import com.solsara.pip.usb.ptp.NikonCamera;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;

import java.nio.ByteBuffer;

public class NikonEventCheckCommand extends NikonCommand {
    private static final String TAG = NikonEventCheckCommand.class.getSimpleName();

    public NikonEventCheckCommand(NikonCamera camera) {
        super(camera);
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Nikon CheckEvent
        encodeCommand(bb, 0x90C7);
    }

    @Override
    protected void decodeData(ByteBuffer bb, int length) {
        // Reply layout: a 16-bit record count, then for each record a 16-bit event code followed
        // by a 32-bit value, six bytes per record.
        int count = bb.getShort();
        while (count-- > 0) {
            int code = bb.getShort();
            int value = bb.getInt();
            Log.i(TAG, String.format("event %s value %s(%04x)", PtpConstants.eventToString(code), PtpConstants.propertyToString(value), value));
            // Codes other than these three are only logged; CaptureComplete ignores the value.
            switch (code) {
                case PtpConstants.Event.DevicePropChanged:
                    camera.onEventDevicePropChanged(value);
                    break;
                case PtpConstants.Event.ObjectAdded:
                    camera.onEventObjectAdded(value);
                    break;
                case PtpConstants.Event.CaptureComplete:
                    camera.onEventCaptureComplete();
                    break;
            }
        }
    }
}
