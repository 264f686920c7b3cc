/*
 * Holds app-wide state in a lazily created singleton: media items queued for download, the
 * in-progress and finished download lists, a filtered list of downloaded images for viewing, and a
 * camera config to show. A Typeface is also cached in a static field. Several getters hand a value
 * over once and then clear it, so a second call returns null until something is set again. The
 * download queue is filtered against the downloading list when it is set. The viewing list is
 * built from the downloaded list by prepareLocalImageListByPos.
 */
package com.nordevik.eserials;

import android.graphics.Typeface;
import android.util.Log;

import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.eserials.gallery.DownloadItem;

import java.util.ArrayList;
import java.util.HashMap;

public class MainStatus {
	private static final String TAG = "MainStatus";
	private static MainStatus shareInstance = null;
	private static Typeface mTypefaceForSupportFragment = null;

    private ArrayList<CameraMediaItem> mToBeDownloadList;
    private ArrayList<DownloadItem> mDownloadingList;
    private ArrayList<DownloadItem> mDownloadedList;
    private ArrayList<DownloadItem> mLocalImageViewingList;
    private int mLocalImageListCurrentPos;
    private CameraConfig mConfigToBeShow;

	private MainStatus() {

    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static MainStatus getSharedMainStatus() {
		if (shareInstance == null) {
			shareInstance = new MainStatus();
		}

		return shareInstance;
	}
    
    public CameraConfig getmConfigToBeShow() {
    	CameraConfig result = mConfigToBeShow;
    	// The stored config is consumed once and then reset
    	mConfigToBeShow = null;
    	return result;
    }

    public void setmConfigToBeShow(CameraConfig mConfigToBeShow) {
    	this.mConfigToBeShow = mConfigToBeShow;
    }

    /**
     * Removes from the given list every item whose key matches an item already downloading, then
     * keeps that same list, changed in place, as the pending queue. A null argument leaves the
     * previous queue as it was.
     */
    public void setMediaItemToBeDownload(ArrayList<CameraMediaItem> mediaItemlist) {
        if (mediaItemlist == null) {
            return;
        }
        // Keys of the in-progress items are gathered into a map, so each check below is a hash
        // lookup rather than a scan.
        HashMap<String, Boolean> downloadInfoMap = new HashMap<String, Boolean>();
        if (mDownloadingList != null) {
            for (int i = 0; i < mDownloadingList.size(); i++) {
                CameraMediaItem item = mDownloadingList.get(i).mMediaItem;
                downloadInfoMap.put(item.getKey(), true);
            }
        }
        // Iterates from the end so that a removal does not shift indices still to be visited.
        for (int i = mediaItemlist.size() - 1; i >= 0; i--) {
            if (downloadInfoMap.containsKey(mediaItemlist.get(i).getKey())) {
                CameraMediaItem tempItem = mediaItemlist.remove(i);
                Log.d(TAG, "ignore: " + tempItem.getKey());
            }
        }
        mToBeDownloadList = mediaItemlist;
    }
	
	/**
	 * Hands the queue over once: the field is cleared, so a second call returns null.
	 */
	public ArrayList<CameraMediaItem> getMediaItemToBeDownload(){
        ArrayList<CameraMediaItem> tempList = mToBeDownloadList;
        mToBeDownloadList = null;
		return tempList;
	}

    /**
     * Created empty on first access, so this getter never returns null.
     */
    public ArrayList<DownloadItem> getDownloadingList() {
        if (mDownloadingList == null) {
            mDownloadingList = new ArrayList<DownloadItem>();
        }
        return mDownloadingList;
    }

    public ArrayList<DownloadItem> getDownloadedList() {
        if (mDownloadedList == null) {
            mDownloadedList = new ArrayList<DownloadItem>();
        }
        return mDownloadedList;
    }

    /**
     * @param dIndex index in the downloaded list, or -1 to clear the viewing list
     */
    public void prepareLocalImageListByPos(int dIndex) {
        // Builds the list of downloaded images (not videos, with mDownCode 0) and converts dIndex
        // from a position in the downloaded list to a position in this filtered list. Example:
        // downloaded = [video, image, image] with dIndex 2 gives a two-item list and position 1.
        // If dIndex points at an entry that is filtered out, the stored position stays at dIndex.
        mLocalImageListCurrentPos = dIndex;
        if (mLocalImageListCurrentPos == -1) {
            mLocalImageViewingList = null;
            return;
        }
        mLocalImageViewingList = new ArrayList<DownloadItem>();
        for (int i = 0; i < mDownloadedList.size(); i++) {
            DownloadItem downItem = mDownloadedList.get(i);
            if (!downItem.mMediaItem.isVideo && downItem.mDownCode == 0) {

                mLocalImageViewingList.add(downItem);

                if (dIndex == i) {
                    mLocalImageListCurrentPos = mLocalImageViewingList.size() - 1;
                }
            }
        }
        return;
    }

    public ArrayList<DownloadItem> getLocalImageList() {
        return mLocalImageViewingList;
    }

    public int getLocalImageListPos() {
        return mLocalImageListCurrentPos;
    }

    /**
     * Removes every downloaded entry whose media item equals the given one, scanning backward so
     * that duplicates are all removed. It does nothing for null input or when the list was never
     * created.
     */
    public void removeDownloadedItem(DownloadItem item) {
        if (item != null && mDownloadedList != null) {
            for (int i = mDownloadedList.size() - 1; i >= 0; i--) {
                if (mDownloadedList.get(i).mMediaItem.equals(item.mMediaItem)) {
                    mDownloadedList.remove(i);
                }
            }
        }
    }

	public static Typeface getCachedTypeface() {
		return mTypefaceForSupportFragment;
	}

	public static void setCachedTypeface(Typeface typeface) {
		mTypefaceForSupportFragment = typeface;
    }
    
    private void insertMediaItemToBeDownload(ArrayList<CameraMediaItem> mediaItemList) {

        for (int i = 0; i < mediaItemList.size(); i++) {
            CameraMediaItem item = mToBeDownloadList.get(i);
            boolean rmFlag = false;
            for (int j = 0; j < mDownloadingList.size(); j++) {
                if (item.equals(mDownloadingList.get(j).mMediaItem)) {
                    rmFlag = true;
                }
            }
            for (int j = 0; j < mDownloadedList.size(); j++) {
                if (item.equals(mDownloadedList.get(j).mMediaItem)) {
                    rmFlag = true;
                }
            }
            if (rmFlag) {
                mediaItemList.remove(i);
            }
        }

        mToBeDownloadList = mediaItemList;
    }

    public void insertItemToDownloadedList(DownloadItem item){
        // Called for its side effect of creating the list if needed, so the add below has a list
        // to work on.
        getDownloadedList();
        mDownloadedList.add(item);
    }

}
