/*
 * Builds the rows of an expandable category list in which every group has exactly one child row,
 * holding either a horizontal strip of clickable cards (one per content header) or, for
 * "TwitterFeed" groups, a paging view of tweets. The group row shows only a search image or a
 * header image, and the child row carries the category name and colours. One ViewPager and two
 * GradientDrawables are created in the constructor and shared by every row. A Timer ticks every 5
 * seconds and posts to a Handler that advances the pager. The timer starts in the constructor and
 * in resume() and stops in clean(), so the owner must call these with its own lifecycle.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.ui.VerticalTextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CategoriesContentHorizontalListAdapter extends CategoriesContentListAdapter {
	private static String TAG = "CategoriesContentHorizontalListAdapter";
	
	public static interface HorizontalContentHeaderClick  {
		 void onHorizontalContentHeaderClick(ContentHeader contentHeader);
	}
	
	/**
	 * Receives the header of any card the user taps.
	 */
	private HorizontalContentHeaderClick horizontalContentHeaderClick;
	private GradientDrawable backgroundDrawable;
	private GradientDrawable backgroundDrawableForTwitter;
	/**
	 * Single pager shared by all TwitterFeed rows; it is moved into whichever row binds last.
	 */
	private ViewPager vp;
	private Handler mHandler;
	private Timer timer;
	
	/**
	 * Last page index the auto-advance set, kept between ticks.
	 */
	private int position = 0;
	@SuppressWarnings("deprecation")
	public CategoriesContentHorizontalListAdapter(Activity activity, HorizontalContentHeaderClick horizontalContentHeaderClick, 
												  ApplicationConfiguration ac,  CategoryConfiguration cc) {
		super(activity, ac, cc);
		this.horizontalContentHeaderClick = horizontalContentHeaderClick;
		backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawable.setCornerRadius(Utils.dpToScaledPixels(activity, 6));
		backgroundDrawableForTwitter = new GradientDrawable();
		backgroundDrawableForTwitter.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawableForTwitter.setCornerRadius(Utils.dpToScaledPixels(activity, 6));
		vp = new ViewPager(activity);
		ViewPager.LayoutParams vLP = new ViewPager.LayoutParams();
		vLP.width = ViewGroup.LayoutParams.FILL_PARENT;
		vLP.height = Utils.dpToScaledPixels(activity, 120);
		vp.setLayoutParams(vLP);
		
		
		// The Handler binds to the looper of the thread running the constructor, so page changes
		// run there even though the timer ticks on its own thread.
		mHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			try{
    		    	// Before any TwitterFeed row has bound, getAdapter() returns null and the
    		    	// exception is swallowed, so that tick does nothing.
    		    	final int totalCount = vp.getAdapter().getCount();
    		    	position= vp.getCurrentItem();
    		        position++;
    		        // Wraps to the first page: with 3 pages and page 2 showing, position becomes
    		        // 3, which is >= 3, so it resets to 0.
    		        if(position >= totalCount){
    		            position = 0;
    		        }
    		        vp.setCurrentItem(position, true);
    			}catch(Exception e){}
    		}
    	};
		
		startTimer();
	}

	/**
	 * Starts the timer that advances the pager, unless it runs. clean() stops it until the next
	 * resume, so a paused or discarded adapter leaves no thread behind.
	 */
	private void startTimer() {
		// Calling resume() repeatedly keeps a single timer rather than stacking several.
		if (timer != null) {
			return;
		}
		TimerTask timertask = new TimerTask() {
    		
    		@Override
    		public void run() {
    			Message msg = new Message();
    			mHandler.sendMessage(msg);
    		}
    	};
    	
    	timer = new Timer();
    	// First tick fires at once (delay 0), then every 5000 ms.
    	timer.scheduleAtFixedRate(timertask, 0, 5000);
	}

	@Override
	public void resume(ExpandableListView listView) {
		super.resume(listView);
		startTimer();
	}

	@Override
	public void clean() {
		super.clean();
		// The timer is nulled after cancel so the next startTimer() creates a fresh one; a
		// cancelled Timer cannot be scheduled again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// The single child carries all of the group's headers in one row.
		return 1;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {	
		CategoryContent cc = getGroup(groupPosition);
		View v;
		
		if (convertView != null) {	
			v = convertView;		
		} else {
			v = inflater.inflate(R.layout.vertical_category_title_item, parent,
					false);
		}
		// In search mode the group row shows the category image sized to the parent; otherwise it
		// shows the header image at its configured height in dp.
		if (search) {			
			ImageView searchCategoryImage = (ImageView) v
					.findViewById(R.id.searchCategoryImage);
			String image = cc.getImage();
			if (image != null && image.length() > 0) {
				Utils.setDrawableWithActivity(activity, searchCategoryImage,
						image, parent.getWidth(), parent.getHeight());
				searchCategoryImage.setVisibility(View.VISIBLE);
			} else {
				searchCategoryImage.setVisibility(View.GONE);
			}
		} else {			
			ImageView categoryHeaderImage = (ImageView) v.findViewById(R.id.categoryHeaderImage);
			String headerImage = cc.getHeaderImage();
			if (headerImage!=null && headerImage.length()>0) {
				int h = Utils.dpToScaledPixels(activity,cc.getHeaderImageHeight());
				Utils.setDrawableWithActivity(activity, categoryHeaderImage, headerImage,  parent.getWidth(), h);
				// The layout params force full width and the scaled height, so the row reserves
				// the image's height.
				categoryHeaderImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, h));
				categoryHeaderImage.setVisibility(View.VISIBLE);
			} else {
				categoryHeaderImage.setVisibility(View.GONE);
			}
		}
		
		// The title container stays hidden in the group row; the child row decides whether it
		// shows.
		v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
		
		return v;
	}
	
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v;		
	
		// A group without headers gets a fresh, empty view rather than another group's cards.
		if (convertView != null && !getGroup(groupPosition).getHeaders().isEmpty()) {			
			v = convertView;
		} else {			
			v = inflater.inflate(R.layout.vertical_category_title_item, parent,
					false);
		}		
		CategoryContent cc = this.getGroup(groupPosition);
		ArrayList<ContentHeader> cchList = cc.getHeaders();
		// With no headers the fresh view is returned as it is.
		if (!cchList.isEmpty()) {
			// Without a category configuration the header colour is fully opaque.
			Double opacity = categoryConfiguration == null ? 1.0: categoryConfiguration.getTableHeaderOpacity();
			int color = Utils.getColorValue(ac.getTableHeaderColor(),opacity);
			LinearLayout categoryHeaderBg = (LinearLayout) v.findViewById(R.id.categoryHeaderBg);
			categoryHeaderBg.setBackgroundColor(color);
			LinearLayout categoryHeaderList = (LinearLayout) v.findViewById(R.id.categoryHeaderList);
			// Cards left from the recycled view's previous group are cleared before this group's
			// cards are added.
			categoryHeaderList.removeAllViews();	
			// A view recycled from a TwitterFeed group shows the cards again.
			v.findViewById(R.id.horizontalSrollView).setVisibility(View.VISIBLE);
			v.findViewById(R.id.twitterView).setVisibility(View.GONE);
			Context context = v.getContext();
			
			for (final ContentHeader ch:cchList){
				// Every header of a TwitterFeed group takes this branch, rebinding the pager with
				// the same tweets and building no cards.
				if("TwitterFeed".equals(cc.getType())) {
					HorizontalScrollView horizontalSrollView = (HorizontalScrollView) v.findViewById(R.id.horizontalSrollView);
			    	horizontalSrollView.setVisibility(View.GONE);
					LinearLayout twitterView = (LinearLayout) v.findViewById(R.id.twitterView);
					twitterView.setVisibility(View.VISIBLE);
					twitterView.removeAllViews();
					
					// Changing this shared drawable's colour and stroke affects every view that
					// currently uses it.
					backgroundDrawableForTwitter.setColor(Utils.getColorValue(ac.getTableCellColor(), ac.getBackgroundOpacity()));
					backgroundDrawableForTwitter.setStroke(Utils.dpToScaledPixels(context, 1), color);
			    	vp.setBackgroundDrawable(backgroundDrawableForTwitter);
			    	vp.setPadding(Utils.dpToScaledPixels(context, 4), Utils.dpToScaledPixels(context, 4), 
							      Utils.dpToScaledPixels(context, 4), Utils.dpToScaledPixels(context, 4));
					ViewPagerAdapter vpAdapter = new ViewPagerAdapter(context, ac, cc.getTweets()); 
			    	vp.setAdapter(vpAdapter);
			    	
			    	// The pager moves here from the row that held it before.
			    	if (vp.getParent() != null) {
			    		((ViewGroup) vp.getParent()).removeView(vp);
			    	}
			    	try {
			    	twitterView.addView(vp);
			    	} catch(Exception e) {
			    	}
			    	
			    	// Skips card building for this header.
			    	continue;
				}
				
				LinearLayout ll = new LinearLayout(context);
				ll.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToScaledPixels(context, 165), Utils.dpToScaledPixels(context, 145)));
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.CENTER_HORIZONTAL);			
				// All cards share this one drawable, so they all show the same fill and stroke.
				backgroundDrawable.setColor(Utils.getColorValue(ac.getTableCellColor(), ac.getBackgroundOpacity()));
				backgroundDrawable.setStroke(Utils.dpToScaledPixels(context, 1), color);
				ll.setBackgroundDrawable(backgroundDrawable);
				ll.setPadding(Utils.dpToScaledPixels(context, 1), Utils.dpToScaledPixels(context, 1), 
							Utils.dpToScaledPixels(context, 1), Utils.dpToScaledPixels(context, 1));				
				
				final ImageView contentHeaderImage = new ImageView(context);
				String imageValue = ch.getImage();				
				if (imageValue != null && imageValue.length() > 0) {
					contentHeaderImage.setVisibility(View.VISIBLE);				
					// A blank placeholder shows until the image arrives from the asynchronous
					// load.
					contentHeaderImage.setImageResource(R.drawable.empty);

					int itemWidth = Utils
							.dpToScaledPixels(activity, ch.getImageWidth());
					int itemHeight = Utils.dpToScaledPixels(activity,
							ch.getImageHeight());

					contentHeaderImage
							.setLayoutParams(new LinearLayout.LayoutParams(
									itemWidth, itemHeight));
					// The loader's action callback posts to the UI thread and then calls
					// fastAction, which sets the image; only fastAction touches the view directly.
					Utils.setDrawable(imageValue, itemWidth, itemHeight,
							new Utils.Action() {
								@Override
								public void action(final Drawable d) {
									Utils.disableThreadPolicy();									
									activity.runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											fastAction(d);
										}
									});									
								}

								@Override
								public void fastAction(Drawable d) {
									contentHeaderImage.setImageDrawable(d);
									d.invalidateSelf();
								}							
							});					
				} else {
					contentHeaderImage.setVisibility(View.GONE);
				}			
				// This raw-pixel padding replaces the 1 dp padding set above.
				ll.setPadding(10, 10, 10, 0);
				ll.addView(contentHeaderImage);	
				
				Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
				
				TextView title = new TextView(v.getContext());	
				// Unviewed headers get bold titles; search results are always normal weight.
				if (search || ch.isViewed()) {
					title.setTypeface(tf, Typeface.NORMAL);
				} else {
					title.setTypeface(tf, Typeface.BOLD);
				}
				title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));			
				title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
				title.setText(ch.getTitle());
				title.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(context, 140), ViewGroup.LayoutParams.WRAP_CONTENT));
				title.setSingleLine(false);
				title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				title.setPadding(0, Utils.dpToScaledPixels(context, 1), 0, 0);
				ll.addView(title);
								
				tf = Utils.getTypeface(activity, ac.getTableCellSecondaryFontName());
				
				TextView summary = new TextView(v.getContext());
				summary.setTypeface(tf, Typeface.NORMAL);
				summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));			
				summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
				summary.setText(ch.getSummary());
				summary.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(context, 140), ViewGroup.LayoutParams.WRAP_CONTENT));
				summary.setSingleLine(false);
				summary.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				summary.setPadding(0, 0, 0, 0);
				ll.addView(summary);		
				
				View.OnClickListener headerClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						// Each listener captures its own final ch, so a tap reports the header of
						// the card tapped.
						horizontalContentHeaderClick.onHorizontalContentHeaderClick(ch);
					}
				};
												
				ll.setOnClickListener(headerClickListener);			
			
				// A 5 dp spacer goes before each card.
				LinearLayout llp = new LinearLayout(v.getContext());
				llp.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToScaledPixels(context, 5), Utils.dpToScaledPixels(context, 1)));								
				categoryHeaderList.addView(llp);		
				categoryHeaderList.addView(ll);	
			}
			
			// A closing spacer means n cards use n + 1 spacers, with a gap at both ends of the
			// strip.
			LinearLayout llp = new LinearLayout(v.getContext());
			llp.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToScaledPixels(context, 5), Utils.dpToScaledPixels(context, 1)));								
			categoryHeaderList.addView(llp);
			
			VerticalTextView categoryHeaderText = (VerticalTextView)v.findViewById(R.id.categoryHeader);			
			categoryHeaderText.setText(cc.getName());
			categoryHeaderText.setTextColor(Utils.getColorValue(ac.getTableHeaderTextColor()));
			Typeface tf = Utils.getTypeface(activity, ac.getTableHeaderFontName());
			if (tf != null) {
				categoryHeaderText.setTypeface(tf);
			}
			categoryHeaderText.setTextSize((float) ac.getTableHeaderFontPoints());
			
			// The name container shows only when the category displays a header and noHeaders is
			// false.
			if (cc.isDisplayHeader()) {
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
				if (cc.noHeaders){
					v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
				}else{
					v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
				}
			}else{
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
			}
		}
			
		return v;
	}
	
	protected void unbindDrawables(View view) {
        // Clearing the background callback lets the drawable drop its reference to the view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // Children are unbound depth first before their parent is emptied.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }           
            // Some ViewGroups, such as AdapterView subclasses, throw UnsupportedOperationException
            // from removeAllViews; the fallback then tries to empty the child groups instead,
            // ignoring any failure.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    try {
                        ((ViewGroup)((ViewGroup) view).getChildAt(0)).removeAllViews();
                    } catch (UnsupportedOperationException e1) {
                        //Do nothing
                    } catch (Exception e2){
                    	//Do nothing
                    }

                }
            }
        }
    }
}
