/*
 * Sends the vendor's movie recording control. It always reports to the camera which state was
 * asked for and whether the device answered Ok.
 */
package com.solsara.pip.usb.ptp.commands.panasonic;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

/**
 * Starts or stops movie recording on a Panasonic body and reports the result as the streaming
 * state.
 */
public class PanaInitStreamCaptureCommand extends Command {

    private final boolean start;

    public PanaInitStreamCaptureCommand(PtpCamera camera, boolean start) {
        super(camera);
        this.start = start;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        // Also called on failure, with false as the second argument, so the camera learns that the
        // request did not take.
        camera.onStreamingChanged(start, responseCode == PtpConstants.Response.Ok);
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Panasonic movie recording control: 1 starts, 0 stops
        encodeCommand(bb, 0x940C, start ? 1 : 0);
    }
}
