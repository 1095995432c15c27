package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;

/**
 * Section switcher of the tablet action bar: the closed spinner shows the tab title, and each
 * drop-down row shows the tab's icon before its title. The layouts given must be TextViews.
 */
public class TabAdapter extends ArrayAdapter<CharSequence> {
	protected ArrayList<TabConfiguration> tabs;
	protected ApplicationConfiguration ac;

	public TabAdapter(Context context, int layoutRes, ArrayList<TabConfiguration> tabs, ArrayList<CharSequence> titles, ApplicationConfiguration ac) {
		super(context, layoutRes, titles);
		this.tabs = tabs;
		this.ac = ac;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		v.setTextColor(CarouselAdapter.textColorOn(Utils.getColorValue(ac.getNavBarTint())));
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getDropDownView(position, convertView, parent);
		v.setTextColor(CarouselAdapter.textColorOn(Utils.getColorValue(ac.getNavBarTint())));
		v.setCompoundDrawables(null, null, null, null);
		v.setCompoundDrawablePadding(Utils.dpToScaledPixels(getContext(), 8));
		CarouselAdapter.setTabIcon(v, tabs.get(position), Utils.dpToScaledPixels(getContext(), 24), true);
		return v;
	}
}
