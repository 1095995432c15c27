/*
 * Backs the notes list on the tablet tools screen. The note list is loaded from the NotesManager
 * singleton when the adapter is built and reloaded by update. Each row is styled from the
 * activity's ApplicationConfiguration colors and fonts. Tapping a row and adding a new entry both
 * go through editNote, which passes the Note to EditNotesActivity as the "note" extra. Removal
 * deletes the note through the manager and drops it from the cached list, and getSelectedEntryName
 * reads the checked rows that the base adapter tracks.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditNotesActivity;
import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.List;

public class TabletNotesListFragmentAdapter extends TabletBaseToolsFragmentAdapter{
	private List<Note> notes;
	private ApplicationConfiguration ac;
	
	public NotesManager getNotesManager(){
		return NotesManager.getInstance();
	}

	public TabletNotesListFragmentAdapter(TabletToolsFragmentActivity aContext){
		super(aContext);
		notes = getNotesManager().getAllNotes();
		ac = aContext.getApplicationConfiguration();
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Note getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a note's id shifts when an earlier note is removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The base adapter supplies the row view for tools_item, and every field below is set on
		// each call.
		LinearLayout v = (LinearLayout)super.getView(R.layout.tools_item, position, convertView, parent);
		
		Note item = getItem(position);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView summary = (TextView) v.findViewById(R.id.summary);
		
		CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
		
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if (tf != null){
			title.setTypeface(tf);
		}
		// A configured size of zero means no size is set, so the text keeps the size from the row
		// layout.
		if (ac.getTableCellPrimaryFontPoints() != 0){
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		}
		title.setText(item.getTitle());

		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		tf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (tf != null){
			summary.setTypeface(tf);
		}
		if (ac.getTableCellSecondaryFontPoints() != 0){
			summary.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		}
		// The summary puts the last-modified time, formatted with Utils.DATE_TIME_FORMAT, into the
		// noteEditedSummary string.
		summary.setText(getToolsActivity().getString(R.string.noteEditedSummary, Utils.DATE_TIME_FORMAT.format(item.getLastModified())));

		summary.setVisibility(View.VISIBLE);
		selectionCheckbox.setVisibility(View.VISIBLE);
		
		return v;
	}

	@Override
	public void addNew(){
		// A fresh Note goes to the same editor that existing notes open in.
		editNote(new Note());
	}

	@Override
	public boolean isAddingPossible(){
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id){

		// The base class handles the click before the editor is opened for the tapped note.
		super.onItemClick(parent, v, position, id);
		
		Note note = getItem(position);
		editNote(note);
	}

	public void editNote(Note note){
		Intent editIntent = new Intent(getToolsActivity(),EditNotesActivity.class);
		editIntent.putExtra("note", note);
		getToolsActivity().startActivity(editIntent);
	}

	@Override
	public void update() {
		// Reloads the whole list from the manager, then redraws the rows against it.
		notes = getNotesManager().getAllNotes();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos){
		// The note is looked up by position before anything is deleted, because removing it would
		// shift the positions.
		Note note = getItem(entryPos);
		getNotesManager().removeNote(note);
		notes.remove(note);
	}
	
	@Override
	public String getSelectedEntryName(){
		// Needs at least one checked row; when several are checked, only the first entry of
		// getCheckedItems gives the title.
		return getItem(getCheckedItems().get(0)).getTitle();
	}

}
