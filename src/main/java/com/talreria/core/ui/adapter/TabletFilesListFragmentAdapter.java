/*
 * Backs a tools-screen list with the files DownloadManager reports as saved. The list is read in
 * the constructor and again in update. Rows show name over path through the base class's
 * getRowView, and a tap hands the file to Utils.viewDownloadedFile. Removal deletes the file
 * through the manager before dropping the row locally, and addNew does nothing because adding is
 * turned off.
 */
package com.talreria.core.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.util.List;

/**
 * Lists the documents saved by DownloadManager: the file name over its address. Tapping a row
 * opens the saved file; files are added by downloading them from content, not here.
 */
public class TabletFilesListFragmentAdapter extends TabletBaseToolsFragmentAdapter {
	/**
	 * Snapshot of the manager's files, indexed by row position; it is reassigned in the
	 * constructor and in update.
	 */
	private List<DownloadedFile> files;

	public TabletFilesListFragmentAdapter(TabletToolsFragmentActivity aContext) {
		super(aContext);
		files = getDownloadManager().getDownloadedFiles();
	}

	private DownloadManager getDownloadManager() {
		return DownloadManager.getInstance(getContext());
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public DownloadedFile getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so the ids of later rows shift when a row above them is
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadedFile item = getItem(position);
		return getRowView(position, convertView, parent, item.getFileName(), item.getPath());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		Utils.viewDownloadedFile(getToolsActivity(), getItem(position));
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
		files = getDownloadManager().getDownloadedFiles();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos) {
		DownloadedFile file = getItem(entryPos);
		getDownloadManager().removeFile(file);
		// Drops the same object from the local snapshot so the row count matches the manager
		// without reading the files again.
		files.remove(file);
	}

	@Override
	public String getSelectedEntryName() {
		// Reads the first checked position, so at least one row must be checked before this is
		// called.
		return getItem(getCheckedItems().get(0)).getFileName();
	}
}
