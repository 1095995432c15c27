package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the tablet briefcase lists. Rows come from a layout holding a R.id.check CheckBox that
 * selects the row for removal; removeSelectedEntries removes the selected rows through
 * removeItem, from the last position to the first, so the positions still to remove stay valid.
 */
public abstract class TabletBaseToolsFragmentAdapter extends ToolsAdapter {
	private TabletToolsFragmentActivity toolsActivity;
	private List<Integer> checkedItems = new ArrayList<Integer>();
	private ApplicationConfiguration appConfiguration;

	public TabletBaseToolsFragmentAdapter(TabletToolsFragmentActivity toolsActivity) {
		this.toolsActivity = toolsActivity;
		// A handler of its own, so that asking for the configuration does not run the screen's
		// initUI again.
		appConfiguration = toolsActivity.getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
			}
		});
	}

	public Context getContext() {
		return toolsActivity;
	}

	public TabletToolsFragmentActivity getToolsActivity() {
		return toolsActivity;
	}

	/**
	 * Inflates layoutRes unless a row is recycled, and ties its check box to the selection of the
	 * position.
	 */
	public View getView(int layoutRes, final int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : LayoutInflater.from(toolsActivity).inflate(layoutRes, parent, false);
		CheckBox check = (CheckBox) v.findViewById(R.id.check);
		check.setFocusable(false);
		check.setOnCheckedChangeListener(null);
		check.setChecked(checkedItems.contains(position));
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !checkedItems.contains(position)) {
					checkedItems.add(position);
				} else if (!isChecked) {
					checkedItems.remove(Integer.valueOf(position));
				}
			}
		});
		return v;
	}

	/**
	 * A tools_item row with the title and summary in the configured table colours and fonts. An
	 * empty summary is hidden.
	 */
	protected View getRowView(int position, View convertView, ViewGroup parent, String titleText, String summaryText) {
		View v = getView(R.layout.tools_item, position, convertView, parent);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView summary = (TextView) v.findViewById(R.id.summary);
		ApplicationConfiguration ac = appConfiguration;
		if (ac != null) {
			title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
			if (Utils.getTypeface(toolsActivity, ac.getTableCellPrimaryFontName()) != null) {
				title.setTypeface(Utils.getTypeface(toolsActivity, ac.getTableCellPrimaryFontName()));
			}
			if (ac.getTableCellPrimaryFontPoints() != 0) {
				title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
			}
			if (ac.getTableCellSecondaryFontPoints() != 0) {
				summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
			}
		}
		title.setText(titleText);
		summary.setText(summaryText);
		summary.setVisibility(Utils.isEmpty(summaryText) ? View.GONE : View.VISIBLE);
		return v;
	}

	/**
	 * Rows have no action of their own; the lists open their entry after calling this.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	/** The selected positions, in the order they were checked. */
	public List<Integer> getCheckedItems() {
		return checkedItems;
	}

	@Override
	public int getSelectedCount() {
		return checkedItems.size();
	}

	/** Removes the entry at the position from its store and from the list. */
	public abstract void removeItem(Integer entryPos);

	@Override
	public void removeSelectedEntries() {
		List<Integer> positions = new ArrayList<Integer>(checkedItems);
		Collections.sort(positions, Collections.<Integer>reverseOrder());
		for (Integer position : positions) {
			removeItem(position);
		}
		checkedItems.clear();
		notifyDataSetChanged();
	}
}
