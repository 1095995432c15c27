/*
 * Feeds an ExpandableListView with category groups and header children, building every row in code
 * and styling it from the configuration's table colours, fonts and sizes. Data arrives through
 * setCategoryContentList, which redraws at once. resume binds the list view and registers for
 * DownloadManager callbacks, and clean unregisters, so the two are meant to be paired with the
 * screen's lifecycle. A download callback only schedules a redraw on the UI thread. Each redraw
 * then reads the manager's current and queued files again in bindDownloadProgress. The search flag
 * changes how group and child rows are styled.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;

import java.util.ArrayList;

/**
 * The plain category list: one group per CategoryContent, drawn as a header bar with its name,
 * and one child row per ContentHeader with its image, title and summary. A header whose file is
 * being downloaded shows the progress; while resumed, the adapter listens to DownloadManager and
 * redraws its rows.
 *
 * The tweet ticker of the list screens walks these rows by position: a group row is
 * LinearLayout → [1] RelativeLayout → [2] TextView name, and a child row is LinearLayout →
 * [0] LinearLayout → [1] LinearLayout → {[0] RelativeLayout → [0] TextView title; [1] TextView
 * summary}. The row of a TwitterFeed header is tagged "Animate" and shows the first tweet.
 */
public class CategoriesContentListAdapter extends BaseExpandableListAdapter implements DownloadManager.DownloadListener {
	/**
	 * Child view types returned by getChildType; both must stay below getChildTypeCount, which is
	 * 2.
	 */
	private static final int CHILD_TYPE_HEADER = 0;
	private static final int CHILD_TYPE_TWITTER = 1;
	/**
	 * Left inset in dp that keeps the group name or category image clear of the list's group
	 * indicator.
	 */
	private static final int GROUP_INDICATOR_DP = 36;

	protected Activity activity;
	protected LayoutInflater inflater;
	protected ApplicationConfiguration ac;
	/**
	 * May be null; headers and cells are then drawn at full opacity.
	 */
	protected CategoryConfiguration categoryConfiguration;
	/**
	 * When true, group rows drop the header image, show the category image and always show the
	 * bar, and child titles are never bold. setSearch does not redraw; the next
	 * notifyDataSetChanged picks it up.
	 */
	protected boolean search;

	private CategoryContentList categoryContentList;
	private ExpandableListView listView;
	/**
	 * Last percent that caused a redraw, or -1 when a new download has just started or its size is
	 * unknown; onDownloadProgress compares against it to skip callbacks that do not move the
	 * percent.
	 */
	private int downloadPercent = -1;

	public CategoriesContentListAdapter(Activity activity, ApplicationConfiguration ac, CategoryConfiguration categoryConfiguration) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.ac = ac;
		this.categoryConfiguration = categoryConfiguration;
	}

	/**
	 * Null is allowed and shows an empty list, since getGroupCount then returns 0.
	 */
	public void setCategoryContentList(CategoryContentList categoryContentList) {
		this.categoryContentList = categoryContentList;
		notifyDataSetChanged();
	}

	public CategoryContentList getCategoryContentList() {
		return categoryContentList;
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	/**
	 * Binds the adapter to its list and starts listening to downloads, so rows of headers being
	 * downloaded are redrawn.
	 */
	public void resume(ExpandableListView listView) {
		this.listView = listView;
		DownloadManager dm = getDownloadManager();
		// Removing first keeps a repeated resume from registering this adapter a second time.
		dm.removeDownloadListener(this);
		dm.addDownloadListener(this);
	}

	/**
	 * Stops listening to downloads, until the next resume.
	 */
	public void clean() {
		getDownloadManager().removeDownloadListener(this);
	}

	private DownloadManager getDownloadManager() {
		return DownloadManager.getInstance(activity.getApplicationContext());
	}

	@Override
	public int getGroupCount() {
		// A missing list and a missing category array both mean no groups, so the other getters
		// are never asked for a position before data arrives.
		return categoryContentList == null || categoryContentList.getCategoryContent() == null ? 0 : categoryContentList.getCategoryContent().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group with null headers has no children.
		ArrayList<ContentHeader> headers = getGroup(groupPosition).getHeaders();
		return headers == null ? 0 : headers.size();
	}

	@Override
	public CategoryContent getGroup(int groupPosition) {
		return categoryContentList.getCategoryContent().get(groupPosition);
	}

	@Override
	public ContentHeader getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getHeaders().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Rows of TwitterFeed headers get a type of their own, so that the grid list, which draws
	 * its other rows with a layout of its own, is never handed one of them to reuse.
	 */
	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Example: if a group's second header has content type TwitterFeed, childPosition 1 gives
		// type 1 and every other child gives type 0.
		return isTwitterHeader(groupPosition, childPosition) ? CHILD_TYPE_TWITTER : CHILD_TYPE_HEADER;
	}

	private boolean isTwitterHeader(int groupPosition, int childPosition) {
		// The grid and horizontal lists give each group one child even when it has no headers.
		ArrayList<ContentHeader> headers = getGroup(groupPosition).getHeaders();
		// The bounds check stops that extra child from reading past the list; out of range it
		// counts as a plain header.
		return headers != null && childPosition < headers.size() && "TwitterFeed".equals(headers.get(childPosition).getContentType());
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		CategoryContent cc = getGroup(groupPosition);
		// Any LinearLayout handed back is taken to be a row from newGroupRow; the child indexes
		// below follow that build order.
		LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : newGroupRow();
		ImageView headerImage = (ImageView) row.getChildAt(0);
		RelativeLayout bar = (RelativeLayout) row.getChildAt(1);
		ImageView categoryImage = (ImageView) bar.getChildAt(1);
		TextView name = (TextView) bar.getChildAt(2);

		// The header image is shown above the bar, getHeaderImageHeight() dp high.
		if (!search && !Utils.isEmpty(cc.getHeaderImage())) {
			// The height is converted from dp and passed with the list width as the target size of
			// the loaded image.
			int h = Utils.dpToScaledPixels(activity, cc.getHeaderImageHeight());
			headerImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
			Utils.setDrawableWithActivity(activity, headerImage, cc.getHeaderImage(), parent.getWidth(), h);
			headerImage.setVisibility(View.VISIBLE);
		} else {
			// Both branches set visibility, so a recycled row never keeps another group's image.
			headerImage.setVisibility(View.GONE);
		}

		// Search results show each category's image in the bar. The name keeps clear of the
		// list's group indicator on the left.
		int padding = Utils.dpToScaledPixels(activity, 6);
		if (search && !Utils.isEmpty(cc.getImage())) {
			int size = Utils.dpToScaledPixels(activity, 30);
			Utils.setDrawableWithActivity(activity, categoryImage, cc.getImage(), size, size);
			categoryImage.setVisibility(View.VISIBLE);
			name.setPadding(padding, padding, padding, padding);
		} else {
			categoryImage.setVisibility(View.GONE);
			// Without an image the name carries the indicator inset itself; with one, the image's
			// own left padding provides it.
			name.setPadding(Utils.dpToScaledPixels(activity, GROUP_INDICATOR_DP), padding, padding, padding);
		}

		// The opacity applies only to the bar's background view, not to the name text.
		double opacity = categoryConfiguration == null ? 1.0 : categoryConfiguration.getTableHeaderOpacity();
		bar.getChildAt(0).setBackgroundColor(Utils.getColorValue(ac.getTableHeaderColor(), opacity));
		name.setTextColor(Utils.getColorValue(ac.getTableHeaderTextColor()));
		Typeface tf = Utils.getTypeface(activity, ac.getTableHeaderFontName());
		if (tf != null) {
			name.setTypeface(tf);
		}
		// 0 means no size is configured, so the TextView keeps its current size.
		if (ac.getTableHeaderFontPoints() != 0) {
			name.setTextSize((float) ac.getTableHeaderFontPoints());
		}
		name.setText(cc.getName());
		// As in the horizontal list, the bar shows when the content asks for a header and has not
		// turned its title off with noHeaders.
		bar.setVisibility(search || (cc.isDisplayHeader() && !cc.noHeaders) ? View.VISIBLE : View.GONE);
		return row;
	}

	private LinearLayout newGroupRow() {
		int padding = Utils.dpToScaledPixels(activity, 6);
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);

		ImageView headerImage = new ImageView(activity);
		headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		row.addView(headerImage);

		RelativeLayout bar = new RelativeLayout(activity);
		View background = new View(activity);
		// Height 0 with top and bottom aligned stretches the background to the bar's height; added
		// first, it is drawn beneath the image and the name.
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		bgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bar.addView(background, bgParams);

		ImageView categoryImage = new ImageView(activity);
		// A generated id lets the name be placed RIGHT_OF the image.
		categoryImage.setId(View.generateViewId());
		categoryImage.setPadding(Utils.dpToScaledPixels(activity, GROUP_INDICATOR_DP), padding, 0, padding);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		bar.addView(categoryImage, imageParams);

		TextView name = new TextView(activity);
		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		nameParams.addRule(RelativeLayout.RIGHT_OF, categoryImage.getId());
		bar.addView(name, nameParams);

		row.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		CategoryContent cc = getGroup(groupPosition);
		ContentHeader ch = getChild(groupPosition, childPosition);
		// As with group rows, a reused LinearLayout must come from newChildRow, because the
		// indexes below follow its build order.
		LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : newChildRow();
		LinearLayout cell = (LinearLayout) row.getChildAt(0);
		ImageView image = (ImageView) cell.getChildAt(0);
		LinearLayout texts = (LinearLayout) cell.getChildAt(1);
		RelativeLayout titleBar = (RelativeLayout) texts.getChildAt(0);
		TextView title = (TextView) titleBar.getChildAt(0);
		ProgressBar progress = (ProgressBar) titleBar.getChildAt(1);
		TextView summary = (TextView) texts.getChildAt(1);

		double opacity = categoryConfiguration == null ? 1.0 : categoryConfiguration.getTableCellOpacity();
		// Only the cell is tinted; the outer row stays unpainted.
		cell.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor(), opacity));

		if (!Utils.isEmpty(ch.getImage())) {
			int w = Utils.dpToScaledPixels(activity, ch.getImageWidth());
			int h = Utils.dpToScaledPixels(activity, ch.getImageHeight());
			image.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			Utils.setDrawableWithActivity(activity, image, ch.getImage(), w, h);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}

		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		// tf may be null; setTypeface with a null face keeps the default family and still applies
		// the bold or normal style.
		Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
		// Headers not yet viewed are bold, except in search results.
		title.setTypeface(tf, search || ch.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
		if (ac.getTableCellPrimaryFontPoints() != 0) {
			title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		tf = Utils.getTypeface(activity, ac.getTableCellSecondaryFontName());
		if (tf != null) {
			summary.setTypeface(tf);
		}
		if (ac.getTableCellSecondaryFontPoints() != 0) {
			summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
		}

		String titleText = ch.getTitle();
		String summaryText = ch.getSummary();
		// A row counts as Twitter when its own header is a TwitterFeed or when its whole category
		// is of that type.
		if (isTwitterHeader(groupPosition, childPosition) || "TwitterFeed".equals(cc.getType())) {
			row.setTag("Animate");
			ArrayList<Tweet> tweets = cc.getTweets();
			if (tweets != null && !tweets.isEmpty()) {
				String username = tweets.get(0).username;
				// Only the part before the first '&' is shown: "name&extra" becomes "name", and a
				// username without '&' is shown whole.
				titleText = username != null && username.contains("&") ? username.substring(0, username.indexOf("&")) : username;
				summaryText = tweets.get(0).message;
			}
			// Tweet rows are cut to two lines. Other rows reset the limit and clear the tag,
			// because recycled rows can pass between both kinds.
			summary.setMaxLines(2);
		} else {
			row.setTag(null);
			summary.setMaxLines(Integer.MAX_VALUE);
		}
		title.setText(titleText);
		summary.setText(summaryText);
		// An empty summary is hidden, so the title alone sets the row height.
		summary.setVisibility(Utils.isEmpty(summaryText) ? View.GONE : View.VISIBLE);

		// Progress is recomputed from DownloadManager's live state on every redraw, not stored per
		// row.
		bindDownloadProgress(ch, progress);
		return row;
	}

	private LinearLayout newChildRow() {
		int padding = Utils.dpToScaledPixels(activity, 6);
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);

		LinearLayout cell = new LinearLayout(activity);
		cell.setOrientation(LinearLayout.HORIZONTAL);
		cell.setPadding(padding, padding, padding, padding);
		row.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setPadding(0, 0, padding, 0);
		cell.addView(image);

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		// Width 0 with weight 1 gives the text column all the width left beside the image.
		cell.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		RelativeLayout titleBar = new RelativeLayout(activity);
		TextView title = new TextView(activity);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleBar.addView(title, titleParams);
		ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets bindDownloadProgress pass a percent straight in.
		progress.setMax(100);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(Utils.dpToScaledPixels(activity, 60), ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(progress, progressParams);
		texts.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The summary TextView, read back as child 1 of the text column.
		texts.addView(new TextView(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * Shows the progress bar while the header's file waits or is being downloaded.
	 */
	private void bindDownloadProgress(ContentHeader ch, ProgressBar progress) {
		DownloadManager dm = getDownloadManager();
		// Headers without a cid never show progress.
		String path = ch.getCid() == null ? null : dm.getContentPath(ch.getCid());
		// The bar shows only when the path is the file downloading now or one waiting in the
		// queue.
		if (path == null || !(path.equals(dm.getCurrentlyDownloadingFile()) || dm.getQueuedFiles().contains(path))) {
			progress.setVisibility(View.GONE);
			return;
		}
		progress.setVisibility(View.VISIBLE);
		long size = dm.getCurrentlyDownloadingFileSize();
		if (path.equals(dm.getCurrentlyDownloadingFile()) && size > 0) {
			progress.setIndeterminate(false);
			// Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
			progress.setProgress((int) (dm.getAlreadyDownloaded() * 100 / size));
		} else {
			// Queued files, and the current file while its size is not above 0, get an
			// indeterminate bar.
			progress.setIndeterminate(true);
		}
	}

	private void refresh() {
		Runnable update = new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		};
		// Keeps notifyDataSetChanged on the UI thread: it goes through the list's queue once
		// resume has bound a list, and through the activity otherwise.
		if (listView != null) {
			listView.post(update);
		} else {
			activity.runOnUiThread(update);
		}
	}

	@Override
	public void onDownloadStarted(String path) {
		// The reset makes the first percent of the new file, even 0, cause a redraw.
		downloadPercent = -1;
		refresh();
	}

	@Override
	public void onDownloadProgress(DownloadedFile currentDownloadedFile, long currentFileSize, long totalDownloaded) {
		// Rows are redrawn once per percent, not for every block read.
		int percent = currentFileSize > 0 ? (int) (totalDownloaded * 100 / currentFileSize) : -1;
		if (percent != downloadPercent) {
			downloadPercent = percent;
			refresh();
		}
	}

	@Override
	public void onDownloadFinished(DownloadedFile currentDownloadedFile) {
		// Redraws so each row's bar follows the manager's new current and queued files.
		refresh();
	}
}
