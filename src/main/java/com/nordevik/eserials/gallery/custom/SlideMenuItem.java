/*
 * Keeps the look of one menu button. The setters resolve resource ids through the context at once,
 * and SlideMenuView reads the getters when it builds the button.
 */
package com.nordevik.eserials.gallery.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, a width in pixels, and a title, an icon or both.
 */
public class SlideMenuItem {

    private Context mContext;
    private Drawable mBackground;
    /**
     * Left null, the button gets no icon view; likewise a null title gives no text view.
     */
    private Drawable mIcon;
    private String mTitle;
    private int mTitleSize;
    /**
     * Until set this is 0, a fully transparent colour, so the title would not show.
     */
    private int mTitleColor;
    /**
     * Stays 0 until set, and then the button takes no room and adds nothing to the menu's width.
     */
    private int mWidth;

    public SlideMenuItem(Context context) {
        mContext = context;
    }

    /**
     * A color or a drawable resource.
     */
    public void setBackgroundResId(int resId) {
        mBackground = mContext.getDrawable(resId);
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setIcon(int resId) {
        mIcon = mContext.getDrawable(resId);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setTitle(int resId) {
        mTitle = mContext.getString(resId);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * In sp.
     */
    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    /**
     * In pixels.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }
}
