/*
 * An editing screen for a single note, which is passed in through the intent and shown in a text
 * field. The back button reads the trimmed text and stores it through the shared NotesManager as a
 * new Note stamped with the current time, replacing the incoming note when that note has a
 * last-modified date, and then closes. Empty text only shows a toast and keeps the screen open.
 * The email icon sends the current text without saving it. Styling and prefilling happen in
 * initUI, which runs only when an application configuration is available.
 */
package com.talreria.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.Date;

public class EditNotesActivity extends BaseAppActivity {

	/**
	 * Intent extra key under which a serializable Note is expected; the save handler and initUI
	 * both read it.
	 */
	public static final String NOTE_PARAM = "note";
	
	private Button backBtn;
	private Button cancelBtn;
	private ImageView emailIV;
	/**
	 * Shared by the back and email handlers, and each of them reads the field again before using
	 * it, so no stale value carries over.
	 */
	private String noteText;
	
	public NotesManager getNotesManager() {
		return NotesManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_notes_view);
		ApplicationConfiguration applicationConfiguration;

		backBtn = (Button) findViewById(R.id.back);
		cancelBtn = (Button) findViewById(R.id.cancel);
		emailIV = (ImageView) findViewById(R.id.email);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty; for example "   " gives
				// length 0 and takes the toast branch.
				noteText = ((EditText) findViewById(R.id.NoteText)).getText().toString().trim();				
				if (noteText.length() > 0) {
					Note oldNote = (Note) getIntent().getSerializableExtra(NOTE_PARAM);
					// Only a note with a last-modified date is removed before the new one is
					// saved, so editing such a note replaces it instead of adding a second copy.
					if (oldNote.getLastModified() != null) {					
						getNotesManager().removeNote(oldNote);
					}
					// A fresh Note is built instead of changing the old one, and its timestamp is
					// the moment of saving.
					Note note = new Note();
					note.setLastModified(new Date());
					note.setNote(noteText);
					getNotesManager().saveNote(note);
					Toast toast = Toast.makeText(EditNotesActivity.this, 
							getString(R.string.noteSaved) + " " + note.getTitle(), Toast.LENGTH_LONG);
					toast.show();
					finish();
				} else {
					Toast toast = Toast.makeText(EditNotesActivity.this, 
							getString(R.string.noteEmpty), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		
		emailIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noteText = ((EditText) findViewById(R.id.NoteText)).getText().toString().trim();				
				Note note = new Note();
				note.setNote(noteText);
				String subject = note.getTitle();
				// Without a configuration the mail goes without its preamble.
				ApplicationConfiguration configuration = getApplicationConfiguration();
				// The body is laid out as the note text, a blank line, the optional preamble
				// followed by a blank line, and then the share postfix.
				String body = note.getNote() + "\n\n" + 
						(configuration == null ? "" : configuration.getContentFwdPreamble() + "\n\n") + 
						getString(R.string.shareTextPostfix);
				Utils.sendEmail(EditNotesActivity.this, "", subject, body, Utils.EMAIL_CONTENT_TYPE_PLAIN);
				
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Without a configuration, the layout keeps its defaults and the editor is not prefilled
		// with the incoming note.
		applicationConfiguration = getApplicationConfiguration();
		if(applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.headerContainer);
		RelativeLayout actionsLayout = (RelativeLayout) findViewById(R.id.actionsContainer);
		TextView noteTv = (TextView) findViewById(R.id.NoteText);
		TextView toolsTitle = (TextView) findViewById(R.id.toolsTitle);
		
		backBtn.setBackground(getNavigationButtonsDrawable(applicationConfiguration));
		cancelBtn.setBackground(getNavigationButtonsDrawable(applicationConfiguration));
		headerLayout.setBackground(getNavigationBarDrawable(applicationConfiguration));
		actionsLayout.setBackground(getBottomNavigationBarDrawable(applicationConfiguration));
		
		// Same extra the save handler reads, so the text shown is the note that saving will
		// replace.
		Note oldNote = (Note) getIntent().getSerializableExtra(NOTE_PARAM);
		toolsTitle.setText(applicationConfiguration.getBriefcaseItems().get("Notes").getTitle());
		noteTv.setText(oldNote.getNote());
	}
	
	@Override
	protected void onResume() {
		// App events are activated only when a static app id has been configured.
		if(null != ApplicationConfiguration.facebookAppId) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		super.onResume();
	}
}
