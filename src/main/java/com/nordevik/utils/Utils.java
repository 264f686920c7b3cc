/*
 * Static helpers used across the app, holding no state but the two label maps filled once by the
 * static block. The input checks are regex matches that treat null as invalid. Camera config keys
 * and values are looked up lower-cased in the label maps and fall back to the raw string, so
 * unknown keys still display. The other helpers build storage paths under a folder chosen by API
 * level, pick a power-of-two decode sample size from a bounds-only decode, and turn ARGB pixels
 * into luma values for a 256-bin histogram.
 */
package com.nordevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.nordevik.eserials.R;
import com.nordevik.httplib.HttpError;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: input checks, display formatting of camera values,
 * storage folders, bitmap sampling and the luma histogram.
 */
public class Utils {
    private static final String TAG = "Util";

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** Camera config keys and their labels. A key not listed is shown as it is. */
    private static final Map<String, Integer> KEY_LABELS = new HashMap<>();
    /** Camera config values and their labels, such as "Auto" or "Sunny". */
    private static final Map<String, Integer> VALUE_LABELS = new HashMap<>();

    static {
        // Keys are stored lower-case, and the lookups lower-case their input with Locale.US to
        // match, so "ISO" and "iso" share a label.
        KEY_LABELS.put("brightness", R.string.eagle_config_k_brightness);
        KEY_LABELS.put("contrast", R.string.eagle_config_k_contrast);
        KEY_LABELS.put("saturation", R.string.eagle_config_k_saturation);
        KEY_LABELS.put("sharpness", R.string.eagle_config_k_sharpness);
        KEY_LABELS.put("ev", R.string.eagle_config_k_ev);
        KEY_LABELS.put("mwb", R.string.eagle_config_k_wb);
        KEY_LABELS.put("wb", R.string.eagle_config_k_white_balance);
        KEY_LABELS.put("tint", R.string.eagle_config_k_tint);
        KEY_LABELS.put("iso", R.string.eagle_config_k_iso);
        KEY_LABELS.put("iris", R.string.eagle_config_k_iris);
        KEY_LABELS.put("flicker", R.string.eagle_config_k_flicker);
        KEY_LABELS.put("meter_mode", R.string.eagle_config_k_metering);
        KEY_LABELS.put("af_mode", R.string.eagle_config_k_af_mode);
        KEY_LABELS.put("movfmt", R.string.eagle_config_k_mov_format);
        KEY_LABELS.put("photosize", R.string.eagle_config_k_photo_size);
        KEY_LABELS.put("shutter_spd", R.string.eagle_config_k_shutter_speed);
        KEY_LABELS.put("shutter_angle", R.string.eagle_config_k_shutter_angle);
        KEY_LABELS.put("record_mode", R.string.eagle_config_k_record_mode);
        KEY_LABELS.put("lut", R.string.eagle_config_k_lut);
        KEY_LABELS.put("rotation", R.string.eagle_config_k_rotation);
        KEY_LABELS.put("hdmi_osd", R.string.eagle_config_k_hdmi_osd);
        KEY_LABELS.put("hdmi_fmt", R.string.eagle_config_k_hdmi_fmt);
        KEY_LABELS.put("lcd_backlight", R.string.eagle_config_k_back_light_control_slide);

        // "auto" and "manual" map to white-balance labels, which getStringForMode also uses for
        // other modes.
        VALUE_LABELS.put("on", R.string.setting_switch_on);
        VALUE_LABELS.put("off", R.string.setting_switch_off);
        VALUE_LABELS.put("auto", R.string.eagle_v_wb_auto);
        VALUE_LABELS.put("manual", R.string.eagle_v_wb_manual);
        VALUE_LABELS.put("sunny", R.string.eagle_v_wb_sunny);
        VALUE_LABELS.put("cloudy", R.string.eagle_v_wb_cloudy);
        VALUE_LABELS.put("fluorescent", R.string.eagle_v_wb_fluorescent);
        VALUE_LABELS.put("incandescent", R.string.eagle_v_wb_incandescent);
        VALUE_LABELS.put("center", R.string.eagle_v_meter_center);
        VALUE_LABELS.put("average", R.string.eagle_v_meter_average);
        VALUE_LABELS.put("spot", R.string.eagle_v_meter_Spot);
    }

    public static boolean isChinese(Locale locale) {
        // Compares only the language code, so any "zh" locale counts whatever its country; null
        // gives false.
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /** A dotted IPv4 address, each part 0..255, such as "192.168.1.1". */
    public static boolean isIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /** One or more decimal digits. */
    public static boolean isNumber(String str) {
        // There is no length limit: a digit string too long for an int still passes.
        return str != null && str.matches("[0-9]+");
    }

    /** One or more ASCII letters or digits. */
    public static boolean isNumOrLetter(String str) {
        return str != null && str.matches("[0-9A-Za-z]+");
    }

    /** Printable ASCII only; the callers check the length themselves. */
    public static boolean isSSID(String ssid) {
        // Allows space (0x20) through tilde (0x7E); the + makes an empty string fail.
        return ssid != null && ssid.matches("[\\x20-\\x7E]+");
    }

    /** A WPA passphrase: 8 to 63 printable ASCII characters. */
    public static boolean isSSIDPassCode(String passCode) {
        // Both bounds are inclusive: 8 and 63 characters pass, 7 and 64 fail.
        return passCode != null && passCode.matches("[\\x20-\\x7E]{8,63}");
    }

    /** Reduces w:h by their greatest common divisor, so 1920x1080 gives {16, 9}. */
    public static int[] simpleFraction(int w, int h) {
        int a = Math.abs(w);
        int b = Math.abs(h);
        // Euclid's algorithm on absolute values. For 1920 and 1080 the remainders run 840, 240,
        // 120, 0, leaving a = 120.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        // The divisor is 0 only when both inputs are 0; the pair is then returned as given,
        // avoiding a division by zero.
        if (a == 0) {
            return new int[]{w, h};
        }
        // Signs are kept, since only the divisor was made positive: -4, 2 gives {-2, 1}.
        return new int[]{w / a, h / a};
    }

    /** "done/total" with each size in KB, MB or GB, such as "1.5MB/10.0MB". */
    public static String formatDownloadProgress(long done, long total) {
        return FileUtils.getSize(done) + "/" + FileUtils.getSize(total);
    }

    /**
     * Same precedence as the screens' own error toasts: an explicit message first, then the
     * HttpError message for a failed request, then 409 as camera occupied.
     */
    public static void ShowErrorToast(Context context, int what, int status, int contentId) {
        int resId;
        // A caller's message id wins, then a non-zero HttpError code, then HTTP 409, and otherwise
        // a generic failure message.
        if (contentId > 0) {
            resId = contentId;
        } else if (what != 0) {
            resId = HttpError.getMsgResId(what);
        } else if (status == HttpURLConnection.HTTP_CONFLICT) {
            resId = R.string.dialog_msg_camera_is_occupied;
        } else {
            resId = R.string.home_alert_msg_request_failed;
        }
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** The label of a camera config key, or the key itself when it has none. */
    public static String getStringForKey(Context context, String key) {
        // Lower-casing uses Locale.US so the current locale cannot change the letters; a null key
        // comes back as null.
        Integer resId = key == null ? null : KEY_LABELS.get(key.toLowerCase(Locale.US));
        return resId == null ? key : context.getString(resId);
    }

    /** The label of a camera value such as "Auto", "Sunny" or "On"; other values pass through. */
    public static String getLocaleStringForNetwork(Context context, String value) {
        Integer resId = value == null ? null : VALUE_LABELS.get(value.toLowerCase(Locale.US));
        return resId == null ? value : context.getString(resId);
    }

    /** A mode value ("Auto", "Manual", ...) shown the way the camera values are. */
    public static String getStringForMode(Context context, String mode) {
        return getLocaleStringForNetwork(context, mode);
    }

    /** "On" and "Off" in the app's words; any other value passes through. */
    public static String getOnOffString(Context context, String value) {
        // Case-insensitive, so "ON" and "on" both map; null matches neither and is returned.
        if ("On".equalsIgnoreCase(value)) {
            return context.getString(R.string.setting_switch_on);
        } else if ("Off".equalsIgnoreCase(value)) {
            return context.getString(R.string.setting_switch_off);
        }
        return value;
    }

    /** The colour of a stored R.string.color_* choice; an unknown id gives white. */
    public static int mappingColorStringToColorId(int colorStringResId) {
        switch (colorStringResId) {
            case R.string.color_red:
                return Color.RED;
            case R.string.color_green:
                return Color.GREEN;
            case R.string.color_blue:
                return Color.BLUE;
            case R.string.color_orange:
                // Opaque orange written as ARGB, since the platform Color class has no orange
                // constant.
                return 0xFFFF8800;
            case R.string.color_grey:
                return Color.GRAY;
            default:
                return Color.WHITE;
        }
    }

    /**
     * Folder of a kind of app file: above API 29 in the app's external files folder, below it in
     * ZCamera on external storage.
     */
    private static String getAppFolder(Context context, String name) {
        String path;
        // Above API 29 the path is inside the app's external files folder; at 29 and below it is a
        // fixed folder on shared external storage.
        if (Build.VERSION.SDK_INT > 29) {
            path = context.getExternalFilesDir(null).getAbsolutePath() + "//" + name;
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZCamera/" + name;
        }
        Log.i(TAG, name + " path " + path);
        return path;
    }

    public static String getLutFileDir(Context context) {
        return getAppFolder(context, "lut");
    }

    public static String getProfilePath(Context context) {
        return getAppFolder(context, "profile");
    }

    /** Names of the .cube files in the LUT folder, or null when there is none. */
    public static ArrayList<String> getLutFileList(Context context) {
        File[] files = new File(getLutFileDir(context)).listFiles();
        ArrayList<String> names = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                // Keeps regular files only, and the suffix check is case-sensitive, so "a.CUBE" is
                // left out.
                if (f.isFile() && f.getName().endsWith(".cube")) {
                    names.add(f.getName());
                }
            }
        }
        // Callers get null rather than an empty list when the folder is missing or unreadable or
        // holds no .cube files.
        return names.isEmpty() ? null : names;
    }

    /**
     * DCIM/Zcamera/yyyyMMdd_HHmmss, without extension. The path is returned even when the folder
     * could not be made; the user is told that the phone is out of space.
     */
    public static String getTimeBasedVideoFileName(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + File.separator + "Zcamera");
        // mkdirs runs only when the folder is missing. If it fails, a toast shows and the path is
        // still returned.
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(context, R.string.not_engough_storage_space_in_phone, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "cannot create folder " + dir);
        }
        // The name has one-second resolution, so two calls within the same second give the same
        // name.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return dir.getAbsolutePath() + File.separator + ts;
    }

    /** Free space of external storage in MB. */
    public static long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Bytes available to the app, divided by 1048576 and truncated: 1.9 MB reads as 1.
        return stat.getAvailableBytes() / (1024 * 1024);
    }

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    public static int computeSampleSizeFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels and fills only outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return computeSampleSize(options, reqWidth, reqHeight);
    }

    public static int computeSampleSizeFromMemory(byte[] data, int offset, int length, int reqWidth,
                                                  int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same bounds-only decode as computeSampleSizeFromFile, over a byte range of data.
        BitmapFactory.decodeByteArray(data, offset, length, options);
        return computeSampleSize(options, reqWidth, reqHeight);
    }

    /** The largest power of two that keeps both sides at or above the requested size. */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Doubles while a further halving still leaves both sides at the requested size or above.
        // For 4000x3000 and a request of 1000x700, 2 gives 2000x1500, 4 gives 1000x750, and 8
        // would give 500 wide, so the result is 4.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static void initYuvPointsRange(int[] histogram) {
        // Clears every bin; run it before calculateYuvPointsRange, which only adds to the counts.
        Arrays.fill(histogram, 0);
    }

    /** Luma (BT.601) of the first count ARGB pixels, 0..255. */
    public static void formatArgb2YuvY(int[] argb, int[] yOut, int count) {
        for (int i = 0; i < count; i++) {
            int c = argb[i];
            // The weights 77, 150 and 29 sum to 256, so >> 8 divides by 256 and keeps the result
            // in 0..255: white gives (256 * 255) >> 8 = 255. Alpha is ignored.
            yOut[i] = (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
        }
    }

    /** Adds the first count luma values to a 256-bin histogram. */
    public static void calculateYuvPointsRange(int[] y, int count, int[] histogram) {
        for (int i = 0; i < count; i++) {
            // Each y value is used as an index, so it must be 0..255, as formatArgb2YuvY produces,
            // and histogram needs 256 bins.
            histogram[y[i]]++;
        }
    }
}
