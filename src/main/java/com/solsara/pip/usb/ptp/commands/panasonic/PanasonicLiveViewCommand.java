/*
 * Toggles live view from the state kept in PanasonicCamera.isLiveViewOpen. It tells the camera
 * when live view started or stopped.
 */
package com.solsara.pip.usb.ptp.commands.panasonic;

import com.solsara.pip.usb.ptp.PanasonicCamera;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

/**
 * Switches a Panasonic body's live view: on when it is off, off when it is on.
 */
public class PanasonicLiveViewCommand extends Command {

    private final PanasonicCamera panasonicCamera;
    private boolean start;

    public PanasonicLiveViewCommand(PanasonicCamera camera) {
        super(camera);
        panasonicCamera = camera;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        // Chosen before handleCommand, because encodeCommand reads start while the IO encodes the
        // command.
        start = !panasonicCamera.isLiveViewOpen;
        io.handleCommand(this);
        if (responseCode == PtpConstants.Response.Ok) {
            // Changed only on Ok, so a failed request keeps the stored state and sends no
            // callback.
            panasonicCamera.isLiveViewOpen = start;
            if (start) {
                camera.onLiveViewStarted();
            } else {
                camera.onLiveViewStopped();
            }
        }
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Panasonic live view: 0x0D000010 starts, 0x0D000011 stops
        encodeCommand(bb, 0x9412, start ? 0x0D000010 : 0x0D000011);
    }
}
