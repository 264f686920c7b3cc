/*
 * Feeds a ViewPager with one ViewPagerFragment per page name and gives the page indicator each
 * name as a title, with the same icon for every page. setPages must supply the names before the
 * pager queries the adapter, since count, items and titles all read that array.
 */
package com.nordevik.widget;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.nordevik.eserials.R;
import com.viewpagerindicator.IconPagerAdapter;

public class ViewPagerFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private static final String TAG = "ViewPagerFragmentAdapter";
    private static final int ICON = R.drawable.viewpager_indicator_list;
    private String[] mPageNameArray;

    public ViewPagerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment gets its name, its index and the total page count.
        return ViewPagerFragment.newInstance(mPageNameArray[position], position, mPageNameArray.length);
    }

    @Override
    public int getCount() {
        return mPageNameArray.length;
    }

    @Override
    public int getIconResId(int index) {
        return ICON;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageNameArray[position];
    }

    public void setPages(String[] pageNameArray) {
        mPageNameArray = pageNameArray;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Do nothing
    }
}
