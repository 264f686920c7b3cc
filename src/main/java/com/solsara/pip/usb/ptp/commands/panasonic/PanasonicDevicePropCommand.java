/*
 * Reads one Panasonic device property into a DevicePropDesc, holding its current value and the
 * list of allowed values. encodeCommand must run before decodeData, since it sets the value width
 * that decoding uses for the current value and every list entry.
 */
package com.solsara.pip.usb.ptp.commands.panasonic;

import android.util.Log;

import com.solsara.pip.usb.ptp.PacketUtil;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.commands.GetDevicePropDescCommand;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;

import java.nio.ByteBuffer;

public class PanasonicDevicePropCommand extends GetDevicePropDescCommand {


	public static String TAG="PanasonicDevicePropCommand";
	
	
	/**
	 * Width in bytes of each value. It is kept across calls, so a property not matched in
	 * encodeCommand reuses the last width set, or 2 on first use.
	 */
	int property_size=2;
	
	public PanasonicDevicePropCommand(PtpCamera camera, int property) {
		super(camera, property);
	}

	@Override
	public void encodeCommand(ByteBuffer bb) {
		
		// value size in bytes depends on the property
		
		if(property ==0x02000020)
		{
			property_size =4;
		}else if(property ==0x02000040)
		{
			property_size =2;
		}else if(property ==0x02000060)
		{
			property_size =2;
		}else if(property ==0x02000030)
		{
			property_size =4;
		}
		

		encodeCommand(bb, 0x9108, property, 0, 0);
		
		
	}

	@Override
	protected void decodeData(ByteBuffer bb, int length) {
		
		
		
		devicePropDesc = new DevicePropDesc();
		
		
		PacketUtil.logHexdump(TAG,bb.array(), (length>512)?512:length);
		
		
		bb.getInt();//total size, unused
		 
		
		// Count of 4-byte words that follow and are skipped before the current value.
		int header_lens = bb.getInt();
		
		
		String log = String.format("decode command for  %08x ",property);
		 

		devicePropDesc.code = property;
		// the width read is the datatype a later set writes in (UINT16 or UINT32)
		devicePropDesc.datatype = property_size == 4 ? 6 : 4;
		
		
		Log.i(TAG,log+" property_size "+property_size);
		

		for( int i=0;i<header_lens;i++)
		{
			bb.getInt();//drop
		}
	
		if(property_size ==2 )
		{

			 devicePropDesc.currentValue = bb.getShort()&0xFFFF;
			 
		}else if(property_size == 4)
		{
			devicePropDesc.currentValue =  bb.getInt();
		}
		
		int propertyValueListLength = bb.getInt();
		
		Log.i(TAG,"propertyValueListLength "+propertyValueListLength+" header_lens "+header_lens+" currentvlaue "+devicePropDesc.currentValue);
		
		// Clamps the declared list length to what the buffer still holds, so reading cannot run
		// past the end. With 4-byte values and 10 bytes left, a declared 5 becomes 2; a negative
		// count becomes 0.
		int maxValueListLength = bb.remaining() / property_size;
		if (propertyValueListLength < 0) {
			propertyValueListLength = 0;
		} else if (propertyValueListLength > maxValueListLength) {
			propertyValueListLength = maxValueListLength;
		}
		
		devicePropDesc.description = new int[propertyValueListLength];
		
		
		for(int i=0;i<propertyValueListLength;i++)
		{
			if(property_size == 4)
			{
			
				devicePropDesc.description[i]= bb.getInt();
				 
			}else if(property_size ==2)
			{
				
				
				devicePropDesc.description[i]= bb.getShort()&0xFFFF;
			}
			
		}
	
	}
}
