/*
 * Keeps a snapshot of BookmarkManager's bookmarks, taken at construction and again by update, and
 * draws each one as a title and summary row through the base class. removeItem deletes a bookmark
 * from the manager by id and drops it from the snapshot. Adding is switched off.
 */
package com.talreria.core.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.List;

/**
 * Lists the bookmarks held by BookmarkManager. Tapping a row opens the bookmarked entry;
 * bookmarks are added from the entry screen, not here.
 */
public class TabletBookmarksListFragmentAdapter extends TabletBaseToolsFragmentAdapter {
	private List<Bookmark> bookmarks;

	public TabletBookmarksListFragmentAdapter(TabletToolsFragmentActivity aContext) {
		super(aContext);
		bookmarks = BookmarkManager.getInstance().getAllBookmarks();
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Bookmark getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bookmark item = getItem(position);
		return getRowView(position, convertView, parent, item.getTitle(), item.getSummary());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		// A bookmark's id is the content id of its entry.
		getToolsActivity().showEntry(false, getItem(position).getId());
	}

	@Override
	public boolean isAddingPossible() {
		return false;
	}

	@Override
	public void addNew() {
	}

	@Override
	public void update() {
		// Re-reads the whole list, so bookmarks added from entry screens appear here.
		bookmarks = BookmarkManager.getInstance().getAllBookmarks();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos) {
		Bookmark bookmark = getItem(entryPos);
		BookmarkManager.getInstance().removeBookmark(bookmark.getId());
		// Removes by object rather than by index.
		bookmarks.remove(bookmark);
	}

	@Override
	public String getSelectedEntryName() {
		// Names the entry at the first checked position, so at least one row has to be checked.
		return getItem(getCheckedItems().get(0)).getTitle();
	}
}
