package com.talreria.core.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The category pager of FragmentTabsPager (R.id.pager in fragment_tabs_pager). It behaves as the
 * support ViewPager it extends.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
