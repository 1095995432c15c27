/*
 * Opens or creates the SQLite database objects.db, which holds one table that maps a unique text
 * key to a non-null blob. SQLiteOpenHelper calls onCreate when the file is first created and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.talreria.core.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;

public class StoreObjectHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "objects.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops the table and all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public static final String OBJECT_KEY = "_key";
	public static final String COLUMN_OBJECT = "object";
	public static final String TABLE_OBJECTS = "objects";

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_OBJECTS + "( " + OBJECT_KEY + " text primary key, " 
	      + COLUMN_OBJECT + " blob not null);";

	public StoreObjectHelper() {
		    // Uses the application context, so a helper can be built anywhere; the database file
		    // is opened on first getReadableDatabase or getWritableDatabase.
		    super(App.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
		  }

		  @Override
		  public void onCreate(SQLiteDatabase database) {
		    database.execSQL(DATABASE_CREATE);
		  }

		  @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.w(StoreObjectHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion + ", which will destroy all old data");
		    // No migration is done: the table is dropped and onCreate rebuilds it empty.
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJECTS);
		    onCreate(db);
		  }
}
