/*
 * Builds and probes file locations under an app root folder, saves images and bitmaps there or in
 * the public DCIM directory, reports storage capacity as text, and launches share choosers for
 * files. Where the root lives is shared static state: setStorageFolder sets APP_ROOT_FOLDER and
 * mDefaultPath, and ensureFolder, buildAbsolutePath and getStorageRoot read them, so it must run
 * before those calls for a non-default location. With mDefaultPath true the root is a child of
 * external storage; with it false APP_ROOT_FOLDER is used as the whole path. Capacity figures flow
 * from StatFs block counts through getSize into KB, MB or GB strings.
 */
package com.nordevik.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.localgallery.ThumbnailItem;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FileUtils {

    /**
     * The capacity getters return this when storage is not mounted. It shares the value -1 with
     * ERR_NONE, which means success for saveImageToStorage.
     */
    public static final int CALCULATE_CAPACITY_ERROR = -1;
    /**
     * Divisor for each unit step in byte2KB, kb2MB and mb2GB.
     */
    public static final int CAPACITY_CHANGE_RATE = 1024;
    public static final int ERR_NONE = -1;
    public static final int ERR_UNKONWN = 0;
    public static final int ERR_MOUNT_FAIL = 1;
    public static final int ERR_READONLY = 2;
    public static final int ERR_IO_ERROR = 3;
    public static final int ERR_NO_SPACE = 4;
    public static final int ERR_NOT_FOUND = 5;
    public static final String DEFAULT_APP_ROOT_FOLDER = "Zcamera";
    /**
     * Mutable root: a folder name under external storage when mDefaultPath is true, otherwise the
     * full path itself.
     */
    public static String APP_ROOT_FOLDER = DEFAULT_APP_ROOT_FOLDER;
    public static final String FIRMWARE_FOLDER = ".firmware";
    public static final String WEIBO_ACCOUNT_FOLDER = "Wb";
    public static final String CACHE_FILE_PADDING = ".cache";
    public static final String FILE_MIME_JPG = "image/jpg";
    public static final String FILE_MIME_MP4 = "video/mp4";
    public static final String FILE_MIME_MSVIDEO = "video/x-msvideo";
    /**
     * False until setStorageFolder sets it, so by default APP_ROOT_FOLDER is used as a path on its
     * own.
     */
    public static boolean mDefaultPath;
    private static final boolean DEBUG = false;

    private static final String TAG = "FileUtils";

    /**
     * The URL-based helpers pass this, so the folder part of a URL is dropped and files land
     * directly in the root.
     */
    public static final boolean USE_SHORT_PATH = true;

    public static String folderNameFromUrl(URL url) {
        String urlString = url.getPath();
        return folderNameFromUrl(urlString);
    }

    public static String folderNameFromUrl(String urlString) {
        int lastSlash = urlString.lastIndexOf('/');
        int secondLastSlash = urlString.lastIndexOf('/', lastSlash - 1);
        // Returns the text between the last two slashes: "/DCIM/100ABC/IMG_1.JPG" gives "100ABC".
        // With one slash the result is empty; with none, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return urlString.substring(secondLastSlash + 1, lastSlash);
    }

    public static String fileNameFromUrl(URL url) {
        String urlString = url.getPath();
        return fileNameFromUrl(urlString);
    }

    public static String fileNameFromUrl(String urlString) {
        int lastSlash = urlString.lastIndexOf('/');
        // Returns everything after the last slash, or the whole string when there is none:
        // "/DCIM/100ABC/IMG_1.JPG" gives "IMG_1.JPG".
        return urlString.substring(lastSlash + 1);
    }

    public static boolean checkFileExists(URL url) {
        String folderName = folderNameFromUrl(url);
        String fileName = fileNameFromUrl(url);
        // The short path means the folder name computed above is not used. absPath is null when
        // storage is not mounted, so that case reports false.
        String absPath = buildAbsolutePath(folderName, fileName, USE_SHORT_PATH);
        boolean exists = false;
        if (absPath != null) {
            File f = new File(absPath);
            exists = f.exists();
        }
        return exists;
    }

    public static boolean checkFileExists(String path) {
        boolean exists = false;
        if (path != null) {
            File f = new File(path);
            exists = f.exists();
        }
        return exists;
    }

    public static File ensureFolder(final String folderName, final boolean useShortPath, Activity activity) {
        // Returns null whatever happens. The folder is created only inside onPermissionGranted,
        // through the two-argument overload, and that result is discarded; denial or a rationale
        // request creates nothing.
        Dexter.withActivity(activity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.d(TAG, "onPermissionGranted");
                        ensureFolder(folderName, useShortPath);
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {}

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {}
                }).check();

        Log.d(TAG, "normal flow");
        return null;
    }

    public static File ensureFolder(String folderName, boolean useShortPath) {
        Log.d(TAG, "ensureFolder " + folderName);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File folder = null;
            if (mDefaultPath) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                folder = new File(sdCardDir, APP_ROOT_FOLDER);
            } else {
                folder = new File(APP_ROOT_FOLDER);
            }

            if (!folder.exists()) {
                // mkdir makes one level only, so the parent of the root must already exist; the
                // second exists check catches a failed mkdir.
                folder.mkdir();
            }
            if (!folder.exists()) {
                Log.d(TAG, "no ensureFolde created");
                return null;
            }
            // With a short path folderName is ignored and the root itself is returned.
            if (!useShortPath) {
                folder = new File(folder, folderName);
                if (!folder.exists()) {
                    folder.mkdir();
                }
                if (!folder.exists()) {
                    Log.d(TAG, "no ensureFolde created short");
                    return null;
                }
            }
            return folder;
        }
        return null;
    }

    public static String buildAbsolutePath(String folderName, String fileName, boolean useShortPath) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String parentDir = Environment.getExternalStorageDirectory().getPath();
            StringBuilder sb = new StringBuilder();
            // With mDefaultPath true and root "Zcamera", a short path gives
            // "<external>/Zcamera/IMG_1.JPG", and a long path inserts the folder name before the
            // file. With mDefaultPath false, parentDir is not used.
            if (useShortPath) {
                if (mDefaultPath) {
                    sb.append(parentDir);
                    sb.append("/");
                    sb.append(APP_ROOT_FOLDER);
                    sb.append("/");
                    sb.append(fileName);
                } else {
                    sb.append(APP_ROOT_FOLDER);
                    sb.append("/");
                    sb.append(fileName);
                }
                return sb.toString();
            }
            if (mDefaultPath) {
                sb.append(parentDir);
                sb.append("/");
                sb.append(APP_ROOT_FOLDER);
                sb.append("/");
                sb.append(folderName);
                sb.append("/");
                sb.append(fileName);
            } else {
                sb.append(APP_ROOT_FOLDER);
                sb.append("/");
                sb.append(folderName);
                sb.append("/");
                sb.append(fileName);
            }
            return sb.toString();
        }
        // Null when external storage is not mounted; checkFileExists(URL) treats that as absent.
        return null;
    }

    public static boolean storageWritable(File dir) {
        boolean b = false;
        try {
            // Probes by writing and then deleting a small file. The result is true only when open,
            // write and close all succeed, and the delete result is not checked.
            File f = new File(dir, ".writable");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            String s = "test!";
            bos.write(s.getBytes(), 0, s.length());
            bos.close();
            f.delete();
            b = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    public static boolean isRawFile(URL url) {
        return isRawFile(url.getPath());
    }

    public static boolean isValidJpeg(URL url) {
        // Only rules out raw suffixes and the thumb marker; the extension is not checked for JPEG.
        return !isRawFile(url.getPath()) && !isThumb(url);
    }

    public static boolean isThumb(URL url) {
        // Matches on the full URL text, query included, while isRawFile(URL) looks at the path
        // only.
        return isThumb(url.toString());
    }

    public static boolean isThumb(String str) {
        return str.contains("thumb=1");
    }

    public static boolean isRawFile(String path) {
        // Case-sensitive, so ".cr2" or ".nef" is not treated as raw.
        return path.endsWith(".CR2") || path.endsWith(".NEF");
    }

    public static String saveBitmap(Bitmap bitmap, String filename) {
        String path = null;
        FileOutputStream out = null;
        if (bitmap != null) {
            // The path is set before writing, so a non-null return only means bitmap was non-null,
            // not that the file was written. An existing file of that name is deleted first.
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + filename;
            try {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return path;
    }

    public static int saveImageToStorage(URL imageUrl, byte[] imageData, int len) {
        String folderName = folderNameFromUrl(imageUrl);
        String fileName = fileNameFromUrl(imageUrl);

        // The folder is created or found first, then probed for writability, then written, and
        // each failure stops with its own code.
        File folder = ensureFolder(folderName, USE_SHORT_PATH);
        if (folder == null) {
            return ERR_MOUNT_FAIL;
        }
        if (!storageWritable(folder)) {
            return ERR_READONLY;
        }
        File file = new File(folder, fileName);
        file.exists();
        // Success leaves result at ERR_NONE. Other outcomes are ERR_MOUNT_FAIL,
        // ERR_READONLY, ERR_NOT_FOUND or ERR_IO_ERROR.
        int result = ERR_NONE;
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            // Writes the first len bytes of imageData; a len past the array end throws and ends as
            // ERR_IO_ERROR.
            bos.write(imageData, 0, len);
            bos.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            result = ERR_NOT_FOUND;
        } catch (Exception e) {
            e.printStackTrace();
            result = ERR_IO_ERROR;
        }
        return result;
    }

    public static File renameFileByTimeStamp(File file) {
        String newName;
        File parentDir = file.getParentFile();
        String name = file.getName();
        // Holds only hours, minutes and seconds, so the same name renamed twice within one second
        // yields the same target.
        String timeStamp = new SimpleDateFormat("_HHmmss", Locale.getDefault()).format(new Date());
        String nameArray[] = name.split("\\.");
        // At 14:05:09, "IMG_1.JPG" becomes "IMG_1_140509.JPG". With three parts, as in "a.b.c",
        // the third is dropped to give "a_140509.b". Any other part count keeps the name
        // unchanged.
        if (nameArray.length == 3 || nameArray.length == 2) {
            newName = nameArray[0] + timeStamp + "." + nameArray[1];
        } else {
            Log.e(TAG, "rename file failed, never!!!");
            newName = name;
        }
        File newFile = new File(parentDir, newName);
        // The renameTo result is ignored, so the returned File names the target even if the rename
        // did not happen.
        file.renameTo(newFile);
        return newFile;
    }

    /**
     * loadBitmapFromDiskFile passes this as both the width and the height when it picks the sample
     * size.
     */
    private static final int JPEG_MAX_SIZE = 1024;

    public static Bitmap loadBitmapFromDiskFile(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // Full colour with alpha at 4 bytes per pixel, unlike the RGB_565 decode in
        // DisplayUtils.decodeBitmapForImg.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;
        options.inSampleSize = Utils.computeSampleSizeFromFile(path, JPEG_MAX_SIZE, JPEG_MAX_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // decodeFile returns null for a missing or undecodable file; the chosen sample size is
        // logged and the null is passed on.
        if (bitmap == null) {
            Log.d(TAG, "Decode fail, opt.inSampleSize:" + options.inSampleSize);
        }
        return bitmap;
    }

    public static boolean isFileExist(String aPath) {
        if (aPath == null || aPath.equals("")) {
            return false;
        }
        // Unmounted external storage makes this false for any path, including one outside external
        // storage.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        return new File(aPath).exists();
    }

    public static boolean deleteFile(String aPath) {
        boolean result = false;
        if (aPath == null || aPath.equals("")) {
            return result;
        }
        File aFile = new File(aPath);
        // Directories and missing paths are left alone and report false.
        if (aFile.isFile()) {
            result = aFile.delete();
        }
        return result;
    }

    public static boolean sdcardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getDefaultPath() {
        return getSdcardPath() + File.separator + DEFAULT_APP_ROOT_FOLDER;
    }

    public static File getStorageRoot() {
        File folder = null;
        if (mDefaultPath) {
            // Under the default flag this uses DEFAULT_APP_ROOT_FOLDER rather than
            // APP_ROOT_FOLDER, which ensureFolder and buildAbsolutePath use, so they agree only
            // while the root name is the default.
            folder = new File(getSdcardPath() + File.separator + DEFAULT_APP_ROOT_FOLDER);
        } else {
            folder = new File(APP_ROOT_FOLDER);
        }
        return folder;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalCapacityLong() {
        // CALCULATE_CAPACITY_ERROR means storage was not mounted.
        // getTotalCapacityStr checks for it.
        long totalCapacity = CALCULATE_CAPACITY_ERROR;
        if (sdcardMounted()) {
            long blockSize = getBlockSize();
            long blockCounts = getTotalBlocks();

            // Multiplied as longs: 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000
            // bytes, which would not fit an int.
            totalCapacity = blockSize * blockCounts;
        }
        return totalCapacity;
    }

    @SuppressWarnings("deprecation")
    private static long getTotalBlocks() {
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs statf = new StatFs(path);
        // Below API 18 the int-returning StatFs getters are used, since the long ones are
        // unavailable there.
        if (Build.VERSION.SDK_INT < 18) {
            return statf.getBlockCount();
        } else {
            return statf.getBlockCountLong();
        }
    }

    public static String getFileMime(String path) {
        // Uppercasing with Locale.US keeps the match independent of the device locale. ".MOV" is
        // reported as MP4, and any unknown suffix as JPEG.
        if (path.toUpperCase(Locale.US).endsWith(".JPG")) {
            return FILE_MIME_JPG;
        } else if (path.toUpperCase(Locale.US).endsWith(".MOV")) {
            return FILE_MIME_MP4;
        } else if (path.toUpperCase(Locale.US).endsWith(".MP4")) {
            return FILE_MIME_MP4;
        } else if (path.toUpperCase(Locale.US).endsWith(".AVI")) {
            return FILE_MIME_MSVIDEO;
        } else {//by default
            return FILE_MIME_JPG;
        }
    }

    public static String getTotalCapacityStr() {
        String totalCapacityStr = null;
        long totalCapacityLong = getTotalCapacityLong();
        // Returns null rather than a string when storage is not mounted.
        if (totalCapacityLong != CALCULATE_CAPACITY_ERROR) {
            totalCapacityStr = getSize(totalCapacityLong);
        }
        return totalCapacityStr;
    }

    @SuppressWarnings("deprecation")
    private static long getAvailableCapacityLong() {
        long capacity = CALCULATE_CAPACITY_ERROR;
        if (sdcardMounted()) {
            long blockSize = getBlockSize();
            long blockCounts = getAvailableBlocks();
            capacity = blockSize * blockCounts;
        }
        return capacity;
    }

    @SuppressWarnings("deprecation")
    private static long getBlockSize() {
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs statf = new StatFs(path);
        if (Build.VERSION.SDK_INT < 18) {
            return statf.getBlockSize();
        } else {
            return statf.getBlockSizeLong();
        }
    }

    @SuppressWarnings("deprecation")
    private static long getAvailableBlocks() {
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs statf = new StatFs(path);
        if (Build.VERSION.SDK_INT < 18) {
            return statf.getAvailableBlocks();
        } else {
            return statf.getAvailableBlocksLong();
        }
    }

    public static String getAvailableCapacityStr() {
        String availableCapacityStr = null;
        long availableCapacityLong = getAvailableCapacityLong();
        if (availableCapacityLong != CALCULATE_CAPACITY_ERROR) {
            availableCapacityStr = getSize(availableCapacityLong);
        }
        return availableCapacityStr;
    }

    public static String getDefaultStoragePath() {
        File sdCardDir = Environment.getExternalStorageDirectory();
        File folder = new File(sdCardDir, DEFAULT_APP_ROOT_FOLDER);
        return folder.getPath();
    }

    public static String getWbStoragePath() {
        // Always under the default root on external storage, whatever setStorageFolder set.
        return getDefaultStoragePath() + File.separator + WEIBO_ACCOUNT_FOLDER;
    }

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static boolean createable(String path) {
        if (path == null || path.equals("")) {
            return false;
        } else {
            // Tries twice to create and remove a "test" subfolder and returns true on the first
            // mkdir that works; if "test" already exists, mkdir fails both times and the result is
            // false.
            for (int i = 0; i < 2; i++) {
                if (new File(path + File.separator + "test").mkdir()) {
                    new File(path + File.separator + "test").delete();
                    return true;
                }
            }
            return false;
        }
    }

    public static void setStorageFolder(String foldername, boolean defaultFolder) {
        // Affects every later call to ensureFolder, buildAbsolutePath, getStorageRoot and
        // checkFileExists(URL).
        mDefaultPath = defaultFolder;
        APP_ROOT_FOLDER = foldername;
    }

    public static double kb2MB(double kb) {
        return kb / CAPACITY_CHANGE_RATE;
    }

    public static double mb2GB(double mb) {
        return mb / CAPACITY_CHANGE_RATE;
    }

    public static double byte2KB(long b) {
        // b and CAPACITY_CHANGE_RATE are integers, so the division drops the fraction before
        // widening: 1536 bytes gives 1.0, not 1.5.
        return b / CAPACITY_CHANGE_RATE;
    }

    public static String getSize(long byteSize) {
        final long kb = 1024;

        // Each step divides by 1024 and stops once the value is below 1024 units: 5,000,000 bytes
        // gives 4882 KB, which is at least 1024, then 4.767578125 MB, returned as "4.77MB".
        double currentSize = byte2KB(byteSize);
        if (currentSize / kb < 1) {
            return getDecimal(currentSize, 2) + "KB";
        }
        currentSize = kb2MB(currentSize);
        if (currentSize / kb < 1) {
            return getDecimal(currentSize, 2) + "MB";
        }
        currentSize = mb2GB(currentSize);
        return getDecimal(currentSize, 2) + "GB";
    }

    public static double getDecimal(double oldValue, int decimalPlaces) {
        // new BigDecimal(double) keeps the exact binary value, and HALF_UP rounds that:
        // 4.767578125 becomes 4.77.
        BigDecimal bd = new BigDecimal(oldValue);
        return bd.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static void shareImage(Context context, String title, String subject, String text, Uri path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, path);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK lets the chooser start from a non-Activity context.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActiveUtils.startActivity(context, Intent.createChooser(share, title));
    }

    public static void share(Context context, String title, String subject, String text, String path) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        if (path != null && !path.equals("")) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                String mimeType;
                if (getFileMime(path).equals(FILE_MIME_MP4)) {
                    mimeType = "video/*";
                } else {
                    mimeType = "image/*";
                }
                share.setType(mimeType);
                Uri fileUri = Uri.fromFile(file);
                share.putExtra(Intent.EXTRA_STREAM, fileUri);
            }
        } else {
            share.setType("text/plain");
        }
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActiveUtils.startActivity(context, Intent.createChooser(share, title));
    }

    public static void shareMutiple(Context context, List<ThumbnailItem> selectedDataList, String subject, String text, String instragramText, String title) {
        // A null or empty list launches nothing.
        if (selectedDataList == null || selectedDataList.size() == 0) {
            return;
        }
        Intent share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        int imageCount = 0;
        int videoCount = 0;
        for (int i = 0; i < selectedDataList.size(); i++) {
            ThumbnailItem item = selectedDataList.get(i);
            if (getFileMime(item.path).equals(FILE_MIME_MP4)) {
                videoCount += 1;
            } else {
                imageCount += 1;
            }
            // Every item is attached whatever its type; the counts only pick the intent type
            // below.
            imageUris.add(Uri.fromFile(new File(item.path)));
        }
        if (videoCount == 0 && imageCount != 0) {
            share.setType("image/*");
        } else if (videoCount != 0 && imageCount == 0) {
            share.setType("video/*");
        } else {
            share.setType("*/*");
        }
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        // instragramText travels as EXTRA_TITLE, separate from the subject and body text.
        share.putExtra(Intent.EXTRA_TITLE, instragramText);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActiveUtils.startActivity(context, Intent.createChooser(share, title));
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        // The factors are independent per axis, so the aspect ratio is not kept: 400x300 to
        // 200x200 scales by 0.5 and about 0.667.
        m.postScale(((float) newWidth) / width, ((float) newHeight) / height);
        // With filtering on, the scaled pixels are smoothed.
        Bitmap ret = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        // The input is recycled, so the caller must not use it after this call.
        bitmap.recycle();
        return ret;
    }

}
