// Stand-in for ViewPagerIndicator's IconPagerAdapter (com.viewpagerindicator), which is not served
// here: a pager adapter that also gives each page's indicator icon.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
