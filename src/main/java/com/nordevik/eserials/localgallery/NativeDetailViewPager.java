/*
 * Shows a list of gallery items as full-screen swipeable pages under a translucent top bar that
 * hides itself after a delay. setPagers must run first: it stores the list in a static field that
 * the adapter, page-change listener and click handler all index by pager position. Each page's
 * view id equals its position and its tag holds its image view, so onPageSelected can find that
 * view again and reload it. Taps are detected in dispatchTouchEvent and toggle the bar, while
 * video pages get a centred icon whose click opens the movie player.
 */
package com.nordevik.eserials.localgallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordevik.custom.CustomIEImageEditView;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;
import com.nordevik.eserials.gallery.MoviePlayerActivity;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;

import java.util.List;

public class NativeDetailViewPager extends FrameLayout implements View.OnClickListener {

    /***
     *  setup view pager
     */
    private static final String TAG = "NativeDetailViewPager";
    /**
     * Static, so it is replaced by whichever instance was constructed last.
     */
    private static Context mContext;
    private FrameLayout.LayoutParams mPagerParam;
    private ViewPager mPager;
    private ViewPagerAdapter mAdapter;
    /**
     * Static, so every instance shares the list given to the latest setPagers call.
     */
    private static List<ThumbnailItem> mContents;
    private EagleSharedReference mRefernce;
    /**
     * Read once from preferences in init; it decides whether the edit button is shown.
     */
    private boolean mImageEditModeOpened;

    /**
     *  Top action bar
     */
    private CustomTopBarView mTopBar;
    /**
     * Height in dp, converted to pixels for both the bar view and its layout params.
     */
    public static final int TOP_BAR_HEIGHT_DP = 45;
    private FrameLayout.LayoutParams mTopBarParams;
    private int mTopBarColor;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds the bar stays visible after it is shown or first loaded.
     */
    private static final int TOP_BAR_SHOW_TIME_LONG = 5000;
    /**
     * A tap must last longer than this many milliseconds to toggle the bar.
     */
    private static final int TOP_BAR_SHOW_MIN_TOUCH_TIME = 1;
    /**
     * A tap must move less than this many pixels between down and up to toggle the bar.
     */
    private static final int TOP_BAR_TOUCH_MAX_MOVE_DISTANCE = 10;
    /**
     * Posted with a delay to hide the bar; every path that shows or hides the bar removes it first
     * so a stale run cannot hide a freshly shown bar.
     */
    private Runnable mDismissBarRunnable = new Runnable() {
        @Override
        public void run() {
            mTopBar.dismissTopBar();
        }
    };
    private PointF mDownPoint;
    private long mDownTime;
    private int mStatusBarHeight;
    private OnPagerChangeListener mChangeListener;

    public NativeDetailViewPager(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public NativeDetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public NativeDetailViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        // Casts the context to Activity, so this view can only be built with an Activity context.
        calculateStatusBar();
        mPager = new ViewPager(mContext);
        // Keeps one page on each side built, so neighbours already exist when the user swipes.
        mPager.setOffscreenPageLimit(1);
        mRefernce = EagleSharedReference.getSharedReference(mContext);
        mImageEditModeOpened = mRefernce.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page layouts carry their position as view id (see instantiateItem), which is how
                // the selected page is found here.
                RelativeLayout layout = mPager.findViewById(position);
                if (layout != null) {
                    CustomIEImageEditView editView = (CustomIEImageEditView) layout.getTag();
                    if (editView != null) {
                        // Pages are built with the init flag true only if they are current when
                        // created, so the newly selected page is reloaded with true.
                        editView.setImageFile(mContents.get(position).path, true);
                    }
                }
                final ThumbnailItem item = mContents.get(position);
                // The edit button is offered only for "image/jpg" files and only when edit mode is
                // on; any other page drops it again.
                if (FileUtils.getFileMime(item.path).equals("image/jpg") &&
                        mImageEditModeOpened) {
                    mTopBar.addBarRightItem(R.drawable.ic_menu_edit_state_list);
                } else {
                    mTopBar.removeRightThree();
                }

                if (mChangeListener != null)
                    mChangeListener.onPagerChange(item);
            }
        });

        mPagerParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mPager, mPagerParam);
        mAdapter = new ViewPagerAdapter();
        loadTopBar();
    }

    private void calculateStatusBar() {
        Rect rect = new Rect();
        // Reads the top of the visible display frame, which is the space the status bar takes.
        Window window = ((Activity) mContext).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        mStatusBarHeight = rect.top;
    }

    @Override
    public void onClick(View v) {
        // Nothing to open until setPagers has supplied a non-empty list.
        if (mContents == null || mContents.size() == 0) {
            return;
        }
        final ThumbnailItem item = mContents.get(mPager.getCurrentItem());
        // start video player, if the click item is video
        if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
            String filePath = item.path;
            Intent intent = new Intent(mContext, MoviePlayerActivity.class);
            intent.setDataAndType(Uri.parse(filePath), FileUtils.getFileMime(item.path));
            AppActiveUtils.startActivity(mContext, intent);
        }
    }

    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mContents.size();
        }

        /**
         * Every page reports POSITION_NONE, so notifyDataSetChanged rebuilds all built pages
         * with their current items and ids.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ThumbnailItem item = mContents.get(position);
            RelativeLayout layout = new RelativeLayout(mContext);
            // Each page is a black RelativeLayout holding the image view and, for videos, an
            // overlay icon.
            layout.setBackgroundResource(R.color.WelcomeBlackBackground);
            RelativeLayout.LayoutParams imgParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            CustomIEImageEditView imageView = new CustomIEImageEditView(mContext);
            // Only the page that is current when built gets the init flag; onPageSelected sends
            // true later for the others.
            boolean init = (mPager.getCurrentItem() == position);
            imageView.setImageFile(item.path, init);
            layout.addView(imageView, imgParams);
            if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                ImageView iconImg = new ImageView(mContext);
                iconImg.setImageResource(R.drawable.ic_video_type_indictor);
                int indictorSize = getResources().getDimensionPixelSize(R.dimen.native_gallery_video_indictor_size);
                RelativeLayout.LayoutParams iconImgParams =
                        new RelativeLayout.LayoutParams(indictorSize, indictorSize);
                // The play icon is centred over the image and is the only view wired to onClick.
                iconImgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(iconImg, iconImgParams);
                iconImg.setOnClickListener(NativeDetailViewPager.this);
            }
            // Tag and id let onPageSelected find this page and its image view by position.
            layout.setTag(imageView);
            layout.setId(position);
            container.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /***
     * setup action bar
     */
    private void loadTopBar() {
        // The bar is built in pixels from the dp height, for example 45 dp is 90 px at density 2.
        mTopBar = new CustomTopBarView(mContext, DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
        mTopBarColor = getResources().getColor(R.color.TransparentGray_30);
        mTopBar.setBackgroundColor(mTopBarColor);
        mTopBar.setTitle("");
        mTopBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
        mTopBarParams.gravity = Gravity.TOP;
        addView(mTopBar, mTopBarParams);
        // Back sits on the left; delete, share and, in edit mode, edit sit on the right in that
        // order.
        mTopBar.addBarLeftItem(R.drawable.ic_menu_back_state_list);
        mTopBar.addBarRightItem(R.drawable.ic_menu_delete_state_list);
        mTopBar.addBarRightItem(R.drawable.ic_menu_share_state_list);
        if (mImageEditModeOpened) {
            mTopBar.addBarRightItem(R.drawable.ic_menu_edit_state_list);
        } else {
            mTopBar.removeRightThree();
        }
        // Starts the first auto-hide countdown so the bar disappears 5000 ms after the view is
        // built.
        mHandler.removeCallbacks(mDismissBarRunnable);
        mHandler.postDelayed(mDismissBarRunnable, TOP_BAR_SHOW_TIME_LONG);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are watched here rather than in onTouchEvent so taps are seen even when child
        // views consume them; the event is always passed on.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownPoint = new PointF(ev.getX(), ev.getY());
                mDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                final PointF upPoint = new PointF(ev.getX(), ev.getY());
                int distance = distance(mDownPoint, upPoint);
                long touchTime = System.currentTimeMillis() - mDownTime;
                // Down at (100,100) and up at (103,104) give distance 5, which is under 10, so a
                // tap lasting over 1 ms toggles the bar.
                if (distance < TOP_BAR_TOUCH_MAX_MOVE_DISTANCE &&
                        touchTime > TOP_BAR_SHOW_MIN_TOUCH_TIME) { // point like
                    checkBarShow();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mHandler.removeCallbacks(mDismissBarRunnable);
        // On rotation the pending auto-hide is cancelled and the bar is hidden, with 200 passed to
        // dismissTopBar.
        mTopBar.dismissTopBar(200);
    }

    private int distance(PointF downPoint, PointF upPoint) {
        // Euclidean distance truncated to int, so 9.9 px counts as 9.
        return (int) Math.sqrt((upPoint.y - downPoint.y) * (upPoint.y - downPoint.y) +
                (upPoint.x - downPoint.x) * (upPoint.x - downPoint.x));
    }

    private void checkBarShow() {
        mHandler.removeCallbacks(mDismissBarRunnable);
        // When show() reports true the bar is hidden at once; otherwise it is shown and a new 5000
        // ms auto-hide is scheduled.
        if (mTopBar.show()) {
            mTopBar.dismissTopBar();
        } else {
            mTopBar.displayTopBar();
            mHandler.postDelayed(mDismissBarRunnable, TOP_BAR_SHOW_TIME_LONG);
        }
    }

    /**
     * Matches by id rather than by reference; a null or unmatched item falls back to position 0.
     */
    private int getPosition(ThumbnailItem item) {
        if (item != null) {
            for (int i = 0; i < mContents.size(); i++) {
                ThumbnailItem target = mContents.get(i);
                if (target.id.equals(item.id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    public ThumbnailItem getCurrentThumbnail() {
        final int position = mPager.getCurrentItem();
        // Guards against a position outside the list, for example after a deletion, returning null
        // instead.
        if (position >= 0 && position < mContents.size()) {
            return mContents.get(position);
        }
        return null;
    }

    public void setPagers(List<ThumbnailItem> list) {
        // The list is stored before setAdapter so that getCount and instantiateItem can read it
        // when the pager first lays out its pages.
        mContents = list;
        mPager.setAdapter(mAdapter);
    }

    public void deleteThumbnail(ThumbnailItem target) {
        // Only the first item with a matching id is removed; the list passed to setPagers is
        // changed in place.
        for (int i = 0; i < mContents.size(); i++) {
            if (mContents.get(i).id.equals(target.id)) {
                mContents.remove(i);
                break;
            }
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every built page, giving
        // the pages after the deleted one new ids and items.
        mAdapter.notifyDataSetChanged();
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        mChangeListener = listener;
    }

    public void setCurrentItem(ThumbnailItem current) {
        mPager.setCurrentItem(getPosition(current));
    }

    public CustomTopBarView getActionBar() {
        return mTopBar;
    }

    public interface OnPagerChangeListener {
        void onPagerChange(ThumbnailItem current);
    }
}
