/*
 * Wraps another ListAdapter so that each row gains a swipe menu, while data queries and observer
 * registration go straight to the wrapped adapter. getView takes the wrapped row view and builds a
 * fresh menu for it through createMenu. It then joins the two in a SlideMenuLayout that uses the
 * list's interpolators. Menu clicks come back through onItemClick, which adds the row position and
 * passes them to the registered listener.
 */
package com.nordevik.eserials.gallery.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.nordevik.eserials.R;

public class SlideMenuAdapter implements ListAdapter, SlideMenuView.OnSwipeItemClickListener {

    private final static String TAG = SlideMenuAdapter.class.getName();
    /**
     * Every ListAdapter call except getView is forwarded unchanged to this adapter.
     */
    private ListAdapter mAdapter;
    private SlideMenuListView.OnMenuItemClickListener onMenuItemClickListener;

    private Context mContext;

    public SlideMenuAdapter(Context context, ListAdapter adapter) {
        mAdapter = adapter;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = mAdapter.getView(position, convertView, parent);
        // A new menu, menu view and layout are built on every call, and the menu is tagged with
        // the row's view type.
        SlideMenu menu = new SlideMenu(mContext);
        menu.setViewType(mAdapter.getItemViewType(position));
        createMenu(menu);
        SlideMenuView menuView = new SlideMenuView(menu);
        menuView.setOnSwipeItemClickListener(this);

        // The parent must be a SlideMenuListView; any other parent makes this cast throw
        // ClassCastException.
        SlideMenuListView slideMenuListView = ((SlideMenuListView) parent);

        SlideMenuLayout parentView = new SlideMenuLayout(v, menuView, slideMenuListView.getCloseInterpolator(),
                slideMenuListView.getOpenInterpolator());
        // The row starts closed and records its position, so that menu clicks can report which row
        // they came from.
        parentView.closeMenu();
        parentView.setPosition(position);
        return parentView;
    }

    public void createMenu(SlideMenu menu) {
        // Adds two items, each 300 wide, with fixed titles and colours; their order sets the index
        // that onItemClick reports.
        SlideMenuItem deleteItem = new SlideMenuItem(mContext);
        deleteItem.setTitle("Item 1");
        deleteItem.setBackgroundResId(R.color.Grey500);
        deleteItem.setWidth(300);
        menu.addMenuItem(deleteItem);
        SlideMenuItem openItem = new SlideMenuItem(mContext);
        openItem.setTitle("Item 2");
        openItem.setBackgroundResId(R.color.OrangeRed);
        openItem.setWidth(300);
        menu.addMenuItem(openItem);
    }

    @Override
    public void onItemClick(SlideMenuView view, SlideMenu menu, int index) {
        // The click is dropped when no listener is set; index is the item's place in the menu.
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
        }
    }

    public void setOnMenuItemClickListener(SlideMenuListView.OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers attach to the wrapped adapter, so its change notifications reach the list
        // directly.
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
