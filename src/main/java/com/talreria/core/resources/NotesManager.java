/*
 * Keeps notes as text with an edit time in a SQLite table, through one lazily built shared
 * instance. The edit time, stored as epoch milliseconds, is all that identifies a note: saveNote
 * inserts it and removeNote deletes by it.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.model.Note;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotesManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "Notes.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "Notes";

    private static final String NOTE_COLUMN = "note";
    private static final String EDIT_DATE_COLUMN = "edited";

    private static final String DB_CREATE_SQL = "create table "
        + TABLE_NAME + "(" + NOTE_COLUMN + " text, " + EDIT_DATE_COLUMN + " long)";

    private static NotesManager INSTANCE;

    /**
     * Built on the first call from the application context and reused after that.
     */
    public static NotesManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new NotesManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private static String[] ALL_COLUMNS = {NOTE_COLUMN, EDIT_DATE_COLUMN};

    private NotesManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public List<Note> getAllNotes() {
        List<Note> result = new ArrayList<Note>();

        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);

            // Column 1 holds the milliseconds written by saveNote, so a note saved with Date(1000)
            // comes back as new Date(1000).
            for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
                Note next = new Note();
                next.setNote(cursor.getString(0));
                next.setLastModified(new Date(cursor.getLong(1)));
                result.add(next);
            }

        } catch(SQLiteException ex) {
            Log.e("NotesManager","getAllNotes",ex);
        } finally {
            cursor.close();
        }

        return result;
    }


    public void saveNote(Note note) {
        ContentValues newRow = new ContentValues();
        newRow.put(NOTE_COLUMN, note.getNote());
        // getLastModified must be non-null here, since its time becomes the stored edit value.
        newRow.put(EDIT_DATE_COLUMN, note.getLastModified().getTime());

        this.getWritableDatabase().insert(TABLE_NAME, null, newRow);
    }

    public void removeNote(Note note) {
        // Removes every row with this exact millisecond value. Two notes saved with the same edit
        // time are removed together, and a note whose edit time has changed since saving is not
        // found.
        this.getWritableDatabase().delete(TABLE_NAME, EDIT_DATE_COLUMN + "='"+note.getLastModified().getTime()+"'", null);
    }
}
