/*
 * Holds one device property's description, either parsed from the standard dataset in decode or
 * filled in directly after the empty constructor. Values are read in the width of the property's
 * datatype, signed or unsigned. An enumeration's values land in description, which decode always
 * leaves non-null so callers such as CameraConfigAdapter can take its length. getCurrentValueIdx
 * maps the current value to a position in that list.
 */
package com.solsara.pip.usb.ptp.model;

import android.util.Log;

import com.solsara.pip.usb.ptp.PacketUtil;
import com.solsara.pip.usb.ptp.PtpConstants;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A property's description: its current and default values and the values it may be set to
 * (description, an enumeration; a range only sets mini, maxi and step). txtValues are the same
 * values as the user reads them, filled in by the camera.
 */
public class DevicePropDesc {

    public int code;
    public int datatype;
    public boolean readOnly;
    public int factoryDefault;
    public int currentValue;
    public int[] description;
    public String[] txtValues;
    public int mini;
    public int maxi;
    public int step;

    public DevicePropDesc() {
    }

    public DevicePropDesc(ByteBuffer b, int length) {
        decode(b, length);
    }

    /**
     * The standard DevicePropDesc dataset: code, datatype, get/set, default and current value,
     * then a form (1 range, 2 enumeration). Values of other datatypes are not read.
     */
    public void decode(ByteBuffer b, int length) {
        code = b.getShort() & 0xffff;
        datatype = b.getShort() & 0xffff;
        // A GetSet byte of 0 means the value can only be read.
        readOnly = b.get() == 0;
        factoryDefault = readValue(b);
        currentValue = readValue(b);
        // When the datatype's size is 0, no form byte is read and the form counts as none.
        int form = PtpConstants.Datatype.size(datatype) == 0 ? 0 : b.get();
        if (form == 1) {
            mini = readValue(b);
            maxi = readValue(b);
            step = readValue(b);
        } else if (form == 2) {
            switch (datatype) {
                case PtpConstants.Datatype.int8:
                case PtpConstants.Datatype.uint8:
                    description = PacketUtil.readU8Enumeration(b);
                    if (datatype == PtpConstants.Datatype.int8) {
                        for (int i = 0; i < description.length; i++) {
                            // The U8 reader gives unsigned values, so int8 entries are cast back
                            // to signed to match readValue; 255 becomes -1.
                            description[i] = (byte) description[i];
                        }
                    }
                    break;
                case PtpConstants.Datatype.int16:
                    description = PacketUtil.readS16Enumeration(b);
                    break;
                case PtpConstants.Datatype.uint16:
                    description = PacketUtil.readU16Enumeration(b);
                    break;
                default:
                    description = PacketUtil.readU32Enumeration(b);
                    break;
            }
        }
        if (description == null) {
            // An empty array stands in when the form gave no enumeration, so taking its length
            // never fails after decode.
            description = new int[0];
        }
    }

    private int readValue(ByteBuffer b) {
        switch (datatype) {
            case PtpConstants.Datatype.int8:
                return b.get();
            case PtpConstants.Datatype.uint8:
                return b.get() & 0xff;
            case PtpConstants.Datatype.int16:
                return b.getShort();
            case PtpConstants.Datatype.uint16:
                return b.getShort() & 0xffff;
            case PtpConstants.Datatype.int32:
            case PtpConstants.Datatype.uint32:
                // Both 32-bit types read the same bits, so uint32 values of 0x80000000 and above
                // come out negative.
                return b.getInt();
            default:
                // Returns 0 without consuming any bytes.
                return 0;
        }
    }

    /**
     * Where the current value stands in description, or -1 when it is not there.
     */
    public int getCurrentValueIdx() {
        if (description != null) {
            for (int i = 0; i < description.length; i++) {
                // If the enumeration repeats a value, the first match wins.
                if (description[i] == currentValue) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void dump() {
        Log.i("DevicePropDesc", String.format("%s type %d current %d values %s %s",
                PtpConstants.propertyToString(code), datatype, currentValue,
                Arrays.toString(description), Arrays.toString(txtValues)));
    }
}
