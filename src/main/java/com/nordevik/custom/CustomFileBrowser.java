/*
 * A directory picker made of a header showing the current path, a list of its subdirectories and a
 * confirm footer, all built in code by init and placed with RelativeLayout rules. setPath sets the
 * current path and takes the root from its first path component. Tapping a row descends into that
 * folder, and tapping the header climbs one level but never above the root; each move calls
 * refresh to reload the list. The footer reports the current path to the registered listener. The
 * current path is a static field, so all instances share it.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.eserials.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

/*
 * This class is to create a file browser to display the directory and current path
 */
public class CustomFileBrowser extends RelativeLayout {
    private static final String TAG = "CusFileBrowser";
    private static final int LINT_HEIGHT = 1;
    private static final int HEADER_DRAWABLE_PADDING_DP = 10;
    private static final String DISPLAY_FILE_FILTER_DOT = ".";
    /**
     * Static, so every instance reads and writes this one current path; it stays null until
     * setPath sets it.
     */
    private static String mPath;

    /**
     * First component of the path, like /mnt for /mnt/usb; backDirectory never goes shorter than
     * this.
     */
    private String mRoot;// The root path of file browser.
    private Context mContext;
    private ListView mContent;
    private OnFileBrowserChangeListener mFileBrowserListener;

    private int mHeadLeftDrawableResId;
    private Drawable mHeaderLeftDrawable;
    private float mLeftDrawableWidth;
    private float mLeftDrawableHeight;
    private LayoutInflater mInflater;
    private TextView mHeadTV;
    private ImageView mTopLine;
    private ImageView mBottomLine;
    private TextView mFootTV;
    private int mFootTextAppearance;
    private int mFootTextRes;
    private int mHeaderTextAppearance;
    private int mHeaderDrawablePadding;
    private int mHeaderPaddingLeft;
    private int mHeaderPaddingRight;
    private int mItemBackgroundResId;
    private int mBarHeight;
    // Listener for item in list view.
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Relies on the DirHolder tag that DirectoryAdapter.getView sets on every row.
            final DirectoryAdapter.DirHolder holder = (DirectoryAdapter.DirHolder) view.getTag();
            // Appends the row's folder name: with mPath /mnt and a row named usb, the new path is
            // /mnt/usb.
            mPath = mPath + File.separator + holder.mPathNameTv.getText().toString().trim();
            refresh();
        }

    };
    private Drawable mLineDrawable;
    private DirectoryAdapter mContentAdapter;

    private LayoutParams mTopLineParam;

    private LayoutParams mBottomLineParam;

    private LayoutParams mHeaderParam;

    private LayoutParams mFootParam;

    private LayoutParams mListViewParam;

    public CustomFileBrowser(Context context) {
        super(context);
    }

    public CustomFileBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor calls init, so the child views exist only when the view is built with
     * attributes, as from a layout file.
     */
    public CustomFileBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Builds the five children, styles them and adds them with rules that stack header, top line,
     * list, bottom line and footer from top to bottom; ids come from DisplayUtils.generateId so
     * the BELOW and ABOVE rules can refer to them.
     */
    private void init() {
        // Create the instance of views.
        mHeadTV = new TextView(mContext);
        // Make sure id not same.
        mHeadTV.setId(DisplayUtils.generateId());
        mTopLine = new ImageView(mContext);
        // Make sure id not same.
        mTopLine.setId(DisplayUtils.generateId());
        mContent = new ListView(mContext);
        // Make sure id not same.
        mContent.setId(DisplayUtils.generateId());
        mBottomLine = new ImageView(mContext);
        // Make sure id not same.
        mBottomLine.setId(DisplayUtils.generateId());
        mFootTV = new TextView(mContext);
        // Make sure id not same.
        mFootTV.setId(DisplayUtils.generateId());
        // The adapter starts with no files, so the list is empty until refresh runs.
        mContentAdapter = new DirectoryAdapter();
        mContent.setVerticalScrollBarEnabled(false);
        mContent.setAdapter(mContentAdapter);

        // Get the drawable setting.
        mHeadLeftDrawableResId = R.drawable.ic_directory;

        mLineDrawable = getResources().getDrawable(R.drawable.file_browser_divder);

        mHeaderLeftDrawable = getResources().getDrawable(R.drawable.ic_directory_back);
        // Decodes the folder icon only to read its pixel size, which then bounds the back icon
        // below.
        Bitmap lineBitmap = BitmapFactory.decodeResource(getResources(), mHeadLeftDrawableResId);
        // Get the width and height of bitmap.
        mLeftDrawableWidth = lineBitmap.getWidth();
        mLeftDrawableHeight = lineBitmap.getHeight();
        // setCompoundDrawables draws a drawable within its existing bounds, so the bounds are set
        // here before the header receives it.
        mHeaderLeftDrawable
                .setBounds(0, 0, (int)mLeftDrawableWidth, (int)mLeftDrawableHeight);

        mFootTextRes = R.string.contents_confirm;
        // Set Style
        mInflater = LayoutInflater.from(mContext);
        mFootTextAppearance = R.style.TextAppearanceMediumMonospace;
        mHeaderTextAppearance = R.style.TextAppearanceMediumMonospace;
        mHeaderDrawablePadding = DisplayUtils.dp2px(HEADER_DRAWABLE_PADDING_DP, mContext);
        mHeaderPaddingLeft = (int)getResources().getDimension(
                R.dimen.setting_2nd_indent_margin_left_right);
        mHeaderPaddingRight = (int)getResources().getDimension(
                R.dimen.setting_2nd_indent_margin_left_right);
        // Set background selector of Header and Foot.
        mItemBackgroundResId = R.drawable.item_bg_state_list;

        // Set height.
        mBarHeight = (int)getResources().getDimension(R.dimen.setting_item_height);
        // LINT_HEIGHT of 1 is in pixels, as LayoutParams sizes are; the bars use the
        // setting_item_height dimension.
        mTopLineParam = new LayoutParams(LayoutParams.MATCH_PARENT, LINT_HEIGHT);
        mBottomLineParam = new LayoutParams(LayoutParams.MATCH_PARENT, LINT_HEIGHT);
        mHeaderParam = new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
        mFootParam = new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
        mListViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Set Rule
        mHeaderParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mFootParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The list fills the space between the two lines: its MATCH_PARENT height is cut by the
        // BELOW and ABOVE rules.
        mListViewParam.addRule(RelativeLayout.BELOW, mTopLine.getId());
        mListViewParam.addRule(RelativeLayout.ABOVE, mBottomLine.getId());
        mTopLineParam.addRule(RelativeLayout.BELOW, mHeadTV.getId());
        mBottomLineParam.addRule(RelativeLayout.ABOVE, mFootTV.getId());
        // Set header view.
        mHeadTV.setHeight(mBarHeight);
        mHeadTV.setLines(1);
        mHeadTV.setSingleLine();
        mHeadTV.setWidth(LayoutParams.MATCH_PARENT);
        mHeadTV.setHeight(mBarHeight);
        mHeadTV.setBackgroundResource(mItemBackgroundResId);
        mHeadTV.setGravity(Gravity.CENTER_VERTICAL);
        // TruncateAt.valueOf("MIDDLE") gives MIDDLE, so a long path keeps its start and end and
        // loses its middle to an ellipsis.
        mHeadTV.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
        mHeadTV.setCompoundDrawablePadding(mHeaderDrawablePadding);
        mHeadTV.setTextAppearance(mContext, mHeaderTextAppearance);
        mHeadTV.setPadding(mHeaderPaddingLeft, 0, mHeaderPaddingRight, 0);
        mHeadTV.setCompoundDrawables(mHeaderLeftDrawable, null, null, null);

        // Set other views.
        mTopLine.setImageDrawable(mLineDrawable);
        mBottomLine.setImageDrawable(mLineDrawable);
        mContent.setDivider(mLineDrawable);
        mFootTV.setLines(1);
        mFootTV.setSingleLine();
        mFootTV.setHeight(mBarHeight);
        mFootTV.setText(mFootTextRes);
        mFootTV.setGravity(Gravity.CENTER);
        mFootTV.setBackgroundResource(mItemBackgroundResId);
        mFootTV.setTextAppearance(mContext, mFootTextAppearance);

        // Set header and foot click listeners.
        mHeadTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes up one level from the shared current path.
                backDirectory(mPath);
            }
        });
        mFootTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileBrowserListener != null) {
                    // Passes the current path together with FileUtils.createable for that path;
                    // with no listener set, the tap does nothing.
                    mFileBrowserListener.onConfirm(mPath, FileUtils.createable(mPath));
                }
            }
        });
        // Add all initial views.
        addView(mHeadTV, mHeaderParam);
        addView(mTopLine, mTopLineParam);
        addView(mBottomLine, mBottomLineParam);
        addView(mFootTV, mFootParam);
        addView(mContent, mListViewParam);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Drops one trailing separator, cuts the path at its last separator, then clamps to the root:
     * with root /mnt, /mnt/usb/ is trimmed to /mnt/usb and cut to /mnt, while /mnt itself cuts to
     * the empty string, which is shorter than the root and so is reset to /mnt.
     */
    private void backDirectory(String path) {
        if (path != null && !path.equals("")) {
            int lastDirectoryIndex = path.lastIndexOf(File.separator);
            if (lastDirectoryIndex == path.length() - 1) { // In order to process
                                                           // pathName which end
                                                           // with '/'
                path = path.substring(0, path.length() - 1);
                lastDirectoryIndex = path.lastIndexOf(File.separator);
            }
            // A path with no separator, like usb, has no parent and is left unchanged without a
            // refresh.
            if (lastDirectoryIndex < 0) {
                return;
            }
            mPath = path.substring(0, lastDirectoryIndex);
            // Make sure the root directory of file browser is mRoot.
            if (mRoot != null && mPath.length() < mRoot.length()) {
                mPath = mRoot;
            }
            refresh();
        }
    }

    /**
     * Shows the current path in the header and lists only its subdirectories whose names do not
     * start with a dot; listFiles returns null when the path is not a readable directory, and the
     * adapter then reports zero rows. Does nothing while no path is set.
     */
    private void refresh() {
        if (mPath == null) {
            return;
        }
        mHeadTV.setText(mPath);
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isFile() || file.getName().startsWith(DISPLAY_FILE_FILTER_DOT)) {
                    return false;
                }
                return true;
            }
        };
        File[] files = new File(mPath).listFiles(filter);
        mContentAdapter.setDatas(files);
        // Makes the list rebuild its rows from the new array.
        mContentAdapter.notifyDataSetChanged();
    }

    /**
     * Used by setPath to report an empty or missing path.
     */
    private void showToast(int resId) {
        Toast toast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    // Construct mPath and mRoot.
    private void setRoot(String path) {
        // Prefixes a separator to relative input, so mnt/usb is treated as /mnt/usb when finding
        // the root.
        if (!path.startsWith(File.separator)) {
            path = File.separator + path;
        }
        mPath = path;
        if (path.contains(File.separator)) {
            // Searches from index 1 to skip the leading separator: for /mnt/usb/a the next
            // separator is at 4 and the root is /mnt; for /mnt there is none and the whole path is
            // the root; for / alone the root stays as it was.
            int rootEndIndex = path.indexOf(File.separator, 1);
            if (rootEndIndex != -1) {
                mRoot = path.substring(0, rootEndIndex);
            } else if (path.length() > 1) {
                mRoot = path;
            }
        }
    }

    /**
     * The listener you want to implement to execute action when your path
     * changed.
     */
    public void setOnFileBrowserChangeListener(OnFileBrowserChangeListener browserListener) {
        mFileBrowserListener = browserListener;
    }

    /**
     * @return the current path of file browser.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Set the current path of file browser. The top-level directory of this
     * path becomes the root; the list won't display parents of this root.
     * 
     * @param path path to display in this file browser.
     */
    public void setPath(String path) {
        if (path == null || path.equals("")) {
            showToast(R.string.contents_dialog_folder_not_exit);
            return;
        }
        setRoot(path);
        // Stores the path exactly as given; setRoot's separator prefix only affects the root.
        mPath = path;
        refresh();
    }

    public void refreshContents() {
        // Needs a path set by setPath first, since setRoot calls startsWith on mPath; it
        // recomputes the root from the current path and reloads the list.
        setRoot(mPath);
        refresh();
    }

    public interface OnFileBrowserChangeListener {
        /**
         * Implements this method when you want to execute some action when
         * click the confirm menu.
         */
        void onConfirm(String path, boolean createAble);
    }

    /**
     * Feeds the array from refresh to the list, inflating directory_item rows and keeping each
     * row's name view in a DirHolder tag so recycled rows skip findViewById.
     */
    private class DirectoryAdapter extends BaseAdapter {
        private File[] files;

        public void setDatas(File[] files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            // A null array, as listFiles gives for an unreadable path, counts as zero rows.
            return files == null ? 0 : files.length;
        }

        @Override
        public Object getItem(int position) {
            return files == null ? 0 : files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DirHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.directory_item, parent, false);
                holder = new DirHolder();
                holder.mPathNameTv = (TextView)convertView.findViewById(R.id.pathName);
                convertView.setTag(holder);
            } else {
                holder = (DirHolder)convertView.getTag();
            }
            String pathName = files[position].getName();
            holder.mPathNameTv.setText(pathName);
            // Every row, new or recycled, gets the shared click listener, which reads the name
            // back through the holder tag.
            convertView.setOnClickListener(mItemClickListener);
            return convertView;
        }

        class DirHolder {
            TextView mPathNameTv;
        }
    }
}
