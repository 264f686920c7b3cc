/*
 * Sends the GetDeviceInfo operation, parses the returned data into a DeviceInfo and passes it
 * straight to the camera, which for SonyCamera queues its handshake commands.
 */
package com.solsara.pip.usb.ptp.commands;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.model.DeviceInfo;

import java.nio.ByteBuffer;

/**
 * 
 * Requests device info
 *
 */
public class GetDeviceInfoCommand extends Command {

    private DeviceInfo info;

    public GetDeviceInfoCommand(PtpCamera camera) {
        super(camera);
        needDataReceived = true;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        // SessionAlreadyOpen counts as success too; any other response is reported through
        // onPtpError with its readable name.
        if (responseCode != PtpConstants.Response.Ok && responseCode != PtpConstants.Response.SessionAlreadyOpen) {
            camera.onPtpError(String.format("Couldn't read device information, error code \"%s\"",
                    PtpConstants.responseToString(responseCode)));
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the parsed info so a reused command keeps nothing from its previous run.
        info = null;
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        encodeCommand(buffer, PtpConstants.Operation.GetDeviceInfo);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // The parsed info goes to the camera here; the response check in exec does not gate this
        // call.
        info = new DeviceInfo(buffer, length);
        camera.setDeviceInfo(info);
    }
}
