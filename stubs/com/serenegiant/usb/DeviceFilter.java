/*
 * Stand-in for the UVC camera library's DeviceFilter (saki4510t UVCCamera; the library can't be
 * had here): the ids a USB device is picked by.
 */
package com.serenegiant.usb;

/**
 * It has no matches() or getDeviceFilters(), unlike the library's DeviceFilter.
 */
public final class DeviceFilter {
    public final int mVendorId;
    public final int mProductId;
    public final int mClass;
    public final int mSubclass;
    public final int mProtocol;
    public final String mManufacturerName;
    public final String mProductName;
    public final String mSerialName;

    public DeviceFilter(int vid, int pid, int clasz, int subclass, int protocol, String manufacturer,
                        String product, String serial) {
        mVendorId = vid;
        mProductId = pid;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
        mManufacturerName = manufacturer;
        mProductName = product;
        mSerialName = serial;
    }
}
