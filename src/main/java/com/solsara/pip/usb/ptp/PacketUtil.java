/*
 * Decodes PTP values from a ByteBuffer whose byte order the caller has set, and dumps raw packets
 * to the log. Each reader moves the buffer's position past what it read, so calls must follow the
 * field order of the dataset. A buffer that runs short throws BufferUnderflowException.
 */
package com.solsara.pip.usb.ptp;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Readers for the PTP data types (ISO 15740), all little-endian. An enumeration of a property
 * description is counted by a UINT16, an array of a dataset by a UINT32; a string is a UINT8
 * count of UTF-16 units, the terminating zero included.
 */
public class PacketUtil {

    /**
     * Logs the first length bytes of a packet, 16 to a line.
     */
    public static void logHexdump(String tag, byte[] a, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && i < a.length; i++) {
            if (i % 16 == 0) {
                // A new line starts every 16 bytes, headed by its offset in hex: byte 16 opens a
                // line headed 0010:.
                sb.append(String.format("\n%04x:", i));
            }
            sb.append(String.format(" %02x", a[i] & 0xff));
        }
        Log.i(tag, "dump " + length + " bytes" + sb);
    }

    public static int[] readU8Enumeration(ByteBuffer b) {
        // The count is masked to unsigned, so 0xFFFF gives 65535 entries, not -1.
        int[] a = new int[b.getShort() & 0xffff];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.get() & 0xff;
        }
        return a;
    }

    public static int[] readS16Enumeration(ByteBuffer b) {
        int[] a = new int[b.getShort() & 0xffff];
        for (int i = 0; i < a.length; i++) {
            // Kept signed: 0xFFFF reads as -1.
            a[i] = b.getShort();
        }
        return a;
    }

    public static int[] readU16Enumeration(ByteBuffer b) {
        int[] a = new int[b.getShort() & 0xffff];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.getShort() & 0xffff;
        }
        return a;
    }

    public static int[] readU32Enumeration(ByteBuffer b) {
        int[] a = new int[b.getShort() & 0xffff];
        for (int i = 0; i < a.length; i++) {
            // Read as a Java int, so values above 0x7FFFFFFF come out negative.
            a[i] = b.getInt();
        }
        return a;
    }

    /**
     * A UINT16 array of a dataset (DeviceInfo's operation and property lists).
     */
    public static int[] readU16Array(ByteBuffer b) {
        int[] a = new int[b.getInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.getShort() & 0xffff;
        }
        return a;
    }

    public static String readString(ByteBuffer b) {
        // For "Hi" the count is 3 and three units are read. The zero unit is skipped wherever it
        // sits, so the result is "Hi". A count of 0 reads nothing and gives an empty string.
        int len = b.get() & 0xff;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char c = b.getChar();
            if (c != 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
