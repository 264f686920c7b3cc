/*
 * Sends one operation with the given parameters and keeps only the response code, which the caller
 * reads with getResponseCode after exec.
 */
package com.solsara.pip.usb.ptp.commands;

import com.solsara.pip.usb.ptp.PtpCamera;

import java.nio.ByteBuffer;

/**
 * An operation with parameters and no data to decode; the caller reads the response code.
 */
public class SimpleCommand extends Command {

    private final int code;
    private final int[] params;

    public SimpleCommand(PtpCamera camera, int code, int... params) {
        super(camera);
        this.code = code;
        // The array is kept as passed, not copied, so the caller must not change it before the
        // command is encoded.
        this.params = params;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        encodeCommand(buffer, code, params);
    }
}
