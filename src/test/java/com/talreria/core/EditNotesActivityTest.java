/*
 * Tests EditNotesActivity opened the way the notes list opens it, with a Note under the note
 * extra, against the configuration Briefcase.start loads. The back button saves the trimmed text
 * with a time stamp and finishes; if the text is blank it shows a toast and stays open. The email
 * icon starts an intent that carries an ACTION_SEND intent under EXTRA_INTENT: the subject is the
 * note's first line, and the text adds the configured preamble and a closing line. Each test stops
 * the service that setUp started.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talreria.contentservice.ContentService;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The notes editor, opened as the notes list opens it: an intent with the note to edit. */
@RunWith(RobolectricTestRunner.class)
public class EditNotesActivityTest {
    private ContentService service;

    @Before
    public void setUp() throws Exception {
        service = Briefcase.start(true);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Opens the editor by intent first and only then types into NoteText, so the test's text
     * replaces whatever the editor filled in from the note.
     */
    private static EditNotesActivity edit(Note note, String text) {
        EditNotesActivity editor = Briefcase.start(EditNotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditNotesActivity.class).putExtra("note", note));
        ((EditText) editor.findViewById(R.id.NoteText)).setText(text);
        return editor;
    }

    @Test
    public void aNewNoteIsSavedWithItsTimeAndEditingReplacesIt() {
        // Taken before saving, so the stored last-modified time can be checked to be no earlier
        // than this.
        long before = System.currentTimeMillis();
        EditNotesActivity editor = edit(new Note(), "  Ferry times\n10:00 ");
        assertEquals("Notes", ((TextView) editor.findViewById(R.id.toolsTitle)).getText().toString());
        editor.findViewById(R.id.back).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Note saved: Ferry times", ShadowToast.getTextOfLatestToast());
        List<Note> notes = NotesManager.getInstance().getAllNotes();
        assertEquals(1, notes.size());
        // The two leading spaces and the trailing space are gone, but the newline between the two
        // lines stays.
        assertEquals("Ferry times\n10:00", notes.get(0).getNote());
        assertTrue(notes.get(0).getLastModified().getTime() >= before);

        // Reopens the stored note itself, so saving must replace it and the count stays at one.
        editor = edit(notes.get(0), "Ferry times\n11:00");
        editor.findViewById(R.id.back).performClick();
        notes = NotesManager.getInstance().getAllNotes();
        assertEquals(1, notes.size());
        assertEquals("Ferry times\n11:00", notes.get(0).getNote());
    }

    @Test
    public void anEmptyNoteIsNotSavedAndTheEmailIconHandsTheNoteToAMailApp() {
        EditNotesActivity editor = edit(new Note(), "   ");
        editor.findViewById(R.id.back).performClick();
        assertEquals("The note is empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.NoteText)).setText("Ferry times\n10:00");
        editor.findViewById(R.id.email).performClick();
        // Briefcase.started takes one started intent, and the mail intent sits inside it under
        // EXTRA_INTENT.
        Intent mail = Briefcase.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Ferry times", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Ferry times\n10:00\n\nSeen in the Harbour Town app: \n\nShared from the Talreria app.",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing by email stores nothing, because the blank first attempt was refused and back
        // was not pressed again.
        assertTrue(NotesManager.getInstance().getAllNotes().isEmpty());
    }

    @Test
    public void withoutAConfigurationTheEmailIconHandsTheNoteOnWithoutThePreamble() throws Exception {
        service.stop();
        // The service is stopped, the helper's cached configuration is set to null and the files
        // directory is emptied. With all three gone, the shared text holds only the note and the
        // closing line, without the preamble.
        ReflectionHelpers.setField(BaseAppHelper.getInstance(RuntimeEnvironment.getApplication()), "applicationConfiguration", null);
        FileUtils.cleanDirectory(RuntimeEnvironment.getApplication().getFilesDir());
        EditNotesActivity editor = edit(new Note(), "Ferry times");
        editor.findViewById(R.id.email).performClick();
        Intent mail = Briefcase.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ferry times\n\nShared from the Talreria app.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
