/*
 * Parses the DeviceInfo dataset field by field in its fixed order and keeps each field in a public
 * member. toString gives a one-line summary for logs.
 */
package com.solsara.pip.usb.ptp.model;

import com.solsara.pip.usb.ptp.PacketUtil;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The PTP DeviceInfo dataset, read from the buffer's position.
 */
public class DeviceInfo {

    public int standardVersion;
    public int vendorExtensionId;
    public int vendorExtensionVersion;
    public String vendorExtensionDesc;
    public int functionalMode;
    public int[] operationsSupported;
    public int[] eventsSupported;
    public int[] devicePropertiesSupported;
    public int[] captureFormats;
    public int[] imageFormats;
    public String manufacturer;
    public String model;
    public String deviceVersion;
    public String serialNumber;

    /**
     * Fields must be read in dataset order: strings and arrays vary in length, so each read starts
     * where the last one ended. length is not used.
     */
    public DeviceInfo(ByteBuffer b, int length) {
        // UINT16 fields are masked so they stay non-negative in an int.
        standardVersion = b.getShort() & 0xffff;
        vendorExtensionId = b.getInt();
        vendorExtensionVersion = b.getShort() & 0xffff;
        vendorExtensionDesc = PacketUtil.readString(b);
        functionalMode = b.getShort() & 0xffff;
        operationsSupported = PacketUtil.readU16Array(b);
        eventsSupported = PacketUtil.readU16Array(b);
        // SonyGetExtDeviceInfoCommand later replaces this list with the vendor's merged codes.
        devicePropertiesSupported = PacketUtil.readU16Array(b);
        captureFormats = PacketUtil.readU16Array(b);
        imageFormats = PacketUtil.readU16Array(b);
        manufacturer = PacketUtil.readString(b);
        model = PacketUtil.readString(b);
        deviceVersion = PacketUtil.readString(b);
        serialNumber = PacketUtil.readString(b);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s %s %s (%d operations, %d properties)", manufacturer, model,
                deviceVersion, operationsSupported.length, devicePropertiesSupported.length);
    }
}
