/*
 * Keeps the held passkeys in a one-column SQLite table behind a lazily created singleton bound to
 * the application context. Reads return keys in rowid order. savePasskey checks for the key with
 * havePasskey, and for a swappable key it deletes every held key sharing its group prefix, found
 * through getAllPasskeys and removed with removePasskey, before it inserts. Read failures are
 * logged and turn into an empty list or false.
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
import com.talreria.core.model.Passkey;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton SQLite store of the held passkeys, one row per key, in the order they were added.
 */
public class PasskeysManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "Passkeys.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "Passkey";

    private static final String KEY_COLUMN = "passkey";

    /**
     * The column has no unique constraint, so duplicates are kept out only by the havePasskey
     * check in savePasskey.
     */
    private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + KEY_COLUMN + " text)";

    private static PasskeysManager INSTANCE;

    /**
     * Synchronized so two threads cannot create two helpers on the same database file.
     */
    public static synchronized PasskeysManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PasskeysManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private PasskeysManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Never null; empty when the store cannot be read.
     */
    public List<Passkey> getAllPasskeys() {
        List<Passkey> result = new ArrayList<Passkey>();
        Cursor cursor = null;
        try {
            // Ordering by the implicit rowid gives the keys back in the order they were inserted.
            cursor = this.getReadableDatabase().query(TABLE_NAME, new String[]{KEY_COLUMN}, null, null, null, null, "rowid");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Passkey next = new Passkey();
                next.setKey(cursor.getString(0));
                result.add(next);
            }
        } catch (SQLiteException ex) {
            Log.e("PasskeysManager", "getAllPasskeys", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds the key unless it is held already. A swappable key first drops the held keys of its
     * group, the text up to its first ':'.
     */
    public synchronized void savePasskey(Passkey passkey) {
        // The method is synchronized, so the check, the group removal and the insert run as one
        // step against other savePasskey calls.
        String key = passkey.getKey();
        if (havePasskey(key)) {
            return;
        }
        if (passkey.isSwappable()) {
            // The group keeps the ':', so "lang:en" yields "lang:" and does not match a held key
            // such as "language:x".
            String group = key.substring(0, key.indexOf(':') + 1);
            // The full list is read before anything is deleted, so the removals do not disturb the
            // loop.
            for (Passkey held : getAllPasskeys()) {
                if (held.getKey().startsWith(group)) {
                    removePasskey(held);
                }
            }
        }
        ContentValues newRow = new ContentValues();
        newRow.put(KEY_COLUMN, key);
        // Inserted last, after the group's old keys are gone, so a swapped-in key is the only one
        // of its group held.
        this.getWritableDatabase().insert(TABLE_NAME, null, newRow);
    }

    public void removePasskey(Passkey passkey) {
        this.getWritableDatabase().delete(TABLE_NAME, KEY_COLUMN + "=?", new String[]{String.valueOf(passkey.getKey())});
    }

    public boolean havePasskey(String key) {
        Cursor cursor = null;
        try {
            // String.valueOf turns a null key into the text "null" rather than binding null.
            cursor = this.getReadableDatabase().query(TABLE_NAME, new String[]{KEY_COLUMN}, KEY_COLUMN + "=?", new String[]{String.valueOf(key)}, null, null, null);
            // Any matching row means the key is held.
            return cursor.moveToFirst();
        } catch (SQLiteException ex) {
            Log.e("PasskeysManager", "havePasskey", ex);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
