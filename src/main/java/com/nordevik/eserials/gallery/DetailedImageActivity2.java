/*
 * onCreate chooses one item list and builds a full-screen ViewPager, whose ImagePagerAdapter makes
 * a DetailedImageFragment for each position. Each fragment gets a camera URL built from the slot,
 * folder and file name, plus either the saved local file name or the cached thumbnail, and a
 * delete listener bound to its item. onFileDeleted removes that item from the list, and for local
 * files from MainStatus as well, then either closes the viewer or makes the adapter rebuild every
 * page. mFromLocal decides which of the two lists every method reads.
 */
package com.nordevik.eserials.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.utils.FileUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The detail viewer: pages through images, one DetailedImageFragment each, starting at the
 * "position" extra.
 * <ul>
 * <li>Camera files (the gallery grid): the image or RAW list of MediaList, by the "mediaType"
 * extra ("image" or "raw"), read from the camera's "slot"; with that list empty, the one file of
 * the intent's data.</li>
 * <li>Downloaded files ("from" = "local", the download screen): MainStatus's local image list.</li>
 * </ul>
 * A file deleted from a page leaves the list; the viewer closes with the last one.
 */
public class DetailedImageActivity2 extends FragmentActivity {
    private static final String TAG = "DetailedImageActivity2";

    private boolean mFromLocal;
    private int mSlot;
    private ArrayList<CameraMediaItem> mCameraItems;
    private ArrayList<DownloadItem> mLocalItems;
    private PagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pages are always made by the adapter, so that each gets its file and delete listener.
        super.onCreate(null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // Any "from" value other than "local", including none, takes the camera branch.
        mFromLocal = "local".equals(intent.getStringExtra("from"));
        mSlot = intent.getIntExtra("slot", 0);
        if (mFromLocal) {
            mLocalItems = MainStatus.getSharedMainStatus().getLocalImageList();
            // A missing local list becomes an empty one, so getCount returns 0 instead of failing.
            if (mLocalItems == null) {
                mLocalItems = new ArrayList<DownloadItem>();
            }
        } else {
            // Any mediaType other than "raw" uses the image list.
            mCameraItems = "raw".equals(intent.getStringExtra("mediaType"))
                    ? MediaList.getRawList() : MediaList.getImageList();
            Uri data = intent.getData();
            // A one-item list is built from the data path's folder and file names only when the
            // chosen list is empty and the intent carries data. That list is a fresh one made
            // here.
            if (mCameraItems.isEmpty() && data != null) {
                mCameraItems = new ArrayList<CameraMediaItem>();
                mCameraItems.add(new CameraMediaItem(FileUtils.folderNameFromUrl(data.getPath()),
                        FileUtils.fileNameFromUrl(data.getPath())));
            }
        }
        Log.d(TAG, "from local:" + mFromLocal + " position:" + intent.getIntExtra("position", 0));

        ViewPager pager = new ViewPager(this);
        // The pager needs a view id so the fragment manager can attach the pages to this pager,
        // which is created in code.
        pager.setId(R.id.detailed_image_pager);
        pager.setBackgroundColor(Color.BLACK);
        setContentView(pager);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(mAdapter);
        // Jumps to the "position" extra without animation.
        pager.setCurrentItem(intent.getIntExtra("position", 0), false);
    }

    private void onFileDeleted(Object item) {
        if (mFromLocal) {
            // Removed by equality from the list the pages read. Local files are also dropped from
            // MainStatus's download records.
            mLocalItems.remove(item);
            MainStatus.getSharedMainStatus().removeDownloadedItem((DownloadItem) item);
        } else {
            mCameraItems.remove(item);
        }
        // Checked after removal: deleting the last remaining item closes the viewer, and otherwise
        // every page is rebuilt.
        if (mAdapter.getCount() == 0) {
            finish();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        ImagePagerAdapter(FragmentManager fm) {
            // Only the current page is resumed; the neighbouring pages the pager keeps are held at
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no page state, which matches onCreate passing null to super.
            return null;
        }

        @Override
        public int getCount() {
            return mFromLocal ? mLocalItems.size() : mCameraItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // item is final, so the delete listener removes exactly this object even after
            // positions shift.
            final Object item = mFromLocal ? mLocalItems.get(position) : mCameraItems.get(position);
            // A local entry wraps the camera item it was downloaded from, which supplies the
            // folder and file names for the URL.
            CameraMediaItem mediaItem = mFromLocal ? ((DownloadItem) item).mMediaItem : (CameraMediaItem) item;
            DetailedImageFragment fragment = new DetailedImageFragment();
            try {
                // The URL is built for both sources. A malformed one is only logged, and the
                // fragment is returned without it.
                fragment.setUrl(new URL(ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR,
                        mSlot, mediaItem.getFolderName(), mediaItem.getFileName(), false)));
            } catch (MalformedURLException e) {
                Log.e(TAG, "bad url for " + mediaItem, e);
            }
            if (mFromLocal) {
                fragment.setLocalFile(true);
                fragment.setLocalFileName(((DownloadItem) item).mSavedFileName);
            } else {
                // The thumbnail is looked up in BitmapCache by file name; a miss passes null.
                fragment.setThumbnailBitmap(BitmapCache.getBitmapCache(DetailedImageActivity2.this)
                        .getBitmapFromMemCache(mediaItem.getFileName()));
            }
            fragment.setOnFileDeletedListener(new DetailedImageFragment.OnFileDeletedListener() {
                @Override
                public void onFileDeleted() {
                    DetailedImageActivity2.this.onFileDeleted(item);
                }
            });
            return fragment;
        }

        /**
         * Pages are made anew after a delete, so each keeps showing its own file.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
