/*
 * Holds the live state of one media download, meaning its byte counts, progress, done flag, result
 * code and saved name, and turns it into display strings. Sizes are shown in whole mebibytes, or
 * with two decimals when under one. A static helper maps each result code to a localised message.
 * The class also serves as a Comparator that orders items by media file name, descending.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.util.Log;

import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraMediaItem;

import java.util.Comparator;

public class DownloadItem implements Comparator{
    /**
     * 1024 × 1024; every integer division by it truncates to whole MB.
     */
    private static final int MB_BYTE = 1048576;

    public static final int kDownCodeOK = 0;
    public static final int kDownCodeFailedOutOfSpace = 1;
    public static final int kDownCodeFailedNetwork = 2;
    public static final int kDownCodeFailedNotCompatible = 3;
    public static final int kDownCodeCancel = 4;
    public static final int kDownCodeDownloadItemError = 5;
    public static final int kDownCodeAccessStorage = 6;
    public static final int kDownCodeFileNotFound = 7;
    public static final int kDownCodePause = 8;
    public static final int kDownCodeUnknown = 99;


    public long mByteLength = 0;
    public CameraMediaItem mMediaItem;
    public long mByteLoaded = 0;
    public int mProgress = 0;
    public boolean mDone = false;
    public String mMsg = null;
    public int mDownCode;
    public String mSavedFileName;

    @Override
    public String toString() {
        return "DownloadItem{" +
                "mByteLength=" + mByteLength +
                ", mMediaItem=" + mMediaItem +
                ", mByteLoaded=" + mByteLoaded +
                ", mProgress=" + mProgress +
                ", mDone=" + mDone +
                ", mMsg='" + mMsg + '\'' +
                ", mDownCode=" + mDownCode +
                ", mSavedFileName='" + mSavedFileName + '\'' +
                '}';
    }

    /**
     * Returns null while the total is unknown; example: 3,670,016 of 10,485,760 bytes gives
     * "3MB/10MB".
     */
    public String getDownloadProgressText()
    {
        if( mByteLength <= 0)
            return null;
        int download = (int)(mByteLoaded / MB_BYTE);
        int total = (int)(mByteLength / MB_BYTE);
        return String.format("%dMB/%dMB",download, total);
    }

    /**
     * Under 1 MB shows two decimals, for example 524288 bytes gives "0.50MB", and larger sizes are
     * truncated, so 5.7 MB shows "5MB".
     */
    public String getLengthText()
    {
        Log.d("Leo","length text:"+mByteLength/MB_BYTE);
        if( mByteLength <= 0)
            return null;
        float mb = mByteLength / (float) MB_BYTE;
        if( mb < 1 )
            return String.format("%.2fMB",mb);
        else{
            return  String.format("%dMB",(int) mb) ;
        }
    }

    /**
     * Maps mDownCode to a message, passing sizes as truncated MB values to format strings; codes
     * with no case, such as file-not-found and unknown, fall through to the generic error text.
     */
    public static String getDownCodeMsg(Context context, DownloadItem item)
    {
        switch (item.mDownCode)
        {
            case DownloadItem.kDownCodeAccessStorage:
                return context.getString(R.string.down_unknown_error);
            case DownloadItem.kDownCodeCancel:
                // A cancel with nothing loaded gets the plain message; otherwise the loaded and
                // total MB are inserted.
                if( item.mByteLoaded == 0)
                    return context.getString(R.string.down_cancel);
                else
                    return String.format(context.getString(R.string.down_mb_cancel),
                            item.mByteLoaded/DownloadItem.MB_BYTE,
                            item.mByteLength/DownloadItem.MB_BYTE);
            case DownloadItem.kDownCodeDownloadItemError:
                return context.getString(R.string.down_unknown_error);
            case DownloadItem.kDownCodeFailedNetwork:
                return String.format(context.getString(R.string.down_network_error),
                        item.mByteLength/DownloadItem.MB_BYTE);
            case DownloadItem.kDownCodeFailedNotCompatible:
                return String.format(context.getString(R.string.down_not_compatiable_with_android),
                        item.mByteLength/DownloadItem.MB_BYTE);
            case DownloadItem.kDownCodeFailedOutOfSpace:
                return String.format(context.getString(R.string.down_mb_no_enough_space),
                        item.mByteLength/DownloadItem.MB_BYTE);
            case DownloadItem.kDownCodeOK:
                // The long quotient is compared with 1.0, so anything under 2 MB reports 1, and
                // for example 3.5 MB reports 3.
                if ((item.mByteLength/DownloadItem.MB_BYTE) <= 1.0) {
                    return String.format(context.getString(R.string.down_mb_save_down), 1);
                } else {
                    return String.format(context.getString(R.string.down_mb_save_down), item.mByteLength / DownloadItem.MB_BYTE);
                }
            case DownloadItem.kDownCodePause:
                return context.getString(R.string.down_pause);
            default:
        }

        return context.getString(R.string.down_unknown_error);
    }

    /**
     * Both arguments must be DownloadItems with a media item, or the casts and calls throw.
     * Comparing o2 to o1 sorts in reverse order, so "b.jpg" comes before "a.jpg".
     */
    @Override
    public int compare(Object o1, Object o2) {
        return ((DownloadItem)o2).mMediaItem.getFileName().compareTo(
                ((DownloadItem)o1).mMediaItem.getFileName());
    }
}
