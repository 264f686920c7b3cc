/*
 * Opens the session through the IO and reports the outcome to the camera. An Ok reply and an
 * already-open reply both count as an opened session; any other code goes to the error callback
 * with the code's name.
 */
package com.solsara.pip.usb.ptp.commands;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * Opens session 1. A session the device already has open is taken as it is.
 */
public class OpenSessionCommand extends Command {

    public OpenSessionCommand(PtpCamera camera) {
        super(camera);
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        // responseCode is read right after handleCommand returns, which relies on the response
        // having come through receivedRead by then.
        if (responseCode == PtpConstants.Response.Ok
                || responseCode == PtpConstants.Response.SessionAlreadyOpen) {
            camera.onSessionOpened();
        } else {
            camera.onPtpError(String.format("Couldn't open a session, error code \"%s\"",
                    PtpConstants.responseToString(responseCode)));
        }
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        encodeCommand(buffer, PtpConstants.Operation.OpenSession, 1);
    }
}
