/*
 * Shows one camera folder as a grid of thumbnails, split by action-bar tabs into video, image and
 * raw lists, with a download tab that opens DownloadActivity. HttpSource fetches file lists in
 * batches and thumbnails in the background. It reports through the Delegate callbacks, which
 * append items to the inner ImageAdapter; the adapter keeps a list per type and a set of selected
 * positions. A custom touch listener on the grid tells taps from long presses: a tap opens a
 * viewer or player, and a long press starts an ActionMode in which dragging selects a range for
 * saving or deleting. Scrolling to the last fully loaded cell asks HttpSource for more entries.
 * onAttach must set mActivity before onCreate reads it, and onCreate builds the source, adapter
 * and action-bar reference that onCreateView uses.
 */
package com.nordevik.eserials.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.solsara.aoa.AoaProxy;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ImageGridFragment extends Fragment implements HttpSource.Delegate, AbsListView.OnScrollListener, ActionBar.TabListener, ActionBar.OnNavigationListener {
    private static final String TAG = ImageGridFragment.class.getName();

    private static final boolean USE_SERIAL_EXECUTOR = false;
    private static final boolean LOG_DEBUG = false;

    /**
     * Largest distance in pixels between the down and up points for the gesture to still count as
     * a tap; isClickItem fails only when the distance is strictly greater.
     */
    private static final int TOUCH_CLICK_SAME_POINT_MAX_RANGE = 10;
    /**
     * Largest drift in pixels from the down point that still lets LongClickRunnable start a
     * selection; it compares with strict less-than.
     */
    private static final int TOUCH_LONG_SAME_POINT_MAX_RANGE = 20;
    /**
     * Delay in milliseconds between ACTION_DOWN and LongClickRunnable; an ACTION_UP or a new
     * ACTION_DOWN before then removes the pending runnable.
     */
    private static final int TOUCH_LONG_PRESS_TIMEOUT = 500;

    /**
     * Position that isClickItem treats as a thumbnail not bound to any item.
     */
    private static final int DEFAULT_INVALID_VALUE = -1;

    /**
     * Tab tags; onTabSelected matches them case-insensitively, and the same strings are kept in
     * mInitTab to remember the current tab.
     */
    public static final String TAB_TAG_VIDEO = "video";
    public static final String TAB_TAG_IMAGE = "image";
    public static final String TAB_TAG_RAW = "raw";
    public static final String TAB_TAG_DOWNLOAD = "download";

    /**
     * Told about each tap made outside action mode, before the item is opened.
     */
    OnItemClickDelegate mOnItemClickDelegate;

    /**
     * Main-looper handler that posts and cancels the long-press check.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Placeholder handed to HttpSource to show while a thumbnail is still loading.
     */
    private Bitmap mLoadingBitmap;

    private ImageAdapter mImageAdapter;
    private GridView mGridView;

    /**
     * Thumbnail side length in pixels; used both as the decode size and to work out columns and
     * rows from the grid size.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;

    private HttpSource mHttpSource;

    private String mFolder;
    /**
     * Camera slot passed to HttpSource and to the detail viewer; stays -1 until onCreate assigns
     * it.
     */
    private int mSlot = -1;

    /** View that indicates loading of a set of images. */
    private View mLoadingIndicator;
    /**
     * Text view that getCount shows with a type-specific message when the filtered list is empty
     * and nothing is loading.
     */
    private TextView mNoMediaIndicator;

    private GalleryActivity mActivity;

    private Configuration mConfig;

    private ProgressDialog mProgressDialog;
    /**
     * Spinner shown while DeleteFileTask runs; it cannot be dismissed by back, so only the Cancel
     * button set in onPreExecute, or completion, closes it.
     */
    private CustomProgressDialog mDeleteProgressDialog;

    /**
     * Drag-selection state. LongClickRunnable sets mTouchLongPress once a press has been held, and
     * ACTION_UP sets mTouchUp so later moves and a late runnable do nothing.
     */
    private boolean mTouchLongPress;
    private boolean mTouchUp;
    /**
     * Anchor of the drag range, set to the long-pressed position.
     */
    private int mTouchFirstSelectedPosition;
    private ThumbnailView mTouchFirstSelectedView;
    /**
     * Widest range covered so far in this drag, so that items which fall out of the current range
     * can be unselected again.
     */
    private int mTouchMinPosition;
    private int mTouchMaxPosition;
    private ActionMode mActionMode;

    /**
     * Attached thumbnail under the finger as found by initCurrentParameters; null when the point
     * is over no thumbnail and is not mapped to an edge.
     */
    private ThumbnailView mCurrentTouchView;
    /**
     * Raw coordinates of ACTION_DOWN, the origin for both the tap distance and the long-press
     * drift.
     */
    private float mTouchDownRawX;
    private float mTouchDownRawY;
    /**
     * Raw coordinates of the latest touch event of any kind; LongClickRunnable reads them when it
     * fires.
     */
    private float mCurrentRawX;
    private float mCurrentRawY;

    /**
     * Screen rectangle of the grid, refreshed on each ACTION_MOVE and used to tell whether the
     * finger is above, below or inside the grid.
     */
    private Rect mGridViewLocationRect = new Rect();
    private ActionBar mActionBar;

    private ActionBar.Tab mVideoTab;
    private ActionBar.Tab mImageTab;
    private ActionBar.Tab mDownloadTab;
    private ActionBar.Tab mRawTab;

    /**
     * Tag of the current tab; onResume selects a tab from it and onPause writes it back to the
     * activity.
     */
    private String mInitTab;

    /**
     * Thumbnail cache shared with HttpSource and filled in onMediaItemBitmapLoaded.
     */
    private BitmapCache mThumbnailCache;

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageGridFragment() {}

    public void setOnItemClickDelegate(OnItemClickDelegate delegate){
        mOnItemClickDelegate = delegate;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a GalleryActivity, or the cast throws ClassCastException; onCreate and
        // the adapter read its slot, folder, content and list fields.
        mActivity = (GalleryActivity)activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved bundle wins, and the activity's values fill in any missing
        // key.
        if (savedInstanceState != null) {
            mSlot = savedInstanceState.getInt("slot", mActivity.mSlot);
            mFolder = savedInstanceState.getString("folder");
            if (mFolder == null) {
                mFolder = mActivity.mFolder;
            }
            mInitTab = savedInstanceState.getString("tab");
        } else {
            mSlot = mActivity.mSlot;
            mFolder = mActivity.mFolder;
            mInitTab = mActivity.mContent;
        }

        mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_loading);

        mImageThumbSize = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_spacing);

        // The cache is obtained before HttpSource is configured so both use the same instance.
        mThumbnailCache = BitmapCache.getBitmapCache(mActivity);

        // The adapter calls mHttpSource from its methods, so the source is created before the
        // adapter.
        mHttpSource = new HttpSource(mSlot);
        mHttpSource.setDownloadFullList(true);
        mImageAdapter = new ImageAdapter(mActivity);
        mImageAdapter.setDataSource(new ArrayList<CameraMediaItem>());

        mHttpSource.setBitmapCache(mThumbnailCache);
        mHttpSource.setLoadingBitmap(mLoadingBitmap);
        mHttpSource.setMediaItemListDelegate(this);
        mHttpSource.setImageSize(mImageThumbSize, mImageThumbSize);
        // Requests the first batch: start index 0, 30 entries, filter 1, which equals
        // ImageAdapter.FILTER_IMAGE, the same argument order as the other loadFileListAsync calls.
        // Results arrive in onMediaItemListLoaded.
        mHttpSource.loadFileListAsync(mFolder, 0, 30, 1);
        mHttpSource.setDecodeQueueSizeHint(30);
        // onCreateView and onResume use this without a null check, so the host activity needs an
        // action bar.
        mActionBar = mActivity.getActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("folder", mFolder);
        outState.putInt("slot", 0);
        outState.putString("tab", mInitTab);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the grid layout; the dialogs, grid and indicators below are all wired up from
        // this view.
        final View v = inflater.inflate(R.layout.gridview_fragment2, container, false);
        mNoMediaIndicator = (TextView)v.findViewById(R.id.noImageMediaView);

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Delete dialog that DeleteFileTask shows and dismisses.
        mDeleteProgressDialog = new CustomProgressDialog(mActivity,R.style.AlertDialogCustom);
        mDeleteProgressDialog.setCancelable(false);
        mDeleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        TextView loadingText = (TextView)v.findViewById(R.id.loading_textview);
        loadingText.setTypeface(Typeface.DEFAULT);
        loadingText.setVisibility(View.INVISIBLE);

        mGridView = (GridView) v.findViewById(R.id.gridview);
        mGridView.setAdapter(mImageAdapter);
        mGridView.setOnScrollListener(this);
        // The touch listener returns false except during a drag selection, so the grid still
        // scrolls and gets ordinary touches.
        mGridView.setOnTouchListener(mGridTouchListener);

        // Once the GridView is laid out, work out how many thumbnail columns and rows fit
        // into it and pass them on to the adapter.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Integer division already drops the fraction. Example: width 1080, size
                        // 200 and spacing 16 give 1080 / 216 = 5 columns, and height 1500 gives 6
                        // rows. The listener fires on every layout pass, and the adapter is
                        // updated only when both values are positive and one of them changed.
                        final int numColumns = (int) Math.floor(
                                mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                        final int numRows = (int) Math.floor(mGridView.getHeight() / (mImageThumbSize + mImageThumbSpacing));
                        if (numColumns > 0 && numRows > 0
                                && (mImageAdapter.getNumColumns() != numColumns
                                || mImageAdapter.getNumRows() != numRows)) {
                            mImageAdapter.setNumColumns(numColumns);
                            mImageAdapter.setNumRows(numRows);
                        }
                    }
                });

        mLoadingIndicator = v.findViewById(R.id.loading_indicator);

        // Tabs are added in the order video, image, raw, download; onResume decides which one is
        // selected.
        mVideoTab = mActionBar.newTab().setText(R.string.gallery_tag_title_video)
                .setTabListener(this);
        mVideoTab.setTag(TAB_TAG_VIDEO);
        mActionBar.addTab(mVideoTab);

        mImageTab = mActionBar.newTab().setText(R.string.gallery_tag_title_image)
                .setTabListener(this);
        mImageTab.setTag(TAB_TAG_IMAGE);
        mActionBar.addTab(mImageTab);

        mRawTab = mActionBar.newTab().setText(R.string.gallery_tag_title_raw)
                .setTabListener(this);
        mRawTab.setTag(TAB_TAG_RAW);
        mActionBar.addTab(mRawTab);

        mDownloadTab = mActionBar.newTab().setText(R.string.gallery_tag_title_download)
                .setTabListener(this);
        mDownloadTab.setTag(TAB_TAG_DOWNLOAD);
        mActionBar.addTab(mDownloadTab);

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        // Tab navigation mode is what makes the tabs appear.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        return v;
    }

    /**
     * Builds the title from the selection count; it dereferences mActionMode, so it is only called
     * after the action mode has been started.
     */
    private void updateActionModeTitle() {
        mActionMode.setTitle(String.format(getString(R.string.gallery_selected_n_file), mImageAdapter.getSelections().size()));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Extends the drag selection to the thumbnail under (x, y). Positions between the anchor and
     * that thumbnail are selected, and visible positions that were in an earlier, wider range but
     * not the current one are unselected. Example: anchor 4 and finger at 10 select 4..10; moving
     * back to 7 selects 4..7 and clears 8..10. Only attached child views are visited.
     */
    private void touchSelect(float x, float y) {
        // Only runs during a long-press drag that has not ended yet.
        if (mActionMode == null) return;

        if (!mTouchLongPress) return;

        if (mTouchUp) return;

        initCurrentParameters(x, y);
        // Finger over a gap that is not mapped to an edge: the selection stays as it is.
        if (mCurrentTouchView == null) return;

        int int_i = mTouchFirstSelectedPosition;
        int int_j = mCurrentTouchView.getPositionInParent();
        int min = int_i <= int_j ? int_i : int_j;
        int max = int_i < int_j ? int_j : int_i;

        // Widen the remembered range; it never shrinks during one drag.
        mTouchMinPosition = mTouchMinPosition > min ? min : mTouchMinPosition;
        mTouchMaxPosition = mTouchMaxPosition < max ? max : mTouchMaxPosition;

        for (int i = 0; i < mGridView.getChildCount(); i++) {
            final ThumbnailView thumb = (ThumbnailView)mGridView.getChildAt(i);
            int p = thumb.getPositionInParent();

            if (p >= min && p <= max) {
                mImageAdapter.selectItem(p, true);
                if (thumb instanceof Checkable) {((Checkable) thumb).setChecked(true);}
                updateActionModeTitle();
            } else if (p >= mTouchMinPosition && p <= mTouchMaxPosition) {
                mImageAdapter.selectItem(p, false);
                if (thumb instanceof Checkable) {((Checkable) thumb).setChecked(false);}
                updateActionModeTitle();
            }
        }
    }

    /**
     * Sets mCurrentTouchView to the attached thumbnail containing the raw point. During a drag
     * selection, a point above or below the grid maps to the first or last attached child so the
     * range grows while the grid auto-scrolls. A point beside the grid keeps the previous value,
     * and a point past the end of the final item maps to that item. Otherwise a miss clears the
     * field.
     */
    private void initCurrentParameters(float rawX, float rawY) {
        boolean found = false;
        ThumbnailView lastView = null;

        for (int i = 0; i < mGridView.getChildCount(); i++) {
            final ThumbnailView thumb = (ThumbnailView)mGridView.getChildAt(i);
            int p = thumb.getPositionInParent();

            // Remembered along the way; it is used only when no thumbnail was hit, in which case
            // the loop has visited every child.
            if (p == mGridView.getLastVisiblePosition()) {
                lastView = thumb;
            }

            if (thumb.same(rawX, rawY)) {
                found = true;
                mCurrentTouchView = thumb;
                break;
            }
        }

        if (mActionMode != null && mTouchLongPress) {
            if (!mGridViewLocationRect.contains((int)rawX, (int)rawY) && !found) {
                if (rawY > mGridViewLocationRect.bottom) {
                    mCurrentTouchView = (ThumbnailView)mGridView.getChildAt(mGridView.getChildCount() - 1);
                } else if (rawY < mGridViewLocationRect.top) {
                    mCurrentTouchView = (ThumbnailView)mGridView.getChildAt(0);
                }

                return;
            }

            // Past-end mapping applies only when the last visible cell is the adapter's final
            // item, so a gap in the middle of the list does not jump to it.
            if (mGridViewLocationRect.contains((int)rawX, (int)rawY) && !found
                    && lastView != null
                    && mGridView.getLastVisiblePosition() == mImageAdapter.getCount() -1) {
                Rect rect = lastView.getRect();

                // A point to the right of the last thumbnail and below its top, or anywhere below
                // its bottom, counts as past the end of the list.
                if ((rawX > rect.right && rawY > rect.top) || rawY > rect.bottom) {
                    mCurrentTouchView = lastView;
                    return;
                }
            }
        }

        if (!found) {
            mCurrentTouchView = null;
        }
    }

    /**
     * Tap test: the straight-line distance between the down and up points must not exceed 10
     * pixels, and the view must be bound to an item. Example: down at (100,100) and up at
     * (106,108) is exactly 10 away and passes.
     */
    private boolean isClickItem(float x, float y, ThumbnailView view) {
        float limitFloat = TOUCH_CLICK_SAME_POINT_MAX_RANGE;
        float dx = x - mTouchDownRawX;
        float dy = y - mTouchDownRawY;

        double distance = Math.sqrt(dx*dx + dy*dy);

        if (distance > limitFloat) {
            return false;
        }

        if (view == null) {
            return false;
        }

        if (view.getPositionInParent() == DEFAULT_INVALID_VALUE) {
            return false;
        }

        return true;
    }

    /**
     * Returns the files directly inside parentDir whose names end in .mp4 or .mov, case-sensitive
     * and without recursion; a missing or unreadable directory gives an empty list because
     * listFiles returns null.
     */
    public static ArrayList<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".mp4") || file.getName().endsWith(".mov")) {
                    if (!inFiles.contains(file))
                        inFiles.add(file);
                    if (!inFiles.contains(file))
                        inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * Looks for a local copy of a camera video, but only when the play-proxy preference is on. A
     * local file matches when the camera file name starts with the local name minus its last four
     * characters, so local "CLIP01.mp4" matches camera "CLIP01.MOV". The search ends with null at
     * the first listed file whose size is under 4 bytes.
     */
    private File findIfTheFileInLocal(final CameraMediaItem item) {
        if(!EagleSharedReference.getSharedReference(getContext()).getAppSharePreferenceBool(EagleSharedReference.REF_KEY_PLAY_PROXY)) {
            return null;
        }
        // Local copies are looked for in a Zcamera folder under the public DCIM directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Zcamera");

        ArrayList<File> resultList = getListFiles(dir);
        for (File f : resultList) {
            String fileName = f.getName();
            String fileNameStr = item.mFileName;

            if(f.length() < 4) {
                return null;
            }
            // Drops the four-character extension such as ".mp4" before the prefix comparison.
            fileName = fileName.substring(0, fileName.length()-4);
            if (fileNameStr.startsWith(fileName)) {
                return f;
            }
        }
        Log.d(TAG, item.mFileName + " not in local");
        return null;
    }
    /**
     *
     * @param x    x of touch event
     * @param y    y of touch event
     * @param view which thumbnail view touched
     */
    private void checkForClick(float x, float y, ThumbnailView view) {
        // Handles a finished tap. In action mode it toggles the tapped item's selection; otherwise
        // it tells the delegate and opens the item according to its type.
        if (!isClickItem(x, y, view)) return;
        if (mImageAdapter == null) return;
        if (view == null) return;

        final int position = view.getPositionInParent();


        final CameraMediaItem item = (CameraMediaItem) mImageAdapter.getItem(position);
        if (mActionMode != null) {
            // Toggle: the set holds positions, so a selected position is removed and the check
            // mark is cleared.
            if (mImageAdapter.getSelections().contains(position)) {
                mImageAdapter.selectItem(position, false);
                if (view instanceof Checkable) {
                    ((Checkable)view).setChecked(false);
                }
            } else {
                mImageAdapter.selectItem(position, true);
                if (view instanceof Checkable) {((Checkable)view).setChecked(true);}
            }
            updateActionModeTitle();
        } else {
            if (mOnItemClickDelegate != null){
                mOnItemClickDelegate.onItemClick(item, position);
            }

            // Images and raw files open the detail viewer on a DCIM URL for mSlot, with
            // mediaType telling it which.
            if (item.getType() == CameraMediaItem.MEDIA_TYPE_RAW
                    || item.getType() == CameraMediaItem.MEDIA_TYPE_IMAGE) {
                Log.d(TAG, "raw or image click");
                final Intent mediaViewIntent = new Intent(mActivity, DetailedImageActivity2.class);
                mediaViewIntent.setData(Uri.parse(
                        ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR,
                                mSlot,
                                item.getFolderName(),
                                item.getFileName(),
                                false)));

                // The viewer gets the tapped position and slot alongside the URL.
                mediaViewIntent.putExtra("position", position);
                mediaViewIntent.putExtra("slot", mSlot);

                if(item.getType() == CameraMediaItem.MEDIA_TYPE_IMAGE) {
                    mediaViewIntent.putExtra("mediaType", "image");
                }else {
                    mediaViewIntent.putExtra("mediaType", "raw");
                }

                mActivity.startActivity(mediaViewIntent);
            } else if (item.getType() == CameraMediaItem.MEDIA_TYPE_VIDEO) {
                // Videos play straight away from a local copy; otherwise a dialog offers to
                // download or to stream.
                Resources res = getResources();
                String downloadChar = res.getString(R.string.alert_action_download);
                String pMesChar = res.getString(R.string.alert_msg_download_view_or_down);
                String nMesChar = res.getString(R.string.alert_action_view);
                // A local copy is handed to MoviePlayerActivity as video/mp4 by its absolute path,
                // without asking.
                File f = findIfTheFileInLocal(item);
                if (findIfTheFileInLocal(item) != null) {
                    Intent intent = new Intent(mActivity, MoviePlayerActivity.class);
                    intent.setDataAndType(Uri.parse(f.getAbsolutePath()), "video/mp4");
                    mActivity.startActivity(intent);
                }else {
                    // Download puts just this item into the shared MainStatus download list and
                    // opens DownloadActivity, which reads that list.
                    AlertDialog.Builder builder = new CustomDialogBuilder(mActivity, R.style.AlertDialogCustom).setMessage(pMesChar)
                            .setPositiveButton(downloadChar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ArrayList<CameraMediaItem> items = new ArrayList<CameraMediaItem>(1);
                                    items.add(item);
                                    MainStatus.getSharedMainStatus().setMediaItemToBeDownload(items);
                                    Intent intent = new Intent(mActivity,
                                            DownloadActivity.class);
                                    mActivity.startActivity(intent);
                                    dialog.dismiss();
                                }
                            });

                    // Streaming from the camera URL is offered only while AoaProxy reports no
                    // connection; when it is connected the message is replaced by the download
                    // label and only Download remains.
                    if (!AoaProxy.getInstance(mActivity.getBaseContext()).isConnceted()) {
                        builder.setNegativeButton(nMesChar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(mActivity, MoviePlayerActivity.class);
                                intent.setDataAndType(Uri.parse(
                                        ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR,
                                                0,
                                                item.getFolderName(),
                                                item.getFileName(),
                                                false)),
                                        item.getMime());
                                mActivity.startActivity(intent);

                                dialog.dismiss();
                            }
                        });
                    } else {
                        builder.setMessage(downloadChar);
                    }
                    builder.show();

                }
            }
        }
    }

    /**
     * Fires TOUCH_LONG_PRESS_TIMEOUT ms after ACTION_DOWN on the main looper. If the finger is
     * still down and has drifted less than 20 pixels, it selects the pressed item, anchors the
     * drag range there, starts the action mode if needed and sets mTouchLongPress so later moves
     * go to touchSelect.
     */
    private class LongClickRunnable implements Runnable {

        /**
         * Null when the press landed on no thumbnail; run then does nothing.
         */
        ThumbnailView view;

        private LongClickRunnable(ThumbnailView view) {
            this.view = view;
        }

        public void run() {
            if (view == null) { return;}
            // The latest coordinates come from onTouch, which updates them on every event.
            float currentX = mCurrentRawX;
            float currentY = mCurrentRawY;
            float curx1 = currentX - mTouchDownRawX;
            float cury1 = currentY - mTouchDownRawY;

            double distance = Math.sqrt(curx1 * curx1 + cury1 * cury1);

            if (distance < TOUCH_LONG_SAME_POINT_MAX_RANGE && !mTouchUp) {
                int position = view.getPositionInParent();
                mImageAdapter.selectItem(position, true);
                mTouchFirstSelectedView = view;
                mTouchFirstSelectedPosition = position;
                mTouchMinPosition = position;
                mTouchMaxPosition = position;

                // An existing action mode is reused, so a second long press adds to the current
                // selection.
                if (mActionMode == null) {
                    mActionMode = mActivity.startActionMode(mActionModeCallback);
                }

                if (view instanceof  Checkable) {((Checkable)view).setChecked(true);}
                mTouchLongPress = true;

                updateActionModeTitle();
            }
        }
    }

    /**
     * 检查是否为长按
     * 如果onTouch方法执行到UP事件
     * 清除实时任务,否则等待系统时间到达时执行它
     * @param view
     */
    private void checkFroLongClick(ThumbnailView view) {
        // Only one long-press check is pending at a time; an earlier one is removed before the new
        // one is posted.
        if (mLongRunnable != null) {
            mHandler.removeCallbacks(mLongRunnable);
        }

        LongClickRunnable runnable = new LongClickRunnable(view);
        mLongRunnable = runnable;
        mHandler.postDelayed(runnable, TOUCH_LONG_PRESS_TIMEOUT);
    }

    /**
     * Pending long-press check, kept so ACTION_UP or a new ACTION_DOWN can cancel it.
     */
    private LongClickRunnable mLongRunnable;
    /**
     * ACTION_DOWN records the origin, finds the thumbnail and arms the long-press timer.
     * ACTION_MOVE during a drag selection auto-scrolls near the edges, extends the selection and
     * consumes the event so the grid does not scroll by itself. ACTION_UP cancels the timer and
     * checks for a tap if no long press happened.
     */
    private View.OnTouchListener mGridTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            float rawX = event.getRawX();
            float rawY = event.getRawY();

            // Stored for every action so LongClickRunnable can measure the drift when it fires.
            mCurrentRawX = rawX;
            mCurrentRawY = rawY;

            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    //挑选内容的判断
                    mGridView.getGlobalVisibleRect(mGridViewLocationRect);
                    if (mActionMode != null && mTouchLongPress) {
                        // Within 200 pixels of the grid's top or bottom edge the grid scrolls by
                        // two rows; the middle band does nothing. Example: for a grid from y=300
                        // to 1900, a finger at 1750 (above 1700) scrolls down over 500 ms, and one
                        // at 450 (below 500) scrolls up over 2000 ms.
                        if (rawY > mGridViewLocationRect.top + 200 && rawY < mGridViewLocationRect.bottom - 200) {

                        }else if(rawY > mGridViewLocationRect.bottom - 200) {
                            //向下滚动
                            mGridView.smoothScrollToPositionFromTop(mGridView.getFirstVisiblePosition() +
                                    mGridView.getNumColumns() * 2, 1, 500);
                        } else if(rawY < mGridViewLocationRect.top + 200) {
                            //用户手指到达顶部。向上滚动
                            mGridView.smoothScrollToPositionFromTop(mGridView.getFirstVisiblePosition() -
                                    mGridView.getNumColumns() * 2, 1, 2000);
                        }
                        touchSelect(rawX, rawY);

                        return true;
                    }
                    return false;
                }
                case MotionEvent.ACTION_DOWN: {
                    // Each gesture starts as a possible tap; the long-press flag is set again only
                    // if the timer fires in time.
                    mTouchUp = false;
                    mTouchDownRawX = rawX;
                    mTouchDownRawY = rawY;
                    mTouchLongPress = false;
                    initCurrentParameters(rawX, rawY);
                    // mCurrentTouchView may be null here; the runnable then returns without doing
                    // anything.
                    checkFroLongClick(mCurrentTouchView);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Marks the gesture as ended, which makes a runnable that has not been removed
                    // and touchSelect ignore it.
                    mTouchUp = true;
                    if (mLongRunnable != null) {
                        mHandler.removeCallbacks(mLongRunnable);
                    }

                    // A gesture that became a long press is never treated as a tap as well.
                    if (!mTouchLongPress) {
                        initCurrentParameters(rawX, rawY);
                        checkForClick(rawX, rawY, mCurrentTouchView);
                    }
                    break;
                }
                default:
                    break;
            }
            // Down and up are not consumed, so the GridView still sees the whole gesture.
            return false;
        }
    };

    /**
     * Menu for the multi-select action mode. Destroying the mode clears the selection and nulls
     * mActionMode, which every mActionMode != null check in the fragment relies on.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mImageAdapter.clearSelection();
            mActionMode = null;
        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.detailed_image_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so nothing is prepared.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem clickedItem) {
            int id = clickedItem.getItemId();
            switch (id) {
                // Save: the selected items go into the shared MainStatus download list,
                // DownloadActivity opens, and the action mode ends, which also clears the
                // selection.
                case R.id.save: {
                    final Set<Integer> selectedIds =
                            mImageAdapter.getSelections();

                    if (selectedIds == null || selectedIds.size() < 1) {
                        ShowTipToast(R.string.gallery_selected_non);
                        return true;
                    }

                    int count = selectedIds.size();
                    ArrayList<CameraMediaItem> items = new ArrayList<>(count);
                    // The selection is a HashSet, so the items are added in hash order rather than
                    // grid order.
                    for (int i : selectedIds) {
                        final CameraMediaItem mediaItem =
                                (CameraMediaItem) mImageAdapter.getItem(i);
                        items.add(mediaItem);
                    }

                    MainStatus.getSharedMainStatus().setMediaItemToBeDownload(items);

                    final Intent intent = new Intent(mActivity,
                            DownloadActivity.class);
                    mActivity.startActivity(intent);

                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    return true;
                }

                // Delete: after confirmation, builds one camera DCIM URL per selected item and
                // runs DeleteFileTask on the thread pool. A URL that fails to parse is skipped
                // after its stack trace is printed.
                case R.id.delete: {
                    final Set<Integer> selectedIds =
                            mImageAdapter.getSelections();
                    if (selectedIds == null || selectedIds.size() < 1) {
                        ShowTipToast(R.string.gallery_selected_non);
                        return true;
                    }

                    AlertDialog.Builder dialog = new CustomDialogBuilder(mActivity, R.style.AlertDialogCustom).setMessage(R.string.dialog_msg_delete_these_files_q)
                            .setPositiveButton(getString(R.string.dialog_confirm_delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // getSelections returns the adapter's own set, so this reads
                                    // the selection as it is when Confirm is pressed.
                                    int count = selectedIds.size();
                                    ArrayList<URL> entries = new ArrayList<>(count);
                                    for (int i : selectedIds) {
                                        final CameraMediaItem mediaItem =
                                                (CameraMediaItem) mImageAdapter.getItem(i);
                                        String urls = ServerUriUtil.buildDCIMRequest(CameraController.EAGLE_SERVER_ADDR,
                                                0,
                                                mediaItem.getFolderName(),
                                                mediaItem.getFileName(),
                                                false);

                                        try {
                                            entries.add(new URL(urls));
                                        } catch (MalformedURLException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    DeleteFileTask deleteTask = new DeleteFileTask(mActivity);
                                    URL[] urlEntries = new URL[entries.size()];
                                    entries.toArray(urlEntries);
                                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlEntries);
                                }
                            }).setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    return true;
                }

                // Select-all toggle: if every item that getCount reports is already selected,
                // everything is cleared; otherwise positions 0 to getCount()-1 are selected.
                // Visible check marks are set by hand because selectItem does not refresh views.
                // Example: 12 items with 12 selected become 0 selected.
                case R.id.select: {
                    boolean currentState = false;
                    if (mImageAdapter.getSelections().size() >= mImageAdapter.getCount()) {
                        currentState = true;
                    }

                    for (int i = 0; i < mGridView.getChildCount(); i++) {

                        final ThumbnailView thumb = (ThumbnailView)mGridView.getChildAt(i);

                        mImageAdapter.selectItem(thumb.getPositionInParent(), !currentState);
                        if (thumb instanceof Checkable) {((Checkable)thumb).setChecked(!currentState);}
                    }

                    if (!currentState) {
                        for (int i = 0; i < mImageAdapter.getCount(); i++) {
                            mImageAdapter.selectItem(i, true);
                        }
                    } else {
                        mImageAdapter.clearSelection();
                    }
                    updateActionModeTitle();
                }
                return false;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Adds UI to DeleteCameraFilesTask: a spinner with Cancel before the work, an "n of m" message
     * as progress arrives, then a failure toast or a reload of the list.
     */
    private class DeleteFileTask extends DeleteCameraFilesTask {
        public DeleteFileTask(Context context) {
            super(context);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                Toast.makeText(mActivity, getString(R.string.gallery_msg_cannot_delete_files), Toast.LENGTH_SHORT).show();
            } else {
                // Reloads from index 0 as many entries as the adapter counts now, empties the type
                // lists and re-sets the adapter so the grid rebinds. The count is read before
                // clearData empties the lists, so it is the size before the delete.
                mHttpSource.loadFileListAsync(mFolder, 0, mImageAdapter.getCount(), mImageAdapter.getFilter());
                mImageAdapter.clearData();
                mGridView.setAdapter(mImageAdapter);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
            // Dismissed after both success and failure.
            mDeleteProgressDialog.dismiss();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            mDeleteProgressDialog.setTitle(R.string.dialog_msg_title_deleting);
            mDeleteProgressDialog.setMessage(getString(R.string.gallery_msg_deleting_camera_file_3dot));
            // Cancel interrupts the task, dismisses the dialog and reloads the list the same way a
            // successful delete does.
            mDeleteProgressDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.dialog_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteFileTask.this.cancel(true);
                            mDeleteProgressDialog.dismiss();
                            mHttpSource.loadFileListAsync(mFolder, 0, mImageAdapter.getCount(), mImageAdapter.getFilter());
                            mImageAdapter.clearData();
                            mGridView.setAdapter(mImageAdapter);
                            if (mActionMode != null) {
                                mActionMode.finish();
                            }
                        }
                    }
            );
            mDeleteProgressDialog.show();
        }

        protected void onProgressUpdate(Integer... value) {
            String message = getString(R.string.gallery_msg_deleting_camera_file_3dot) + "\n  ";
            // A two-value update is shown as current and total, so (3, 10) fills the "n of n"
            // string; updates of any other length show only the base message.
            if (value.length == 2) {
                message = message + String.format(
                        getString(R.string.gallery_download_n_of_n_file),
                        value[0],
                        value[1]);
            }
            mDeleteProgressDialog.setMessage(message);
            super.onProgressUpdate(value);
        }
    }

    /**
     * The adapter that backs the GridView. It keeps separate image, video and raw
     * lists and shows the one chosen by the current filter.
     */
    class ImageAdapter extends BaseAdapter {
        private Context mCtx;
        /**
         * Stays false in this code, so getCount returns the full list size; the row-based limit
         * applies only when it is true.
         */
        private boolean mLimit = false;
        private boolean mNeedSort = true;
        /**
         * Number of items the grid currently exposes; getCount and loadMoreRows recompute it.
         */
        private int mLimitedCount = 0;
        private int mNumRows = 0;
        private int mNumColumns = 0;
        private int mOrder = ORDER_NORMAL;
        private int mFilter = FILTER_IMAGE;

        public static final int ORDER_NORMAL = 1;
        public static final int ORDER_REVERSE = 2;

        /**
         * Each filter is a separate bit, and FILTER_ALL is their union 1|2|4 = 7; getMediaList
         * maps any value other than the three single types to mList.
         */
        public static final int FILTER_IMAGE = 1;
        public static final int FILTER_VIDEO = 2;
        public static final int FILTER_RAW = 4;
        public static final int FILTER_ALL = 7;

        /**
         * Selected adapter positions, shared with the tap, drag and select-all code.
         */
        private Set<Integer> mSelection;

        private ArrayList<CameraMediaItem> mList;

        /**
         * Per-type lists that setDataSource, appendData and clearData fill and empty.
         */
        private ArrayList<CameraMediaItem> mVideoList;
        private ArrayList<CameraMediaItem> mImageList;
        private ArrayList<CameraMediaItem> mRawList;

        private Bitmap mVideoIcon;
        private Bitmap mRawIcon;

        public ImageAdapter(Context context) {
            super();
            mCtx = context;
            mSelection = new HashSet<Integer>();

            mVideoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_video);
            mRawIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_raw);

            mVideoList = MediaList.getMediaList(MediaList.TYPE_VIDEO);
            mImageList = MediaList.getMediaList(MediaList.TYPE_IMAGE);
            mRawList = MediaList.getMediaList(MediaList.TYPE_RAW);

            // The activity's list, used for FILTER_ALL; mActivity therefore has to be set before
            // the adapter is built.
            mList = mActivity.mList;
        }

        /**
         * Empties only the three type lists; mList and the selection are untouched and no refresh
         * is triggered.
         */
        public void clearData() {
            mVideoList.clear();
            mImageList.clear();
            mRawList.clear();
        }

        /**
         * Notifies the grid so the check marks are redrawn without the selection.
         */
        public void clearSelection() {
            mSelection.clear();
            notifyDataSetChanged();
        }

        /**
         * Does not notify; callers update the view's check mark themselves.
         */
        public void selectItem(int position, boolean selected) {
            if (selected) {
                mSelection.add(position);
            } else {
                mSelection.remove(position);
            }
        }

        public void setNeedSort(boolean need) {
            mNeedSort = need;
        }

        public Set<Integer> getSelections() {
            return mSelection;
        }

        /**
         * Replaces the type lists with the given items and requests a thumbnail for each; items of
         * any other type are dropped.
         */
        public void setDataSource(ArrayList<CameraMediaItem> list) {
            clearData();

            for (CameraMediaItem item : list) {
                if (item.getType() == CameraMediaItem.MEDIA_TYPE_IMAGE) {
                    mImageList.add(item);
                    mHttpSource.loadBitmap(item, true);
                } else if (item.getType() == CameraMediaItem.MEDIA_TYPE_VIDEO) {
                    mVideoList.add(item);
                    mHttpSource.loadBitmap(item, true);
                } else if (item.getType() == CameraMediaItem.MEDIA_TYPE_RAW) {
                    mRawList.add(item);
                    mHttpSource.loadBitmap(item, true);
                }
            }

            if (mNeedSort) {
                Collections.sort(mImageList, new MediaItemComparable());
                Collections.sort(mVideoList, new MediaItemComparable());
                Collections.sort(mRawList, new MediaItemComparable());
            }
        }

        /**
         * Adds items not already present, judged by contains and so by CameraMediaItem equality,
         * and requests thumbnails only for the new ones. The incoming list is sorted first so the
         * requests go out in display order, and each full list is then sorted again.
         */
        public void appendData(ArrayList<CameraMediaItem> list) {
            if (mNeedSort) {
                Collections.sort(list, new MediaItemComparable());
            }

            for (CameraMediaItem item : list) {
                if (item.getType() == CameraMediaItem.MEDIA_TYPE_IMAGE) {
                    if (!mImageList.contains(item)) {
                        mImageList.add(item);
                        mHttpSource.loadBitmap(item, true);
                    }
                } else if (item.getType() == CameraMediaItem.MEDIA_TYPE_VIDEO) {
                    if (!mVideoList.contains(item)) {
                        mVideoList.add(item);
                        mHttpSource.loadBitmap(item, true);
                    }
                } else if (item.getType() == CameraMediaItem.MEDIA_TYPE_RAW) {
                    if (!mRawList.contains(item)) {
                        mRawList.add(item);
                        mHttpSource.loadBitmap(item, true);
                    }
                }
            }

            if (mNeedSort) {
                Collections.sort(mImageList, new MediaItemComparable());
                Collections.sort(mVideoList, new MediaItemComparable());
                Collections.sort(mRawList, new MediaItemComparable());
            }
        }



        /**
         *  原先的排序:   0    1    2    3
         *               4    5    6    7
         *               8    9    10   11
         *
         * 修改排序之后的排序:   11   10   9    8
         *                     7    6    5    4
         *                     3    2    1    0
         *
         * @param order
         */
        public void setOrder(int order) {
            mOrder = order;
            notifyDataSetChanged();
        }

        /**
         * One page is mNumRows rows.
         */
        public void loadMorePages(int pages) {
            loadMoreRows(pages * mNumRows);
        }

        /**
         * Grows mLimitedCount by rows times columns, rounds it up to a whole row and caps it at
         * the list size, notifying only if it changed. Example: 3 columns, count 7, one more row
         * gives 10, rounded up to 12, under a list of 20. mNumColumns must be non-zero or the
         * modulo throws.
         */
        public void loadMoreRows(int rows) {
            int originCount = mLimitedCount;
            int totalValidCount = computeCount(mFilter);
            mLimitedCount += rows * mNumColumns;
            if (mLimitedCount % mNumColumns != 0)
                mLimitedCount += mNumColumns - (mLimitedCount % mNumColumns);
            mLimitedCount = mLimitedCount <= totalValidCount ? mLimitedCount : totalValidCount;
            if (originCount != mLimitedCount) {
                notifyDataSetChanged();
            }
        }

        private int computeCount(int filter) {
            ArrayList<CameraMediaItem> list = getMediaList(filter);

            return list == null ? 0 : list.size();
        }

        /**
         * Maps a filter to its backing list; any unknown value falls back to mList.
         */
        private ArrayList<CameraMediaItem> getMediaList(int filter) {
            ArrayList<CameraMediaItem> list = null;
            if (filter == FILTER_IMAGE) list = mImageList;
            else if (filter == FILTER_VIDEO) list = mVideoList;
            else if (filter == FILTER_RAW)  list = mRawList;
            else list = mList;

            return list;
        }

        /**
         * Also updates mLimitedCount and the no-media text. After layout, the first call starts
         * mLimitedCount at two screens (2 * rows * columns). It is then capped at the list size
         * when mLimit is set, or set to the full size otherwise.
         */
        @Override
        public int getCount() {
            if (mLimitedCount == 0 && mNumRows != 0 && mNumColumns != 0) {
                mLimitedCount = 2 * mNumRows * mNumColumns;
            }

            int count = computeCount(mFilter);

            if (mLimit) {
                mLimitedCount = mLimitedCount <= count ? mLimitedCount : count;
            } else {
                mLimitedCount = count;
            }

            if (mLimitedCount == 0) {
                // The empty message appears only while the loading indicator is not showing, so a
                // fetch still in progress does not read as "no media".
                if (mLoadingIndicator != null && !mLoadingIndicator.isShown()){
                    if (mFilter == FILTER_IMAGE)
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_photos);
                    else if (mFilter == FILTER_VIDEO)
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_videos);
                    else if (mFilter == FILTER_RAW)
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_raw_files);
                    else
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_media_files);
                    mNoMediaIndicator.setVisibility(View.VISIBLE);
                } else {
                    mNoMediaIndicator.setVisibility(View.GONE);
                }
            } else {
                mNoMediaIndicator.setVisibility(View.GONE);
            }

            return mLimitedCount;
        }

        @Override
        public Object getItem(int position) {
            ArrayList<CameraMediaItem> list = getMediaList(mFilter);

            // Reverse order maps position p to size-1-p; for 12 items, 0 becomes 11. The result is
            // clamped at 0.
            if (mOrder == ORDER_REVERSE) {
                if (list != null) {
                    position = list.size() - 1 - position;
                }

                if (position < 0)
                    position=0;
            }

            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a cell from the current filtered list, mapping the position through the display
         * order the same way getItem does.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            int index = position;

            ArrayList<CameraMediaItem> list = getMediaList(mFilter);
            if (list == null) {
                return null;
            }

            if (mOrder == ORDER_REVERSE) {
                index = list.size() - 1 - index;
                if (index < 0)
                    index = 0;
            }

            final CameraMediaItem item = list.get(index);

            ThumbnailView imageView;

            // Only newly created views are registered with HttpSource as loading views; recycled
            // views are reused as they are.
            if (convertView == null) {
                imageView = new ThumbnailView(mCtx);
                mHttpSource.addNewLoadingView(imageView, item);
            } else {
                imageView = (ThumbnailView)convertView;
            }

            if (mSelection.contains(imageView.getPositionInParent())) {
                imageView.setChecked(true);
            }

            // Stores the list index on the view; the touch and selection code reads it back
            // through getPositionInParent.
            imageView.setPositionInParent(index);

            // Video cells show resolution and duration from item.mInfo. If CacheMediaInfo has no
            // data yet, the text is blanked and a load starts whose callback calls
            // notifyDataSetChanged to rebind the cell.
            if (item.getType() == CameraMediaItem.MEDIA_TYPE_VIDEO) {
                if (item.mInfo == null) {
                    item.mInfo = CacheMediaInfo.getCameraMediaInfo(item);
                }

                if (item.mInfo != null) {
                    imageView.setVideoSizeAndLength(item.mInfo.resolutionText(), item.mInfo.durationText());
                } else {
                    imageView.setVideoSizeAndLength(null, null);
                    CacheMediaInfo.loadCameraMediaInfoMap(item, new CacheMediaInfo.MediaInfoListener() {
                        @Override
                        public void OnLoad() {
                            notifyDataSetChanged();
                        }
                    });
                }

            } else {
                imageView.setVideoIndicator(null);
                imageView.setVideoSizeAndLength(null, null);
            }

            if (item.getType() == CameraMediaItem.MEDIA_TYPE_RAW) {
                imageView.setRawIndicator(mRawIcon);
            } else {
                imageView.setRawIndicator(null);
            }

            // The check mark is set from the selection every time, so a recycled view never keeps
            // another item's state.
            if (mSelection.contains(index)) {
                imageView.setChecked(true);
            } else {
                imageView.setChecked(false);
            }

            // Thumbnail loading goes through HttpSource, which delivers results to
            // onMediaItemBitmapLoaded.
            mHttpSource.loadBitmapToView(item, imageView, true);

            imageView.getRect();

            return imageView;
        }

        public void setNumColumns(int columns) {
            mNumColumns = columns;
        }

        public void setNumRows(int rows) {
            mNumRows= rows;
        }

        public int getNumRows() { return mNumRows; }
        public int getNumColumns() { return mNumColumns; }

        /**
         * Switches the visible list and resets mLimitedCount so getCount works it out again. If
         * the new list is empty, it shows the loading indicator and requests a batch. Example: 5
         * rows by 3 columns give a row size of 15, and a count of 0 gives (0+15)/15*15 = 15
         * entries; before layout the row size falls back to 30.
         */
        public void setFilter(int filter) {
            mFilter = filter;
            mLimitedCount = 0;
            int count = getCount();
            if (count == 0) {
                int rowsize = mImageAdapter.getNumRows() * mImageAdapter.getNumColumns();
                if (rowsize == 0) rowsize = 30;

                int per = (mImageAdapter.getCount()+ rowsize);
                int needcount = per/rowsize *rowsize;

                mLoadingIndicator.setVisibility(View.VISIBLE);
                mHttpSource.loadFileListAsync(mFolder, getCount(), needcount, mImageAdapter.getFilter());
            }
            notifyDataSetChanged();
        }

        public int getFilter() {
            return mFilter;
        }

    }

    /**
     * Sorts newest first by a key made of the folder name's first three characters and file-name
     * characters 4 to 7; t1.compareTo(t) reverses the natural order. Example: folder "101MEDIA"
     * and file "CLIP0042.MP4" give the key "1010042". Shorter names throw
     * StringIndexOutOfBoundsException.
     */
    public static class MediaItemComparable implements Comparator<CameraMediaItem> {

        @Override
        public int compare(CameraMediaItem object1, CameraMediaItem object2) {
            String t = object1.getFolderName().substring(0, 3) +  object1.getFileName().substring(4, 8);
            String t1 =  object2.getFolderName().substring(0, 3) + object2.getFileName().substring(4, 8);
            return t1.compareTo(t);
        }
    }

    /**
     * Callback notified when an item of the grid is clicked.
     */
    public interface OnItemClickDelegate {
        public void onItemClick(CameraMediaItem item, int position);
    }

    /**
     * Bottom of the last cell at the time of the previous load request, so one scroll position
     * triggers at most one request.
     */
    private int mLastBottomMarker = 0;

    /**
     * Ends any action mode and writes the current tab back to the activity so the next onResume
     * restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mActionMode != null) {
            mActionMode.finish();
        }

        mActivity.mContent = mInitTab;
    }

    @Override
    public void onResume() {
        super.onResume();

        mImageAdapter.notifyDataSetChanged();

        mConfig = mActivity.getResources().getConfiguration();

        // "image" and "video" pick their tabs and any other value picks raw; selecting a tab runs
        // onTabSelected, which applies the filter.
        mInitTab = mActivity.mContent;
        if (mInitTab.equalsIgnoreCase("image")) {
            mActionBar.selectTab(mImageTab);
        } else if (mInitTab.equalsIgnoreCase("video")) {
            mActionBar.selectTab(mVideoTab);
        } else {
            mActionBar.selectTab(mRawTab);
        }
    }

    /**
     * Shows a short toast with the given string resource.
     * @param tip
     */
    private void ShowTipToast(int tip) {
        Toast.makeText(mActivity, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * During a drag selection, each cell re-reads its rect so hit testing follows the moving
     * cells. When the last item is visible, its view is a fully loaded LoadingView and its bottom
     * is in view, the next batch is requested once per bottom position unless a list load is
     * already running.
     */
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {

        if (mActionMode != null && mTouchLongPress) {
            for (int i = 0; i < mGridView.getChildCount(); i++) {
                final ThumbnailView thumb = (ThumbnailView)mGridView.getChildAt(i);
                thumb.requestRect();
            }
        }

        if (view.getLastVisiblePosition() == totalItemCount - 1
                && view.getChildCount() > 0
                && view.getChildAt(view.getChildCount() - 1) != null) {
            View v = view.getChildAt(view.getChildCount() - 1);
            int bottom = v.getBottom();
            // Visible bottom edge in the grid's coordinates: scroll offset plus bottom padding
            // plus height.
            int visibleBottomMarker = view.getScrollY()
                    + view.getListPaddingBottom()
                    + view.getHeight();
            if (v instanceof HttpSource.LoadingView) {
                if (((HttpSource.LoadingView)v).isLoaded()) {
                    mLoadingIndicator.setVisibility(View.GONE);
                    if (bottom <= visibleBottomMarker) {
                        if (mLastBottomMarker != bottom) {
                            int rowsize = mImageAdapter.getNumRows() * mImageAdapter.getNumColumns();

                            // A row size of zero means layout has not set rows and columns yet, so
                            // no request is made.
                            if (rowsize == 0) {
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                return;
                            }

                            int per = (mImageAdapter.getCount() + rowsize);
                            // (count + rowsize) % rowsize equals count % rowsize, so this asks for
                            // one screen plus that remainder. Example: rowsize 15 and count 32
                            // give 2 + 15 = 17.
                            int needcount = per % rowsize + rowsize;

                            if (!mHttpSource.isLoadingaList()) {
                                mHttpSource.loadFileListAsync(mFolder, mImageAdapter.getCount(),
                                        needcount,
                                        mImageAdapter.getFilter());
                            }

                            mLastBottomMarker = bottom;
                        }
                    } else {
                        // Recording the bottom while it is still below view means the value seen
                        // once the cell scrolls fully in is different, so a request fires then.
                        mLastBottomMarker = bottom;
                    }
                } else {
                    // The last cell is still loading: show the indicator and reset the marker so
                    // the next loaded state can trigger a request.
                    mLastBottomMarker = 0;
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int count = view.getAdapter().getCount();

        // Once scrolling stops, each visible cell re-reads its rect so the next hit test uses
        // settled positions.
        if (scrollState == SCROLL_STATE_IDLE) {
            for (int i = 0; i < mGridView.getChildCount(); i++) {
                final ThumbnailView thumb = (ThumbnailView)mGridView.getChildAt(i);
                thumb.requestRect();
            }
        }

        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == count - 1
                && view.getChildCount() > 0
                && view.getChildAt(view.getChildCount() - 1) != null) {
            View v = view.getChildAt(view.getChildCount() - 1);
            int bottom = v.getBottom();
            int visibleBottomMarker = view.getScrollY()
                    + view.getListPaddingBottom()
                    + view.getHeight();
            if (bottom <= visibleBottomMarker
                    && v instanceof HttpSource.LoadingView) {
                ((HttpSource.LoadingView)v).isLoaded();
            }
        }
    }

    /**
     * A batch from HttpSource: the indicator is hidden even when the list is null, and new items
     * are appended without duplicates and then redrawn.
     */
    @Override
    public void onMediaItemListLoaded(ArrayList<CameraMediaItem> list) {
        mLoadingIndicator.setVisibility(View.GONE);
        if (list != null) {
            mLoadingIndicator.setVisibility(View.GONE);
            mImageAdapter.appendData(list);
            mImageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMediaItemBitmapLoaded(CameraMediaItem item, Bitmap bitmap) {
        // The thumbnail is cached under its file name, and the grid is redrawn so the visible
        // cells can pick it up.
        mThumbnailCache.addBitmapToCache(item.getFileName(), bitmap);
        mGridView.invalidateViews();
    }

    /**
     * Drops pending thumbnail requests, ends an action mode when switching to a different tab,
     * applies the filter and re-sets the adapter so the grid rebinds from the top. The download
     * tab only opens DownloadActivity and leaves the filter and mInitTab unchanged.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        mHttpSource.cleanBitmapRequest();

        if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_IMAGE)) {
            if (!mInitTab.equalsIgnoreCase(TAB_TAG_IMAGE) &&
                    mActionMode != null) {
                mActionMode.finish();
            }
            mImageAdapter.setFilter(ImageAdapter.FILTER_IMAGE);
            mGridView.setAdapter(mImageAdapter);

            mInitTab = TAB_TAG_IMAGE;
        } else if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_VIDEO)) {
            if (!mInitTab.equalsIgnoreCase(TAB_TAG_VIDEO) &&
                    mActionMode != null) {
                mActionMode.finish();
            }
            mImageAdapter.setFilter(ImageAdapter.FILTER_VIDEO);
            mGridView.setAdapter(mImageAdapter);

            mInitTab = TAB_TAG_VIDEO;
        } else if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_DOWNLOAD)) {
            if (!mInitTab.equalsIgnoreCase(TAB_TAG_DOWNLOAD) &&
                    mActionMode != null) {
                mActionMode.finish();
            }

            final Intent intent = new Intent(mActivity,
                    DownloadActivity.class);
            mActivity.startActivity(intent);
        } else if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_RAW)) {
            if (!mInitTab.equalsIgnoreCase(TAB_TAG_RAW) &&
                    mActionMode != null) {
                mActionMode.finish();
            }
            mImageAdapter.setFilter(ImageAdapter.FILTER_RAW);
            mGridView.setAdapter(mImageAdapter);

            mInitTab = TAB_TAG_RAW;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        Log.d(TAG, "onTabUnselected");
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        Log.d(TAG, "onTabReselected");
    }

    /**
     * List-navigation positions 0, 1 and 2 map to image, video and raw; any other position changes
     * nothing but is still reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition == 0) {
            mImageAdapter.setFilter(ImageAdapter.FILTER_IMAGE);
            mGridView.setAdapter(mImageAdapter);
        } else if (itemPosition == 1) {
            mImageAdapter.setFilter(ImageAdapter.FILTER_VIDEO);
            mGridView.setAdapter(mImageAdapter);
        } else if (itemPosition == 2){
            mImageAdapter.setFilter(ImageAdapter.FILTER_RAW);
            mGridView.setAdapter(mImageAdapter);
        }
        return true;
    }

    @Override
    public void onFolderListLoaded(ArrayList<MediaFolder> arrayList) {

    }

    /**
     * Byte buffer with a valid length. The two-argument constructor copies the first len bytes of
     * data; Arrays.copyOf pads with zeros when len is larger than the array and throws when len is
     * negative. The empty constructor allocates 2048 bytes with len 0.
     */
    public class NetBuff {
        static final public int BUFF_MAX = 2048;
        byte[] buf;
        int len;
        public NetBuff(byte[] data, int len){
            buf = Arrays.copyOf(data, len);
            this.len = len;
        }
        public NetBuff() {
            buf = new byte[BUFF_MAX];
            len = 0;
        }
    }
}
