/*
 * Fetches the extended device info and merges its vendor property and control codes into the
 * camera's DeviceInfo. It then notifies SonyCamera on an Ok reply, or reports an error otherwise.
 */
package com.solsara.pip.usb.ptp.commands.sony;

import com.solsara.pip.usb.ptp.PacketUtil;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.PtpConstants;
import com.solsara.pip.usb.ptp.SonyCamera;
import com.solsara.pip.usb.ptp.commands.Command;
import com.solsara.pip.usb.ptp.model.DeviceInfo;

import java.nio.ByteBuffer;

/**
 * Sony's extended device info: a UINT16 version, then the vendor property codes and, when the
 * data goes on, the control codes, each a UINT16 array. They become the device info's property
 * list, which SonyCamera reads in onExtDeviceInfoGot.
 */
public class SonyGetExtDeviceInfoCommand extends Command {

    private final SonyCamera sonyCamera;

    public SonyGetExtDeviceInfoCommand(SonyCamera camera) {
        super(camera);
        sonyCamera = camera;
        needDataReceived = true;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.Response.Ok) {
            // Runs after decodeData, so the merged list is already in place when SonyCamera reads
            // it.
            sonyCamera.onExtDeviceInfoGot();
        } else {
            camera.onPtpError(String.format("Couldn't read the extended device information, error code \"%s\"",
                    PtpConstants.responseToString(responseCode)));
        }
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Sony get ext device info, protocol version 200
        encodeCommand(bb, 0x9202, 200);
    }

    @Override
    protected void decodeData(ByteBuffer bb, int length) {
        // Skips the version, which is not kept.
        bb.getShort();
        int[] properties = PacketUtil.readU16Array(bb);
        // Data that ends after the property array gives an empty control list.
        int[] controls = bb.hasRemaining() ? PacketUtil.readU16Array(bb) : new int[0];
        // The standard device info must already be held here; a null would make the next line
        // throw a NullPointerException.
        DeviceInfo info = camera.getPtpDeviceInfo();
        // Replaces the standard property list with properties first, then controls. Three
        // properties and two controls give 5 entries, with the controls at indexes 3 and 4.
        info.devicePropertiesSupported = new int[properties.length + controls.length];
        System.arraycopy(properties, 0, info.devicePropertiesSupported, 0, properties.length);
        System.arraycopy(controls, 0, info.devicePropertiesSupported, properties.length, controls.length);
    }
}
