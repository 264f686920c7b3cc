/*
 * Walks a JPEG's marker segments to the first APP1 segment that carries an Exif header, then reads
 * the TIFF header after it to learn the byte order and where IFD0 is. parseExif must run before
 * getTagValue or logParsedExif. It clears mTags first, so a failed parse leaves no tags behind.
 * readIfd reads IFD0 and, through the Exif IFD pointer, one nested IFD. It hands each entry to
 * readValue, which turns the entry's first value into a display string. The byte order set in
 * parseTiff is shared by u16 and u32 for every read after it.
 */
package com.nordevik.utils;

import android.util.Log;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the tags of a JPEG's Exif block (APP1) and gives them as display strings: FNumber
 * "F2.8", ExposureTime "1/50", ExposureBias "+0.7", numbers as they are, texts trimmed. A tag
 * that is absent reads as "".
 */
public class SimpleExif {
    private static final String TAG = "SimpleExif";

    /**
     * This tag holds the offset of the Exif IFD rather than a value, and readIfd follows it only
     * from IFD0.
     */
    private static final int TAG_EXIF_IFD = 0x8769;
    private static final int TAG_EXPOSURE_TIME = 33434;
    private static final int TAG_F_NUMBER = 33437;
    private static final int TAG_EXPOSURE_BIAS = 37380;

    private final byte[] mData;
    private final int mLength;
    /**
     * Set by parseTiff from the "II"/"MM" mark. Until then it is false, so u16 and u32 read
     * little-endian.
     */
    private boolean mBigEndian;
    /**
     * Offset of the TIFF header in mData; every IFD offset and value offset in the block counts
     * from here.
     */
    private int mTiffStart;
    private final SparseArray<String> mTags = new SparseArray<>();

    public SimpleExif(byte[] jpegData, int length) {
        mData = jpegData;
        // Scanning is capped at the array size, so a larger length cannot run past the data.
        mLength = Math.min(length, jpegData.length);
    }

    /** Finds the Exif block and reads IFD0 and the Exif IFD. False when there is none. */
    public boolean parseExif() {
        mTags.clear();
        if (mLength < 4 || u8(0) != 0xFF || u8(1) != 0xD8) {
            return false;
        }
        int p = 2;
        while (p + 4 <= mLength && u8(p) == 0xFF) {
            int marker = u8(p + 1);
            // The segment length is big-endian and counts its own two bytes but not the marker,
            // hence the step of 2 + size below: FF E1 00 10 at p puts the next marker at p + 18.
            int size = (u8(p + 2) << 8) | u8(p + 3);
            // Start of scan or end of image: no metadata segments follow, so the search ends
            // without an Exif block.
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            // Needs an APP1 segment whose payload starts with the six-byte Exif header; the TIFF
            // header follows at p + 4 + 6.
            if (marker == 0xE1 && size >= 16 && p + 2 + size <= mLength
                    && new String(mData, p + 4, 6, StandardCharsets.US_ASCII).equals("Exif\0\0")) {
                return parseTiff(p + 10);
            }
            p += 2 + size;
        }
        return false;
    }

    private boolean parseTiff(int start) {
        mTiffStart = start;
        if (start + 8 > mLength) {
            return false;
        }
        if (u8(start) == 'M' && u8(start + 1) == 'M') {
            mBigEndian = true;
        } else if (u8(start) == 'I' && u8(start + 1) == 'I') {
            mBigEndian = false;
        } else {
            return false;
        }
        // The TIFF magic number 42, read in the byte order just found. The four bytes after it
        // give IFD0's offset from mTiffStart.
        if (u16(start + 2) != 42) {
            return false;
        }
        readIfd(u32(start + 4), true);
        // Reports success only when at least one tag was stored.
        return mTags.size() > 0;
    }

    private void readIfd(int offset, boolean followExif) {
        // Offsets count from the TIFF header; an offset of 0 or less means there is no IFD.
        int p = mTiffStart + offset;
        if (offset <= 0 || p + 2 > mLength) {
            return;
        }
        int count = u16(p);
        for (int i = 0; i < count; i++) {
            // Each entry is 12 bytes: tag (2), type (2), count (4), then the value or its offset
            // (4). For example, entry 3 starts at p + 2 + 36.
            int e = p + 2 + i * 12;
            if (e + 12 > mLength) {
                return;
            }
            int tag = u16(e);
            if (tag == TAG_EXIF_IFD && followExif) {
                // followExif is false for the nested read, so a pointer found inside the Exif IFD
                // is not followed again.
                readIfd(u32(e + 8), false);
            } else {
                String value = readValue(tag, u16(e + 2), u32(e + 4), e + 8);
                if (value != null) {
                    mTags.put(tag, value);
                }
            }
        }
    }

    private String readValue(int tag, int type, int count, int valueField) {
        int unit;
        switch (type) {
            // Bytes per value for each TIFF type: BYTE, ASCII, SBYTE and UNDEFINED are 1; SHORT
            // and SSHORT 2; LONG and SLONG 4; RATIONAL and SRATIONAL 8. Any other type is skipped.
            case 1: case 2: case 6: case 7: unit = 1; break;
            case 3: case 8: unit = 2; break;
            case 4: case 9: unit = 4; break;
            case 5: case 10: unit = 8; break;
            default: return null;
        }
        if (count <= 0) {
            return null;
        }
        // Values that fit in four bytes sit in the entry itself; larger ones lie at an offset from
        // the TIFF header. One SHORT is read in place, while one RATIONAL (8 bytes) is read at
        // mTiffStart plus the stored offset.
        int p = unit * count > 4 ? mTiffStart + u32(valueField) : valueField;
        // Only one unit is bounds-checked, because only the first element is read below; the ASCII
        // loop bounds itself.
        if (p < 0 || p + unit > mLength) {
            return null;
        }
        switch (type) {
            case 2:
                int end = p;
                // Stops at the NUL terminator, after count bytes, or at the end of the data,
                // whichever comes first.
                while (end < mLength && end < p + count && mData[end] != 0) {
                    end++;
                }
                return new String(mData, p, end - p, StandardCharsets.US_ASCII).trim();
            case 3:
                return String.valueOf(u16(p));
            case 8:
                // The cast makes SSHORT signed: 0xFFFF gives -1.
                return String.valueOf((short) u16(p));
            case 4:
                // LONG is unsigned, so it is widened and masked; SLONG stays a signed int.
                return String.valueOf(u32(p) & 0xFFFFFFFFL);
            case 9:
                return String.valueOf(u32(p));
            case 5:
                // Unsigned numerator and denominator for RATIONAL; the signed ones for SRATIONAL
                // follow.
                return formatRational(tag, u32(p) & 0xFFFFFFFFL, u32(p + 4) & 0xFFFFFFFFL);
            case 10:
                return formatRational(tag, u32(p), u32(p + 4));
            default:
                // BYTE, SBYTE and UNDEFINED all give their first byte as unsigned, 0..255.
                return String.valueOf(u8(p));
        }
    }

    private static String formatRational(int tag, long num, long den) {
        // A zero denominator yields "", which is still stored for the tag.
        if (den == 0) {
            return "";
        }
        double v = (double) num / den;
        switch (tag) {
            case TAG_F_NUMBER:
                return "F" + trim(v);
            case TAG_EXPOSURE_TIME:
                // Times under a second become a fraction: a stored 1/50 is 0.02, and round(1/0.02)
                // = 50 gives "1/50". A 2 s exposure gives "2".
                if (v > 0 && v < 1) {
                    return "1/" + Math.round(1 / v);
                }
                return trim(v);
            case TAG_EXPOSURE_BIAS:
                // Only positive values get a plus sign, because negatives carry their own minus:
                // 2/3 gives "+0.7", -1/3 gives "-0.3", and 0 gives "0".
                return (v > 0 ? "+" : "") + trim(v);
            default:
                return trim(v);
        }
    }

    /** One decimal at most: 2.8, 4, -0.3. */
    private static String trim(double v) {
        // Rounds to tenths: 2.75 times 10 is 27.5, which rounds to 28, giving 2.8.
        double r = Math.round(v * 10) / 10.0;
        // Whole values print with no decimal point (4.0 as "4"). Locale.US keeps a point rather
        // than a comma.
        return r == Math.rint(r) ? String.valueOf((long) r) : String.format(Locale.US, "%.1f", r);
    }

    public void logParsedExif() {
        for (int i = 0; i < mTags.size(); i++) {
            Log.d(TAG, "tag " + mTags.keyAt(i) + " = " + mTags.valueAt(i));
        }
    }

    /** The display string of a tag, "" when the image has none. */
    public String getTagValue(int tag) {
        return mTags.get(tag, "");
    }

    private int u8(int p) {
        return mData[p] & 0xFF;
    }

    private int u16(int p) {
        // Big-endian takes the first byte as high, little-endian the second. The bytes 00 2A give
        // 42 as MM and 10752 as II.
        return mBigEndian ? (u8(p) << 8) | u8(p + 1) : (u8(p + 1) << 8) | u8(p);
    }

    private int u32(int p) {
        // Built from two u16 reads in the same order. The result is a Java int, so callers mask it
        // with 0xFFFFFFFFL where the type is unsigned.
        return mBigEndian ? (u16(p) << 16) | u16(p + 2) : (u16(p + 2) << 16) | u16(p);
    }
}
