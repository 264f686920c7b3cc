/*
 * Narrows the command's camera to a NikonCamera so that subclasses can call its own callbacks.
 */
package com.solsara.pip.usb.ptp.commands.nikon;

import com.solsara.pip.usb.ptp.NikonCamera;
import com.solsara.pip.usb.ptp.commands.Command;

/**
 * A command that reports to a Nikon camera's own callbacks.
 */
public abstract class NikonCommand extends Command {

    /**
     * Holds the same object as Command.camera, typed as NikonCamera.
     */
    protected final NikonCamera camera;

    public NikonCommand(NikonCamera camera) {
        super(camera);
        this.camera = camera;
    }
}
