/*
 * Holds the context a row's menu builds its views with, and the ordered list of items that
 * SlideMenuView turns into buttons, first item leftmost.
 */
package com.nordevik.eserials.gallery.custom;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, filled by a SlideMenuCreator.
 */
public class SlideMenu {

    private Context mContext;
    /**
     * The order items are added in is the order of the buttons from left to right.
     */
    private List<SlideMenuItem> mItems = new ArrayList<SlideMenuItem>();
    private int mViewType;

    public SlideMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addMenuItem(SlideMenuItem item) {
        mItems.add(item);
    }

    public List<SlideMenuItem> getMenuItems() {
        return mItems;
    }

    /**
     * The adapter's view type of the row the menu belongs to.
     */
    public void setViewType(int viewType) {
        mViewType = viewType;
    }
}
