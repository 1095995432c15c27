package com.talreria.core.ui.adapter;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A briefcase list (bookmarks, notes, documents or passkeys) as the tools screen uses it: rows
 * can be selected for removal, and some lists can add a new entry.
 */
public abstract class ToolsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/** Reads the entries again and redraws the list. */
	public abstract void update();

	public abstract boolean isAddingPossible();

	public abstract void addNew();

	public abstract int getSelectedCount();

	/** The name of the first selected entry. */
	public abstract String getSelectedEntryName();

	public abstract void removeSelectedEntries();
}
