/*
 * Builds and reads the PTP containers of one transaction and keeps the response code the device
 * returned. Subclasses supply the command in encodeCommand, an outgoing data phase in encodeData
 * when hasDataToSend is set, and parse incoming data in decodeData. Their exec hands the command
 * to the IO and reads responseCode once handleCommand returns. encodeCommand must run before
 * encodeData: it advances the camera's transaction id, and the data header reuses the current one.
 */
package com.solsara.pip.usb.ptp.commands;

import com.solsara.pip.usb.ptp.PtpAction;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * One PTP transaction: a command container, an optional data phase either way, then the
 * response. Containers start with a 12-byte header: length (header included), type, code and
 * transaction id, then the UINT32 parameters. The camera's IO writes what encodeCommand and
 * encodeData put into its buffer and hands every container that comes back to receivedRead.
 */
public abstract class Command implements PtpAction {

    protected final PtpCamera camera;
    protected int responseCode;
    /**
     * The device answers with a data phase. The IO decodes any data phase it gets, so this only
     * documents the command.
     */
    protected boolean needDataReceived;
    /**
     * encodeData has a data phase to send after the command.
     */
    protected boolean hasDataToSend;

    public Command(PtpCamera camera) {
        this.camera = camera;
    }

    @Override
    public void reset() {
        // Clears the last run's code so a reused command does not report it; the code stays 0
        // until a response container is read.
        responseCode = 0;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean hasDataToSend() {
        return hasDataToSend;
    }

    public abstract void encodeCommand(ByteBuffer buffer);

    protected void encodeCommand(ByteBuffer buffer, int code, int... params) {
        // The length counts the 12-byte header plus 4 bytes per parameter, so one parameter gives
        // 16.
        buffer.putInt(12 + 4 * params.length);
        buffer.putShort((short) PtpConstants.Type.Command);
        buffer.putShort((short) code);
        // Takes a new id on every call, so encoding the same command twice uses two ids.
        buffer.putInt(camera.nextTransactionId());
        for (int p : params) {
            buffer.putInt(p);
        }
    }

    /**
     * Writes the data phase; only called when hasDataToSend is set.
     */
    public void encodeData(ByteBuffer buffer) {
    }

    /**
     * Starts a data container of payload bytes for the operation code.
     */
    protected void encodeDataHeader(ByteBuffer buffer, int code, int payload) {
        buffer.putInt(12 + payload);
        buffer.putShort((short) PtpConstants.Type.Data);
        buffer.putShort((short) code);
        // Uses the id of the command container just encoded, which ties this data phase to that
        // command.
        buffer.putInt(camera.currentTransactionId());
    }

    /**
     * The buffer stands after the header; length is the whole container's.
     */
    protected void decodeData(ByteBuffer buffer, int length) {
    }

    /**
     * Reads one container from the device, from the buffer's position.
     */
    public void receivedRead(ByteBuffer buffer) {
        int length = buffer.getInt();
        // Masked so that codes of 0x8000 and above stay positive instead of becoming negative
        // shorts.
        int type = buffer.getShort() & 0xffff;
        int code = buffer.getShort() & 0xffff;
        // Skips the transaction id without checking it, which leaves the buffer just past the
        // header for decodeData.
        buffer.getInt();
        if (type == PtpConstants.Type.Data) {
            decodeData(buffer, length);
        } else if (type == PtpConstants.Type.Response) {
            // Only the code is kept: response parameters are not read, and containers of any other
            // type are ignored.
            responseCode = code;
        }
    }
}
