/*
 * Turns raw values exchanged with the camera over BLE into readable strings and simple flags,
 * mostly for logging and settings display. Integer codes for movie formats, photo sizes, focus
 * methods and ISO steps become labels through switch statements or an array lookup. Two static
 * maps, filled once at class load, name the notify codes of each respond channel, and getCmdName
 * names request commands by channel UUID. The help* methods read fixed byte offsets of a respond
 * payload, and helpParseBleConfigData wraps one decoded setting in a CameraConfig.
 */
package com.nordevik.ble;

import android.util.Log;

import com.nordevik.eserials.controller.CameraConfig;

import java.util.HashMap;
import java.util.UUID;

public class BleUtil {
    private static final String TAG = "BleUtil";

    /**
     * Notify code to name for the MCU respond channel; filled in the static block and only read
     * afterwards, by getNotifyName.
     */
    private static HashMap<Integer, String> sMcuNotifyName = new HashMap<Integer, String>();
    /**
     * Notify code to name for the A9 respond channel; like sMcuNotifyName, it is written once at
     * class load and then only looked up.
     */
    private static HashMap<Integer, String> sA9NotifyName = new HashMap<Integer, String>();

    /**
     * Movie format codes run from 0x00 to 0x36 with no gaps, so each code fits in one unsigned
     * byte as read from respond data.
     */
    public static final int  RPC_CAMERA_MOVIE_4K2KP30 = 0x00;
    public static final int  RPC_CAMERA_MOVIE_4K2KP24 = 0x01;
    public static final int  RPC_CAMERA_MOVIE_1440P60 = 0x02;
    public static final int  RPC_CAMERA_MOVIE_1080P120 = 0x03;
    public static final int  RPC_CAMERA_MOVIE_1080P60 = 0x04;
    public static final int  RPC_CAMERA_MOVIE_1080P60W = 0x05;
    public static final int  RPC_CAMERA_MOVIE_1080P60M = 0x06;
    public static final int  RPC_CAMERA_MOVIE_1080P60N = 0x07;
    public static final int  RPC_CAMERA_MOVIE_1080P30 = 0x08;
    public static final int  RPC_CAMERA_MOVIE_720P240 = 0x09;
    public static final int  RPC_CAMERA_MOVIE_720P60 = 0x0a;
    public static final int  RPC_CAMERA_MOVIE_720P30 = 0x0b;
    public static final int  RPC_CAMERA_MOVIE_VGAP480 = 0x0c;
    public static final int  RPC_CAMERA_MOVIE_DUAL1080P60 = 0x0d;
    public static final int  RPC_CAMERA_MOVIE_DUAL1080P30 = 0x0e;
    public static final int  RPC_CAMERA_MOVIE_DUAL720P60 = 0x0f;
    public static final int  RPC_CAMERA_MOVIE_4K2KP2 = 0x10;
    public static final int  RPC_CAMERA_MOVIE_4096P25 = 0x11;
    public static final int  RPC_CAMERA_MOVIE_SUPERVIEW = 0x12;
    public static final int  RPC_CAMERA_MOVIE_SUPERVIEW_4K = 0x13;
    public static final int  RPC_CAMERA_MOVIE_4096P24 = 0x14;
    public static final int  RPC_CAMERA_MOVIE_WVGAP30 = 0x15;
    public static final int  RPC_CAMERA_MOVIE_4K2KP25 = 0x16;
    public static final int  RPC_CAMERA_MOVIE_1080P50 = 0x17;
    public static final int  RPC_CAMERA_MOVIE_1080P25 = 0x18;
    public static final int  RPC_CAMERA_MOVIE_720P50 = 0x19;
    public static final int  RPC_CAMERA_MOVIE_WVGAP25 = 0x1a;
    public static final int  RPC_CAMERA_MOVIE_720P120 = 0x1b;
    public static final int  RPC_CMAERA_MOVIE_WVGAP120 = 0x1c;
    public static final int  RPC_CAMERA_MOVIE_1080P48 = 0x1d;
    public static final int  RPC_CAMERA_MOVIE_1080P24 = 0x1e;
    public static final int  RPC_CAMERA_MOVIE_2880_2160P60 = 0x1f;
    public static final int  RPC_CAMERA_MOVIE_2880_2160P50 = 0x20;
    public static final int  RPC_CAMERA_MOVIE_2880_2160P48 = 0x21;
    public static final int  RPC_CAMERA_MOVIE_2880_2160P30 = 0x22;
    public static final int  RPC_CAMERA_MOVIE_2880_2160P25 = 0x23;
    public static final int  RPC_CAMERA_MOVIE_2880_2160P24 = 0x24;
    public static final int  RPC_CAMERA_MOVIE_1920_1440P60 = 0x25;
    public static final int  RPC_CAMERA_MOVIE_1920_1440P50 = 0x26;
    public static final int  RPC_CAMERA_MOVIE_1920_1440P48 = 0x27;
    public static final int  RPC_CAMERA_MOVIE_1920_1440P30 = 0x28;
    public static final int  RPC_CAMERA_MOVIE_1920_1440P25 = 0x29;
    public static final int  RPC_CAMERA_MOVIE_1920_1440P24 = 0x2a;
    public static final int  RPC_CAMERA_MOVIE_1920_SQUARE_P60 = 0x2b;
    public static final int  RPC_CAMERA_MOVIE_1920_SQUARE_P50 = 0x2c;
    public static final int  RPC_CAMERA_MOVIE_1920_SQUARE_P48 = 0x2d;
    public static final int  RPC_CAMERA_MOVIE_1920_SQUARE_P30 = 0x2e;
    public static final int  RPC_CAMERA_MOVIE_1920_SQUARE_P25 = 0x2f;
    public static final int  RPC_CAMERA_MOVIE_1920_SQUARE_P24 = 0x30;
    public static final int  RPC_CAMERA_MOVIE_1080_SQUARE_P60 = 0x31;
    public static final int  RPC_CAMERA_MOVIE_1080_SQUARE_P50 = 0x32;
    public static final int  RPC_CAMERA_MOVIE_1080_SQUARE_P48 = 0x33;
    public static final int  RPC_CAMERA_MOVIE_1080_SQUARE_P30 = 0x34;
    public static final int  RPC_CAMERA_MOVIE_1080_SQUARE_P25 = 0x35;
    public static final int  RPC_CAMERA_MOVIE_1080_SQUARE_P24 = 0x36;
    /**
     * One past the last movie format code, so it equals the number of defined formats (0x37 = 55).
     */
    public static final int  RPC_CAMERA_NUM_MOVIE_FORMAT     = 0x37;

    /**
     * Focus method codes; parseFocusMethod maps them to "MF" and "AF".
     */
    public static final int CAP_CAMERA_FOCUSMETHODMF = 0;
    public static final int CAP_CAMERA_FOCUSMETHODAF = 1;

    /**
     * Photo size codes, contiguous from 0x00 to 0x0a; helpParseBleConfigData reads them from byte
     * 3 of a config response.
     */
    public static final int  RPC_CAMERA_PHOTO_17M_4800x3600 = 0x00;
    public static final int  RPC_CAMERA_PHOTO_12M_4000x3000 = 0x01;
    public static final int  RPC_CAMERA_PHOTO_8M_3264x2448  = 0x02;
    public static final int  RPC_CAMERA_PHOTO_5M_2592x1944  = 0x03;
    public static final int  RPC_CAMERA_PHOTO_3M_2048x1536  = 0x04;
    public static final int  RPC_CAMERA_PHOTO_XGA_1024x768  = 0x05;
    public static final int  RPC_CAMERA_PHOTO_VGA_640x480   = 0x06;
    public static final int  RPC_CAMERA_PHOTO_13M_4800x2700 = 0x07;
    public static final int  RPC_CAMERA_PHOTO_9M_3968x2232  = 0x08;
    public static final int  RPC_CAMERA_PHOTO_2M_1920x1080  = 0x09;
    public static final int  RPC_CAMERA_PHOTO_16M           = 0x0a;
    /**
     * One past the last photo size code, so it counts the eleven defined sizes.
     */
    public static final int  RPC_CAMERA_NUM_PHOTO_SIZE        = 0x0b;


    static {
        // The keys are the notify constants of BleController, so a map entry exists only for codes
        // listed here; any other code falls through to the unknown text in getNotifyName.
        sMcuNotifyName.put(BleController.MCU_TO_BLE_NOTIFY_CAMERA_ON, "MCU_TO_BLE_NOTIFY_CAMERA_ON");
        sMcuNotifyName.put(BleController.MCU_TO_BLE_NOTIFY_CAMERA_OFF, "MCU_TO_BLE_NOTIFY_CAMERA_OFF");
        sMcuNotifyName.put(BleController.MCU_TO_BLE_NOTIFY_CAMERA_ONLINE, "MCU_TO_BLE_NOTIFY_CAMERA_ONLINE");

        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_CAMERA_APP_ON, "A9_TO_BLE_NOTIFY_CAMERA_APP_ON");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_BATTERY_LEVEL, "A9_TO_BLE_NOTIFY_BATTERY_LEVEL");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_MODE_CHANGED, "A9_TO_BLE_NOTIFY_MODE_CHANGED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_RECORD_STARTED, "A9_TO_BLE_NOTIFY_RECORD_STARTED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_RECORD_STOPED, "A9_TO_BLE_NOTIFY_RECORD_STOPED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_CONFIG_CHANGED, "A9_TO_BLE_NOTIFY_CONFIG_CHANGED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO, "A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING, "A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_SDCARD_EVENT, "A9_TO_BLE_NOTIFY_SDCARD_EVENT");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_THROUGHPUT_DATA, "A9_TO_BLE_NOTIFY_THROUGHPUT_DATA");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_PB_INFO, "A9_TO_BLE_NOTIFY_UPDATE_PB_INFO");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_STARTED, "A9_TO_BLE_NOTIFY_PB_STARTED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_STOPED, "A9_TO_BLE_NOTIFY_PB_STOPED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_PAUSED, "A9_TO_BLE_NOTIFY_PB_PAUSED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_RESUMED, "A9_TO_BLE_NOTIFY_PB_RESUMED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE, "A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING, "A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_PHOTO_TIMELAPSE_DURATION, "A9_TO_BLE_NOTIFY_UPDATE_PHOTO_TIMELAPSE_DURATION");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_CLEAR_SETTING, "A9_TO_BLE_NOTIFY_CLEAR_SETTING");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_STILL_CAPTURE_START, "A9_TO_BLE_NOTIFY_STILL_CAPTURE_START");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED, "A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED, "A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED");

    }

    /**
     * Only the codes listed as cases get a label; every other value, including defined ones such
     * as RPC_CAMERA_MOVIE_1440P60 (0x02), returns "unknown". For example 0x08 gives "1080P30" and
     * 0x1f gives "unknown".
     */
    public static String parseMovieFormat(int format) {
        switch (format) {
        case BleUtil.RPC_CAMERA_MOVIE_4K2KP30:
            return "4KP30";
        case BleUtil.RPC_CAMERA_MOVIE_4K2KP24:
            return "4KP24";
        case BleUtil.RPC_CAMERA_MOVIE_1080P60:
            return "1080P60";
        case BleUtil.RPC_CAMERA_MOVIE_1080P30:
            return "1080P30";
        case BleUtil.RPC_CAMERA_MOVIE_720P240:
            return "720P240";
        case BleUtil.RPC_CAMERA_MOVIE_720P60:
            return "720P60";
        case BleUtil.RPC_CAMERA_MOVIE_4K2KP25:
            return "4KP25";
        case BleUtil.RPC_CAMERA_MOVIE_WVGAP25:
            return "WVGAP25";
        case BleUtil.RPC_CAMERA_MOVIE_WVGAP30:
            return "WVGAP30";
        case BleUtil.RPC_CAMERA_MOVIE_720P50:
            return "720P50";
        case BleUtil.RPC_CAMERA_MOVIE_4096P24:
            return "4096P24";
        case BleUtil.RPC_CAMERA_MOVIE_1080P50:
            return "1080P50";
        case BleUtil.RPC_CAMERA_MOVIE_1080P25:
            return "1080P25";
        case BleUtil.RPC_CAMERA_MOVIE_1080P24:
            return "1080P24";
            // 4:3
        case BleUtil.RPC_CAMERA_MOVIE_2880_2160P30:
            return "2160P30(4:3)";
        case BleUtil.RPC_CAMERA_MOVIE_2880_2160P25:
            return "2160P25(4:3)";
        case BleUtil.RPC_CAMERA_MOVIE_2880_2160P24:
            return "2160P24(4:3)";
        case BleUtil.RPC_CAMERA_MOVIE_1920_1440P30:
            return "1440P30(4:3)";
        case BleUtil.RPC_CAMERA_MOVIE_1920_1440P25:
            return "1440P25(4:3)";
        case BleUtil.RPC_CAMERA_MOVIE_1920_1440P24:
            return "1440P24(4:3)";
            // 1:1
        case BleUtil.RPC_CAMERA_MOVIE_1920_SQUARE_P30:
            return "1920P30(1:1)";
        case BleUtil.RPC_CAMERA_MOVIE_1920_SQUARE_P25:
            return "1920P25(1:1)";
        case BleUtil.RPC_CAMERA_MOVIE_1920_SQUARE_P24:
            return "1920P24(1:1)";
        }
        return "unknown";
    }

    /**
     * Maps a photo size code to a short label; codes outside 0x00 to 0x0a return "unknown".
     */
    public static String parsePhotoSize (int size) {
        switch (size) {
        case BleUtil.RPC_CAMERA_PHOTO_17M_4800x3600:
            return "17M";
        case BleUtil.RPC_CAMERA_PHOTO_12M_4000x3000:
            return "12M";
        case BleUtil.RPC_CAMERA_PHOTO_8M_3264x2448:
            return "8M";
        case BleUtil.RPC_CAMERA_PHOTO_5M_2592x1944:
            return "5M";
        case BleUtil.RPC_CAMERA_PHOTO_3M_2048x1536:
            return "3M";
        case BleUtil.RPC_CAMERA_PHOTO_XGA_1024x768:
            return "XGA1024";
        case BleUtil.RPC_CAMERA_PHOTO_VGA_640x480:
            return "XGA640";
        case BleUtil.RPC_CAMERA_PHOTO_13M_4800x2700:
            return "13M";
        case BleUtil.RPC_CAMERA_PHOTO_9M_3968x2232:
            return "9M";
        case BleUtil.RPC_CAMERA_PHOTO_2M_1920x1080:
            return "2M";
        case BleUtil.RPC_CAMERA_PHOTO_16M:
            return "16M";
        }
        return "unknown";
    }

    /**
     * Returns "MF" for 0, "AF" for 1, and "unknown" for anything else.
     */
    public static String parseFocusMethod (int focusMethod) {
        switch (focusMethod) {
        case BleUtil.CAP_CAMERA_FOCUSMETHODMF:
            return "MF";
        case BleUtil.CAP_CAMERA_FOCUSMETHODAF:
            return "AF";
        }
        return "unknown";
    }

    // the low nibble of the mode value holds the camera system mode
    public static boolean isCaptureMode(int mode) {
        return (mode & 0xf) == 0;
    }
    /**
     * Low nibble 1 means record mode; for example 0x21 & 0xf is 1, so it returns true.
     */
    public static boolean isRecordMode(int mode) {
        return (mode & 0xf) == 1;
    }
    /**
     * Low nibble 3 means playback. A value with low nibble 2 satisfies none of the three checks.
     */
    public static boolean isPlaybackMode(int mode) {
        return (mode & 0xf) == 3;
    }

    /**
     * Lookup table with two characters per byte value, laid out so that byte b's pair starts at
     * offset 2*b.
     */
    private static final char[] BYTE2HEX = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF".toCharArray();

    /**
     * Hex-encodes the first min bytes of buf, two characters per byte, with no separators. min
     * must not be larger than buf.length or the loop throws ArrayIndexOutOfBoundsException, and
     * min 0 gives an empty string.
     */
    public static String getHexString(byte [] buf, int min) {
        // Each byte yields two characters, so the output is sized at min * 2.
        char [] chars = new char[min << 1];
        int nPos = 0;
        int nIdx;
        for(int i = 0; i < min; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255 before doubling. For example a
            // byte of -1 becomes 255 and index 510, so the pair comes from offsets 510 and 511,
            // the last two entries of the table.
            nIdx = (buf[i] & 0xFF) << 1;
            chars[nPos++] = BYTE2HEX[nIdx++];
            chars[nPos++] = BYTE2HEX[nIdx];
        }
        return new String(chars);
    }

    /**
     * Encodes the whole array. A null array returns null rather than throwing, which lets callers
     * pass the result straight into log messages.
     */
    public static String getHexString(byte[] buf) {
        if (buf == null ) {
            return null;
        }
        return getHexString(buf, buf.length);
    }

    /**
     * Picks the command table by the request channel UUID, because the same numeric code can mean
     * different commands on the A9 and MCU channels. uuid must not be null, since equals is called
     * on it.
     */
    public static String getCmdName(UUID uuid, int cmd) {
        // The A9 request channel is checked first; a code matching no case returns the A9 unknown
        // text without trying the MCU table.
        if (uuid.equals(BleController.EagleUuidRequestA9)) {
            switch(cmd) {
            case BleController.BLE_CMD_NONE: return "BLE_CMD_NONE";
            case BleController.BLE_EMULATE_KEY: return "BLE_EMULATE_KEY";
            case BleController.BLE_SWITCH_TO_REC: return "BLE_SWITCH_TO_REC";
            case BleController.BLE_SWITCH_TO_CAP: return "BLE_SWITCH_TO_CAP";
            case BleController.BLE_SWITCH_TO_PB: return "BLE_SWITCH_TO_PB";
            case BleController.BLE_START_REC: return "BLE_START_REC";
            case BleController.BLE_STOP_REC: return "BLE_STOP_REC";
            case BleController.BLE_CAPTURE: return "BLE_CAPTURE";
            case BleController.BLE_CAPTURE_AF: return "BLE_CAPTURE_AF";
            case BleController.BLE_AF: return "BLE_AF";
            case BleController.BLE_START_PB: return "BLE_START_PB";
            case BleController.BLE_STOP_PB: return "BLE_STOP_PB";
            case BleController.BLE_PAUSE_PB: return "BLE_PAUSE_PB";
            case BleController.BLE_RESUME_PB: return "BLE_RESUME_PB";
            case BleController.BLE_SET_CONFIG: return "BLE_SET_CONFIG";
            case BleController.BLE_GET_CONFIG: return "BLE_GET_CONFIG";
            case BleController.BLE_SET_WIFI: return "BLE_SET_WIFI";
            case BleController.BLE_GET_WIFI: return "BLE_GET_WIFI";
            case BleController.BLE_GET_BATTERY: return "BLE_GET_BATTERY";
            case BleController.BLE_GET_CARD_STATUS: return "BLE_GET_CARD_STATUS";
            case BleController.BLE_GET_MODE: return "BLE_GET_MODE";
            case BleController.BLE_GET_STATUS: return "BLE_GET_STATUS";
            case BleController.BLE_GET_REC_REMAINING: return "BLE_GET_REC_REMAINING";
            case BleController.BLE_GET_STILL_REMAINING: return "BLE_GET_STILL_REMAINING";
            case BleController.BLE_FORMAT_CARD: return "BLE_FORMAT_CARD";
            }
            return "unknown a9 cmd";
        }

        // The MCU request channel has its own small command set; other codes return the MCU
        // unknown text.
        if (uuid.equals(BleController.EagleUuidRequestMcu)) {
            switch(cmd) {
            case BleController.BLE_CMU_CMD_SET_ONOFF_CAMERA: return "BLE_CMU_CMD_SET_ONOFF_CAMERA";
            case BleController.BLE_CMU_CMD_GET_STATUS: return "BLE_CMU_CMD_GET_STATUS";
            case BleController.BLE_CMU_CMD_GET_MODEL: return "BLE_CMU_CMD_GET_MODEL";
            case BleController.BLE_CMU_CMD_VERIFY_PASSCODE: return "BLE_CMU_CMD_VERIFY_PASSCODE";
            }
            return "unknown mcu cmd";
        }
        // Reached only when the UUID matches neither request channel.
        return "unknown uuuid of cmd";
    }

    /**
     * Takes the respond channel as a String and compares it with GattUtil constants by equals, so
     * it needs the exact same string form and a non-null uuid. The int code is autoboxed to look
     * it up in the matching map.
     */
    public static String getNotifyName(String uuid, int notify) {
        if (uuid.equals(GattUtil.EAGLE_RESPOND_MCU)) {
            String n = sMcuNotifyName.get(notify);
            // A missing key makes HashMap.get return null, which is replaced by a fixed text so
            // callers always get a non-null string.
            return n == null ? "unknown a9 notify" : n;
        }

        if (uuid.equals(GattUtil.EAGLE_RESPOND_A9)) {
            String n = sA9NotifyName.get(notify);
            return n == null ? "unknown a9 notify" : n;
        }

        // An unmatched channel string is added to the message so the log shows which UUID arrived.
        return "unkonwn notify uuid" + uuid;
    }

    // mcu respond for BLE_CMU_CMD_GET_STATUS
    public static boolean helpCameraStatusIsPowerOn(byte [] paddingRespondData) {
        Log.d(TAG, "helpCameraStatusIsPowerOn:" + getHexString(paddingRespondData));
        return (paddingRespondData[2] & 0x2) == 0x2;
    }
    // mcu respond for BLE_CMU_CMD_GET_STATUS
    public static boolean helpCameraStatusIsReady(byte [] paddingRespondData) {
        return (paddingRespondData[2] & 0x1) == 0x1;
    }

    // mcu respond for BLE_CMU_CMD_GET_MODEL
    public static int helpCameraVersionMajor(byte [] paddingRespondData) {
        return paddingRespondData[2] & 0xFF;
    }
    // mcu respond for BLE_CMU_CMD_GET_MODEL
    public static int helpCameraVersionMinor(byte [] paddingRespondData) {
        return paddingRespondData[3] & 0xFF;
    }

    /**
     * The ISO code is an index into sIsoMapping. The bounds check returns "unknown" instead of
     * throwing; for example 7 gives "400" and 28 or higher gives "unknown". Negatives only come
     * from direct callers, as helpParseBleConfigData masks the byte to 0 to 255.
     */
    public static String parseIso(int iso) {
        if (iso >= sIsoMapping.length || iso < 0) {
            return "unknown";
        }
        return sIsoMapping[iso];
    }

    /**
     * Index 0 is "Auto" and later indexes go up in ISO value. The array length is the bound
     * parseIso checks, so adding an entry at the end extends the accepted range with no other
     * change.
     */
    private static String[] sIsoMapping = new String[] {
        "Auto", //0
        "100",
        "125",
        "160",
        "200",
        "250",
        "320",
        "400",
        "500",
        "640",
        "800",
        "1000",
        "1250",
        "1600",
        "2000",
        "2500",
        "3200",
        "4000",
        "5000",
        "6400",
        "8000",
        "10000",
        "12800",
        "16000",
        "20000",
        "25600",
        "51200",
        "102400",
    };


    /**
     * Builds a CameraConfig from byte 3 of a config response, decoded by the parser that matches
     * configCode. Null data returns null, as does data shorter than four bytes, since byte 3 must
     * exist.
     */
    public static CameraConfig helpParseBleConfigData(int configCode, byte[] paddingRespondData) {
        if (paddingRespondData == null ) {
            return null;
        }

        // This length check guards the paddingRespondData[3] reads in every case below.
        if (paddingRespondData.length < 4) {
            Log.e(TAG, "invalid config paddingRespondData:" + BleUtil.getHexString(paddingRespondData));
            Log.e(TAG, "invalid config paddingRespondData:" + BleUtil.getHexString(paddingRespondData));
            Log.e(TAG, "invalid config paddingRespondData:" + BleUtil.getHexString(paddingRespondData));
            return null;
        }

        // The result is created before the switch, so an unhandled configCode still returns a
        // non-null CameraConfig whose mType and mCurrentValue the switch never set.
        CameraConfig result = new CameraConfig();
        switch (configCode) {
        case CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT:
            result.mType = CameraConfig.kCameraconfigTypeString;
            // The byte is masked to 0 to 255 before decoding, so a signed byte such as -1 becomes
            // 255 and decodes to "unknown" rather than being passed on as a negative code.
            result.mCurrentValue = parseMovieFormat(paddingRespondData[3] & 0xFF);
            break;
        case CameraConfig.CAMERA_CONFIG_PHOTO_SIZE:
            result.mType = CameraConfig.kCameraconfigTypeString;
            result.mCurrentValue = parsePhotoSize(paddingRespondData[3] & 0xFF);
            break;
        case CameraConfig.CAMERA_CONFIG_ISO:
            result.mType = CameraConfig.kCameraconfigTypeString;
            // The masked byte goes to parseIso, whose bounds check turns any index of 28 or more
            // into "unknown".
            result.mCurrentValue = parseIso(paddingRespondData[3] & 0xFF);
            break;
        case CameraConfig.CAMERA_CONFIG_FOCUS_METHOD:
            result.mType = CameraConfig.kCameraconfigTypeString;
            result.mCurrentValue = parseFocusMethod(paddingRespondData[3] & 0xFF);
            break;
        // Other config codes are only logged; the caller gets the CameraConfig with fields left as
        // the constructor set them.
        default:
            Log.e(TAG, "config parsing not implement yet!!! ");
        }
        return result;
    }
}
