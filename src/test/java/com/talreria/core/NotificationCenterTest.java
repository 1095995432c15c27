/*
 * Tests that push messages handled by GCMIntentService are stored as unread notifications and
 * listed on the NotificationCenter page. Unread rows are shown in bold. Tapping a row marks it
 * read and opens either an entry or a list, depending on the message's isContent flag. Each push
 * runs GCMIntentService synchronously through Robolectric, and the row helpers find list children
 * by their title text.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.talreria.contentservice.ContentService;
import com.talreria.core.resources.NotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages saved by GCMIntentService, listed on the briefcase's NotificationCenter page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    /**
     * Set inside the test from Briefcase.start and stopped after each test.
     */
    private ContentService service;

    @After
    public void tearDown() {
        service.stop();
    }

    private static void push(String title, String entryId, String isContent) {
        // isContent is sent as the string "true" or "false", not as a boolean extra.
        Intent message = new Intent(GCMBaseIntentService.ACTION_MESSAGE).setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class)
                .putExtra("title", title).putExtra("message", "Tonight").putExtra("entryId", entryId).putExtra("isContent", isContent);
        // handleIntent runs the service's message handling on the test thread, so the notification
        // is stored before push returns.
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
    }

    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) return i;
        }
        // Only children currently laid out are searched. A title that is not on screen fails the
        // test.
        throw new AssertionError("no row " + title);
    }

    private static boolean bold(ListView list, String title) {
        // A bold title marks a notification that is still unread.
        return ((TextView) list.getChildAt(row(list, title)).findViewById(R.id.title)).getTypeface().getStyle() == Typeface.BOLD;
    }

    private static Intent tap(ListView list, String title) {
        int position = row(list, title);
        // The row index serves as both position and id of the click.
        list.performItemClick(list.getChildAt(position), position, position);
        return Briefcase.started();
    }

    @Test
    public void savedPushMessagesAreUnreadUntilTappedAndOpenTheirEntryOrList() throws Exception {
        service = Briefcase.start(true);
        push("Fireworks", "welcome", "true");
        push("News", "news", "false");
        // Both pushes start unread, so the count is 2.
        assertEquals(2, NotificationManager.getInstance().getUnreadCount());

        TabletToolsFragmentActivity screen = Briefcase.tools("NotificationCenter");
        ListView list = Briefcase.list(screen);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(bold(list, "Fireworks"));
        assertTrue(bold(list, "News"));

        // With isContent "true", the tap opens EntryViewFragmentActivity with the pushed entryId.
        // The unread count drops from 2 to 1.
        Intent entry = tap(list, "Fireworks");
        assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("welcome", entry.getStringExtra("entryId"));
        assertEquals(1, NotificationManager.getInstance().getUnreadCount());
        // Idling lets the list redraw before the typefaces are read again.
        Launcher.idle();
        assertFalse(bold(list, "Fireworks"));
        assertTrue(bold(list, "News"));

        // With isContent "false", the tap opens a list whose category extra is the pushed entryId
        // "news". No unread messages are left after it.
        Intent category = tap(list, "News");
        assertEquals("news", category.getStringExtra("category"));
        assertEquals(0, NotificationManager.getInstance().getUnreadCount());
    }
}
