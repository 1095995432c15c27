/*
 * Backs a tools-screen list with the messages returned by NotificationManager.getAllNotifications,
 * read in the constructor and again in update. Each row shows title over summary, and the title
 * stays bold while the message is unread. A tap records the read state both in the manager and on
 * the item, redraws, then opens either a list or an entry by the message id. Removal goes through
 * the manager by id, and addNew does nothing because adding is turned off.
 */
package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;

import java.util.List;

/**
 * Lists the push messages saved by NotificationManager, unread ones with a bold title. Tapping a
 * row marks it read and opens its entry, or its list for a content list; messages are only added
 * by a push.
 */
public class TabletNotificationsListFragmentAdapter extends TabletBaseToolsFragmentAdapter {
	private List<Notification> notifications;

	public TabletNotificationsListFragmentAdapter(TabletToolsFragmentActivity aContext) {
		super(aContext);
		notifications = NotificationManager.getInstance().getAllNotifications();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Notification getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Notification item = getItem(position);
		View v = getRowView(position, convertView, parent, item.getTitle(), item.getSummary());
		TextView title = (TextView) v.findViewById(R.id.title);
		// Derives the style from the row's current typeface and sets it both ways, so a recycled
		// row that was bold turns normal again for a read message instead of keeping the old
		// weight.
		title.setTypeface(Typeface.create(title.getTypeface(), item.isRead() ? Typeface.NORMAL : Typeface.BOLD));
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		// A message's id is the entryId it was pushed with.
		Notification item = getItem(position);
		NotificationManager.getInstance().updateReadMessage(item.getId());
		// Set on the item as well, so the redraw on the next line shows the title unbolded without
		// reading the manager again.
		item.setRead(true);
		notifyDataSetChanged();
		if (item.isContentList()) {
			getToolsActivity().showList(item.getId());
		} else {
			getToolsActivity().showEntry(false, item.getId());
		}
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
		notifications = NotificationManager.getInstance().getAllNotifications();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos) {
		Notification notification = getItem(entryPos);
		// The manager removes by id, while the local list drops the object itself, so the row
		// count follows without a reload.
		NotificationManager.getInstance().removeNotification(notification.getId());
		notifications.remove(notification);
	}

	@Override
	public String getSelectedEntryName() {
		return getItem(getCheckedItems().get(0)).getTitle();
	}
}
