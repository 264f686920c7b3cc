/*
 * Describes one camera file by folder and name, and derives its media type, MIME strings and
 * download path from the upper-cased extension. The two-argument constructor sorts the file by
 * extension into image, video, raw or unknown. The three-argument constructor uses the caller's
 * video flag and only chooses between image and video. isVideo is kept apart from the type and is
 * set only by the three-argument constructor or by checkIsVideo.
 */
package com.nordevik.eserials.controller;

import java.util.Locale;

public class CameraMediaItem {
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_RAW = 4;

    public String mFolder;
    public String mFileName;
    /**
     * One of the MEDIA_TYPE constants, fixed at construction; the no-argument constructor leaves
     * it at MEDIA_TYPE_UNKNOWN (0).
     */
    private int mType;
    public CameraMediaInfo mInfo;

    public boolean isVideo;
    /**
     * Leaves isVideo unchanged for names that are neither JPG nor one of the four video
     * extensions, such as ZRAW or DNG.
     */
    public void checkIsVideo() {

        String upperName = mFileName.toUpperCase(Locale.US);
        if (upperName.endsWith(".JPG")) {
            this.isVideo = false;
        } else  if (upperName.endsWith(".MP4")  || upperName.endsWith(".MOV") || upperName.endsWith(".AVI") || upperName.endsWith(".TS")) {
            this.isVideo = true;
         }
    }

    public CameraMediaItem() {

    }

    public CameraMediaItem(String dir, String fileName) {
        mFileName = fileName;
        mFolder = dir;
        // Upper-casing with Locale.US keeps the extension match independent of the device locale.
        String upperName = fileName.toUpperCase(Locale.US);
        if (upperName.endsWith(".JPG")) {
            mType = MEDIA_TYPE_IMAGE;
        } else  if (upperName.endsWith(".MP4")  || upperName.endsWith(".MOV") || upperName.endsWith(".AVI") || upperName.endsWith(".TS") || upperName.endsWith(".ZRAW")) {
            mType = MEDIA_TYPE_VIDEO;
        } else if(upperName.endsWith("DNG") || upperName.endsWith(".NEF") || upperName.endsWith(".CR2") || upperName.endsWith(".DNG")
                    || upperName.endsWith(".ARW") || upperName.endsWith(".SRW") || upperName.endsWith(".PEF") || upperName.endsWith(".CR")
                    || upperName.endsWith(".NEF")){
            mType = MEDIA_TYPE_RAW;
        } else{
            mType = MEDIA_TYPE_UNKNOWN;
        }
    }

    public CameraMediaItem(String dir, String fileName, boolean isVideo) {
        this.mFolder = dir;
        this.mFileName = fileName;
        this.isVideo = isVideo;
        if(isVideo) {
            mType = MEDIA_TYPE_VIDEO;
        } else {
            mType = MEDIA_TYPE_IMAGE;
        }
    }

    public int getType() {
        return mType;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFolderName() {
        return mFolder;
    }

    /**
     * Folder and name are joined without a separator, so 100Movie plus SEMC3038.JPG gives
     * 100MovieSEMC3038.JPG.
     */
    public String getKey() {
        return mFolder + mFileName;
    }

    /**
     * MOV is reported as video/mp4, and any unmatched name, raw files included, falls back to
     * image/jpg.
     */
    public String getMime() {
        String path = mFileName;
        if (path.toUpperCase(Locale.US).endsWith(".JPG")) {
            return "image/jpg";
        }
        if (path.toUpperCase(Locale.US).endsWith(".MOV")) {
            return "video/mp4";
        }
        if (path.toUpperCase(Locale.US).endsWith(".MP4")) {
            return "video/mp4";
        }
        if (path.toUpperCase(Locale.US).endsWith(".AVI")) {
            return "video/x-msvideo";
        }
        if (path.toUpperCase(Locale.US).endsWith(".TS")) {
            return "video/mp2t";
        }
        return "image/jpg";
    }

    /**
     * Equality uses only folder and file name; type, info and isVideo are ignored.
     */
    public boolean equals(Object obj) {
        CameraMediaItem cItem = (CameraMediaItem) obj;
        return   this.mFolder.equals(cItem.mFolder) &&
                this.mFileName.equals(cItem.mFileName);
    }

    /**
     * Wildcard types for sharing: only JPG, MOV and MP4 are told apart, and everything else is
     * treated as an image.
     */
    public static String getShareMime(String path) {
        if (path.toUpperCase(Locale.US).endsWith(".JPG")) {
            return "image/*";
        }
        if (path.toUpperCase(Locale.US).endsWith(".MOV")) {
            return "video/*";
        }
        if (path.toUpperCase(Locale.US).endsWith(".MP4")) {
            return "video/*";
        }
        return "image/*";
    }

    public static String getMimeForAndroidMediaScanner(String path) {
        if (path.toUpperCase(Locale.US).endsWith(".JPG")) {
            return "image/*";
        }
        if (path.toUpperCase(Locale.US).endsWith(".MOV")) {
            return "video/mp4";
        }
        if (path.toUpperCase(Locale.US).endsWith(".MP4")) {
            return "video/mp4";
        }
        if (path.toUpperCase(Locale.US).endsWith(".AVI")) {
            return "video/x-msvideo";
        }
        if (path.toUpperCase(Locale.US).endsWith(".TS")) {
            return "video/mp2t";
        }
        return "image/*";
    }

    public String toString() {
        return String.format(Locale.US, "item: %s/%s type:%d", this.mFolder, this.mFileName, this.mType);
    }

    public String getDownloadPath() {
        // /DCIM/100Movie/SEMC3038.JPG
        return "/DCIM/" + this.mFolder + "/" + this.mFileName;
    }

}
