/*
 * Feeds push intents through a GCMIntentService built by Robolectric and reads them back from the
 * NotificationManager singleton, which setUp clears so that each test gets a fresh instance. The
 * tests check title, summary, content flag and read state for each entry, and that a store whose
 * table is gone lists nothing.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.talreria.core.GCMIntentService;
import com.talreria.core.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Push messages as GCMIntentService saves them: unread until read. */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    @Before
    public void setUp() {
        // Clears the cached singleton by reflection so the next getInstance builds a new manager.
        ReflectionHelpers.setStaticField(NotificationManager.class, "INSTANCE", null);
    }

    private static void push(String entryId, String message, String isContent) {
        // Builds the service with a GCM message intent whose extras carry title, message, entryId
        // and isContent, then handles it directly on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_MESSAGE)
                .putExtra("title", "Harbour").putExtra("message", message)
                .putExtra("entryId", entryId).putExtra("isContent", isContent)).create().handleIntent();
    }

    @Test
    public void aSavedPushMessageCountsAsUnreadUntilItIsRead() {
        push("ferry", "Ferry delayed ~ 20 min", "false");
        push("museum", "Open late", null);
        NotificationManager store = NotificationManager.getInstance();
        assertEquals(2, store.getUnreadCount());
        Notification ferry = store.getAllNotifications().get(0);
        assertEquals("Harbour", ferry.getTitle());
        assertEquals("Ferry delayed ~ 20 min", ferry.getSummary());
        // By these asserts the text "false" still gives a content list, while a missing isContent
        // extra does not.
        assertTrue(ferry.isContentList());
        assertFalse(store.getAllNotifications().get(1).isContentList());
        assertFalse(ferry.isRead());

        // Marks the message read by its entryId; only the ferry row changes.
        store.updateReadMessage("ferry");
        assertEquals(1, store.getUnreadCount());
        assertTrue(store.getAllNotifications().get(0).isRead());
        assertFalse(store.getAllNotifications().get(1).isRead());
    }

    @Test
    public void anUnreadableStoreListsNothing() {
        NotificationManager store = NotificationManager.getInstance();
        // Drops the table under the manager so the next read fails; getAllNotifications must then
        // give an empty list rather than throw.
        store.getWritableDatabase().execSQL("drop table Notification");
        assertTrue(store.getAllNotifications().isEmpty());
    }
}
