package com.talreria.core.tablet.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talreria.core.App;
import com.talreria.core.FragmentTabsPager;
import com.talreria.core.LoaderCursorSupport;
import com.talreria.core.MVLBaseAppActivity;
import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.TabConfiguration;

/**
 * The tablet's list pane (R.id.list_fragment): a bar with the categories of the current tab and,
 * below it, the selected category's list page.
 */
public class TabletListFragment extends Fragment {

    private int tabPosition = -1;
    private String categoryKey;
    private String shownKey;

    private boolean framed = false;
    private int frameColor;
    private float frameWidth;
    private int[] framePadding;

    public TabletListFragment() {
    }

    /**
     * A pane framed by a border of the given colour and width, with the given padding, all sizes
     * in dp.
     */
    public TabletListFragment(int color, float borderWidth, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        framed = true;
        frameColor = color;
        frameWidth = borderWidth;
        framePadding = new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_list_fragment, container, false);
        if (framed) {
            GradientDrawable frame = new GradientDrawable();
            frame.setStroke(Math.round(dp(frameWidth)), frameColor);
            view.setBackground(frame);
            view.setPadding(Math.round(dp(framePadding[0])), Math.round(dp(framePadding[1])), Math.round(dp(framePadding[2])), Math.round(dp(framePadding[3])));
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (tabPosition >= 0 && shownKey == null) {
            showSection(true);
        }
    }

    /**
     * Shows the tab at tabPos, starting at the category its bundle names under "tab", else at its
     * first category that is not a map (the map has its own pane).
     */
    public void setSection(int tabPos, Bundle bundle) {
        tabPosition = tabPos;
        categoryKey = bundle != null ? bundle.getString("tab") : null;
        if (getView() != null && getActivity() != null) {
            showSection(true);
        }
    }

    /**
     * Shows the category with this key.
     */
    public void changeTab(String categoryKey) {
        this.categoryKey = categoryKey;
        if (getView() != null && getActivity() != null && tabPosition >= 0) {
            showSection(false);
        }
    }

    /**
     * Rebuilds the bar and, when the selected category changed or reload is set, its list page.
     */
    private void showSection(boolean reload) {
        ApplicationConfiguration ac = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration();
        if (ac == null || tabPosition >= ac.getTabs().size()) {
            return;
        }
        TabConfiguration tab = ac.getTabs().get(tabPosition);
        CategoryConfiguration selected = null;
        for (CategoryConfiguration cc : tab.getCategories()) {
            if (cc.getKey().equals(categoryKey)) {
                selected = cc;
            }
        }
        for (CategoryConfiguration cc : tab.getCategories()) {
            if (selected == null && !"Map".equals(cc.getType())) {
                selected = cc;
            }
        }

        LinearLayout bar = (LinearLayout) getView().findViewById(R.id.tabletCategoryBar);
        bar.removeAllViews();
        for (final CategoryConfiguration cc : tab.getCategories()) {
            Button button = new Button(getActivity());
            button.setText(cc.getTitle());
            // The selected category stands out; the others are dimmed.
            button.setAlpha(cc == selected ? 1f : 0.5f);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab(cc.getKey());
                }
            });
            bar.addView(button);
        }
        getView().findViewById(R.id.tabletCategoryScroll).setVisibility(tab.isDisplayGroupNavigation() && tab.getCategories().size() > 1 ? View.VISIBLE : View.GONE);

        if (selected != null && (reload || !selected.getKey().equals(shownKey))) {
            shownKey = selected.getKey();
            App.currentCategoryKey = shownKey;
            Bundle args = new Bundle();
            args.putString(FragmentTabsPager.CATEGORY_PARAM, selected.getKey());
            args.putString(FragmentTabsPager.TAG_PARAM, selected.getTitle());
            args.putBoolean(FragmentTabsPager.IS_MAP, "Map".equals(selected.getType()));
            Fragment listPage = new LoaderCursorSupport.CursorLoaderListFragment();
            listPage.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.tabletCategoryContent, listPage).commit();
        } else if (selected == null && page() != null) {
            // A tab of maps only has nothing to list.
            shownKey = null;
            getChildFragmentManager().beginTransaction().remove(page()).commit();
        }
    }

    private Fragment page() {
        return getChildFragmentManager().findFragmentById(R.id.tabletCategoryContent);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
