package com.talreria.core.tablet.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.talreria.core.LoaderCursorSupport;

/**
 * The tablet's search results pane (tag "SEARCH_FRAGMENT"): a category list page that shows no
 * category of its own, only the results of initSearchContent. A pane created for a query picks
 * the query up from the activity's "searchString" extra once it is attached.
 */
public class SearchFragment extends LoaderCursorSupport.CursorLoaderListFragment {

    private static final String TAG = "SearchFragment";

    /**
     * Width in pixels of the entry pane these results take the place of; 0 keeps the layout's
     * width.
     */
    public int fragmentWidth;

    public SearchFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fragmentWidth > 0 && view.getLayoutParams() != null) {
            view.getLayoutParams().width = fragmentWidth;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String query = getActivity().getIntent().getStringExtra("searchString");
        if (query != null) {
            try {
                initSearchContent(query, getActivity());
            } catch (Exception e) {
                Log.e(TAG, "search", e);
            }
        }
    }

    /**
     * The search pane has no category to load.
     */
    @Override
    public void initContent(String categoryKey, boolean isSubGroup) {
    }

    /**
     * Until the pane is attached the query waits in the activity's "searchString" extra.
     */
    @Override
    public void initSearchContent(String request, FragmentActivity activity) throws Exception {
        if (getActivity() != null) {
            super.initSearchContent(request, activity);
        }
    }
}
