package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;

/**
 * The tab grid of the sliding drawer. Each cell holds an R.id.tabContent TextView (icon above
 * title), tagged with its TabConfiguration, and an R.id.badge TextView for the unread count,
 * which the activity helper fills in. Taps reach the grid's OnItemClickListener with the tab
 * index as position.
 */
public class SlidingDrawerGridAdapter extends BaseAdapter {
	private Activity activity;
	private ApplicationConfiguration ac;
	private ArrayList<TabConfiguration> tabs;

	/**
	 * The listener is not attached to the cells: a clickable cell would take the tap from the
	 * grid's OnItemClickListener, which is where the screens navigate.
	 */
	public SlidingDrawerGridAdapter(Activity activity, ApplicationConfiguration ac, View.OnClickListener listener) {
		this.activity = activity;
		this.ac = ac;
		this.tabs = ac.getTabs();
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
		int padding = Utils.dpToScaledPixels(activity, 4);

		FrameLayout cell = new FrameLayout(activity);
		cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(activity);
		title.setId(R.id.tabContent);
		title.setTag(tab);
		title.setGravity(Gravity.CENTER);
		title.setPadding(padding, padding * 2, padding, padding);
		title.setText(tab.getTitle());
		title.setTextColor(CarouselAdapter.textColorOn(Utils.getColorValue(ac.getSectionTabBarColor())));
		CarouselAdapter.setTabIcon(title, tab, Utils.dpToScaledPixels(activity, 32), false);
		cell.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView badge = new TextView(activity);
		badge.setId(R.id.badge);
		badge.setTextColor(Color.WHITE);
		badge.setTextSize(11);
		badge.setGravity(Gravity.CENTER);
		badge.setPadding(padding, 0, padding, 0);
		GradientDrawable red = new GradientDrawable();
		red.setColor(Color.RED);
		red.setCornerRadius(Utils.dpToScaledPixels(activity, 10));
		badge.setBackgroundDrawable(red);
		badge.setVisibility(View.GONE);
		cell.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		return cell;
	}
}
