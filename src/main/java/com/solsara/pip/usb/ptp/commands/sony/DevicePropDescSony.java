/*
 * Decodes a Sony-format property descriptor starting at the buffer's current position. The
 * constructor decodes at once and leaves the buffer just past this descriptor, so a caller can
 * read several descriptors back to back. Value widths follow the datatype. A trailing form byte
 * then selects an enumeration (0x02) or a min/max/step range (0x01).
 */
package com.solsara.pip.usb.ptp.commands.sony;

import com.solsara.pip.usb.ptp.PtpConstants;
import android.util.Log;

import com.solsara.pip.usb.ptp.PacketUtil;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;

import java.nio.ByteBuffer;

public class DevicePropDescSony extends DevicePropDesc {


DevicePropDescSony(ByteBuffer bb ,int length)
{
	decode(bb,length);
}


	@Override
	public void decode(ByteBuffer bb, int length) {
		code = bb.getShort()& 0xffff;
		datatype = bb.getShort()& 0xffff;
		// Always marked writable; the 16-bit field after the datatype is skipped without being
		// stored.
		readOnly = false;

		bb.getShort();

		String message = String.format("code %04x", code);
		Log.i("Debug", message);
		// datatypes: 1/2 = 8-bit, 3 = INT16, 4 = UINT16, 5/6 = 32-bit
		if (datatype == PtpConstants.Datatype.uint8 || datatype == PtpConstants.Datatype.int8) {

			factoryDefault = bb.get()& 0xff;
			currentValue= bb.get()& 0xff;
			byte format = bb.get();
			// A form byte other than 0x01 or 0x02 reads nothing more, leaving range and
			// enumeration unset.
			if (format == 0x02) {
				description = PacketUtil.readU8Enumeration(bb);
			} else if (format == 0x01) {
				mini = bb.get();
				maxi = bb.get();
				step = bb.get();
				String params = String.format(" %d %d %d ", mini, maxi, step);
				Log.i("Debug", params);

				if (step == -1)
					step = 0;
			}

		} else if (datatype == PtpConstants.Datatype.int16) {


			// The casts keep the sign, so INT16 values range from -32768 to 32767, unlike the
			// masked UINT16 branch below.
			factoryDefault = (int) bb.getShort();
			currentValue = (int) bb.getShort();
			byte format = bb.get();
			if (format == 0x02) {
				description = PacketUtil.readS16Enumeration(bb);
			} else if (format == 0x01) {
				mini = (int) bb.getShort();
				maxi = (int) bb.getShort();
				step = (int) bb.getShort();
				String params = String.format(" %d %d %d ", mini, maxi, step);
				Log.i("Debug", params);
				if (step == -1)
					step = 0;
			}
		} else if (datatype == PtpConstants.Datatype.uint16) {

			factoryDefault = (int) bb.getShort() & 0xffff;
			currentValue = (int) bb.getShort() & 0xffff;
			byte format = bb.get();
			if (format == 0x02) {
				description = PacketUtil.readU16Enumeration(bb);
			} else if (format == 0x01) {
				mini = (int) bb.getShort() & 0xffff;
				maxi = (int) bb.getShort() & 0xffff;
				step = (int) bb.getShort() & 0xffff;
				String params = String.format(" %d %d %d ", mini, maxi, step);
				Log.i("Debug", params);

				if (step == -1)
					step = 0;
			}
		} else if (datatype == PtpConstants.Datatype.uint32
				|| datatype == PtpConstants.Datatype.int32) {
			
			// Both 32-bit types are read with getInt, so a UINT32 above 0x7FFFFFFF ends up
			// negative in these int fields.
			factoryDefault = bb.getInt();
			currentValue = bb.getInt();
			byte format = bb.get();
			if (format == 0x02) {
				description = PacketUtil.readU32Enumeration(bb);
			} else if (format == 0x01) {
				mini = bb.getInt();
				maxi = bb.getInt();
				step = bb.getInt();
				String params = String.format(" %d %d %d ", mini, maxi, step);
				Log.i("Debug", params);

				if (step == -1)
					step = 0;
			}
		}

		// Guarantees a non-null description when no enumeration was read. This covers the range
		// form and also an unknown datatype, which reads no values at all.
		if (description == null)
			description = new int[0];
	}

}
