package com.talreria.core.tablet.fragment;

import android.os.Bundle;
import android.view.View;

import com.talreria.core.MapViewFragmentActivity;

/**
 * The tablet's map pane (tag "MAP_FRAGMENT"): the phone's map page, sized to the pane it
 * replaces. It starts with empty arguments, which its creator may fill with the item or list to
 * show ("category", "map_list_category"); without them the map shows the configured default until
 * initializeMap names an item or a list.
 */
public class TabletMapViewFragment extends MapViewFragmentActivity.MVLMapFragment {

    /**
     * Width in pixels of the entry pane this map takes the place of; 0 keeps the layout's width.
     */
    public int fragmentWidth;

    public TabletMapViewFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fragmentWidth > 0 && view.getLayoutParams() != null) {
            view.getLayoutParams().width = fragmentWidth;
        }
    }
}
