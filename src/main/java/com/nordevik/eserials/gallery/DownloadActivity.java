/*
 * Shows the camera downloads in two action-bar tabs, one for pending and running items and one for
 * finished files, and runs the pending downloads one at a time. Both lists belong to the shared
 * MainStatus, so they outlive this activity; onCreate wraps each media item the user selected in a
 * DownloadItem and appends it to the downloading list unless an equal entry is already there.
 * startNewResumeDownloadTask picks the next item with peekDownloadItem and runs a
 * MyResumeDownloadTask. That task's main-thread callbacks update the current row's progress
 * widgets, record the result through finishOneFileDownload and start the next item.
 * mDownloadTaskRunning and mTaskPause decide whether a new task may start and whether back shows
 * the pause dialog.
 */
package com.nordevik.eserials.gallery;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaInfo;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.nordevik.eserials.gallery.CacheMediaInfo.MediaInfoListener;
import com.nordevik.eserials.gallery.custom.SlideGuideView;
import com.nordevik.eserials.gallery.custom.SlideMenu;
import com.nordevik.eserials.gallery.custom.SlideMenuCreator;
import com.nordevik.eserials.gallery.custom.SlideMenuItem;
import com.nordevik.eserials.gallery.custom.SlideMenuListView;
import com.nordevik.eserials.gallery.custom.SlideMenuListView.OnMenuItemClickListener;
import com.nordevik.eserials.gallery.custom.SlideMenuListView.OnSwipeListener;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;
import com.iv.ant.AntAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadActivity extends Activity implements TabListener,
        OnNavigationListener {
    // keyword
    public static final String CAMERA_FILE_URI = "cameraFileUri";
    public static final String DOWNLOAD_LIST = "downloadList";

    private static final String TAG = "DownloadActivity";
    // tab tag
    private static final String TAB_TAG_DOWN = "DOWN";
    private static final String TAB_TAG_FINISH = "FINISH";
    /**
     * Static, so it is shared by every instance of this activity. onCreate resets it to
     * TAB_TAG_DOWN before setupUI reads it, and refreshNoDownloadTaskInfo uses it to pick which
     * list's size to check.
     */
    private static String mLastTab; // down or finish
    private static final boolean USE_SERIAL_EXECUTOR = false;

    /**
     * The task most recently started by startNewResumeDownloadTask, which replaces it with each
     * new task; null until the first download starts.
     */
    private MyResumeDownloadTask mResumeTask;
    private CameraController mCameraController;
    /**
     * Set when a task starts and cleared in its onPostExecute or onCancelled. While it is true,
     * startNewResumeDownloadTask does nothing and a back press opens the pause dialog.
     */
    private boolean mDownloadTaskRunning;
    private Context mContext;
    /**
     * Row widgets of the item being downloaded, saved by getView so onProgressUpdate can write to
     * them without rebuilding the list. They are nulled while the finished tab is shown, which
     * stops progress writes to rows that belong to that tab.
     */
    private ProgressBar mCurrentProgressBar;
    private TextView mCurrentProgressTv;
    private TextView mNoDownloadTaskTv;

    private ActionBar mActionBar;
    private DownloadAdapter mAdapter;
    private LayoutInflater mInflater;
    private Handler mHandler = new Handler();
    private WindowManager mWindowManager;
    private SlideMenuListView mList;
    private Dialog mOperationGuideDialog;
    private EagleSharedReference mReference;

    /**
     * The item handed to the running task. Rows are matched to it by download path, not by
     * identity, and it is null when the queue has nothing left.
     */
    private DownloadItem mCurrentDownloadItem;
    /**
     * Both lists are references to MainStatus storage, so changes made here are visible to the
     * next instance of this activity.
     */
    private ArrayList<DownloadItem> mDownloadingList;
    private ArrayList<DownloadItem> mDownloadedList;

    // new download media item
    private ArrayList<CameraMediaItem> mToBeDownloadList;

    private HttpSource mHttpSource;
    private BitmapCache mThumbnailCache;
    private Bitmap mVideoIcon;

    private boolean mTaskPause;// set when the user pauses the download
    private boolean mActivityPause;

    /**
     * Posted by showSlideGuide with a delay instead of running at once.
     */
    private Runnable mDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            displaySlideGuide();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        AntAgent.onPause(this);

        mActivityPause = true;
        // The running task is not cancelled here. The flag is cleared and onResume restores it
        // from the task's status, and back presses in between skip the pause dialog.
        mDownloadTaskRunning = false;

        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AntAgent.onResume(this);

        mActivityPause = false;
        mTaskPause = false;

        // Rebuilds the rows so changes made to the shared lists while the activity was hidden show
        // up.
        mAdapter.notifyDataSetChanged();

        // if It was stopped by home key. Start resume download task again.
        mDownloadTaskRunning = mResumeTask != null
                && mResumeTask.getStatus() == AsyncTask.Status.RUNNING;
        // mTaskPause was cleared just above, so an item left in the paused state is picked up
        // again here, unless the running flag restored on the previous line blocks the start.
        startNewResumeDownloadTask();
        refreshNoDownloadTaskInfo();

        AppActiveUtils.onActivityResume(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mWindowManager = getWindowManager();
        mReference = EagleSharedReference.getSharedReference(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        mCameraController = CameraController.getSharedCameraController();
        mVideoIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_video);

        MainStatus mainStatus = MainStatus.getSharedMainStatus();
        mDownloadingList = mainStatus.getDownloadingList();
        mDownloadedList = mainStatus.getDownloadedList();
        mToBeDownloadList = mainStatus.getMediaItemToBeDownload();// user select
        // download
        mDownloadTaskRunning = false;

        // HttpSource loads thumbnails into the ThumbnailView of each row and shares the app-wide
        // BitmapCache set on the next lines.
        mHttpSource = new HttpSource(0);
        BitmapCache thumbCache = BitmapCache.getBitmapCache(this);
        mThumbnailCache = thumbCache;
        mHttpSource.setBitmapCache(mThumbnailCache);

        // Save the new download item to mDownloadingList
        if (mToBeDownloadList != null) {
            for (int i = 0; i < mToBeDownloadList.size(); i++) {
                CameraMediaItem mediaItem = mToBeDownloadList.get(i);
                // This must run before wrapping, because startDetailImageActivity later branches
                // on the item's isVideo field.
                mediaItem.checkIsVideo();// important
                DownloadItem downloadItem = new DownloadItem();
                downloadItem.mMediaItem = mediaItem;
                // Duplicate detection relies on DownloadItem's equals, so selecting the same item
                // again does not queue it twice.
                if (!mDownloadingList.contains(downloadItem)) {
                    mDownloadingList.add(downloadItem);
                }
            }
        }
        // Forcing the download tab here makes setupUI build the adapter over mDownloadingList and
        // select the first tab.
        mLastTab = TAB_TAG_DOWN;// when first enter activity.start download
        // list

        mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs before any row is inflated, because getView assigns Typeface.DEFAULT to its text
        // views and so picks up the replaced font.
        setDefaultFont();
        setupUI();
        // The screen orientation comes from a stored preference value and is passed straight to
        // setRequestedOrientation.
        setRequestedOrientation(EagleSharedReference.getSharedReference(this)
                .getAppSharePreferenceInt(
                        EagleSharedReference.REF_KEY_ORIENTATION));
    }

    /**
     * Builds the adapter over the list that matches mLastTab and installs the finished-tab swipe
     * menu whichever tab is chosen. onTabSelected swaps in the matching list and menu whenever a
     * tab is selected. The empty-list message stays hidden until refreshNoDownloadTaskInfo sets it
     * at the end.
     */
    private void setupUI() {

        setContentView(R.layout.activity_download);
        this.mList = (SlideMenuListView) this
                .findViewById(R.id.downloadListView);

        if (mLastTab.equalsIgnoreCase(TAB_TAG_DOWN)) {
            mAdapter = new DownloadAdapter(mDownloadingList, true);
        } else {
            mAdapter = new DownloadAdapter(mDownloadedList, false);
        }
        mList.setAdapter(mAdapter);
        setUpDownloadedSwipeMenu();
        mNoDownloadTaskTv = (TextView) findViewById(R.id.tvDownloadTaskInfo);
        mNoDownloadTaskTv.setVisibility(View.INVISIBLE);
        mActionBar = getActionBar();
        Tab tab = mActionBar
                .newTab()
                .setText(R.string.gallery_tag_title_download)
                .setTabListener(DownloadActivity.this);
        // onTabSelected compares this tag string to decide which list to show.
        tab.setTag(TAB_TAG_DOWN);
        mActionBar.addTab(tab);

        if (mLastTab.equalsIgnoreCase(TAB_TAG_DOWN)) {
            mActionBar.selectTab(tab);
        }
        tab = mActionBar
                .newTab()
                .setText(R.string.gallery_tag_title_done)
                .setTabListener(DownloadActivity.this);

        tab.setTag(TAB_TAG_FINISH);
        mActionBar.addTab(tab);
        if (mLastTab.equalsIgnoreCase(TAB_TAG_FINISH)) {
            mActionBar.selectTab(tab);
        }
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        refreshNoDownloadTaskInfo();
    }

    /**
     * Finished-tab menu. The order of addMenuItem calls fixes the index passed to the click
     * listener: 0 opens the file and 1 asks to delete it.
     */
    private void setUpDownloadedSwipeMenu() {
        SlideMenuCreator creator = new SlideMenuCreator() {

            @Override
            public void create(SlideMenu menu) {
                SlideMenuItem item1 = new SlideMenuItem(getApplicationContext());
                item1.setBackgroundResId(R.color.WhiteWithAlpha3);
                // 90 dp is converted to pixels so the button width scales with screen density.
                item1.setWidth(DisplayUtils.dp2px(90, mContext));
                item1.setTitle(R.string.gallery_edit_mode_open);
                item1.setTitleSize(15);
                item1.setTitleColor(Color.WHITE);
                menu.addMenuItem(item1);

                SlideMenuItem item2 = new SlideMenuItem(getApplicationContext());
                item2.setBackgroundResId(R.color.OrangeRed);
                item2.setWidth(DisplayUtils.dp2px(90, mContext));
                item2.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(item2);
            }
        };
        // set creator
        mList.setMenuCreator(creator);
        mList.setOnMenuItemClickListener(new OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(final int position, SlideMenu menu,
                                        int index) {

                switch (index) {
                    case 0:
                        // Opening is posted 200 ms later instead of running inside the menu click
                        // callback.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startDetailImageActivity(position);
                            }
                        }, 200);
                        break;
                    case 1:
                        Object o = mAdapter.getItem(position);
                        if (o instanceof DownloadItem) {
                            DownloadItem item = (DownloadItem) o;
                            String file = item.mMediaItem.mFileName;
                            // The path passed to the delete task is built from the saved file name
                            // with an empty folder argument.
                            String fullLocalPath = FileUtils.buildAbsolutePath(
                                    "", item.mSavedFileName, true);

                            showDeleteDialog(file, fullLocalPath, item);
                        } else {
                            // Reached only when the adapter returns something that is not a
                            // DownloadItem; nothing is deleted.
                            Toast.makeText(mContext,
                                    R.string.gallery_delete_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                }
            }
        });
        mList.setOnSwipeListener(new OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {

            }

            @Override
            public void onSwipeEnd(int position) {

            }
        });
        mList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row taps open a file only on the finished tab; on the downloading tab they do
                // nothing.
                if (!mAdapter.isDownloadingList()) {
                    startDetailImageActivity(position);
                }

            }
        });
    }

    /**
     * Downloading-tab menu. getView disables swiping for pending rows and for the current
     * download, so in practice this menu is reached on rows that already ended, such as failed,
     * cancelled or paused items. Index 0 resets the item and index 1 removes it.
     */
    private void setUpDownloadingSwipeMenu() {
        SlideMenuCreator creator = new SlideMenuCreator() {

            @Override
            public void create(SlideMenu menu) {

                SlideMenuItem item1 = new SlideMenuItem(getApplicationContext());
                item1.setBackgroundResId(R.color.WhiteWithAlpha3);
                item1.setWidth(DisplayUtils.dp2px(90, mContext));
                item1.setTitle(R.string.gallery_edit_mode_reset);
                item1.setTitleSize(15);
                item1.setTitleColor(Color.WHITE);
                menu.addMenuItem(item1);
                SlideMenuItem item2 = new SlideMenuItem(getApplicationContext());
                item2.setBackgroundResId(R.color.OrangeRed);
                item2.setWidth(DisplayUtils.dp2px(90, mContext));
                item2.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(item2);
            }
        };
        // set creator
        mList.setMenuCreator(creator);
        mList.setOnMenuItemClickListener(new OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SlideMenu menu, int index) {
                switch (index) {
                    case 0:
                        if (mAdapter.isDownloadingList()) {
                            DownloadItem item = (DownloadItem) mAdapter
                                    .getItem(position);
                            // Passing done=false with code 0 resets the entry's result; whether it
                            // is picked next depends on peekDownloadItem's test.
                            // startNewResumeDownloadTask returns without starting anything if a
                            // task is already running.
                            updateDownloadingItem(item.mMediaItem
                                            .getDownloadPath(), item.mSavedFileName,
                                    false, 0);
                            mAdapter.notifyDataSetChanged();
                            startNewResumeDownloadTask();
                        }
                        break;
                    case 1:
                        if (mAdapter.isDownloadingList()) {
                            // An in-range position only drops the entry from the shared list; an
                            // out-of-range position cancels the running task instead.
                            if (position >= 0
                                    && position < mDownloadingList.size()) {
                                mDownloadingList.remove(position);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                mResumeTask.cancel(true);
                            }
                        }
                        break;
                }
            }
        });
        mList.setOnSwipeListener(new OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {

            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });
        mList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!mAdapter.isDownloadingList()) {
                    startDetailImageActivity(position);
                }
            }
        });
    }

    /**
     * Confirming deletes the file off the main thread through DeleteLocalFileTask, and that task
     * removes the item from the finished list only if the delete succeeds. Cancelling just
     * dismisses the dialog.
     */
    private void showDeleteDialog(final String file, final String path,
                                  final DownloadItem item) {

        new CustomDialogBuilder(mContext, R.style.AlertDialogCustom)
                .setMessage(String.format(getString(R.string.dialog_msg_delete_downloaded_file_gallery), file))
                .setPositiveButton(getString(R.string.dialog_confirm_delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                DeleteLocalFileTask deleteTask = new DeleteLocalFileTask(
                                        item);
                                deleteTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, path);
                            }

                        })
                .setNegativeButton(getString(R.string.dialog_confirm_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .show();

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // List navigation is never used because the action bar is in tab mode; returning false
        // leaves the event unhandled.
        return false;
    }

    /**
     * Points the single adapter at the chosen list, installs that tab's swipe menu and records the
     * tab in mLastTab. The one-time slide guide is scheduled only on the finished tab and only
     * while no download is running.
     */
    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_DOWN)) {
            // Process download list
            mAdapter.setDataSource(mDownloadingList, true);
            setUpDownloadingSwipeMenu();
            mLastTab = TAB_TAG_DOWN;
        } else if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_FINISH)) {
            // Process download finish list
            mAdapter.setDataSource(mDownloadedList, false);
            setUpDownloadedSwipeMenu();
            mLastTab = TAB_TAG_FINISH;
            if (!mAdapter.isDownloadingList() && !mDownloadTaskRunning) {
                showSlideGuide();
            }
        }
        refreshNoDownloadTaskInfo();
    }

    private void showSlideGuide() {
        // Removing the pending callback first means several tab switches within 300 ms schedule a
        // single guide display.
        mHandler.removeCallbacks(mDisplayRunnable);
        mHandler.postDelayed(mDisplayRunnable, 300);
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {

    }

    /**
     * Shows a full-screen overlay that points at one visible row to demonstrate the swipe menu.
     * The preference flag is written only when the dialog is dismissed, so the guide keeps
     * appearing on later finished-tab selections until the user dismisses it once. It returns
     * early with no dialog when the list has no visible rows.
     */
    private void displaySlideGuide() {
        if (mReference
                .getAppSharePreferenceBool(
                        EagleSharedReference.REF_KEY_GALLERY_GUIDE_OPERATION_GUIDE_OPENED)) {
            return;
        }
        mList.closeMenuView();
        FrameLayout guideView = (FrameLayout) mInflater.inflate(
                R.layout.guide_slide_menu, null);

        TextView skipTv = (TextView) guideView.findViewById(R.id.skipTv);
        SlideGuideView slideGuide = (SlideGuideView) guideView
                .findViewById(R.id.slideGuideView);

        // If the id lookup fails, the direct children of the guide's root layout are searched for
        // a SlideGuideView, and the last one found is used.
        if (slideGuide == null) {
            int childCount = guideView.getChildCount();
            View child = null;
            for (int i = 0; i < childCount; i++) {
                child = guideView.getChildAt(i);
                if (child instanceof SlideGuideView) {
                    slideGuide = (SlideGuideView) child;
                }
            }
        }

        mList.setSlideGuideView(slideGuide);

        // getChildCount counts only the rows currently laid out on screen, not the adapter's full
        // size.
        int childCount = mList.getChildCount();

        // For example, 5 visible rows give 2.5, rounded up to 3; since 4 > 3, row index 2, the
        // middle one, is used. With 3 rows the value is 2; 2 > 2 is false, so the last row (index
        // 2) is used. With 1 row, index 0 is used.
        double middleIndex = childCount * 1f / 2;
        int middleItem = (int) Math.ceil(middleIndex);// round up

        if (childCount == 0) {
            return;
        }
        int showInSlideSandGuideView = 0;
        View view = null;
        if (childCount - 1 > middleItem) {
            showInSlideSandGuideView = middleItem - 1;// subscript of array from
            // zero,so minus 1
            view = mList.getChildAt(showInSlideSandGuideView);
        } else {
            showInSlideSandGuideView = childCount - 1;
            view = mList.getChildAt(showInSlideSandGuideView);
        }

        if (view == null) {
            return;
        }
        // The row's on-screen rectangle tells the guide view where to draw its hint.
        Rect slideMenuRect = new Rect();
        view.getGlobalVisibleRect(slideMenuRect);

        WindowManager.LayoutParams guideWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        guideView.setLayoutParams(guideWindowParams);
        guideView.setFocusable(true);

        mOperationGuideDialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
        mOperationGuideDialog.setCanceledOnTouchOutside(false);
        mOperationGuideDialog.setContentView(guideView);

        // The dialog is shown before the guide receives its rectangle and row position on the next
        // lines.
        mOperationGuideDialog.show();
        slideGuide.setSlideRect(slideMenuRect);
        slideGuide.setPosition(showInSlideSandGuideView);
        skipTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing here also runs the dismiss listener below, which stores the flag that
                // stops the guide from showing again.
                mOperationGuideDialog.dismiss();
                mList.closeMenuView();

            }
        });

        mOperationGuideDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // save preference
                        mReference
                                .setAppSharePreference(
                                        EagleSharedReference.REF_KEY_GALLERY_GUIDE_OPERATION_GUIDE_OPENED,
                                        true);
                        mList.closeMenuView();
                    }
                });
    }

    /**
     * One adapter serves both tabs: setDataSource swaps the backing list and the isDownloadingList
     * flag, and that flag selects which widgets each row shows and which rows can be swiped.
     */
    public class DownloadAdapter extends BaseAdapter {
        ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
        boolean isDownloadingList;

        public DownloadAdapter(ArrayList<DownloadItem> list,
                               boolean isDownloadingList) {
            this.list = list;
            this.isDownloadingList = isDownloadingList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public boolean isDownloadingList() {
            return isDownloadingList;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; ids are not stable when entries are removed.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup vg) {
            View row = null;
            final DownloadItem item = list.get(position);
            boolean isCurrentDownloadItem = isCurrentDownloadItem(item);

            // A fresh row is inflated on every call and the recycled view is ignored, so each
            // rebuild re-captures the current row's progress widgets below.
            row = mInflater.inflate(R.layout.download_item, null, false);
            TextView fileName = (TextView) row
                    .findViewById(R.id.downloadTvTitle);
            TextView detailInfo = (TextView) row
                    .findViewById(R.id.downloadTvSubTitle);
            fileName.setTypeface(Typeface.DEFAULT);
            detailInfo.setTypeface(Typeface.DEFAULT);
            ImageView cancel = (ImageView) row.findViewById(R.id.downloadCancelIv);
            ThumbnailView iv = (ThumbnailView) row
                    .findViewById(R.id.downloadThumbnailImg);
            ProgressBar pb = (ProgressBar) row
                    .findViewById(R.id.downloadProgressBar);
            // add view

            if (iv == null) {
                mHttpSource.addNewLoadingView(iv, item.mMediaItem);
            }
            fileName.setText(item.mMediaItem.getFileName());
            // The cancel icon appears only on the downloading tab for items still pending or in
            // progress. Its tag holds the row position, which mCancelIvClickListener reads back.
            if (isDownloadingList && !item.mDone && item.mDownCode == DownloadItem.kDownCodeOK) {
                cancel.setVisibility(View.VISIBLE);
                cancel.setTag(Integer.valueOf(position));
                cancel.setOnClickListener(mCancelIvClickListener);
            } else {
                cancel.setVisibility(View.INVISIBLE);
            }

            // disable the swipe menu for pending and current download items
            if ((isDownloadingList && item.mDownCode == DownloadItem.kDownCodeOK)
                    || (isDownloadingList && isCurrentDownloadItem)) {
                // Positions are added to or removed from the list's disabled set on each bind, so
                // a row's swipe state follows its item's current status.
                mList.addDisableSwipePosition(position);
            } else {
                mList.removeDisableSwipePosition(position);
            }

            if (isDownloadingList) {
                pb.setProgress(item.mProgress);
                pb.setTag(Integer.valueOf(position));
                // Caching these lets onProgressUpdate move the bar between list rebuilds.
                if (isCurrentDownloadItem) {
                    mCurrentProgressBar = pb;
                    mCurrentProgressTv = detailInfo;
                }
                // Ended items that are not OK show their result message: paused items use the
                // normal text color and every other code uses red.
                if (!isCurrentDownloadItem && item.mDone
                        && item.mDownCode != DownloadItem.kDownCodeOK) {
                    detailInfo.setText(DownloadItem.getDownCodeMsg(
                            DownloadActivity.this, item));
                    if (item.mDownCode == DownloadItem.kDownCodePause) {
                        detailInfo.setTextColor(getResources().getColor(
                                R.color.text_color_selector));
                    } else {
                        detailInfo.setTextColor(getResources().getColor(
                                R.color.RedHomeCircle));
                    }
                }
            } else {
                // Finished rows show a full bar. The cached widgets are cleared so progress
                // updates do not write into rows on this tab.
                pb.setProgress(100);
                mCurrentProgressBar = null;
                mCurrentProgressTv = null;
                detailInfo.setText(DownloadItem.getDownCodeMsg(
                        DownloadActivity.this, item));
            }
            // add new video info
            if (item.mMediaItem.getType() == CameraMediaItem.MEDIA_TYPE_VIDEO) {
                // Video details come from the CacheMediaInfo cache. If they are not ready, the row
                // shows none and an async load is started, and its callback rebuilds the list once
                // the details arrive.
                if (item.mMediaItem.mInfo == null) {
                    CameraMediaInfo info = CacheMediaInfo
                            .getCameraMediaInfo(item.mMediaItem);
                    item.mMediaItem.mInfo = info;
                }
                if (item.mMediaItem.mInfo != null) {
                    CameraMediaInfo info = item.mMediaItem.mInfo;
                    iv.setVideoSizeAndLength(info.resolutionText(),
                            info.durationText());
                } else {
                    iv.setVideoSizeAndLength(null, null);
                    CacheMediaInfo.loadCameraMediaInfoMap(item.mMediaItem,
                            new MediaInfoListener() {

                                @Override
                                public void OnLoad() {
                                    notifyDataSetChanged();
                                }
                            });
                }
            } else {
                iv.setVideoSizeAndLength(null, null);
                iv.setVideoIndicator(null);
            }
            mHttpSource.loadBitmapToView(item.mMediaItem, iv, true);

            return row;
        }

        /**
         * Compares download paths case-insensitively; returns false for every row while no
         * download is current.
         */
        private boolean isCurrentDownloadItem(DownloadItem item) {
            boolean result = false;
            if (mCurrentDownloadItem != null) {
                if (mCurrentDownloadItem.mMediaItem.getDownloadPath()
                        .equalsIgnoreCase(item.mMediaItem.getDownloadPath())) {
                    result = true;
                }
            }
            return result;
        }

        private View.OnClickListener mCancelIvClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position comes from the tag that getView set when it last bound the row.
                int position = (Integer) v.getTag();
                if (mAdapter.isDownloadingList()) {
                    if (position >= 0 && position < mDownloadingList.size()) {
                        // Removing the current download also cancels its task, and onCancelled
                        // then moves the queue to the next item.
                        if (isCurrentDownloadItem(mDownloadingList.remove(position))) {
                            mResumeTask.cancel(true);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Once the list is empty, the running flag is cleared and the task is cancelled.
                if (mDownloadingList.size() == 0) {
                    mDownloadTaskRunning = false;
                    mResumeTask.cancel(true);
                }
            }
        };

        /**
         * The finished list is sorted in place, so the order of the shared MainStatus list changes
         * too; new DownloadItem() is passed as the Comparator that defines that order.
         */
        public void setDataSource(ArrayList<DownloadItem> list,
                                  boolean isDownloadingList) {
            this.list = list;
            if (!isDownloadingList) {
                Collections.sort(list, new DownloadItem());
            }
            this.notifyDataSetChanged();
            this.isDownloadingList = isDownloadingList;
            if (!this.isDownloadingList) {
                mCurrentProgressBar = null;
                mCurrentProgressTv = null;
            }
        }
    }

    /**
     * Writes the task's result code onto the matching downloading entry by path. Only code 0 moves
     * the entry to the finished list, and only if removeDownloadingItem's done-and-OK test also
     * passes. Other codes leave the entry in the downloading list, where getView shows the code's
     * message.
     */
    private void finishOneFileDownload(int downCode, String fileName) {
        if (mCurrentDownloadItem == null) {
            return;
        }
        updateDownloadingItem(mCurrentDownloadItem.mMediaItem
                        .getDownloadPath(), fileName, true, downCode);
        if (downCode == 0) {
            if (mDownloadingList.size() == 0) { // impossible
                Log.e(TAG, "never!!! @finishOneFileDownload");
            } else {
                DownloadItem item = removeDownloadingItem(mCurrentDownloadItem.mMediaItem
                        .getDownloadPath()); // update downloading list
                if (item != null) {
                    updateDownloadedListItem(item); // update downloaded list
                }
            }
        }
        mAdapter.notifyDataSetChanged();

        refreshNoDownloadTaskInfo();
    }

    /**
     * Removes and returns the first entry with a matching path, compared case-insensitively, that
     * is done with kDownCodeOK. It returns null for a null or empty path or when no entry
     * qualifies.
     */
    private DownloadItem removeDownloadingItem(String filePath) {
        DownloadItem result = null;
        if (filePath != null && filePath.length() > 0) {
            for (int i = 0; i < mDownloadingList.size(); i++) {
                DownloadItem item = mDownloadingList.get(i);
                if (item.mMediaItem.getDownloadPath()
                        .equalsIgnoreCase(filePath)) {
                    if (item.mDone && item.mDownCode == DownloadItem.kDownCodeOK) {
                        result = mDownloadingList.remove(i);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Updates only the first entry whose path matches, case-insensitively. The remove and
     * re-insert at the same index leaves the list order unchanged, and a null or empty path
     * changes nothing.
     */
    private void updateDownloadingItem(String filePath, String filename,
                                       boolean done, int downCode) {
        if (filePath == null || filePath.length() <= 0) {
            return;
        }
        for (int i = 0; i < mDownloadingList.size(); i++) {
            DownloadItem item = mDownloadingList.get(i);
            if (item.mMediaItem.getDownloadPath().equalsIgnoreCase(filePath)) {
                mDownloadingList.remove(i);
                item.mDone = done;
                item.mDownCode = downCode;
                // The saved file name is recorded only on success, so a failed or paused attempt
                // keeps the name from an earlier success.
                if (downCode == 0) {
                    item.mSavedFileName = filename;
                }
                mDownloadingList.add(i, item);
                break;
            }
        }
    }

    /**
     * Removes a matching earlier entry for the same path, compared case-sensitively unlike the
     * downloading list, then appends the item, so a re-downloaded file appears once at the end.
     */
    private void updateDownloadedListItem(DownloadItem item) {
        if (mDownloadedList.size() == 0) {
            mDownloadedList.add(item);
            return;
        }
        for (int i = 0; i < mDownloadedList.size(); i++) {
            if (mDownloadedList.get(i).mMediaItem.getDownloadPath()
                    .equals(item.mMediaItem.getDownloadPath())) {
                mDownloadedList.remove(i);
            }
        }
        mDownloadedList.add(item);
    }

    /**
     * Does nothing while the user has paused or while a task runs. Otherwise it takes the next
     * item from peekDownloadItem; null means the queue is done, and it also clears
     * mCurrentDownloadItem, so no row counts as current.
     */
    private void startNewResumeDownloadTask() {
        if (mTaskPause) {
            return;
        }
        if (mDownloadTaskRunning) {
            return;
        }
        DownloadItem nextItem = peekDownloadItem();
        mCurrentDownloadItem = nextItem;
        if (nextItem == null) { // task complete
            mDownloadTaskRunning = false;
        } else {
            // Each download gets a new task because an AsyncTask instance can run only once; the
            // thread pool lets it run alongside other AsyncTasks in the app.
            mResumeTask = new MyResumeDownloadTask(this);
            mResumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextItem);
            // Resetting progress matters because onProgressUpdate drops values that are not above
            // mProgress. Without the reset, a paused item resumed at 60 would ignore every update
            // below 60.
            mCurrentDownloadItem.mProgress = 0;
            mDownloadTaskRunning = true;
        }
    }

    /**
     * Hooks the download task's main-thread callbacks into this activity's lists and widgets; the
     * download work itself is in ResumeDownloadTask.
     */
    private class MyResumeDownloadTask extends ResumeDownloadTask {

        public MyResumeDownloadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Exactly five values are expected. As used here, index 0 is the percent, index 3 the
            // bytes loaded and index 4 the total length.
            if (values.length != 5) {
                Log.e(TAG, "onProgressUpdate never!!");
            } else {
                if (mCurrentDownloadItem == null) {
                    return;
                }
                long progress = values[0];
                // Progress only moves forward. For example, with mProgress at 40, a repeated 40 is
                // ignored and 55 is stored.
                if (mCurrentDownloadItem.mProgress >= progress) {
                    return;
                }
                mCurrentDownloadItem.mProgress = (int) progress;
                // At 100 only mProgress is stored; the row is redrawn when finishOneFileDownload
                // calls notifyDataSetChanged.
                if (mCurrentDownloadItem.mProgress != 100) {
                    mCurrentDownloadItem.mProgress = (int) progress;
                    mCurrentDownloadItem.mByteLength = values[4];
                    mCurrentDownloadItem.mByteLoaded = values[3];
                    // The widgets are null while the finished tab is shown or before the current
                    // row has been bound.
                    if (mCurrentProgressBar != null) {
                        mCurrentProgressBar.setProgress(mCurrentDownloadItem.mProgress);
                        mCurrentProgressTv
                                .setText(mCurrentDownloadItem.getDownloadProgressText());
                    }
                }
            }
            super.onProgressUpdate(values);
        }

        /**
         * mSavedFileName is a field of ResumeDownloadTask. The running flag is cleared before
         * chaining because startNewResumeDownloadTask returns early while it is set.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            finishOneFileDownload(result, mSavedFileName);
            mDownloadTaskRunning = false;
            startNewResumeDownloadTask();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cleared before the calls below for the same reason as in onPostExecute: otherwise
            // the chained start would be skipped.
            mDownloadTaskRunning = false;
            // mTaskPause is set before cancel(true) in the pause dialog, so a pause is recorded as
            // paused and no next task starts. Any other cancel is recorded as cancelled and the queue
            // moves on.
            if (mTaskPause) {
                finishOneFileDownload(DownloadItem.kDownCodePause,
                        mSavedFileName);
            } else {
                finishOneFileDownload(DownloadItem.kDownCodeCancel,
                        mSavedFileName);
                startNewResumeDownloadTask();
            }
        }

    }

    /**
     * The position always indexes mDownloadedList; both callers come from the finished tab. The
     * item must be done with kDownCodeOK. Images open DetailedImageActivity2 at the position
     * MainStatus prepares in its local image list. Videos open MoviePlayerActivity on the local
     * file, with the camera-side URI passed as an extra.
     */
    private void startDetailImageActivity(final int position) {
        DownloadItem item = mDownloadedList.get(position);
        if (item == null || !item.mDone
                || item.mDownCode != DownloadItem.kDownCodeOK) {
            return;
        }
        // The camera-side URI is built from the item's folder and file name and is passed to
        // either viewer.
        String cameraFileUri = ServerUriUtil.buildDCIMRequest(
                CameraController.EAGLE_SERVER_ADDR, 0,
                item.mMediaItem.getFolderName(), item.mMediaItem.getFileName(), false);

        if (!item.mMediaItem.isVideo) {
            MainStatus mainStatus = MainStatus.getSharedMainStatus();
            mainStatus.prepareLocalImageListByPos(position);

            Intent intent = new Intent(this, DetailedImageActivity2.class);
            intent.putExtra("from",
                    "local");
            intent.putExtra("position", mainStatus
                    .getLocalImageListPos());
            intent.setData(Uri.parse(cameraFileUri));
            AppActiveUtils.startActivity(this, intent);
        } else {
            // Unlike the delete path, this local path includes the camera folder name.
            String localFilePath = FileUtils.buildAbsolutePath(
                    item.mMediaItem.getFolderName(), item.mSavedFileName, true);
            Intent intent = new Intent(this, MoviePlayerActivity.class);
            intent.setDataAndType(Uri.parse(localFilePath),
                    item.mMediaItem.getMime());// video
            intent.putExtra(CAMERA_FILE_URI, cameraFileUri);

            AppActiveUtils.startActivity(this, intent);
        }
    }

    /**
     * Deletes a local file on a worker thread and asks the media scanner to rescan the path so
     * gallery apps refresh. Back on the main thread, it updates the finished list and shows a
     * toast.
     */
    private class DeleteLocalFileTask extends AsyncTask<String, Void, Boolean> {
        DownloadItem item;

        public DeleteLocalFileTask(DownloadItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            boolean deleteResult = false;

            String fullPath = paths[0];
            // A null or empty path skips the delete and reports failure, which shows the error
            // toast.
            if (fullPath != null && fullPath.length() > 0) {

                File file = new File(fullPath);
                deleteResult = file.delete();
                // refresh media scanner for gallery
                if (mContext != null) {
                    // The rescan is requested whether or not the delete succeeded.
                    MediaScannerConnection.scanFile(mContext,
                            new String[]{file.getAbsolutePath()}, null, null);
                }
            }
            return deleteResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The item is removed from the list only after the file is actually gone, so a failed
            // delete leaves the row visible.
            if (result) {
                if (mDownloadedList.contains(item)) {
                    mDownloadedList.remove(item);
                    mAdapter.notifyDataSetChanged();
                }
                Toast.makeText(mContext, R.string.gallery_delete_ok,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.gallery_delete_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private DownloadItem peekDownloadItem() {
        DownloadItem item = null;

        for (int i = 0; i < mDownloadingList.size(); i++) {
            item = mDownloadingList.get(i);
            // The next item is the first one still pending (not done, kDownCodeOK) or the first one
            // stopped by a pause (done, kDownCodePause), so paused downloads resume in list order.
            if (!item.mDone && item.mDownCode == DownloadItem.kDownCodeOK) {
                return item;
            } else if (item.mDone && item.mDownCode == DownloadItem.kDownCodePause) {
                return item;
            }
        }
        // Returning null ends the chain in startNewResumeDownloadTask.
        return null;
    }

    private void refreshNoDownloadTaskInfo() {
        // Starting at 1 keeps the empty-list message hidden if mLastTab matches neither tag.
        int activeSize = 1;
        if (mLastTab.equals(TAB_TAG_DOWN)) {
            activeSize = mDownloadingList.size();
        } else if (mLastTab.equals(TAB_TAG_FINISH)) {
            activeSize = mDownloadedList.size();
        }
        if (activeSize == 0) {
            mNoDownloadTaskTv.setVisibility(View.VISIBLE);
        } else {
            mNoDownloadTaskTv.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Confirming sets mTaskPause before cancelling, so onCancelled marks the current item paused
     * and starts nothing. The activity then closes, and peekDownloadItem resumes that paused item
     * first on a later start.
     */
    private void showPauseDownloadDialog() {
        (new AlertDialog.Builder(this, R.style.AlertDialogCustom)).setMessage(R.string.dialog_msg_pause_downlaod)
                .setPositiveButton(getString(R.string.dialog_confirm_pause),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mTaskPause = true;
                                mResumeTask.cancel(true);
                                DownloadActivity.this.finish();
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_confirm_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Releases the HttpSource; the running download task is not cancelled here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpSource != null) {
            mHttpSource.destroy();
        }
    }

    /**
     * Uses reflection to replace the static DEFAULT and MONOSPACE typefaces with the bundled font,
     * which affects the whole process. Any failure, including a missing asset, is printed and
     * ignored, and the system fonts stay in place.
     */
    private void setDefaultFont() {
        try {
            final Typeface regular = Typeface.createFromAsset(getAssets(),
                    "fonts/Helvetica.ttf");
            Field f = Typeface.class.getDeclaredField("DEFAULT");
            f.setAccessible(true);
            f.set(null, regular);

            f = Typeface.class.getDeclaredField("MONOSPACE");
            f.setAccessible(true);
            f.set(null, regular);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // AppActiveUtils is notified under this activity's tag before the activity closes.
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    public void onBackPressed() {

        // onPause clears the running flag, so after the activity has been hidden and shown again,
        // back may leave without the pause dialog until onResume restores the flag from the task's
        // status.
        if (!mDownloadTaskRunning) {
            AppActiveUtils.onBackKeyPress(TAG);

            super.onBackPressed();
        } else {
            showPauseDownloadDialog();
        }

    }

}
