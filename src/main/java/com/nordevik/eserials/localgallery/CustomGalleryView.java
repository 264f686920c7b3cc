package com.nordevik.eserials.localgallery;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.IEMainImageActivity;
import com.nordevik.eserials.R;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Local gallery: switches between the album list, the photos of one album and the detail pager.
 */
@SuppressWarnings("unused")
public class CustomGalleryView extends RelativeLayout implements NativeImageScan.OnNativeScanListener,
        AbRecyclerAdapter.OnAlbumClickListener,
        CustomPhotoGalleryView.OnThumbnailClickListener,
        CustomTopBarView.OnTopBarClickListener,
        NativeGalleryActivity.OnKeyEventListener,
        CustomPhotoGalleryView.OnModeChangeListener,
        CustomBottomBar.OnBottomBarClickListener,
        NativeDetailViewPager.OnPagerChangeListener {
    /**
     * Log Tag
     */
    private static final String TAG = "CusGalleryView";
    /**
     * Hosting activity
     */
    private NativeGalleryActivity mActivity;
    /**
     * Scanner for local images
     */
    private NativeImageScan mScanner;
    /**
     * ContentResolver
     */
    private ContentResolver mContentResolver;
    /**
     * Media store Uri of images
     */
    private Uri mImageUri;
    /**
     * Media store Uri of videos
     */
    private Uri mVideoUri;
    /**
     * Whether the system language is Chinese
     */
    private boolean mChinese;
    /**
     * Non-empty albums found by the scan
     */
    private ArrayList<Album> mAlbums;
    /**
     * Album list view
     */
    private CustomAlbumsGalleryView mAlbumView;
    /**
     * Photos of one album
     */
    private CustomPhotoGalleryView mPhotosView;
    /**
     * Detail pager of single images
     */
    private NativeDetailViewPager mDetailPager;
    /**
     * Top bar of the current view
     */
    private CustomTopBarView mActionBar;
    /**
     * Currently shown thumbnail
     */
    private ThumbnailItem mCurrentThumb;
    /**
     * Position of the current album in mAlbums
     */
    private int mCurrentAlbumPosition;
    /**
     * Currently opened album
     */
    private Album mCurrentAlbum;
    /**
     * Current UI mode, one of the GALLERY_MODE_* values
     */
    private int mCurrentMode;
    /**
     * Dialog showing the delete progress
     */
    private AlertDialog mDeleteDialog;
    /**
     * Background task deleting files
     */
    private DeleteFileTask mDeleteTask;
    /**
     * Text of the delete progress
     */
    private TextView mDeleteInfoTv;
    /**
     * Bar of the delete progress
     */
    private ProgressBar mDeleteProgress;
    /**
     * LayoutParams of the child views
     */
    private RelativeLayout.LayoutParams mParams;
    private LayoutInflater mInflater;
    /**
     * Whether items are being selected
     */
    private boolean mSelectMode;
    /**
     * Whether the detail view was opened from the album view
     */
    private boolean mDetailFromAlbum;
    /**
     * Confirmation dialog for deleting the current image
     */
    private AlertDialog mAlertDialog;
    /**
     * Album view mode
     */
    private static final int GALLERY_MODE_ALBUM = 1;
    /**
     * Photos view mode
     */
    private static final int GALLERY_MODE_PHOTOS = 2;
    /**
     * Detail view mode
     */
    private static final int GALLERY_MODE_DETAIL = 3;
    /**
     * RecyclerView span count in landscape
     */
    public static final int RECYCLER_VIEW_LANDSCAPE_SPAN_COUNT_DEFAULT = 6;
    /**
     * RecyclerView span count in portrait
     */
    public static final int RECYCLER_VIEW_PORTRAIT_SPAN_COUNT_DEFAULT = 4;
    /**
     * Space between RecyclerView items in px
     */
    public static final int RECYCLER_VIEW_ITEM_SPACE_DEFAULT_PX = 8;
    /**
     * Context
     */
    private static Context mContext;

    public CustomGalleryView(Context context) {
        this(context, null);
    }

    public CustomGalleryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // mContext is static, and the static helpers below read it. They only work after a view
        // has been constructed, and each new view replaces the context they use.
        mContext = context;
        // The hosting context must be a NativeGalleryActivity; any other context makes this cast
        // throw ClassCastException.
        mActivity = (NativeGalleryActivity) context;
        mScanner = NativeImageScan.getInstance(mActivity);
        // The listener is registered before scanAction starts the scan, so onScanFinish reaches
        // this view. init runs first, so an album list is on screen while the scan is running.
        mScanner.setScanListener(this);
        init();
        scanAction();
    }

    /**
     * Starts scanning local images
     */
    public void scanAction() {
        mScanner.scan();
    }

    private void init() {
        // Every call resets the mode to album, so after each scan the album list is rebuilt from
        // the new mAlbums.
        mCurrentMode = GALLERY_MODE_ALBUM;
        mContentResolver = mContext.getContentResolver();
        mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        mChinese = Utils.isChinese(mContext.getResources().getConfiguration().locale);
        mInflater = mActivity.getLayoutInflater();
        mActivity.setOnKeyEventListener(this);
        // init runs again after every scan. The background and the shared LayoutParams are set
        // only on the first call.
        if (mParams == null) {
            setBackgroundColor(mActivity.getResources().getColor(R.color.Grey500));
            mParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }

        if (mCurrentMode == GALLERY_MODE_ALBUM) {
            loadAlbumView();
        } else if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            loadPhotosView(null);
        } else if (mCurrentMode == GALLERY_MODE_DETAIL) {
            loadDetailView(mCurrentAlbum.photos);
        }
    }

    @Override
    public void onError(int errorCode) {
        Log.e(TAG, "return error result");
    }

    @Override
    @SuppressWarnings("all")
    public void onScanFinish(HashMap<String, Album> result) {
        printImgInfo(result);
        mAlbums = parseDataForAlbums(result);
        // init rebuilds the album view with the filtered and sorted albums.
        init();
    }

    /**
     * Opens the photos of the clicked album
     *
     * @param view clicked view
     * @param name album name
     */
    @Override
    public void onAlbumClick(View view, String name) {
        Album album = getAlbum(name);
        if (album != null) {
            mCurrentAlbum = album;
            mCurrentAlbumPosition = getAlbumPos(name);
            loadPhotosView(mCurrentAlbum);
        }
    }

    /**
     * Opens the detail view of the clicked thumbnail
     *
     * @param item      clicked thumbnail
     * @param fromAlbum whether it was clicked in the album view
     */
    @Override
    public void onThumbnailClick(ThumbnailItem item, boolean fromAlbum) {
        mCurrentThumb = item;
        mDetailFromAlbum = fromAlbum;
        // From the album view, the album is looked up by the thumbnail's albumId. From the photos
        // view, the opened mCurrentAlbum is kept. If no album is found, the detail pager shows
        // just this one item.
        if (fromAlbum) {
            mCurrentAlbum = getAlbum(item);
        }
        if (mCurrentAlbum == null) {
            ArrayList<ThumbnailItem> items = new ArrayList<>(1);
            items.add(item);
            loadDetailView(items);
        } else {
            loadDetailView(mCurrentAlbum.photos);
        }
    }

    @Override
    public void onDateClick(List<ThumbnailItem> thumbnails) {
        // The list must not be empty, because the first thumbnail becomes the current one. Back
        // then returns to the photos view, since mDetailFromAlbum is false.
        mCurrentThumb = thumbnails.get(0);
        mDetailFromAlbum = false;
        loadDetailView(thumbnails);
    }


    /**
     * Called when the detail pager shows another image
     *
     * @param item the image now shown
     */
    @Override
    public void onPagerChange(ThumbnailItem item) {
        mCurrentThumb = item;
    }

    /**
     * Finds the album containing the given thumbnail
     *
     * @param item thumbnail
     * @return its album, or null
     */
    private Album getAlbum(ThumbnailItem item) {
        Album album = null;
        if (item != null) {
            for (int i = 0; i < mAlbums.size(); i++) {
                Album temp = mAlbums.get(i);
                // Albums are matched by id here but by name in getAlbum(String). mAlbums must
                // already be set by a finished scan.
                if (temp.id.equals(item.albumId)) {
                    album = temp;
                    break;
                }
            }
        }
        return album;
    }

    /**
     * Finds the album with the given name
     *
     * @param name album name
     * @return the album, or null
     */
    private Album getAlbum(String name) {
        Album album = null;
        if (name != null) {
            for (int i = 0; i < mAlbums.size(); i++) {
                Album temp = mAlbums.get(i);
                if (temp.name.equals(name)) {
                    album = temp;
                    break;
                }
            }
        }
        return album;
    }

    /**
     * Position of the album with the given name
     *
     * @param name album name
     * @return its position, or -1
     */
    private int getAlbumPos(String name) {
        int pos = -1;
        if (name != null) {
            for (int i = 0; i < mAlbums.size(); i++) {
                Album temp = mAlbums.get(i);
                if (temp.name.equals(name)) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Handles clicks on the top bar buttons
     *
     * @param barPosition position code of the clicked button
     */
    @Override
    public void onTopBarClick(int barPosition) {
        // Only the left-one button and the three right buttons trigger an action.
        switch (barPosition) {
            case CustomTopBarView.TAG_VIEW_LEFT_ONE:
                barLeft1Action();
                Log.i(TAG, "click left one");
                break;
            case CustomTopBarView.TAG_VIEW_LEFT_TWO:
                Log.i(TAG, "click left two");
                break;
            case CustomTopBarView.TAG_VIEW_MIDDLE_ONE:
                Log.i(TAG, "click middle");
                break;
            case CustomTopBarView.TAG_VIEW_RIGHT_ONE:
                barRight1Action();
                Log.i(TAG, "click right one");
                break;
            case CustomTopBarView.TAG_VIEW_RIGHT_TWO:
                barRight2Action();
                Log.i(TAG, "click right two");
                break;
            case CustomTopBarView.TAG_VIEW_RIGHT_THREE:
                Log.i(TAG, "click right three");
                barRight3Action();
                break;
            default:
                Log.i(TAG, "click other");
                break;
        }
    }

    /**
     * Handles the back key
     */
    @Override
    public boolean onEvent(int type) {
        // Returns true when the back key is consumed. Back first leaves select mode, then steps up
        // one level; at the album level it closes the activity. It behaves the same as the left
        // top bar button.
        boolean flag;
        switch (type) {
            case KeyEvent.KEYCODE_BACK:
                switch (mCurrentMode) {
                    case GALLERY_MODE_ALBUM:
                        if (mSelectMode) {
                            mAlbumView.exitSelectMode();
                            mSelectMode = false;
                        } else {
                            mActivity.finish();
                        }
                        flag = true;
                        break;
                    case GALLERY_MODE_PHOTOS:
                        if (mSelectMode) {
                            mPhotosView.exitSelectMode();
                            mSelectMode = false;
                        } else {
                            loadAlbumView();
                        }
                        flag = true;
                        break;
                    case GALLERY_MODE_DETAIL:
                        // Detail goes back to whichever view it was opened from.
                        if (mDetailFromAlbum) {
                            loadAlbumView();
                        } else {
                            loadPhotosView(mCurrentAlbum);
                        }
                        flag = true;
                        break;
                    default:
                        flag = false;
                        break;
                }
                break;
            default:
                flag = false;
                break;
        }
        return flag;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Shares the selected items of the current view
     */
    @Override
    public void onClickShare() {
        List<ThumbnailItem> selectThumbnails = null;
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            selectThumbnails = mPhotosView.getSelectThumbnails();
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            selectThumbnails = mAlbumView.getSelectThumbnails();
        }
        // Exactly one selected item goes through the single-file share. Any other count goes
        // through the multi-file share.
        if (selectThumbnails != null && selectThumbnails.size() == 1) {
            FileUtils.share(mContext, "", mChinese ? "请选择" : "Please choose",
                    mChinese ? "分享" : "Share", selectThumbnails.get(0).path);
        } else {
            FileUtils.shareMutiple(mContext, selectThumbnails, "", "", mChinese ? "分享" : "Share",
                    mChinese ? "请选择" : "Please choose");
        }
    }

    /**
     * Hides the delete confirm bar
     */
    @Override
    public void onClickCancel() {
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            mPhotosView.dismissConfirmBar();
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            mAlbumView.dismissConfirmBar();
        }
    }

    @Override
    public void onClickDelete() {
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            mPhotosView.showConfirmBar();
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            mAlbumView.showConfirmBar();
        }
    }

    @Override
    public void onClickConfirm() {
        // The confirm bar is hidden before the delete starts.
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            mPhotosView.dismissConfirmBar();
            deleteImgs(mPhotosView.getSelectThumbnails());
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            mAlbumView.dismissConfirmBar();
            deleteImgs(mAlbumView.getSelectThumbnails());
        }
    }

    @Override
    public void onSelectMode() {
        mSelectMode = true;
    }

    /**
     * Removes the items from the albums and the media store, then deletes the files in the background
     *
     * @param paths items to delete
     */
    private void deleteImgs(List<ThumbnailItem> paths) {
        // The order matters: the album model and the media store are updated right away on this
        // thread, then empty albums are dropped, and only then are the files deleted in the
        // background. A null or empty list does nothing. The same list object goes to the task,
        // which later hands it to the adapters.
        if (paths != null && paths.size() > 0) {
            for (int i = 0; i < paths.size(); i++) {
                ThumbnailItem item = paths.get(i);
                deleteFromAlbums(item);
                deleteFromResolver(item);
            }
            checkAlbum();
            // Only one delete task runs at a time. A task still running is cancelled and replaced,
            // and its onCancelled closes the progress dialog.
            if (mDeleteTask != null) {
                mDeleteTask.cancel(true);
                mDeleteTask = null;
            }
            mDeleteTask = new DeleteFileTask();
            mDeleteTask.execute(paths);
        }
    }

    /**
     * Removes the item from the current album
     *
     * @param item item to remove
     */
    private void deleteFromAlbums(ThumbnailItem item) {
        // The item is removed from the album that holds it, whichever view it was chosen in, and
        // that album's count goes down with it.
        if (item != null && mAlbums != null) {
            for (Album album : mAlbums) {
                if (album.photos.remove(item)) {
                    if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                        album.videoTotal--;
                    } else {
                        album.imgTotal--;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes empty albums
     */
    private void checkAlbum() {
        for (int i = 0; i < mAlbums.size(); i++) {
            if (mAlbums.get(i) == null || mAlbums.get(i).photos == null || mAlbums.get(i).photos.size() == 0) {
                mAlbums.remove(i);
            }
        }
    }

    /**
     * Deletes the item's record from the media store
     *
     * @param item item to delete
     */
    private void deleteFromResolver(ThumbnailItem item) {
        // Which media store table to delete from is decided by the MIME type of the path.
        // "video/mp4" rows go from the video table and "image/jpg" rows from the image table. Any
        // other type is only logged, and its row stays. item.id is bound as the _ID argument of
        // the "=?" selection.
        if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
            mContentResolver.delete(mVideoUri, MediaStore.Video.Media._ID + "=?", new String[]{item.id});
        } else if (FileUtils.getFileMime(item.path).equals("image/jpg")) {
            mContentResolver.delete(mImageUri, MediaStore.Images.Media._ID + "=?", new String[]{item.id});
        } else {
            Log.e(TAG, "occur a error,when delete image from database");
        }
    }

    /**
     * Shows the delete progress dialog
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View dialogView = mInflater.inflate(R.layout.recycler_view_thumbnail_delete_dialog, null, false);
        mDeleteProgress = (ProgressBar) dialogView.findViewById(R.id.deletePb);
        mDeleteProgress.setMax(100);
        mDeleteInfoTv = (TextView) dialogView.findViewById(R.id.deleteTv);
        dialogView.findViewById(R.id.deleteBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeleteTask != null) {
                    mDeleteTask.cancel(true);
                }
                mDeleteDialog.dismiss();
            }
        });
        builder.setView(dialogView);
        mDeleteDialog = builder.show();
        mDeleteDialog.setCancelable(false);
        mDeleteDialog.show();
    }

    /**
     * Opens the current jpg image in the image activity
     */
    private void barRight3Action() {
        if (mCurrentMode == GALLERY_MODE_DETAIL) {
            // Only "image/jpg" files open in the image activity, with the path passed under
            // "local.image.file.path". Other types do nothing.
            if (FileUtils.getFileMime(mCurrentThumb.path).equals("image/jpg")) {
                Intent intent = new Intent(mContext, IEMainImageActivity.class);
                intent.putExtra(IEMainImageActivity.KEY_CODE_LOCAL_FILE_PATH, mCurrentThumb.path);
                AppActiveUtils.startActivity(mContext, intent);
            }
        }
    }

    /**
     * Shares the current image
     */
    private void barRight2Action() {
        if (mCurrentMode == GALLERY_MODE_DETAIL) {
            // The same localized word is used for all three share texts.
            String title = Utils.isChinese(getResources().getConfiguration().locale) ? "分享" : "Share";
            FileUtils.share(mActivity, title, title, title, mCurrentThumb.path);
        }
    }

    /**
     * Selects all, closes the gallery or asks to delete the current image, depending on the mode
     */
    private void barRight1Action() {
        // In album or photos mode the right button selects everything while in select mode, and
        // otherwise closes the gallery. In detail mode it asks before deleting the current image.
        switch (mCurrentMode) {
            case GALLERY_MODE_ALBUM:
                if (mSelectMode) {
                    mAlbumView.setSelectAll();
                } else {
                    mActivity.finish();
                }
                break;
            case GALLERY_MODE_PHOTOS:
                if (mSelectMode) {
                    mPhotosView.setSelectAll();
                } else {
                    mActivity.finish();
                }
                break;
            case GALLERY_MODE_DETAIL:
                alertDeleteImgDialog();
                break;
        }
    }

    /**
     * Asks for confirmation before deleting the current image
     */
    private void alertDeleteImgDialog() {
        // Any earlier confirmation is dismissed first, so at most one is open.
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle(R.string.native_gallery_delete_confirm_dialog_title);
        builder.setMessage(R.string.native_gallery_delete_confirm_dialog_message);
        mAlertDialog = builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<ThumbnailItem> items = new ArrayList<>();
                        // The item is read from the pager when the button is clicked, so the image
                        // on screen at that moment is the one deleted. mCurrentThumb is brought in
                        // line with it.
                        ThumbnailItem item = mDetailPager.getCurrentThumbnail();
                        if (item != null) {
                            mCurrentThumb = item;
                            items.add(item);
                            deleteImgs(items);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(true)
                .show();
    }

    /**
     * Handles the left top bar button
     */
    private void barLeft1Action() {
        // The left button follows the same steps as the back key in onEvent.
        switch (mCurrentMode) {
            case GALLERY_MODE_ALBUM:
                if (mSelectMode) {
                    mAlbumView.exitSelectMode();
                    mSelectMode = false;
                } else {
                    mActivity.finish();
                }
                break;
            case GALLERY_MODE_PHOTOS:
                if (mSelectMode) {
                    if (mPhotosView != null) {
                        mPhotosView.exitSelectMode();
                        mSelectMode = false;
                    }
                } else {
                    loadAlbumView();
                }
                break;
            case GALLERY_MODE_DETAIL:
                if (mDetailFromAlbum) {
                    loadAlbumView();
                } else {
                    loadPhotosView(mCurrentAlbum);
                }
                break;
        }
    }

    /**
     * Collects the non-empty albums of the scan result, sorted
     *
     * @param result scan result
     * @return the sorted non-empty albums
     */
    private ArrayList<Album> parseDataForAlbums(HashMap<String, Album> result) {
        // Returns an empty list rather than null, so mAlbums is never null once a scan has
        // finished. Albums with no photos are left out. The sort order comes from Album's own
        // comparison. Each album's photos list must be non-null.
        ArrayList<Album> albums = new ArrayList<>();
        if (result == null || result.size() < 1) {
            Log.e(TAG, "invalid HashMap");
            return albums;
        }
        Iterator<Map.Entry<String, Album>> it = result.entrySet().iterator();
        Map.Entry<String, Album> entry;
        while (it.hasNext()) {
            entry = it.next();
            Album album = entry.getValue();
            if (album.photos.size() > 0) {
                albums.add(album);
            }
        }
        Collections.sort(albums);
        return albums;
    }

    /**
     * Logs every album and photo of the scan result
     *
     * @param result scan result
     */
    private void printImgInfo(HashMap<String, Album> result) {
        if (result == null) {
            Log.e(TAG, "[1]not item");
            return;
        }
        Iterator<Map.Entry<String, Album>> it = result.entrySet().iterator();
        Map.Entry<String, Album> entry;
        while (it.hasNext()) {
            entry = it.next();
            Log.i(TAG, "[1]title:" + entry.getKey());
            Album album = entry.getValue();
            Log.i(TAG, "[1]album:" + album.toString());
            // A missing photos list ends the loop, so later albums are not logged.
            if (album == null || album.photos == null) {
                Log.i(TAG, "[1]:album or photos is null");
                break;
            }
            for (int j = 0; j < album.photos.size(); j++) {
                Log.i(TAG, "[1]Thumbnail:" + album.photos.get(j).toString());
            }
        }
    }

    /**
     * Shows the album list
     */
    private void loadAlbumView() {
        // The album view is created anew from mAlbums on every call, in place of the previous
        // one. The previous action bar is destroyed before the new view's bar takes over, and then
        // every listener is attached to the new view.
        removeAlbumView();
        removePhotosView();
        removeDetailPager();
        mCurrentMode = GALLERY_MODE_ALBUM;
        mAlbumView = new CustomAlbumsGalleryView(mActivity, mAlbums);
        addView(mAlbumView, mParams);
        if (mActionBar != null) {
            mActionBar.destroy();
        }
        mActionBar = mAlbumView.getActionBar();
        mActionBar.setOnTopBarClickListener(this);
        mAlbumView.setOnCusAlbumClickListener(this);
        mAlbumView.setOnThumbnailListener(this);
        mAlbumView.setOnModelChangeListener(this);
        mAlbumView.getBottomConfirmBar().setOnBottomBarClickListener(this);
        mAlbumView.getBottomBar().setOnBottomBarClickListener(this);
    }

    /**
     * Shows the detail pager
     *
     * @param thumbnails The Thumbnails of Some album
     */
    private void loadDetailView(List<ThumbnailItem> thumbnails) {
        // A null list falls back to the photos of the current album, which in turn falls back to
        // the album list when there is no current album.
        if (thumbnails == null) {
            loadPhotosView(mCurrentAlbum);
            return;
        }
        removeAlbumView();
        removePhotosView();
        mDetailPager = new NativeDetailViewPager(mActivity);
        mDetailPager.setOnPagerChangeListener(this);
        mDetailPager.setPagers(thumbnails);
        // The caller must set mCurrentThumb before calling this, because the pager starts at that
        // item.
        mDetailPager.setCurrentItem(mCurrentThumb);
        mCurrentMode = GALLERY_MODE_DETAIL;
        addView(mDetailPager, mParams);
        if (mActionBar != null) {
            mActionBar.destroy();
        }
        mActionBar = mDetailPager.getActionBar();
        mActionBar.setOnTopBarClickListener(this);
    }

    /**
     * Shows the photos of an album
     *
     * @param album Album
     */
    private void loadPhotosView(Album album) {
        // Without an album, the album list is shown instead.
        if (album == null) {
            Log.e(TAG, "not have Image file");
            loadAlbumView();
            return;
        }
        removeAlbumView();
        removeDetailPager();
        mCurrentMode = GALLERY_MODE_PHOTOS;
        mPhotosView = new CustomPhotoGalleryView(mActivity, album);
        addView(mPhotosView, mParams);
        if (mActionBar != null) {
            mActionBar.destroy();
        }
        mActionBar = mPhotosView.getActionBar();
        mActionBar.setOnTopBarClickListener(this);
        mPhotosView.setOnThumbnailClickListener(this);
        mPhotosView.setOnModelChangeListener(this);
        mPhotosView.getBottomConfirmBar().setOnBottomBarClickListener(this);
        mPhotosView.getBottomBar().setOnBottomBarClickListener(this);
    }

    /**
     * The view is destroyed before it is detached, and the field is cleared so that destroy() and
     * later removals skip it.
     */
    private void removeAlbumView() {
        if (mAlbumView != null) {
            mAlbumView.destroy();
            removeView(mAlbumView);
            mAlbumView = null;
        }
    }

    private void removePhotosView() {
        if (mPhotosView != null) {
            mPhotosView.destroy();
            removeView(mPhotosView);
            mPhotosView = null;
        }
    }

    private void removeDetailPager() {
        if (mDetailPager != null) {
            removeView(mDetailPager);
            mDetailPager = null;
        }
    }

    private void actionBarLeftAction() {
        removePhotosView();
        loadAlbumView();
        mCurrentMode = GALLERY_MODE_ALBUM;
    }

    private void actionBarRightAction() {
        removeAlbumView();
        removePhotosView();
        mActivity.finish();
    }

    /**
     * Releases the child views and cancels a running delete
     */
    public void destroy() {
        // This releases the child views and the bar but leaves them attached. A running delete is
        // cancelled.
        if (mAlbumView != null)
            mAlbumView.destroy();
        if (mPhotosView != null)
            mPhotosView.destroy();
        if (mActionBar != null)
            mActionBar.destroy();
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
            mDeleteTask = null;
        }
    }

    /**
     * Deletes files in the background and updates the views afterwards
     */
    private class DeleteFileTask extends AsyncTask<List<ThumbnailItem>, Integer, Void> {
        /**
         * paths is kept so onPostExecute can pass the same items to the views. cancel is set in
         * onCancelled and checked before each file.
         */
        List<ThumbnailItem> paths;
        boolean cancel;
        int sum;
        int finished;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDeleteDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel = true;
            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mDeleteProgress != null) {
                int temp = values[0];
                int max = values[1];
                mDeleteProgress.setMax(max);
                mDeleteProgress.setProgress(temp);
                // Shows finished over total; for example, "3/5" after three of five files.
                mDeleteInfoTv.setText(temp + "/" + max);
            }
        }

        @SuppressWarnings("all")
        @Override
        protected Void doInBackground(List<ThumbnailItem>... params) {
            paths = params[0];
            sum = paths.size();
            finished = 0;
            // The first update reports 0 of sum, so the counter appears before any file is
            // deleted.
            publishProgress(0, sum);
            for (int i = 0; i < paths.size(); i++) {
                if (cancel)
                    break;
                FileUtils.deleteFile(paths.get(i).path);
                finished++;
                publishProgress(finished, sum);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            // The view to update is chosen by the mode when the task finishes, not when the delete
            // started. In detail mode only the first item is removed from the pager, which fits
            // the one-item list built by the delete confirmation.
            if (mCurrentMode == GALLERY_MODE_PHOTOS) {
                mPhotosView.getAdapter().deleteThumbnails(paths);
            } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
                mAlbumView.getAdapter().deleteThumbnails(paths);
            } else if (mCurrentMode == GALLERY_MODE_DETAIL) {
                mDetailPager.deleteThumbnail(paths.get(0));
            }
        }
    }


    /**
     * Span count of the RecyclerView for the current orientation
     *
     * @return span count
     */
    public static int getSpanCount() {
        // Portrait uses 4 spans, and any other orientation uses 6. This depends on the static
        // mContext.
        int spanCount;
        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = RECYCLER_VIEW_PORTRAIT_SPAN_COUNT_DEFAULT;
        } else {
            spanCount = RECYCLER_VIEW_LANDSCAPE_SPAN_COUNT_DEFAULT;
        }
        return spanCount;
    }

    /**
     * Size of a RecyclerView item for the screen width and orientation
     *
     * @return item size in px
     */
    public static int getItemMeasure() {
        // The item size is the width of one span minus the space on both sides. For example, 1080
        // px in portrait gives 1080 / 4 - 8 - 8 = 254 px, and 1920 px in landscape gives 1920 / 6
        // - 8 - 8 = 304 px.
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        Configuration configuration = mContext.getResources().getConfiguration();
        int spanCount;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = RECYCLER_VIEW_PORTRAIT_SPAN_COUNT_DEFAULT;
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = RECYCLER_VIEW_LANDSCAPE_SPAN_COUNT_DEFAULT;
        } else {
            spanCount = 0;
        }
        int measure = displayMetrics.widthPixels / spanCount - getItemSpace() - getItemSpace();
        return measure;
    }

    /**
     * Space between RecyclerView items
     *
     * @return item space px
     */
    public static int getItemSpace() {
        return RECYCLER_VIEW_ITEM_SPACE_DEFAULT_PX;
    }

}
