/*
 * Builds a black title bar as a RelativeLayout holding up to two left items, one centered middle
 * item and up to three right items, each a single-line TextView or a square ImageView made on
 * demand. Every child gets a generated id and an Integer tag that joins a position bit (0x10 left,
 * 0x20 middle, 0x40 right) with an ordinal. All counting, lookup and removal work by scanning
 * children for these tags. New items are chained to earlier ones through RIGHT_OF or LEFT_OF
 * rules, so their ordinal depends on how many items that side already has. Clicks on side items
 * reach the listener as their tag, and the bar slides up or down by its own height through
 * translationY.
 */
package com.nordevik.eserials.localgallery;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.Utils;

public class CustomTopBarView extends RelativeLayout {

    /**
     * Receives the tag of a clicked left or right item, one of the TAG_VIEW_LEFT_* or
     * TAG_VIEW_RIGHT_* values; the middle item never reports clicks because it gets no click
     * listener.
     */
    public interface OnTopBarClickListener {
        /**
         * call back when the top bar's menu or item is clicked
         * @param tag identify to which item is clicked
         */
        void onTopBarClick(int tag);
    }

    private static final String TAG = "CusTopBar";
    public static final int TOP_BAR_ANIMATION_DURATION_TIME_LONG = 500;
    public static final int TOP_BAR_ANIMATION_DURATION_TIME_SHORT = 200;

    private Context  mContext;
    private TranslateAnimation mDisplayAnim;
    private TranslateAnimation mDismissAnim;
    private OnTopBarClickListener mClickListener;
    /**
     * Bar height in pixels from the constructor; it sizes image items as squares and is the slide
     * distance of the show and hide animations.
     */
    private int mBarHeightPx;
    /**
     * Set at the moment an animation starts, not when it ends, so it holds the last requested
     * state.
     */
    private boolean   mShow;

    /**
     * Limits count Java chars, and the Chinese or English limit is picked from the current locale
     * through Utils.isChinese.
     */
    private static final int LEFT_MENU_MAX_CHINESE_LEN     = 16;
    private static final int LEFT_MENU_MAX_ENGLISH_LEN     = 24;
    private static final int MIDDLE_MENU_MAX_CHINESE_LEN   = 16;
    private static final int MIDDLE_MENU_MAX_ENGLISH_LEN   = 24;
    private static final int RIGHT_MENU_MAX_CHINESE_LEN    = 4;
    private static final int RIGHT_MENU_MAX_ENGLISH_LEN    = 12;
    private static final int BAR_RIGHT_MENU_ITEM_MAX_NUM   = 3;
    /**
     * Also serves as the right margin of the first right item.
     */
    private static final int TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP = 16;//dp

    /**
     * The position bits do not overlap, so masking a tag with one of them tells its side, e.g.
     * 0x42 & 0x40 == 0x40 marks a right item.
     */
    private static final int VIEW_BE_ADD_TYPE_LEFT     = 0x10;
    private static final int VIEW_BE_ADD_TYPE_MIDDLE   = 0x20;
    private static final int VIEW_BE_ADD_TYPE_RIGHT    = 0x40;

    /**
     * Each public tag is a position bit plus an ordinal from 1, and the ordinal is picked from
     * that side's item count at the time of adding.
     */
    public static final int TAG_VIEW_LEFT_ONE    = VIEW_BE_ADD_TYPE_LEFT | 0x1;
    public static final int TAG_VIEW_LEFT_TWO    = VIEW_BE_ADD_TYPE_LEFT | 0x2;
    public static final int TAG_VIEW_MIDDLE_ONE  = VIEW_BE_ADD_TYPE_MIDDLE | 0x1;
    public static final int TAG_VIEW_RIGHT_ONE   = VIEW_BE_ADD_TYPE_RIGHT | 0x1;
    public static final int TAG_VIEW_RIGHT_TWO   = VIEW_BE_ADD_TYPE_RIGHT | 0x2;
    public static final int TAG_VIEW_RIGHT_THREE = VIEW_BE_ADD_TYPE_RIGHT | 0x3;

    /**
     * Carries a new item's view, layout params and tag from generateMenu to nativeAddView; adding
     * the view uses only view, params and tag.
     */
    public class CusBarMenu {
        public static final int TYPE_TEXT_VIEW  = 1;
        public static final int TYPE_IMAGE_VIEW = 2;
        int tag;
        int drawableResId;
        String title;
        View view;
        RelativeLayout.LayoutParams params;
        int type;
    }

    /**
     * Params and tag are computed from the children already present, before this view is added, so
     * the first right item gets 0x41 and the next 0x42. The Object argument must be an Integer
     * drawable id for TYPE_IMAGE_VIEW and a String for TYPE_TEXT_VIEW, because it is cast to match
     * the type.
     */
    private CusBarMenu generateMenu(Object titleOrDrawableId, int position/*left or middle or right*/,
                                    int type/*view type, text or image*/) {
        CusBarMenu menu = new CusBarMenu();
        LayoutParams params = null;
        int tag = 0;
        switch (position) {
            case VIEW_BE_ADD_TYPE_LEFT:
                params = setLeftMenuParams(type);
                // Any existing left item makes this one the second, since the add methods stop at
                // two.
                if (getLeftMenuNum() == 0) {
                    tag = TAG_VIEW_LEFT_ONE;
                } else {
                    tag = TAG_VIEW_LEFT_TWO;
                }
                break;
            case VIEW_BE_ADD_TYPE_MIDDLE:
                params = setMiddleMenuParams(type);
                tag = TAG_VIEW_MIDDLE_ONE;
                break;
            case VIEW_BE_ADD_TYPE_RIGHT:
                params = setRightMenuParams(type);
                // Counts 0, 1 and 2 map to ordinals 1, 2 and 3; the add methods refuse a fourth
                // right item.
                int num = getRightMenuNum();
                if (num == 0) {
                    tag = TAG_VIEW_RIGHT_ONE;
                } else if (num == 1){
                    tag = TAG_VIEW_RIGHT_TWO;
                } else {
                    tag = TAG_VIEW_RIGHT_THREE;
                }
                break;
            default:
                Log.e(TAG, "unknwon position type");
                break;
        }

        if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
            ImageView imShowView = new ImageView(mContext);
            int tempDrawableId = (Integer)titleOrDrawableId;
            imShowView.setBackgroundResource(tempDrawableId);
            imShowView.setScaleType(ImageView.ScaleType.CENTER);

            menu.drawableResId = tempDrawableId;
            menu.view = imShowView;
            menu.type = CusBarMenu.TYPE_IMAGE_VIEW;
        } else if (type == CusBarMenu.TYPE_TEXT_VIEW) {
            String title = (String)titleOrDrawableId;
            TextView textView = new TextView(mContext);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // Single line plus END ellipsizing cuts text that overflows the view's width with a
            // trailing ellipsis.
            textView.setLines(1);
            textView.setSingleLine(true);
            textView.setTextAppearance(mContext, R.style.TextAppearance_Medium17);
            textView.setText(title);

            menu.title = title;
            menu.view = textView;
            menu.type = CusBarMenu.TYPE_TEXT_VIEW;
        } else {
            Log.e(TAG,"unknwon view type");
        }

        menu.tag = tag;
        menu.params = params;

        return menu;
    }

    /**
     * Images get square bar-height params and text wraps its content, and each left item keeps a
     * 16dp left margin from whatever it follows.
     */
    private RelativeLayout.LayoutParams setLeftMenuParams(int type) {
        RelativeLayout.LayoutParams params = null;
        if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
            params = new RelativeLayout.LayoutParams(mBarHeightPx, mBarHeightPx);
        } else if (type == CusBarMenu.TYPE_TEXT_VIEW) {
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT);
        } else {
            Log.e(TAG, "[left]:unknwon view type");
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = DisplayUtils.dp2px(TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP, mContext);

        // The first left item sticks to the parent's left edge; the second goes right of the view
        // tagged TAG_VIEW_LEFT_ONE, so that view must still be a child when the second is added.
        int num = getLeftMenuNum();
        if (num <= 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (num == 1) {
            params.addRule(RelativeLayout.RIGHT_OF, getView(TAG_VIEW_LEFT_ONE).getId());
        } else if (num == 2){
            params.addRule(RelativeLayout.RIGHT_OF, getView(TAG_VIEW_LEFT_TWO).getId());
        }

        return params;
    }

    private RelativeLayout.LayoutParams setMiddleMenuParams(int type) {
        RelativeLayout.LayoutParams params = null;
        if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
            params = new RelativeLayout.LayoutParams(mBarHeightPx, mBarHeightPx);
        } else if (type == CusBarMenu.TYPE_TEXT_VIEW) {
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT);
        } else {
            Log.e(TAG, "[middle]:unknwon view type");
        }
        // CENTER_IN_PARENT centers on both axes, so the middle item stays centered on the whole
        // bar whatever the side items are.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        return params;
    }

    private RelativeLayout.LayoutParams setRightMenuParams(int type) {
        RelativeLayout.LayoutParams params = null;
        if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
            params = new RelativeLayout.LayoutParams(mBarHeightPx, mBarHeightPx);
        } else if (type == CusBarMenu.TYPE_TEXT_VIEW) {
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                     LayoutParams.WRAP_CONTENT);
        } else {
            Log.e(TAG, "[right]:unknwon view type");
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        // Worked case for three icons: the first gets 0x41 and aligns to the parent's right with a
        // 16dp margin, the second gets 0x42 and sits LEFT_OF 0x41 with 8dp, and the third gets
        // 0x43 and sits LEFT_OF 0x42, so items grow leftward from the right edge.
        int num = getRightMenuNum();
        if (num <= 0) {
            params.rightMargin = DisplayUtils.dp2px(TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP, mContext);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (num == 1) {
            params.rightMargin = DisplayUtils.dp2px(8, mContext);
            params.addRule(RelativeLayout.LEFT_OF, getView(TAG_VIEW_RIGHT_ONE).getId());
        } else if (num == 2){
            params.rightMargin = DisplayUtils.dp2px(8, mContext);
            params.addRule(RelativeLayout.LEFT_OF, getView(TAG_VIEW_RIGHT_TWO).getId());
        } else if (num == 3){
            params.rightMargin = DisplayUtils.dp2px(8, mContext);
            params.addRule(RelativeLayout.LEFT_OF, getView(TAG_VIEW_RIGHT_THREE).getId());
        }

        return params;
    }

    /**
     * The size argument is the bar height in pixels; each constructor stores it before init
     * because init and every later layout step read it.
     */
    public CustomTopBarView(Context context, int size) {
        super(context);
        mContext = context;
        mBarHeightPx = size;
        init();
    }

    public CustomTopBarView(Context context, AttributeSet attrs,int size) {
        super(context, attrs);
        mContext = context;
        mBarHeightPx = size;
        init();
    }

    public CustomTopBarView(Context context, AttributeSet attrs, int defStyle, int size) {
        super(context, attrs, defStyle);
        mContext = context;
        mBarHeightPx = size;
        init();
    }

    /**
     * Starts visible with a middle TextView already in place, so setTitle normally only replaces
     * its text.
     */
    private void init() {
        mShow = true;
        setBackgroundColor(Color.BLACK);
        nativeAddView(generateMenu("Camera",
                                   VIEW_BE_ADD_TYPE_MIDDLE, CusBarMenu.TYPE_TEXT_VIEW));
    }

    private void nativeAddView(CusBarMenu menu) {
        // A generated id is needed because the RIGHT_OF and LEFT_OF rules of later items point at
        // this view by id, and the tag is what the counting and lookup scans read.
        menu.view.setId(DisplayUtils.generateId());
        menu.view.setTag(menu.tag);
        addView(menu.view, menu.params);

        // The callback reads the tag back from the clicked view and reads mClickListener at click
        // time, so a listener set after items exist still receives their clicks.
        if (isMiddleMenu(menu.tag) == false) {
            menu.view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onTopBarClick((Integer)v.getTag());
                    }
                }
            });
        }
    }

    /**
     * These overrides only call through to RelativeLayout and change no behavior.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Always starts from fully hidden at minus the height and slides to 0, whatever the current
     * translation is; e.g. a 144px bar runs from -144 to 0.
     */
    private void displayAnim(int duration) {
        mShow = true;
        float from = -mBarHeightPx;
        float to = 0;
        ObjectAnimator.ofFloat(this, "translationY", from, to).setDuration(duration).start();
    }

    /**
     * Moves the bar up by its height from 0; the view stays laid out and keeps its layout space
     * while shifted out of sight.
     */
    private void dismissAnim(int duration) {
        mShow = false;
        float from = 0;
        float to = -mBarHeightPx;
        ObjectAnimator.ofFloat(this, "translationY", from, to).setDuration(duration).start();
    }

    private boolean isLeftMenu(int tag) {
        boolean isLeft = false;
        if ((tag & VIEW_BE_ADD_TYPE_LEFT) == VIEW_BE_ADD_TYPE_LEFT) {
            isLeft = true;
        }
        return isLeft;
    }

    private boolean isMiddleMenu(int tag) {
        boolean isMiddle = false;
        if ((tag & VIEW_BE_ADD_TYPE_MIDDLE) == VIEW_BE_ADD_TYPE_MIDDLE) {
            isMiddle = true;
        }
        return isMiddle;
    }

    private boolean isRightMenu(int tag) {
        boolean isRight = false;
        if ((tag & VIEW_BE_ADD_TYPE_RIGHT) == VIEW_BE_ADD_TYPE_RIGHT) {
            isRight = true;
        }
        return isRight;
    }

    /**
     * Counts children whose tag has the right bit; each child needs an Integer tag, which
     * nativeAddView sets for every view this class adds.
     */
    private int getRightMenuNum() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View temp = getChildAt(i);
            int tag = (Integer)temp.getTag();
            if (isRightMenu(tag)) {
                count++;
            }
        }
        return count;
    }

    private int getLeftMenuNum() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View temp = getChildAt(i);
            int tag = (Integer)temp.getTag();
            if (isLeftMenu(tag)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the click listener before removal so the removed item no longer reaches
     * mClickListener; a null view, as getView gives for an absent tag, is a no-op.
     */
    private void nativeRemoveView(View view) {
        if (view != null) {
            view.setOnClickListener(null);
            removeView(view);
        }
    }

    private void addBarRightItem(CusBarMenu menu) {
        if (menu == null) {
            Log.e(TAG, "add menu is null");
            return;
        }
        // The public overloads already check this limit; repeating it keeps this entry point
        // capped at three on its own.
        if (getRightMenuNum() >= BAR_RIGHT_MENU_ITEM_MAX_NUM) {
            Log.e(TAG, "now have two right Menu item");
            return;
        }
        nativeAddView(menu);
    }

    private void addBarLeftItem(CusBarMenu menu) {
        if (menu == null) {
            Log.e(TAG, "add menu is null");
            return;
        }
        if (getLeftMenuNum() >= 2) {
            Log.e(TAG, "now have one left Menu item");
            return;
        }
        nativeAddView(menu);
    }

    /**
     * Returns the first child whose tag equals the given one, or null when none matches.
     */
    private View getView(int tag) {
        for (int i = 0; i < getChildCount(); i++) {
            View temp = getChildAt(i);
            if ((Integer)temp.getTag() == tag) {
                return temp;
            }
        }
        return null;
    }

    /**
     * A null title is ignored, while an empty string clears the text.
     */
    public void setTitle(String title) {
        if (title == null) {
            return;
        }

        TextView textView = (TextView)getView(TAG_VIEW_MIDDLE_ONE);

        // Truncation keeps the leading chars, e.g. a 30-char title keeps its first 24 in a
        // non-Chinese locale, and a 20-char one keeps 16 in a Chinese locale.
        if (Utils.isChinese(this.getResources().getConfiguration().locale)) {
            if (title.length() > MIDDLE_MENU_MAX_CHINESE_LEN) {
                title = title.substring(0, MIDDLE_MENU_MAX_CHINESE_LEN);
            }
        } else {
            if (title.length() > MIDDLE_MENU_MAX_ENGLISH_LEN) {
                title = title.substring(0, MIDDLE_MENU_MAX_ENGLISH_LEN);
            }
        }

        // Recreates the middle item after removeMiddleOne or destroy, then looks it up again so
        // the text lands on the new view.
        if (textView == null) {
            nativeAddView(generateMenu(title, VIEW_BE_ADD_TYPE_MIDDLE, CusBarMenu.TYPE_TEXT_VIEW));
            textView = (TextView)getView(TAG_VIEW_MIDDLE_ONE);
        }
        textView.setText(title);
    }

    public void removeLeftOne() {
        View view = getView(TAG_VIEW_LEFT_ONE);
        nativeRemoveView(view);
    }

    public void removeLeftTwo() {
        View view = getView(TAG_VIEW_LEFT_TWO);
        nativeRemoveView(view);
    }

    public void removeMiddleOne() {
        View view = getView(TAG_VIEW_MIDDLE_ONE);
        nativeRemoveView(view);
    }

    public void removeRightOne() {
        View view = getView(TAG_VIEW_RIGHT_ONE);
        nativeRemoveView(view);
    }

    public void removeRightTwo() {
        View view = getView(TAG_VIEW_RIGHT_TWO);
        nativeRemoveView(view);
    }

    public void removeRightThree() {
        View view = getView(TAG_VIEW_RIGHT_THREE);
        nativeRemoveView(view);
    }

    /**
     * Drops every child including the middle one, so the next adds start again at ordinal 1 and
     * setTitle recreates the title.
     */
    public void destroy() {
        removeAllViews();
    }

    public void addBarRightItem(int drawableId) {
        // -1 is taken as no drawable; any other value is passed on as a resource id.
        if (drawableId == -1) {
            Log.e(TAG, "add menu is null");
            return;
        }
        if (getRightMenuNum() >= BAR_RIGHT_MENU_ITEM_MAX_NUM) {
            Log.e(TAG, "now have two right Menu item");
            return;
        }
        addBarRightItem(generateMenu(drawableId, VIEW_BE_ADD_TYPE_RIGHT, CusBarMenu.TYPE_IMAGE_VIEW));
    }

    public void addBarRightItem(String str) {
        if (str == null || str.length() == 0) {
            Log.e(TAG, "add menu is null");
            return;
        }
        if (getRightMenuNum() >= BAR_RIGHT_MENU_ITEM_MAX_NUM) {
            Log.e(TAG, "now have two right Menu item");
            return;
        }

        // Right labels have the tightest limits, e.g. "Settings & More" becomes "Settings & M",
        // its first 12 chars, in a non-Chinese locale.
        if (Utils.isChinese(this.getResources().getConfiguration().locale)) {
            if (str.length() > RIGHT_MENU_MAX_CHINESE_LEN) {
                str = str.substring(0, RIGHT_MENU_MAX_CHINESE_LEN);
            }
        } else {
            if (str.length() > RIGHT_MENU_MAX_ENGLISH_LEN) {
                str = str.substring(0, RIGHT_MENU_MAX_ENGLISH_LEN);
            }
        }

        addBarRightItem(generateMenu(str, VIEW_BE_ADD_TYPE_RIGHT, CusBarMenu.TYPE_TEXT_VIEW));
    }

    public void addBarLeftItem(int drawableId) {
        if (drawableId == -1) {
            Log.e(TAG, "add menu is null");
            return;
        }
        // Left items are capped at two, while the right side allows three.
        if (getLeftMenuNum() >= 2) {
            Log.e(TAG, "now have one left Menu item");
            return;
        }
        addBarLeftItem(generateMenu(drawableId, VIEW_BE_ADD_TYPE_LEFT, CusBarMenu.TYPE_IMAGE_VIEW));
    }

    public void addBarLeftItem(String str) {
        if (str == null || str.length() == 0) {
            Log.e(TAG, "add menu is null");
            return;
        }
        if (getLeftMenuNum() >= 2) {
            Log.e(TAG, "now have one left Menu item");
            return;
        }

        // Left labels keep up to 16 chars in a Chinese locale and 24 otherwise.
        if (Utils.isChinese(this.getResources().getConfiguration().locale)) {
            if (str.length() > LEFT_MENU_MAX_CHINESE_LEN) {
                str = str.substring(0, LEFT_MENU_MAX_CHINESE_LEN);
            }
        } else {
            if (str.length() > LEFT_MENU_MAX_ENGLISH_LEN) {
                str = str.substring(0, LEFT_MENU_MAX_ENGLISH_LEN);
            }
        }

        addBarLeftItem(generateMenu(str, VIEW_BE_ADD_TYPE_LEFT, CusBarMenu.TYPE_TEXT_VIEW));
    }

    /**
     * Passing null stops reporting; item views keep their own listeners, which check this field on
     * each click.
     */
    public void setOnTopBarClickListener(OnTopBarClickListener listener) {
        mClickListener = listener;
    }

    public void displayTopBar() {
        displayAnim(TOP_BAR_ANIMATION_DURATION_TIME_LONG);
    }

    public void dismissTopBar()  {
        dismissAnim(TOP_BAR_ANIMATION_DURATION_TIME_LONG);
    }

    public void  dismissTopBar(int duration)  {
        dismissAnim(duration);
    }



    /**
     * Returns the state requested by the last display or dismiss call, which may still be
     * animating.
     */
    public boolean show() {
        return mShow;
    }
}
