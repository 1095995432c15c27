/*
 * Stores bookmarks as id, title and summary rows in one SQLite table and reads them back. One
 * shared instance is built lazily from the application context. Callers save a bookmark, test an
 * id with isBookmarked, list all rows or delete by id, and each call opens the database through
 * the helper when it needs it.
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
import com.talreria.core.model.Bookmark;

import java.util.ArrayList;

public class BookmarkManager extends SQLiteOpenHelper {


	private static final String DB_NAME = "Bookmarks.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Bookmark";

	private static final String ID_COLUMN = "id";
	private static final String TITLE_COLUMN = "title";
	private static final String SUMMARY_COLUMN = "summary";

	private static final String DB_CREATE_SQL = "create table "
			+ TABLE_NAME + "(" + ID_COLUMN + " text, " + TITLE_COLUMN + " text, "+SUMMARY_COLUMN+" text)";

	private static BookmarkManager INSTANCE;

	/**
	 * Created on the first call from the application context and returned on every later call.
	 */
	public static BookmarkManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new BookmarkManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private static String[] ALL_COLUMNS = {ID_COLUMN, TITLE_COLUMN,SUMMARY_COLUMN};

	private BookmarkManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("TAG", "NMMANAGER onCreate BookmarkManager");
		// Runs only when the database file does not exist yet. The table has no key or unique
		// constraint, so the same id can appear in several rows.
		db.execSQL(DB_CREATE_SQL);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<Bookmark> getAllBookmarks() {
		ArrayList<Bookmark> result = new ArrayList<Bookmark>();

		Cursor cursor = null;
		try {
			cursor = this.getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);

			// Columns come back in ALL_COLUMNS order, which is why indexes 0, 1 and 2 map to id,
			// title and summary. An empty table gives an empty list, and a query error is logged
			// while the rows read so far are returned.
			for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
				Bookmark next = new Bookmark();
				next.setId(cursor.getString(0));
				next.setTitle(cursor.getString(1));
				next.setSummary(cursor.getString(2));
				result.add(next);
			}

		} catch(SQLiteException ex) {
			Log.e("BookmarkManager","getAllBookmarks",ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public void saveBookmark(Bookmark bookmark) {
		ContentValues newRow = new ContentValues();
		newRow.put(ID_COLUMN, bookmark.getId());
		newRow.put(TITLE_COLUMN, bookmark.getTitle());
		newRow.put(SUMMARY_COLUMN, bookmark.getSummary());

		// Inserts without checking for an existing row, so saving the same bookmark twice gives
		// two rows. isBookmarked still reports true, and removeBookmark deletes both.
		this.getWritableDatabase().insert(TABLE_NAME, null, newRow);   
	}

	public void removeBookmark(String bookmarkId) {
		this.getWritableDatabase().delete(TABLE_NAME, ID_COLUMN + "=?", new String[]{String.valueOf(bookmarkId)});
	}

	public boolean isBookmarked(String bookmarkId) {
		// stays true when the lookup fails
		boolean result = true;
		Cursor cursor = null;
		try{
			cursor =
					this.getReadableDatabase()
					.query(TABLE_NAME, new String[]{ID_COLUMN}, ID_COLUMN + "=?", new String[]{String.valueOf(bookmarkId)}, null, null, null);

			cursor.moveToFirst();

			// Only whether a first row exists matters, so one match or several both give true.
			if(!cursor.isAfterLast()) {
				result = true;
			} else {
				result = false;
			}
		} catch (SQLiteException ex) {
			Log.e("BookmarkManager","isBookmarked",ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}


}
