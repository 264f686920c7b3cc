/*
 * Pairs a filter type with a flag saying whether it is selected.
 */
package com.nordevik.imageedit.bean;

import com.seu.magicfilter.filter.helper.MagicFilterType;

public class FilterInfo {
    public MagicFilterType mType;
    public boolean mSelected;
}
