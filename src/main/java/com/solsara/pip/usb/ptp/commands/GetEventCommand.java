/*
 * Decodes an event list from the data phase and only logs each entry; encodeCommand writes nothing
 * and no camera state changes.
 */
package com.solsara.pip.usb.ptp.commands;

import android.util.Log;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;

import java.nio.ByteBuffer;

public class GetEventCommand extends Command {

	private static final String TAG = "GetEventCommand";

	public GetEventCommand(PtpCamera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer buffer) {
		
	}

	@Override
	protected void decodeData(ByteBuffer buffer, int dataLen) {
		short count = buffer.getShort();

		Log.i(TAG, "DECODE DATA " + dataLen);
		
		// Each entry is a 16-bit event code and a 32-bit property, so a count of 2 consumes 2 + 12
		// = 14 bytes; a count read as negative skips the loop.
		while(count > 0) {
			count--;
			short event = buffer.getShort();
			int property = buffer.getInt();

			Log.i(TAG, String.format("event %s value %s(%04x)", PtpConstants.eventToString(event), PtpConstants.propertyToString(property), property));
		}
	}
	
	@Override
	public void exec(PtpCamera.IO io) {
		io.handleCommand(this);
	}
}
