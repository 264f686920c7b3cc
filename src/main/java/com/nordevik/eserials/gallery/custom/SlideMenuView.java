/*
 * Builds one button per menu item, in list order. Each button is a vertical LinearLayout holding
 * an optional icon above an optional title, with the item's background and width. The widths are
 * summed into the menu width that SlideMenuLayout uses for measuring and clamping. Every button
 * reports clicks to this view, which forwards the menu and the button's index to its listener.
 */
package com.nordevik.eserials.gallery.custom;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The buttons of one row's swipe menu side by side, each as wide as its item says. A tap on a
 * button reports the row's position, the menu and the button's index.
 */
public class SlideMenuView extends LinearLayout implements View.OnClickListener {

    public interface OnSwipeItemClickListener {
        void onItemClick(SlideMenuView view, SlideMenu menu, int index);
    }

    private SlideMenu mMenu;
    /**
     * Set from SlideMenuLayout.setPosition and not passed by onClick, so a listener reads it
     * through getPosition on the view it receives.
     */
    private int mPosition;
    private int mMenuWidth;
    private OnSwipeItemClickListener mOnSwipeItemClickListener;

    public SlideMenuView(SlideMenu menu) {
        super(menu.getContext());
        mMenu = menu;
        setOrientation(HORIZONTAL);
        List<SlideMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            addItem(items.get(i), i);
        }
    }

    private void addItem(SlideMenuItem item, int index) {
        LinearLayout button = new LinearLayout(getContext());
        // The view id doubles as the item's index, which onClick reads back to report which button
        // was hit.
        button.setId(index);
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(item.getBackground());
        button.setOnClickListener(this);
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            button.addView(icon);
        }
        if (item.getTitle() != null) {
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            title.setTextColor(item.getTitleColor());
            button.addView(title);
        }
        addView(button, new LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        // Widths of 120 and 160 give a 280-pixel menu.
        mMenuWidth += item.getWidth();
    }

    /**
     * The sum of the items' widths.
     */
    public int getMenuWidth() {
        return mMenuWidth;
    }

    @Override
    public void onClick(View v) {
        if (mOnSwipeItemClickListener != null) {
            // A click with no listener set is dropped.
            mOnSwipeItemClickListener.onItemClick(this, mMenu, v.getId());
        }
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
        mOnSwipeItemClickListener = listener;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
