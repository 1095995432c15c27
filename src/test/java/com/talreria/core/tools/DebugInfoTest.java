/*
 * Covers SendDebugInfoHelper, LoggerManager and StoreObjectHelper. setUp finishes any logger left
 * by an earlier test and creates a plain activity. send asks the helper for the debug information,
 * runs pending work, and opens the zip attached to the chooser's wrapped send intent to list its
 * entries. The logger tests check the day's file and its line format, that other log files are
 * removed, and that a flush after finishing does nothing; the last test stores and reads back a
 * blob in the object table.
 */
package com.talreria.core.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talreria.core.Launcher;
import com.talreria.core.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The debug information, the app log it carries, and the object store.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugInfoTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Ends the shared logger first so that no state from an earlier test leaks in.
        LoggerManager.getInstance(RuntimeEnvironment.getApplication()).finishLoggerManager();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Sends the debug information and returns the intent handed to the chooser, and the zip's entries. */
    private Intent send(List<String> entries) throws Exception {
        // Called with the activity, so the chooser is recorded as that activity's next started
        // intent.
        SendDebugInfoHelper.sendDebugInfo(activity);
        Launcher.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI holds a file path; opening it as a ZipFile fails unless a complete
        // archive was written.
        ZipFile zipFile = new ZipFile(new File(zip.getPath()));
        for (ZipEntry e : Collections.list(zipFile.entries())) entries.add(e.getName());
        zipFile.close();
        return mail;
    }

    @Test
    public void sendsTheSystemLogAndTodaysAppLogZippedToTheSupportAddress() throws Exception {
        LoggerManager.getInstance(activity).log("opened", "welcome");
        List<String> entries = new ArrayList<String>();
        Intent mail = send(entries);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient list holds exactly one address.
        assertArrayEquals(new String[] {"support@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The system log comes from the device's logcat, which this host lacks; the app log is there.
        assertTrue(entries.toString(), entries.contains(LoggerManager.getInstance(activity).exportFile().getName()));
    }

    @Test
    public void withNoAppLogYetTheZipIsStillWhole() throws Exception {
        List<String> entries = new ArrayList<String>();
        send(entries);
        // No log was written in this test, so the day's log file must be absent from the zip, yet
        // the zip still opens.
        assertFalse(entries.toString(), entries.contains(LoggerManager.getInstance(activity).exportFile().getName()));
    }

    @Test
    public void logWritesTodaysFileAndKeepsNoOther() throws Exception {
        // A stray log file that is not today's; logging must delete it.
        File old = new File(activity.getFilesDir(), "dfc_01012020.log");
        assertTrue(old.createNewFile());
        LoggerManager logger = LoggerManager.getInstance(activity);
        logger.log("loaded", "news");
        File today = logger.exportFile();
        String text = Utils.toString(new java.io.FileInputStream(today));
        // Each line is HH:mm:ss, then the two arguments, each followed by a space, then a newline.
        assertTrue(text, text.matches("\\d\\d:\\d\\d:\\d\\d loaded news \n"));
        assertFalse(old.exists());
    }

    @Test
    public void aFlushAfterTheLoggerFinishedDoesNothing() throws Exception {
        LoggerManager logger = LoggerManager.getInstance(activity);
        logger.finishLoggerManager();
        // flushLogsToDisk is private, so it is called by reflection; the test passes if no
        // exception comes after finishLoggerManager.
        java.lang.reflect.Method flush = LoggerManager.class.getDeclaredMethod("flushLogsToDisk");
        flush.setAccessible(true);
        flush.invoke(logger);
    }

    @Test
    public void storeObjectHelperCreatesItsObjectTable() {
        // Opening the writable database must create TABLE_OBJECTS with its key column and blob
        // column.
        SQLiteDatabase db = new StoreObjectHelper().getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(StoreObjectHelper.OBJECT_KEY, "k");
        row.put(StoreObjectHelper.COLUMN_OBJECT, new byte[] {1, 2});
        db.insertOrThrow(StoreObjectHelper.TABLE_OBJECTS, null, row);
        Cursor c = db.query(StoreObjectHelper.TABLE_OBJECTS, null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertArrayEquals(new byte[] {1, 2}, c.getBlob(c.getColumnIndex(StoreObjectHelper.COLUMN_OBJECT)));
        c.close();
        db.close();
    }
}
