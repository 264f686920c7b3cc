/*
 * Starts Nikon live view and tells the camera once it is ready, using the same start-then-poll
 * sequence as the image action but ending with onLiveViewStarted instead of fetching a frame.
 */
package com.solsara.pip.usb.ptp.commands.nikon;

import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.NikonCamera;
import com.solsara.pip.usb.ptp.PtpAction;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.commands.SimpleCommand;

public class NikonStartLiveViewAction implements PtpAction {
    private final NikonCamera camera;

    public NikonStartLiveViewAction(NikonCamera camera) {
        this.camera = camera;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        // Nikon StartLiveView
        SimpleCommand start = new SimpleCommand(camera, 0x9201);
        io.handleCommand(start);

        if (start.getResponseCode() != PtpConstants.Response.Ok)
            return;

        // Nikon DeviceReady, polled while the camera reports busy
        SimpleCommand get = new SimpleCommand(camera, 0x90C8);
        // Up to 10 polls, each preceded by a 300 ms sleep; an interrupted sleep is ignored and
        // polling goes on. If the camera stays busy throughout, onLiveViewStarted is never called.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignore) {
            }
            get.reset();
            io.handleCommand(get);
            if (get.getResponseCode() == PtpConstants.Response.DeviceBusy) {
                continue;
            }
            if (get.getResponseCode() == PtpConstants.Response.Ok) {
                camera.onLiveViewStarted();
            }
            break;
        }
    }

    @Override
    public void reset() {
    }
}
