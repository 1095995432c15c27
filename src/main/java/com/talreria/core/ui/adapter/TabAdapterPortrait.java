package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;

/**
 * Section list of the tablet in portrait, shown in a plain ListView: every row is a drop-down
 * row, with the tab's icon before its title.
 */
public class TabAdapterPortrait extends TabAdapter {

	public TabAdapterPortrait(Context context, int layoutRes, ArrayList<TabConfiguration> tabs, ArrayList<CharSequence> titles, ApplicationConfiguration ac) {
		super(context, layoutRes, tabs, titles, ac);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getDropDownView(position, convertView, parent);
	}
}
