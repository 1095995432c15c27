package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.ui.TabIndicator;

import java.util.ArrayList;

/**
 * One item per tab for the section carousel: the tab's icon above its title. The container
 * width is shared by up to Utils.CAROUSEL_MAX_NUMBER_OF_SECTIONS items, and the selected tab is
 * marked with a TabIndicator.
 */
public class CarouselAdapter extends BaseAdapter {
	private Context context;
	private int selectedTab;
	private ApplicationConfiguration ac;
	private ArrayList<TabConfiguration> tabs;
	private int itemWidth;

	public CarouselAdapter(Context context, int selectedTab, ApplicationConfiguration ac, int containerWidthPx) {
		this.context = context;
		this.selectedTab = selectedTab;
		this.ac = ac;
		this.tabs = ac.getTabs();
		int visible = Math.max(1, Math.min(tabs.size(), Utils.CAROUSEL_MAX_NUMBER_OF_SECTIONS));
		this.itemWidth = containerWidthPx / visible;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public TabConfiguration getItem(int position) {
		return tabs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TabConfiguration tab = getItem(position);
		int background = Utils.getColorValue(ac.getSectionTabBarColor());

		TextView v = new TextView(context);
		v.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		v.setGravity(Gravity.CENTER);
		int padding = Utils.dpToScaledPixels(context, 4);
		v.setPadding(padding, padding, padding, padding);
		v.setText(tab.getTitle());
		v.setTextColor(textColorOn(background));
		if (position == selectedTab) {
			v.setBackgroundDrawable(new TabIndicator(Utils.lighter(background), TabIndicator.SELECTED, context));
			if (!Utils.isEmpty(tab.getTitleHighlightColor())) {
				v.setTextColor(Utils.getColorValue(tab.getTitleHighlightColor()));
			}
		}
		setTabIcon(v, tab, Utils.dpToScaledPixels(context, 32), false);
		return v;
	}

	/**
	 * Black on light backgrounds and white on dark ones, so tab titles stay readable on the
	 * section bar colour.
	 */
	static int textColorOn(int background) {
		if (Color.alpha(background) == 0) {
			return Color.BLACK;
		}
		int luminance = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
		return luminance > 128 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Loads the tab's highlight icon and puts it above the text of the view, or on its left.
	 */
	static void setTabIcon(final TextView v, TabConfiguration tab, final int iconSize, final boolean left) {
		if (Utils.isEmpty(tab.getIconHighlight())) {
			return;
		}
		Utils.setDrawable(tab.getIconHighlight(), iconSize, iconSize, new Utils.Action() {
			@Override
			public void action(final Drawable d) {
				v.post(new Runnable() {
					@Override
					public void run() {
						fastAction(d);
					}
				});
			}

			@Override
			public void fastAction(Drawable d) {
				if (d != null) {
					d.setBounds(0, 0, iconSize, iconSize);
					v.setCompoundDrawables(left ? d : null, left ? null : d, null, null);
				}
			}
		});
	}
}
