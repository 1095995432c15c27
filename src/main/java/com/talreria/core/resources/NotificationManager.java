/*
 * Stores notifications with id, title, summary, read flag and timestamp in a SQLite table, through
 * one lazily built shared instance. saveNotification packs the contentList flag into the summary
 * column after a '~', and getAllNotifications splits it back out. The read flag is stored as 1 or
 * 0, counted by getUnreadCount and set by updateReadMessage.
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
import com.talreria.core.model.Notification;

import java.util.ArrayList;

public class NotificationManager extends SQLiteOpenHelper {

	private static String TAG = NotificationManager.class.getName();

	private static final String DB_NAME = "Notifications.db";
	/**
	 * At version 2, an existing version 1 database goes through onUpgrade, which only logs, so its
	 * table is kept as it was.
	 */
	private static final int DB_VERSION = 2;

	private static final String TABLE_NAME = "Notification";

	private static final String ID_COLUMN = "id";
	private static final String TITLE_COLUMN = "title";
	private static final String SUMMARY_COLUMN = "summary";
	private static final String READ_COLUMN = "read";
	private static final String TIMESTAMP_COLUMN = "timestamp";

	/**
	 * Unread means read equals 0, which is what saveNotification writes for an unread
	 * notification.
	 */
	private static final String DB_SELECT_UNREAD_COUNT_SQL = "select count(*) from "+ TABLE_NAME + " where "+READ_COLUMN+"=0";
	private static final String DB_UPDATE_READ_MESSAGE = "update table "+ TABLE_NAME + " set "+READ_COLUMN+"=1 where " + ID_COLUMN + "=";
	private static final String DB_CREATE_SQL = "create table "
			+ TABLE_NAME + "(" + ID_COLUMN + " text, "
			+ TITLE_COLUMN + " text, "+SUMMARY_COLUMN+" text, "+ READ_COLUMN + " int, "+ TIMESTAMP_COLUMN+" text)";

	private static NotificationManager INSTANCE;

	public static NotificationManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new NotificationManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private static String[] ALL_COLUMNS = {ID_COLUMN, TITLE_COLUMN,SUMMARY_COLUMN, READ_COLUMN, TIMESTAMP_COLUMN};

	private NotificationManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("TAG", "NMMANAGER onCreate");
		db.execSQL(DB_CREATE_SQL);
		Log.i("TAG","NMMANAGER onCreate " + DB_CREATE_SQL);

	}

	public int getUnreadCount() {
		// count(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives
		// 0.
		Cursor result = getReadableDatabase().rawQuery(DB_SELECT_UNREAD_COUNT_SQL, null);
		result.moveToFirst();
		int count = result.getInt(0);
		result.close();
		return count;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	   	Log.i(TAG,"onUpgrade"+oldVersion+", "+newVersion);	

    }

	/** read 1: read, read 0: unread */
	public void updateReadMessage(String id){
		ContentValues cv = new ContentValues();
		cv.put(READ_COLUMN, 1);
		// Marks every row with this id as read. Ids are not unique, so all duplicates change
		// together.
		this.getWritableDatabase().update(TABLE_NAME, cv, ID_COLUMN + "=?", new String[]{String.valueOf(id)});
	}


	public ArrayList<Notification> getAllNotifications() {
		ArrayList<Notification> result = new ArrayList<Notification>();
		Cursor cursor = null;
		try {
			// Rows come back sorted by the timestamp column, which is declared text, so the order
			// follows string comparison.
			cursor = this.getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, TIMESTAMP_COLUMN);

			cursor.moveToFirst();

			while(!cursor.isAfterLast()) {
				Notification next = new Notification();
				next.setId(cursor.getString(0));
				next.setTitle(cursor.getString(1));

				// contentList is stored in SUMMARY_COLUMN as "summary~contentList"
				if(cursor.getString(2).contains("~")){
					next.setSummary(cursor.getString(2).substring(0,cursor.getString(2).lastIndexOf("~")));
					// Splits at the last '~', so a summary may hold '~' itself: "a~b~true" gives
					// summary "a~b" and contentList true.
					next.setContentList(Boolean.parseBoolean(cursor.getString(2).substring(cursor.getString(2).lastIndexOf("~")+1)));
				}else{
					next.setSummary(cursor.getString(2));
					next.setContentList(false);		// no delimiter, so no stored contentList value
				}

				// Any non-zero value counts as read.
				if(cursor.getInt(3)==0){
					next.setRead(false);
				}else {
					next.setRead(true);
				}

				next.setTimestamp(cursor.getString(4));
				result.add(next);
				cursor.moveToNext();
			}

		} catch(SQLiteException ex) {
			Log.e("NotificationManager","getAllNotifications",ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public void saveNotification(Notification notification) {

		Log.i(TAG,"saveNotification trying");
		ContentValues newRow = new ContentValues();
		newRow.put(ID_COLUMN, notification.getId());
		newRow.put(TITLE_COLUMN, notification.getTitle());
		// Writes, for example, "Hello~true". A null summary becomes "null~false" through string
		// concatenation and is read back as the summary "null".
		newRow.put(SUMMARY_COLUMN, notification.getSummary()+"~"+notification.isContentList());

		if(notification.isRead()){
			newRow.put(READ_COLUMN,1);
		}else {
			newRow.put(READ_COLUMN,0);
		}

		newRow.put(TIMESTAMP_COLUMN, notification.getTimestamp());

		// Inserts without checking the id, so saving the same notification twice gives two rows.
		this.getWritableDatabase().insert(TABLE_NAME, null, newRow);
		Log.i(TAG,"saveNotification saved");

	}

	/**
	 * Deletes every row with this id.
	 */
	public void removeNotification(String notificationId) {
		this.getWritableDatabase().delete(TABLE_NAME, ID_COLUMN + "=?", new String[]{String.valueOf(notificationId)});
	}


}
