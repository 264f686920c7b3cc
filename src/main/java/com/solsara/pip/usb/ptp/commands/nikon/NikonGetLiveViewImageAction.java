/*
 * Restarts Nikon live view and fetches one frame into a caller-supplied LiveViewData. Only when
 * the start command answers Ok does it poll until the camera stops reporting busy. On an Ok answer
 * it notifies the camera, then runs the image command with the reused buffer.
 */
package com.solsara.pip.usb.ptp.commands.nikon;

import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.NikonCamera;
import com.solsara.pip.usb.ptp.PtpAction;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.commands.SimpleCommand;
import com.solsara.pip.usb.ptp.model.LiveViewData;

public class NikonGetLiveViewImageAction implements PtpAction {
    private final NikonCamera camera;
    private final LiveViewData reuse;

    public NikonGetLiveViewImageAction(NikonCamera camera, LiveViewData reuse) {
        this.camera = camera;
        this.reuse = reuse;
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
        // At most 10 polls with a 300 ms sleep before each, so about 3 s of waiting; if every poll
        // is busy, the method returns with no callback and no image.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignore) {
            }
            // The same command object is sent on every poll, so it is reset before each send.
            get.reset();
            io.handleCommand(get);
            if (get.getResponseCode() == PtpConstants.Response.DeviceBusy) {
                continue;
            }
            if (get.getResponseCode() == PtpConstants.Response.Ok) {
                camera.onLiveViewRestarted();
                io.handleCommand(new NikonGetLiveViewImageCommand(camera, reuse));
            }
            // Any response other than busy ends polling, whether or not it was Ok.
            break;
        }
    }

    @Override
    public void reset() {
    }
}
