/*
 * Backs a tools-screen list with the passkeys from PasskeysManager that are not hidden, and each
 * row shows only the key. A tap and addNew both go through editPasskey, which starts
 * EditPasskeyActivity with the passkey as an extra; addNew passes a fresh Passkey. update rebuilds
 * the filtered list, and removal goes through the manager.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talreria.core.EditPasskeyActivity;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the passkeys held by PasskeysManager, leaving out hidden ones. Tapping a row or adding a
 * passkey opens EditPasskeyActivity.
 */
public class TabletPasskeysListFragmentAdapter extends TabletBaseToolsFragmentAdapter {
	private List<Passkey> passkeys;

	public TabletPasskeysListFragmentAdapter(TabletToolsFragmentActivity aContext) {
		super(aContext);
		passkeys = loadPasskeys();
	}

	/**
	 * Builds a new list on each call and skips hidden passkeys, so positions count only the
	 * visible keys. For example, with keys A, hidden B and C, position 1 is C.
	 */
	private List<Passkey> loadPasskeys() {
		List<Passkey> result = new ArrayList<Passkey>();
		for (Passkey passkey : PasskeysManager.getInstance().getAllPasskeys()) {
			if (!passkey.isHidden()) {
				result.add(passkey);
			}
		}
		return result;
	}

	@Override
	public int getCount() {
		return passkeys.size();
	}

	@Override
	public Passkey getItem(int position) {
		return passkeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView, parent, getItem(position).getKey(), null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		editPasskey(getItem(position));
	}

	@Override
	public boolean isAddingPossible() {
		return true;
	}

	@Override
	public void addNew() {
		editPasskey(new Passkey());
	}

	private void editPasskey(Passkey passkey) {
		Intent editIntent = new Intent(getToolsActivity(), EditPasskeyActivity.class);
		// The editor receives the passkey under PASSKEY_PARAM. This adapter saves nothing itself,
		// so the list shows an edit only after update reloads it.
		editIntent.putExtra(EditPasskeyActivity.PASSKEY_PARAM, passkey);
		getToolsActivity().startActivity(editIntent);
	}

	@Override
	public void update() {
		passkeys = loadPasskeys();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos) {
		Passkey passkey = getItem(entryPos);
		PasskeysManager.getInstance().removePasskey(passkey);
		passkeys.remove(passkey);
	}

	@Override
	public String getSelectedEntryName() {
		return getItem(getCheckedItems().get(0)).getKey();
	}
}
