/*
 * Holds process-wide static item lists, one per category, each created empty on first access and
 * then shared by every caller; getMediaList picks one by category code.
 */
package com.nordevik.eserials.gallery;

import com.nordevik.eserials.controller.CameraMediaItem;

import java.util.ArrayList;

public class MediaList {
    /**
     * Category codes are 0, 1, 2 and 4; they differ from MediaItem's type bits, where image is 1.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    public static final int TYPE_FILES = 2;
    public static final int TYPE_RAW = 4;

    private static ArrayList<CameraMediaItem> mVideoList = null;
    private static ArrayList<CameraMediaItem> mImageList = null;
    private static ArrayList<CameraMediaItem> mFileList = null;
    private static ArrayList<CameraMediaItem> mRawList = null;

    public static ArrayList<CameraMediaItem> getVideoList() {
        if(mVideoList == null)
            mVideoList = new ArrayList<CameraMediaItem>();
        return mVideoList;
    }

    public static ArrayList<CameraMediaItem> getImageList() {
        if(mImageList == null)
            mImageList = new ArrayList<CameraMediaItem>();
        return mImageList;
    }

    public static ArrayList<CameraMediaItem> getFileList() {
        if(mFileList == null)
            mFileList = new ArrayList<CameraMediaItem>();
        return mFileList;
    }

    public static ArrayList<CameraMediaItem> getRawList() {
        if(mRawList == null)
            mRawList = new ArrayList<CameraMediaItem>();
        return mRawList;
    }

    /**
     * Maps a category code to its shared list, creating it if needed; any other code returns null.
     */
    public static ArrayList<CameraMediaItem> getMediaList(int media_type) {
        switch(media_type) {
            case TYPE_IMAGE:
                return getImageList();
            case TYPE_VIDEO:
                return getVideoList();
            case TYPE_FILES:
                return getFileList();
            case TYPE_RAW:
                return getRawList();
        }
        return null;
    }

}
