/*
 * Shows one help page. A factory stores the page key and counts, onCreateView inflates the layout
 * that HelpPageMapping returns for that key, and onPrepareOptionsMenu sets the menu icon and
 * action bar title from the same key. Only the key survives saved state.
 */
package com.nordevik.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.nordevik.eserials.R;

public final class ViewPagerFragment extends Fragment {

    private static final String TAG = "ViewPagerFragment";
    /**
     * Bundle key for the page name, which evaluates to "ViewPagerFragment:Page:".
     */
    private static final String KEY_CONTENT = TAG+":Page:";
    private int mPageIndex;
    private  String mPageName;
    private ImageButton mFinishBtn ;
    private  int mPageCount ;

    MenuItem menuItem ;
    public static int i ;

    /**
     * Sets fields directly instead of through an arguments bundle. After the system recreates the
     * fragment, only mPageName is restored (in onCreate); the index and count go back to 0.
     */
    public static ViewPagerFragment newInstance( String pageName , int layoutIndex, int pageCount) {
        ViewPagerFragment fragment = new ViewPagerFragment();
        fragment.setLayoutIndex(layoutIndex);
        fragment.mPageName = pageName;
        fragment.mPageCount = pageCount ;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        if (savedInstanceState != null) {
            // Restore the saved page name.
            if( savedInstanceState.containsKey(KEY_CONTENT) ) {
                mPageName = savedInstanceState.getString(KEY_CONTENT);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the parent inflates the page without attaching it and without the
        // container's layout params.
        return inflater.inflate(HelpPageMapping.getLayoutResIdByKey(mPageName), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mPageName);
    }

    public void setLayoutIndex( int index ) {
        mPageIndex = index ;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cleared first because this runs each time the menu is prepared; otherwise the inflated
        // items would pile up. The getItem(0) call below needs the menu resource to define at
        // least one item.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.help_view_pager_menu, menu);
        menuItem = menu.getItem(0);
        menuItem.setIcon(HelpPageMapping.getOptionMenuIcon(mPageName));
        getActivity().getActionBar().setTitle(HelpPageMapping.getActionBarTitle(mPageName));
    }
}
