/*
 * Requests one Sony property's descriptor and decodes the reply into the inherited devicePropDesc
 * field using the Sony descriptor layout.
 */
package com.solsara.pip.usb.ptp.commands.sony;

import com.solsara.pip.usb.ptp.PacketUtil;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.commands.GetDevicePropDescCommand;

import java.nio.ByteBuffer;

public class SonyGetDevicePropDescCommand extends GetDevicePropDescCommand {

	public static String TAG = "SonyGetDevicePropDescCommand";

	public SonyGetDevicePropDescCommand(PtpCamera camera, int property) {
		super(camera, property);
		needDataReceived = true;
	}

	@Override
	public void encodeCommand(ByteBuffer bb) {

		// Sony get device property description
		encodeCommand(bb, 0x9203, property);

	}


    @Override
    protected void decodeData(ByteBuffer bb, int length) {


        // Logs at most 512 bytes of the reply, then decodes a single descriptor from the buffer's
        // current position.
        PacketUtil.logHexdump(TAG, bb.array(), (length < 512) ? length : 512);
        devicePropDesc = new DevicePropDescSony(bb, length);
    }


}
