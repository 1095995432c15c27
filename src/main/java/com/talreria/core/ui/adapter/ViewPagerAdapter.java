/*
 * Pages through a list of tweets in a ViewPager. Each page is built in code as a vertically
 * stacked, centered pair of text views: the username in bold primary styling and the message in
 * secondary styling, both from the ApplicationConfiguration. Pages are added to and removed from
 * the pager directly, and the page layout itself serves as the page key. The page count is fixed
 * when the adapter is built, and no paging state is saved or restored.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Tweet;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<Tweet> tweets;
	private ApplicationConfiguration ac;
	/**
	 * The size of this adapter's tweet list.
	 */
	private int numViews = 0;

	public ViewPagerAdapter(Context context,ApplicationConfiguration ac, ArrayList<Tweet> aTweet) {
		this.context = context;
		this.ac=ac;
		tweets = aTweet;
		// Counted once here, so getCount keeps returning this size even if the list changes later.
		numViews = tweets.size();
	}

	@Override
	public int getCount() {
		return numViews;
	}
	public Object instantiateItem(View collection, int position) {
		Typeface tf = Utils.getTypeface(context, ac.getTableCellPrimaryFontName());

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
		TextView title = new TextView(context);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		title.setTypeface(tf,Typeface.BOLD);
		title.setText(tweets.get(position).username);
		// Both text views are 220 dp wide, converted to pixels, with wrapping on so that long
		// names or messages continue on further lines.
		title.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(context, 220), ViewGroup.LayoutParams.WRAP_CONTENT));
		title.setSingleLine(false); 
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, Utils.dpToScaledPixels(context, 2), 0, 0);
		ll.addView(title);
		
		tf = Utils.getTypeface(context, ac.getTableCellSecondaryFontName());

		TextView summary = new TextView(context);
		summary.setTypeface(tf,Typeface.NORMAL);
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
		summary.setText(tweets.get(position).message);
		summary.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(context, 220), ViewGroup.LayoutParams.WRAP_CONTENT));
		summary.setSingleLine(false); 
		summary.setGravity(Gravity.CENTER);
		summary.setPadding(0, Utils.dpToScaledPixels(context, 1), 0, 0);
		ll.addView(summary);

		
		((ViewPager) collection).addView(ll, 0);
		// This layout is the object that destroyItem removes from the pager and that
		// isViewFromObject matches by identity.
		return ll;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);
		
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}	
	@Override
	public Parcelable saveState() {
		// Returning null gives the pager no state to hand back, and restoreState ignores whatever
		// it receives.
		return null;
	}
	@Override
	public void finishUpdate(View container) {
	}
	@Override
	public void startUpdate(View container) {
	}
	
	

}
