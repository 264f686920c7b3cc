/*
 * Runs one phase of the SDIO handshake. Any data phase is read and discarded by Command's empty
 * decodeData. A reply other than Ok is only logged and never reported to the camera as an error.
 */
package com.solsara.pip.usb.ptp.commands.sony;

import com.solsara.pip.usb.ptp.PtpConstants;
import android.util.Log;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.SonyCamera;
import com.solsara.pip.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

/**
 * One phase (1 to 3) of Sony's SDIO connect handshake, which opens the vendor operations.
 */
public class SonySdioCommand extends Command {

    public static final String TAG = "SonySdioCommand";
    /**
     * Sent as the first operation parameter, followed by two zeros.
     */
    private final int phase;

    public SonySdioCommand(SonyCamera camera, int phase) {
        super(camera);
        this.phase = phase;
        needDataReceived = true;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode != PtpConstants.Response.Ok) {
            // The raw numeric code is logged and nothing else happens, so the caller sees no error
            // callback.
            Log.i(TAG, "phase " + phase + " response code " + responseCode);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Sony SDIO connect
        encodeCommand(bb, 0x9201, phase, 0, 0);
    }
}
