package com.nordevik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The values the photo info and the detail view show, read from a JPEG's Exif block. */
@RunWith(RobolectricTestRunner.class)
public class SimpleExifTest {

    /** A little-endian Exif block: IFD0 with DateTime-like text, an Exif IFD with the camera tags. */
    private static byte[] jpeg() {
        ByteBuffer t = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        t.put(new byte[]{'I', 'I'}).putShort((short) 42).putInt(8);
        t.putShort((short) 1);                                   // IFD0 at 8: one entry
        t.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26);
        t.putInt(0);
        t.position(26).putShort((short) 5);                      // Exif IFD at 26: five entries
        t.putShort((short) 33437).putShort((short) 5).putInt(1).putInt(100);   // FNumber 28/10
        t.putShort((short) 33434).putShort((short) 5).putInt(1).putInt(108);   // ExposureTime 1/50
        t.putShort((short) 34855).putShort((short) 3).putInt(1).putInt(800);   // ISO 800
        t.putShort((short) 37380).putShort((short) 10).putInt(1).putInt(116); // bias -1/3
        t.putShort((short) 36867).putShort((short) 2).putInt(20).putInt(124); // date text
        t.putInt(0);
        t.position(100).putInt(28).putInt(10).putInt(1).putInt(50).putInt(-1).putInt(3);
        t.position(124).put("2024:05:01 10:20:30\0".getBytes());
        byte[] tiff = new byte[144];
        System.arraycopy(t.array(), 0, tiff, 0, 144);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF); out.write(0xD8); out.write(0xFF); out.write(0xE1);
        int size = 2 + 6 + tiff.length;
        out.write(size >> 8); out.write(size & 0xFF);
        out.write("Exif\0\0".getBytes(), 0, 6);
        out.write(tiff, 0, tiff.length);
        out.write(0xFF); out.write(0xD9);
        return out.toByteArray();
    }

    @Test
    public void readsDisplayValues() {
        byte[] data = jpeg();
        SimpleExif exif = new SimpleExif(data, data.length);
        assertTrue(exif.parseExif());
        assertEquals("F2.8", exif.getTagValue(33437));
        assertEquals("1/50", exif.getTagValue(33434));
        assertEquals("800", exif.getTagValue(34855));
        assertEquals("-0.3", exif.getTagValue(37380));
        assertEquals("2024:05:01 10:20:30", exif.getTagValue(36867));
        assertEquals("", exif.getTagValue(40962));

        byte[] plain = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        assertFalse(new SimpleExif(plain, plain.length).parseExif());
    }
}
