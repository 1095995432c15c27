/*
 * Builds one tile per header of a single CategoryContent: an image box of itemWidth × itemHeight
 * pixels and, when getTitleTextRows() is above 0, the header title beneath it. Each getView builds
 * a fresh tile, so nothing carries over between positions. Title colour and font come from the
 * configuration's primary table text settings.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

/**
 * The tiles of one group of the grid list: each header's image at the given tile size, with its
 * title below in getTitleTextRows() lines when that is above 0.
 */
public class CategoriesGridAdapter extends BaseAdapter {
	private Activity activity;
	private ApplicationConfiguration ac;
	private CategoryContent categoryContent;
	private int itemWidth;
	private int itemHeight;

	public CategoriesGridAdapter(Activity activity, LayoutInflater inflater, ApplicationConfiguration ac,
								 CategoryContent categoryContent, int itemWidth, int itemHeight) {
		this.activity = activity;
		this.ac = ac;
		this.categoryContent = categoryContent;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
	}

	@Override
	public int getCount() {
		// Positions map straight onto the header list, and getItemId returns the position itself.
		return categoryContent.getHeaders().size();
	}

	@Override
	public Object getItem(int position) {
		return categoryContent.getHeaders().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentHeader ch = (ContentHeader) getItem(position);

		LinearLayout tile = new LinearLayout(activity);
		tile.setOrientation(LinearLayout.VERTICAL);
		tile.setGravity(Gravity.CENTER_HORIZONTAL);
		tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The placeholder shows whenever the header has no image, and until its image is set.
		image.setImageResource(R.drawable.empty);
		tile.addView(image, new LinearLayout.LayoutParams(itemWidth, itemHeight));
		if (!Utils.isEmpty(ch.getImage())) {
			Utils.setDrawableWithActivity(activity, image, ch.getImage(), itemWidth, itemHeight);
		}

		// Example: 2 rows lets the title wrap over at most two lines, with the rest cut by an
		// ellipsis; 0 or less adds no title view at all.
		int rows = categoryContent.getTitleTextRows();
		if (rows > 0) {
			TextView title = new TextView(activity);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setMaxLines(rows);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
			if (tf != null) {
				title.setTypeface(tf);
			}
			title.setText(ch.getTitle());
			// The title is as wide as the image, so it wraps within the tile's column.
			tile.addView(title, new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return tile;
	}
}
