/*
 * Tests the tools screen for the notes, bookmarks and passkeys lists, started through the
 * Briefcase helper with an intent that carries toolsActionParam. Each test saves its items through
 * the matching manager before building the screen, then checks the list, the number of menu items,
 * the intents started by taps, and removal behind a confirmation dialog answered through
 * Briefcase.answer. Every test assigns service, and tearDown stops whichever service is assigned
 * last.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talreria.contentservice.ContentService;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.Note;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.PasskeysManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;

/**
 * The briefcase's tools screen, started as the app starts it: an intent with toolsActionParam
 * once the configuration has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletToolsFragmentActivityTest {
    /**
     * In the last test this is reassigned after the first service is stopped, so tearDown stops
     * the second.
     */
    private ContentService service;

    @After
    public void tearDown() {
        service.stop();
    }

    private static String title(TabletToolsFragmentActivity screen) {
        return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.toolsTitle)).getText().toString();
    }

    @Test
    public void notesListAddsAndRemovesSeveralCheckedNotesAfterTheConfirmation() throws Exception {
        service = Briefcase.start(true);
        for (String text : new String[]{"Harbour\nferry at ten", "Museum"}) {
            Note note = new Note();
            note.setNote(text);
            // Each note gets a distinct modification time: the first text is 20 characters long
            // and the second 6, so the times are 20 ms and 6 ms after the epoch.
            note.setLastModified(new Date(text.length()));
            NotesManager.getInstance().saveNote(note);
        }
        TabletToolsFragmentActivity screen = Briefcase.tools("Notes");
        assertEquals("Notes", title(screen));
        assertTrue(Launcher.texts(Briefcase.list(screen), new StringBuilder()).contains("Harbour"));
        // The item's background image loads asynchronously, so the loop polls for it for up to 50
        // × 100 ms.
        for (int i = 0; i < 50 && !(Briefcase.list(screen).getBackground() instanceof BitmapDrawable); i++) Launcher.settle(100);
        assertTrue("the briefcase item's background", Briefcase.list(screen).getBackground() instanceof BitmapDrawable);
        // The notes list has two menu items, add (item 0) and remove (item 1).
        assertEquals(2, Briefcase.menu(screen).size());

        Briefcase.tapMenu(screen, 0);
        Intent editor = Briefcase.started();
        assertEquals(EditNotesActivity.class.getName(), editor.getComponent().getClassName());
        // Adding opens the editor with a new note, whose null modification time marks it as not
        // yet saved.
        assertNull(((Note) editor.getSerializableExtra("note")).getLastModified());

        Briefcase.check(screen, 0);
        Briefcase.check(screen, 1);
        // With both rows checked, the confirmation shows the count, "Remove 2 entries?". The
        // positive answer deletes both notes, and the list shows its empty view.
        assertEquals("Remove 2 entries?", Briefcase.tapMenu(screen, 1));
        Briefcase.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(NotesManager.getInstance().getAllNotes().isEmpty());
        assertEquals(0, Briefcase.list(screen).getAdapter().getCount());
        View empty = screen.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No entries", ((TextView) empty).getText().toString());
    }

    @Test
    public void bookmarksListOpensAnEntryAndRemovesOneOnlyWhenConfirmed() throws Exception {
        service = Briefcase.start(true);
        for (String id : new String[]{"museum", "ferry"}) {
            Bookmark bookmark = new Bookmark();
            bookmark.setId(id);
            bookmark.setTitle("The " + id);
            BookmarkManager.getInstance().saveBookmark(bookmark);
        }
        TabletToolsFragmentActivity screen = Briefcase.tools("Bookmarks");
        assertEquals("Bookmarks", title(screen));
        // Bookmarks cannot be added from this screen, so its only menu item is removal.
        assertEquals("no adding here, only removal", 1, Briefcase.menu(screen).size());

        // Row 1 is "ferry", the second bookmark saved, and tapping it starts the entry screen with
        // that id.
        Briefcase.list(screen).performItemClick(Briefcase.list(screen).getChildAt(1), 1, 1);
        Intent entry = Briefcase.started();
        assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("ferry", entry.getStringExtra("entryId"));

        Briefcase.check(screen, 0);
        // With a single row checked, the confirmation quotes that bookmark's title. The negative
        // answer keeps both bookmarks.
        assertEquals("Remove \"The museum\"?", Briefcase.tapMenu(screen, 0));
        Briefcase.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, BookmarkManager.getInstance().getAllBookmarks().size());
        // Row 0 is still checked, so the second removal asks about the same bookmark, and the
        // positive answer leaves only "ferry".
        Briefcase.tapMenu(screen, 0);
        Briefcase.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, BookmarkManager.getInstance().getAllBookmarks().size());
        assertEquals("ferry", BookmarkManager.getInstance().getAllBookmarks().get(0).getId());
        assertEquals(1, Briefcase.list(screen).getAdapter().getCount());
    }

    @Test
    public void passkeysListLeavesOutHiddenKeysAndOpensTheEditor() throws Exception {
        service = Briefcase.start(true);
        // The key starting with an underscore is kept out of the list, so only "VIP" is shown and
        // opened in the editor.
        for (String key : new String[]{"VIP", "_staff"}) {
            Passkey passkey = new Passkey();
            passkey.setKey(key);
            PasskeysManager.getInstance().savePasskey(passkey);
        }
        TabletToolsFragmentActivity screen = Briefcase.tools("Passkeys");
        assertEquals(1, Briefcase.list(screen).getAdapter().getCount());
        Briefcase.list(screen).performItemClick(Briefcase.list(screen).getChildAt(0), 0, 0);
        Intent editor = Briefcase.started();
        assertEquals(EditPasskeyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("VIP", ((Passkey) editor.getSerializableExtra("passkey")).getKey());
    }

    @Test
    public void theMenuWaitsForTheListAndAnIdWithoutAPageShowsNone() throws Exception {
        // The service is stopped right after starting, so the screen is built with no
        // configuration and gets no menu items.
        service = Briefcase.start(false);
        service.stop();
        ActivityController<TabletToolsFragmentActivity> notes = Robolectric.buildActivity(TabletToolsFragmentActivity.class,
                Briefcase.toolsIntent("Notes")).setup();
        Launcher.settle(300);
        assertEquals("no configuration yet", 0, Briefcase.menu(notes.get()).size());

        service = Briefcase.start(true);
        // After the service is back, pausing and resuming makes the screen load again. Its menu
        // then fills in once the list arrives, within the 100 ms idled on the main looper.
        notes.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("+ and removal once the list came", 2, Briefcase.menu(notes.get()).size());

        // "Photos" names no tools page, so the screen shows no menu items and its list has no
        // adapter.
        TabletToolsFragmentActivity none = Briefcase.tools("Photos");
        assertEquals(0, Briefcase.menu(none).size());
        assertNull(Briefcase.list(none).getAdapter());
    }
}
