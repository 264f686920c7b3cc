/*
 * Classifies a file name by its upper-cased extension into one type value, fixed at construction,
 * and maps names to MIME types for viewing and for sharing. The type constants are separate bits,
 * so callers can OR them into a mask, as HttpSource does.
 */
package com.nordevik.eserials.gallery;

import java.util.Locale;

public class MediaItem {
    /**
     * Distinct bit values; UNKNOWN is 0 and so matches no mask bit.
     */
    public final static int MEDIA_TYPE_UNKNOWN  = 0x000;
    public final static int MEDIA_TYPE_IMAGE    = 0x001;
    public final static int MEDIA_TYPE_VIDEO    = 0x002;
    public final static int MEDIA_TYPE_RAW      = 0x004;

    private String mFileName;
    private String mFolder;
    private int mType;

    /**
     * Upper-casing with Locale.US makes matching case-insensitive and the same on every device
     * locale; "clip.mov" becomes ".MOV" and is typed as video.
     */
    public MediaItem(String folder, String fname) {
        mFileName = fname;
        mFolder = folder;
        String upper_fn = fname.toUpperCase(Locale.US);
        if(upper_fn.endsWith(".JPG"))
            mType = MEDIA_TYPE_IMAGE;
        else if(upper_fn.endsWith(".MP4") || upper_fn.endsWith(".MOV")
                || upper_fn.endsWith(".AVI") || upper_fn.endsWith(".TS"))
            mType = MEDIA_TYPE_VIDEO;
        else if(upper_fn.endsWith(".NEF") || upper_fn.endsWith(".CR2")
                || upper_fn.endsWith(".DNG") || upper_fn.endsWith(".ARW")
                || upper_fn.endsWith(".SRW") || upper_fn.endsWith(".PEF")
                || upper_fn.endsWith(".CR") || upper_fn.endsWith(".NEF"))
            mType = MEDIA_TYPE_RAW;
        else
            mType = MEDIA_TYPE_UNKNOWN;
    }

    public String getFolderName() {
        return mFolder;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getHighResFileName() {
        return mFileName;
    }

    public int getType() {
        return mType;
    }

    /**
     * MOV is reported as video/mp4, and any other name, raw files included, falls back to
     * image/jpg.
     */
    public String getMime() {

        if (mFileName.toUpperCase(Locale.US).endsWith(".JPG")) {
            return "image/jpg";
        }
        else if (mFileName.toUpperCase(Locale.US).endsWith(".MOV")) {
            return "video/mp4";
        }
        else if (mFileName.toUpperCase(Locale.US).endsWith(".MP4")) {
            return "video/mp4";
        }
        else if (mFileName.toUpperCase(Locale.US).endsWith(".AVI")) {
            return "video/x-msvideo";
        }
        else if (mFileName.toUpperCase(Locale.US).endsWith(".TS")) {
            return "video/mp2t";
        }
        else {
            return "image/jpg";
        }

    }

    /**
     * Folder and file name must both match; the type is not compared.
     */
    @Override
    public boolean equals(Object item) {
        MediaItem mi = (MediaItem) item;
        return mFolder.equals(mi.mFolder) && mFileName.equals(mi.mFileName);
    }

    public static String getShareMime(String fileName) {
        if (fileName.toUpperCase(Locale.US).endsWith(".JPG")) {
            return "image/*";
        }
        else if (fileName.toUpperCase(Locale.US).endsWith(".MOV")) {
            return "video/*";
        }
        else if (fileName.toUpperCase(Locale.US).endsWith(".MP4")
                || fileName.toUpperCase(Locale.US).endsWith(".AVI")
                || fileName.toUpperCase(Locale.US).endsWith(".TS")) {
            return "video/*";
        }
        else {
            return "image/*";
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "item: %s/%s type:%d",
                mFolder, mFileName, mType);
    }
}
