/*
 * Wraps an open device connection and its two bulk endpoints so the PTP worker can send and
 * receive raw containers with a fixed timeout, and keeps the device's vendor and product ids.
 */
package com.solsara.pip.usb.ptp;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * The bulk pipes of a camera's still image interface.
 */
public class PtpUsbConnection {

    /**
     * Every bulk transfer waits up to 5 seconds; a camera that stays silent gives -1, which the
     * worker treats as a failed send or read.
     */
    private static final int TIMEOUT_MS = 5000;

    private final UsbDeviceConnection connection;
    private final UsbEndpoint bulkOut;
    private final UsbEndpoint bulkIn;
    private final int vendorId;
    private final int productId;

    public PtpUsbConnection(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut,
                            int vendorId, int productId) {
        this.connection = connection;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Sends length bytes; returns how many went out, or -1.
     */
    public int transferOut(byte[] buffer, int length) {
        return connection.bulkTransfer(bulkOut, buffer, 0, length, TIMEOUT_MS);
    }

    /**
     * Reads at most length bytes into buffer at offset; returns how many came, or -1.
     */
    public int transferIn(byte[] buffer, int offset, int length) {
        return connection.bulkTransfer(bulkIn, buffer, offset, length, TIMEOUT_MS);
    }

    /**
     * Closes the device connection handed in; the worker calls it once its loop ends.
     */
    public void close() {
        connection.close();
    }
}
