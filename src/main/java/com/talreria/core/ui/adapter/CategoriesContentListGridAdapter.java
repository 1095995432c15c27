/*
 * Builds the rows of an expandable category list in which every group has one child, a GridView of
 * that group's content headers. The column count comes from the parent width divided by the first
 * header's image width. Grid height comes from the row count, and in some cases the grid is
 * stretched or capped against the visible list height. "TwitterFeed" children are built by the
 * parent class instead. Tapping a cell fades it and passes its header to the listener given to the
 * constructor.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

public class CategoriesContentListGridAdapter extends CategoriesContentListAdapter {
	private static String TAG = "CategoriesContentListGridAdapter";
	
	public static interface ContentHeaderClickListener  {
		 void onContentHeaderClick(ContentHeader contentHeader);
	}
	
	private ContentHeaderClickListener contentHeaderClickListener;
	private Activity activity;
				
	public CategoriesContentListGridAdapter(Activity activity, ContentHeaderClickListener contentHeaderClickListener, 
											ApplicationConfiguration ac,  CategoryConfiguration cc) {
		super(activity, ac, cc);
		this.activity = activity;
		this.contentHeaderClickListener = contentHeaderClickListener;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {	
		View v;
		// TwitterFeed children keep the parent class's layout, so no grid is built for them.
		if("TwitterFeed".equals(getChild(groupPosition, childPosition).getContentType())){
			v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}else{
			RelativeLayout view; 
			if (convertView != null) {	
				view = (RelativeLayout) convertView;
			} else {			
				view = (RelativeLayout)inflater.inflate(R.layout.category_grid_item, parent, false);
			}		
			v = view;
			
			GridView dataGrid = (GridView)view.findViewById(R.id.dataGrid);
			
			Double opacity = 0.0;
			int color;
			
			opacity = categoryConfiguration == null ? 0: categoryConfiguration.getTableCellOpacity();
			color =	Utils.getColorValue(ac.getTableCellColor(),opacity);	
			
			CategoryContent categoryContent = this.getGroup(groupPosition);			
			ArrayList<ContentHeader> categories = categoryContent.getHeaders();
			
			int itemWidth = 0;
			int itemHeight = 0;
			if (!categories.isEmpty()) {
				// The first header's image size stands for every cell in the grid.
				ContentHeader first = categories.get(0);
				itemWidth = Utils.dpToScaledPixels(activity, first.getImageWidth());
				itemHeight = Utils.dpToScaledPixels(activity, first.getImageHeight());
				
				if (App.getDeviceFeatures().isTablet()) {
					// On tablets cells grow by 10%, for example 200 px becomes 220 px.
					itemWidth = (int)Math.round(itemWidth*1.1);
					itemHeight = (int)Math.round(itemHeight*1.1);
				}
				
			    int width = parent.getWidth();
			    int columnCount;
			    try {
			    	// Integer division: width 1080 and item width 300 give 3 columns. A width of 0
			    	// before layout still gives 1, and an item width of 0 throws and falls back to
			    	// 1.
			    	columnCount = Math.max(1, width / itemWidth);
			    } catch (Exception e){
			    	columnCount = 1;
			    }
			    
				dataGrid.setNumColumns(columnCount);
				
				int rowHeight = itemHeight; 
				boolean showTitles = categoryContent.getTitleTextRows() > 0;
				if (showTitles) {
					// Each row gets 30 dp more room for its title text.
					rowHeight += Utils.dpToScaledPixels(activity, 30);
				}
				
				// Ceiling division: 7 headers in 3 columns need 3 rows.
				int rowsCount = (categories.size() + columnCount - 1) / columnCount;
				int cellHeight = rowsCount * rowHeight;
				
				int containerHeight;
				try {
					// Prefers the height of the activity's categoriesListView; if that view is
					// absent, the null lookup throws and the parent's height is used.
					containerHeight = activity.findViewById(R.id.categoriesListView).getHeight();
				} catch (Exception e) {
					containerHeight = parent.getHeight();
				}
				
				containerHeight -= Utils.dpToScaledPixels(activity, categoryContent.getHeaderImageHeight());
				if (categoryContent.isDisplayHeader()) {
					containerHeight -= Utils.dpToScaledPixels(activity, 30);
				}
				
				if (cellHeight < containerHeight)
				{
					// The grid stretches to fill the space when it is the only group, or when the
					// leftover space is under a fifth of its height: container 1000 and grid 900
					// leave 100, which is under 180, so the grid becomes 1000.
					if (getGroupCount() == 1 || containerHeight - cellHeight < cellHeight/5)
					{
						cellHeight = containerHeight;
					}			
				} 
				
				// Very tall items in fewer than three rows get a fixed 650 dp height instead.
				if (itemHeight > 1300 && rowsCount < 3) {
					cellHeight = Utils.dpToScaledPixels(activity, 650);
				}
				
				dataGrid.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, cellHeight));
			}	
			
			// A new grid adapter is created on every bind, so recycled views never keep another
			// group's cells.
			final CategoriesGridAdapter categoriesGridAdapter = new CategoriesGridAdapter (activity, inflater, ac, categoryContent, itemWidth, itemHeight);
			dataGrid.setAdapter(categoriesGridAdapter);
			dataGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view,
			            int position, long id) {
			    	final AlphaAnimation alpha;							
			    	alpha = new AlphaAnimation(1, 0.3f);					
			    	alpha.setInterpolator(new AccelerateInterpolator());
			    	alpha.setDuration(1000);		
			    	view.startAnimation(alpha);	
			        // Returning false leaves the long press unconsumed after the fade.
			        return false;
			    }
			});
			
			if (App.enableAnimations) {
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.enter);
				GridLayoutAnimationController animController = new GridLayoutAnimationController(animation, 0.5f, 0.5f);
				dataGrid.setLayoutAnimation(animController);	
			}
		
			dataGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					final AlphaAnimation alpha;							
			    	alpha = new AlphaAnimation(1, 0.3f);					
			    	alpha.setInterpolator(new AccelerateInterpolator());
			    	alpha.setDuration(1000);		
			    	v.startAnimation(alpha);			    		
			    	
			    	// The tapped cell's item is cast to ContentHeader before it is passed on.
			    	contentHeaderClickListener.onContentHeaderClick((ContentHeader)categoriesGridAdapter.getItem(position));				
				}
			});
		}
		
		return v;
	}
}
