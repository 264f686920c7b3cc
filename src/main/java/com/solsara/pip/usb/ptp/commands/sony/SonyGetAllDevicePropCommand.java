/*
 * Fetches all Sony device property descriptors in one reply and passes the ones the camera wants
 * into its property callbacks. exec sends the command and reports a busy reply through
 * onDeviceBusy. decodeData walks the descriptors in order, each DevicePropDescSony consuming its
 * own bytes from the shared buffer.
 */
package com.solsara.pip.usb.ptp.commands.sony;

import com.solsara.pip.usb.ptp.PtpConstants;
import android.util.Log;

import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.SonyCamera;
import com.solsara.pip.usb.ptp.commands.Command;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;

import java.nio.ByteBuffer;
import java.util.Set;

public class SonyGetAllDevicePropCommand extends Command {


    public static final String TAG = "SonyGetAllDeviceProp";
    private DevicePropDesc devicePropDesc;
    SonyCamera sCmera;

    public SonyGetAllDevicePropCommand(SonyCamera camera) {
        super(camera);
        needDataReceived = true;
    }

    @Override
    public void exec(PtpCamera.IO io) {

        io.handleCommand(this);
        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, true);
        } else if (responseCode != PtpConstants.Response.Ok) {
            Log.i(TAG, "response code error " + responseCode);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {

        // Sony get all device property data
        encodeCommand(bb, 0x9209);

    }

    @Override
    protected void decodeData(ByteBuffer bb, int length) {

        // Two leading 32-bit fields are skipped before the first descriptor.
        bb.getInt();
        bb.getInt();


        Set<Integer> properties = camera.getSupportedProperties();
        int max_property = 0;


        // Caps the descriptors read at the size of the supported property set; with no set the cap
        // is 0 and nothing is decoded. For example, 3 supported properties and 5 descriptors
        // decode only the first 3.
        if (properties != null)
            max_property = camera.getSupportedProperties().size();

        int i = 0;
        while (bb.hasRemaining()) {
            if (i >= max_property)
                break;
            devicePropDesc = new DevicePropDescSony(bb, length);
            devicePropDesc.dump();

            i++;
            // Only codes the camera asks for get both the descriptor and current-value callbacks;
            // other descriptors are decoded and dumped, then dropped.
            if (camera.ifPtpPropertyNeedNotify(devicePropDesc.code)) {
                camera.onPropertyDescChanged(devicePropDesc.code, devicePropDesc);
                camera.onPropertyChanged(devicePropDesc.code, devicePropDesc.currentValue);

            }
            Log.i(TAG, "get one property data...");
        }
        Log.i(TAG, "decode " + i + "properties ");
    }
}
