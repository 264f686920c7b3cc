/*
 * Holds as plain int constants the PTP codes the app sends and checks, grouped by kind, and turns
 * response, event and property codes into names through one lookup table. The three toString
 * methods can share that table because the code ranges do not overlap: responses are 0x2xxx,
 * events 0x4xxx and properties 0x5xxx.
 */
package com.solsara.pip.usb.ptp;

/**
 * PTP codes (ISO 15740) and the vendor ones this app sends, with their names for logs and
 * messages. An unknown code is shown in hex.
 */
public class PtpConstants {

    /**
     * Container types, found in the UINT16 at offset 4 of each container header; the worker keeps
     * reading until it sees Response.
     */
    public static class Type {
        public static final int Command = 1;
        public static final int Data = 2;
        public static final int Response = 3;
        public static final int Event = 4;
    }

    public static class Operation {
        public static final int GetDeviceInfo = 0x1001;
        public static final int OpenSession = 0x1002;
        public static final int CloseSession = 0x1003;
        public static final int GetDevicePropDesc = 0x1014;
        public static final int GetDevicePropValue = 0x1015;
        public static final int SetDevicePropValue = 0x1016;
    }

    public static class Response {
        public static final int Ok = 0x2001;
        public static final int GeneralError = 0x2002;
        public static final int OperationNotSupported = 0x2005;
        public static final int DeviceBusy = 0x2019;
        public static final int InvalidDevicePropValue = 0x201C;
        public static final int SessionAlreadyOpen = 0x201E;
        public static final int DevicePropNotSupported = 0x200A;
    }

    /**
     * PTP datatype codes as a property description carries them; PtpCamera passes
     * DevicePropDesc.datatype to SetDevicePropValueCommand.
     */
    public static class Datatype {
        public static final int int8 = 1;
        public static final int uint8 = 2;
        public static final int int16 = 3;
        public static final int uint16 = 4;
        public static final int int32 = 5;
        public static final int uint32 = 6;

        /**
         * Bytes a value of the type takes; 0 for the types the app does not read.
         */
        public static int size(int datatype) {
            // Signed and unsigned types of one width share a size: int16 and uint16 both give 2.
            switch (datatype) {
                case int8:
                case uint8:
                    return 1;
                case int16:
                case uint16:
                    return 2;
                case int32:
                case uint32:
                    return 4;
                default:
                    return 0;
            }
        }
    }

    public static class Property {
        public static final int BatteryLevel = 0x5001;
        public static final int WhiteBalance = 0x5005;
        public static final int FNumber = 0x5007;
        public static final int ExposureTime = 0x500D;
        public static final int ExposureIndex = 0x500F;
        public static final int ExposureBiasCompensation = 0x5010;
    }

    public static class Event {
        public static final int ObjectAdded = 0x4002;
        public static final int DevicePropChanged = 0x4006;
        public static final int CaptureComplete = 0x400D;
    }

    /**
     * CODES and NAMES are parallel: the name of CODES[i] is NAMES[i], so a new code needs its name
     * at the same index, or every later name shifts.
     */
    private static final int[] CODES = {
            0x2001, 0x2002, 0x2003, 0x2005, 0x2009, 0x200A, 0x2019, 0x201C, 0x201D, 0x201E,
            0x4002, 0x4006, 0x400D,
            0x5001, 0x5005, 0x5007, 0x500D, 0x500F, 0x5010,
    };
    private static final String[] NAMES = {
            "Ok", "GeneralError", "SessionNotOpen", "OperationNotSupported", "InvalidObjectHandle",
            "DevicePropNotSupported", "DeviceBusy", "InvalidDevicePropValue", "InvalidParameter",
            "SessionAlreadyOpen",
            "ObjectAdded", "DevicePropChanged", "CaptureComplete",
            "BatteryLevel", "WhiteBalance", "FNumber", "ExposureTime", "ExposureIndex",
            "ExposureBiasCompensation",
    };

    private static String name(int code) {
        // Linear scan; an unknown code such as 0x2011 comes back as the string 0x2011.
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return NAMES[i];
            }
        }
        return String.format("0x%04x", code);
    }

    /**
     * All three lookups share name, so an event code passed here still finds its event name.
     */
    public static String responseToString(int code) {
        return name(code);
    }

    public static String eventToString(int code) {
        return name(code);
    }

    public static String propertyToString(int code) {
        return name(code);
    }
}
