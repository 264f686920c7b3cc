/*
 * Constants only: the class holds no state and no methods, so matching a discovered service or
 * characteristic means comparing its UUID text with one of these strings.
 */
package com.nordevik.ble;

/**
 * GATT UUIDs of the camera's BLE remote, in the lower-case text form of UUID.toString(), against
 * which the code compares them. The camera's own service and characteristics share one 128-bit
 * base; the last two are the Bluetooth SIG's standard ones.
 */
public class GattUtil {
    /**
     * The seven custom UUIDs differ only in their first group: 5a430000 for the service, then
     * 5a430001 to 5a430006.
     */
    public static final String EAGLE_SERVICE = "5a430000-7e1c-4b8a-9d3e-2f6b8c1a4e70";
    public static final String EAGLE_REQUEST_MCU = "5a430001-7e1c-4b8a-9d3e-2f6b8c1a4e70";
    public static final String EAGLE_RESPOND_MCU = "5a430002-7e1c-4b8a-9d3e-2f6b8c1a4e70";
    public static final String EAGLE_REQUEST_A9 = "5a430003-7e1c-4b8a-9d3e-2f6b8c1a4e70";
    public static final String EAGLE_RESPOND_A9 = "5a430004-7e1c-4b8a-9d3e-2f6b8c1a4e70";
    public static final String EAGLE_OTHER5 = "5a430005-7e1c-4b8a-9d3e-2f6b8c1a4e70";
    public static final String EAGLE_OTHER6 = "5a430006-7e1c-4b8a-9d3e-2f6b8c1a4e70";

    /** Heart Rate Measurement characteristic (0x2A37). */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /** Client Characteristic Configuration descriptor (0x2902). */
    public static final String CLIENT_NOTIFICATION_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
}
