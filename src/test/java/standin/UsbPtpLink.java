/*
 * Makes simulated PTP cameras appear on Robolectric's USB bus. plugIn builds a still-image device
 * for a peer, registers it with permission in the shadow UsbManager and remembers the peer by
 * device name. The Pipes shadow of UsbDeviceConnection finds the peer through the connection's
 * device and passes each bulk transfer to it. PEERS and packetLimit are static, so unplugAll
 * clears both and has to run between tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's side of the still camera: the peer is plugged in as a USB device with a still
 * image interface (bulk in, bulk out, interrupt in), its use permitted, and the bulk transfers of a
 * connection to it reach the peer (with @Config(shadows = UsbPtpLink.Pipes.class)).
 */
public final class UsbPtpLink {
    /**
     * Keyed by device name, which is how bulkTransfer finds a connection's peer; once an entry is
     * gone, that connection's transfers fail.
     */
    private static final Map<String, PtpCameraPeer> PEERS = new HashMap<>();
    /** When above 0, the most bytes one bulk-in transfer brings (a container then comes in pieces). */
    public static int packetLimit;

    private UsbPtpLink() {
    }

    public static UsbDevice plugIn(PtpCameraPeer peer) {
        // Names count up from 002 with the number of peers plugged in, so the first peer is
        // /dev/bus/usb/001/002, clear of the 001 that UvcPtpCamera2ActivityTest gives its capture
        // device.
        String name = "/dev/bus/usb/001/00" + (PEERS.size() + 2);
        // The interface has the still-image class, subclass 1 and protocol 1.
        UsbInterface still = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        // Bit 0x80 of an address marks an IN endpoint, so 0x81 is bulk in, 0x02 is bulk out and
        // 0x83 is interrupt in with 8-byte packets; bulkTransfer chooses its direction from this.
        still.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 250);
        config.setInterfaces(new UsbInterface[]{still});
        UsbDevice device = new UsbDevice.Builder(name, peer.vendorId, peer.productId, 0, 0, 0,
                peer.manufacturer, peer.model, "1.00", new UsbConfiguration[]{config}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        PEERS.put(name, peer);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants permission, so opening the device needs no request.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static void unplugAll() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Every device on the shadow bus is removed, including ones not added by plugIn, such as
        // the capture device in UvcPtpCamera2ActivityTest.
        for (UsbDevice d : usb.getDeviceList().values()) {
            shadowOf(usb).removeUsbDevice(d);
        }
        PEERS.clear();
        // Transfers go back to whole lengths for the next test.
        packetLimit = 0;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Pipes extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;

        private PtpCameraPeer peer() {
            // The peer is found through the device the connection was opened for, read from its
            // mDevice field.
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return PEERS.get(device.getDeviceName());
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            PtpCameraPeer peer = peer();
            // After unplugAll this lookup fails, and the -1 is what PtpServiceTest expects the
            // service to report as a send error.
            if (peer == null) {
                return -1; // unplugged
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // OUT transfers hand the host's bytes to the peer, which returns the count it
                // took.
                return peer.fromHost(buffer, offset, length);
            }
            // IN transfers with packetLimit 64 get at most 64 bytes for a 512-byte request, so the
            // host has to gather a container from several reads.
            return peer.toHost(buffer, offset, packetLimit > 0 ? Math.min(length, packetLimit) : length);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The four-argument form starts at offset 0 and shares all the logic above.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
